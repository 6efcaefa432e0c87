/*
 * Base holder for media chat bubbles: it binds the caption and state label and gives the label an
 * upload or download icon by message direction. As an Observer it rewrites that label with
 * transfer progress when an updated message arrives. bindViews must run before update, because
 * update writes to stateView.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import java.util.Observable;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class MessageItem extends MessageViewHolder {
	public TextView captionView;
	public TextView stateView;
	/**
	 * Message given at construction; its direction picks the state icon.
	 */
	NgnHistorySMSEvent event;
	
	public MessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState);
		this.event = event;
	}

	@Override
	public View bindViews(View view, int position) {
		captionView = (TextView) view.findViewById(R.id.chat_item_tvCaption);
		stateView = (TextView)view.findViewById(R.id.chat_item_state);
		stateView.setCompoundDrawablesWithIntrinsicBounds(chatState.getActivity().getResources().getDrawable(isOutgoing(event) ? R.drawable.ic_uploading:R.drawable.ic_downloading), null,null,null);

		return super.bindViews(view, position);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof NgnHistorySMSEvent) {
			NgnHistorySMSEvent messageData = (NgnHistorySMSEvent) data;

			if (isStatusVisible(messageData, messageData.getImType(), messageData.getStatus())) {
				// Local-only messages report the upload percentage, all others the download
				// percentage.
				if (isLocalOnly((NgnHistorySMSEvent) data)) {
					int progress = messageData.getUploadPercent();
					// Only 1 to 100 counts as progress: 0 or 101 hides the label, and 45 shows it
					// with "45".
					if (progress > 0 && progress <=100) {
						stateView.setText(chatState.getActivity().getString(R.string.label_document_uploading_x, String.valueOf(progress)));
						stateView.setVisibility(View.VISIBLE);
					} else {
						stateView.setVisibility(View.GONE);
					}
				} else {
					int progress = messageData.getDownloadPercent();
					if (progress > 0 && progress <=100) {
						stateView.setText(chatState.getActivity().getString(R.string.label_document_uploading_x, String.valueOf(progress)));
						stateView.setVisibility(View.VISIBLE);
					} else {
						stateView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
