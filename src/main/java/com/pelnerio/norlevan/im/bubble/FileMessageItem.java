/*
 * Holds the widgets of a file-transfer chat bubble: MessageItem binds the caption and state label
 * first, then the file name, size and icon views are found in the same row.
 */
package com.pelnerio.norlevan.im.bubble;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatAdapter;

import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class FileMessageItem extends MessageItem {
	public ImageView iconView;
	public TextView nameView;
	public TextView sizeView;

	public FileMessageItem(ChatAdapter chatState, NgnHistorySMSEvent event) {
		super(chatState, event);
	}

	@Override
	public View bindViews(View view, int position) {
		super.bindViews(view, position);

		nameView = (TextView) view.findViewById(R.id.chat_item_file_tvName);
		sizeView = (TextView) view.findViewById(R.id.chat_item_tvSize);
		iconView = (ImageView) view.findViewById(R.id.chat_item_file_ivImage);
		// The row passed in is returned, not the parent's result.
		return view;
	}
}
