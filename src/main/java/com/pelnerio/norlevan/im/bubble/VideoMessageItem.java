/*
 * Holder for video chat bubbles: it binds the thumbnail, play icon and duration label. On each
 * update it lets MessageItem refresh the progress label before it may change the play icon.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import java.util.Observable;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class VideoMessageItem extends MessageItem {
	public ImageView thumbnailView;
	public ImageView playView;
	public TextView durationView;
	public VideoMessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState, event);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The parent runs first, so the state label is updated even when the icon is left alone.
		super.update(observable, data);

		if (data instanceof NgnHistorySMSEvent) {
			NgnHistorySMSEvent messageData = (NgnHistorySMSEvent) data;

			if (isStatusVisible(messageData, messageData.getImType(), messageData.getStatus()))
				if (!(isLocalOnly((NgnHistorySMSEvent) data))) {
					int progress = messageData.getDownloadPercent();
					// Only a download percentage above 100 swaps in the play icon; 100 itself,
					// which the parent still shows as progress, does not.
					if (progress >100) {
						playView.setImageResource(R.drawable.ic_media_play);
					}
				} 
		}
	}

	@Override
	public View bindViews(View view, int position) {
		thumbnailView = (ImageView) view.findViewById(R.id.chat_item_ivImage);
		playView = (ImageView) view.findViewById(R.id.chat_item_ivPlay);
		durationView = (TextView) view.findViewById(R.id.chat_item_video_tvDuration);
		return super.bindViews(view, position);
	}
}
