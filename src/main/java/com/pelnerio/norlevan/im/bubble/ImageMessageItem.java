/*
 * Holds the picture view of an image chat bubble, found after MessageItem has bound the row's
 * shared caption and state widgets.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.ImageView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ImageMessageItem extends MessageItem {
	public ImageView imageView;

	public ImageMessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState, event);
	}

	@Override
	public View bindViews(View view, int position) {
		super.bindViews(view, position);

		imageView = (ImageView) view.findViewById(R.id.chat_item_ivImage);
		return view;
	}
}
