/*
 * Holder for the non-bubble rows of a chat: it binds one text view and fills it by an event type
 * code. update ignores every notification, so these rows change only when bindEventText is called
 * again.
 */
package com.pelnerio.norlevan.im.bubble;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.feature.EmoticonSpans;
import com.pelnerio.norlevan.messaging.ChatAdapter;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.util.Observable;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class SystemMessageItem extends MessageViewHolder{
	public TextView textView;

	public SystemMessageItem(ChatAdapter chatState) {
		super(chatState);
	}

	@Override
	public View bindViews(View view, int position) {
		super.bindViews(view, position);

		textView = (TextView) view.findViewById(R.id.chat_item_tvContent);

		return view;
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Codes other than 0, 1, 7, 8 and 9 leave the text view untouched, and textView must already
	 * be bound.
	 */
	public void bindEventText(NgnHistorySMSEvent event, Context context, int type, boolean isOutgoing) {

		String label = "";
		switch (type) {
		case 0:
		case 1:
			String content = event.getContent();

			// Content carrying the HTML body marker is parsed as HTML before emoticons become
			// spans; plain content goes straight to the emoticon step.
			if (content.contains("<html><body>")) {
				 textView.setText(EmoticonSpans.toSmileySpannable(context, Html.fromHtml(content)));
			} else {
				 textView.setText( EmoticonSpans.toSmileySpannable(context, content));
			}
			break;
		case 7:
			content = event.getContent();
			// ChatUtils turns type 7 content into a readable sentence, which is shown bold.
			label = ChatUtils.describeChatEvent(content);
			textView.setText(label);
			textView.setTypeface(null, Typeface.BOLD);
			break;
		case 8:
			// Type 8 is a date header built from the event's start time.
			label = DateTimeUtils.formatDayHeader(event.getStartTime());
			textView.setText(label);
			break;
		case 9:
			String title;
			// When the sender is the remote party itself, the unattributed "changed to" text is
			// used; otherwise the sender is named by contact display name, or by raw number when
			// no contact matches.
			if (event.getSender().equals(event.getRemoteParty())) {
				title = context.getString(R.string.group_chat_name_change_to) + "\""
						+ event.getContent() + "\"";
			} else {
				NgnContact contact = AppEngine.getInstance().getContactService().getContactByNumber(event.getSender());
				title = context.getString(R.string.group_chat_name_change_by,	contact != null ? contact.getDisplayName() : event.getSender());
				title += " \"" + event.getContent() + "\"";
			}
			textView.setText(Html.fromHtml(title));
			break;
		}
	}
}
