/*
 * Holds the name label and picture of a contact-card chat bubble; both are found before
 * MessageItem binds the shared widgets and supplies the returned view.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class VCardMessageItem extends MessageItem {
	public TextView mNameView;
	public ImageView avatarView2;

	public VCardMessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState, event);
	}

	@Override
	public View bindViews(View view, int position) {
		mNameView = (TextView) view.findViewById(R.id.chat_item_vCard_tvName);
		avatarView2 = (ImageView) view.findViewById(R.id.chat_item_vCard_ivImage);
		return super.bindViews(view, position);
	}
}
