/*
 * Holds the widgets of an audio chat bubble: the play button and duration label are found in the
 * row first, then the row goes to MessageItem for the shared caption and state widgets.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.gif.GIFView;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class AudioMessageItem extends MessageItem {
	public GIFView playButton;
	public TextView durationView;

	public AudioMessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState, event);
	}

	@Override
	public View bindViews(View view, int position) {
		playButton = (GIFView) view.findViewById(R.id.chat_item_audio_btnPlay);
		durationView = (TextView) view.findViewById(R.id.chat_item_audio_tvDuration);
		// Returns whatever MessageItem's binding returns rather than the row itself.
		return super.bindViews(view, position);
	}
}
