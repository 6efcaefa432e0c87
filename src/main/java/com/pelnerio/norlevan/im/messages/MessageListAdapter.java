/*
 * Feeds the conversation list, where each row shows an avatar, title, one-line preview and date
 * taken from either a chat message or a contact. getView reuses rows through a ViewHolder kept as
 * the view's tag. It derives the preview from the message's type code and direction, and gives
 * group chats a conference avatar and a sender- or subject-based title.
 */
package com.pelnerio.norlevan.im.messages;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;

public class MessageListAdapter extends BaseAdapter {
	LayoutInflater inflater;
	/**
	 * Replaced by the constructor's list, which is shared, not copied, so the caller's later
	 * changes show once the adapter is told the data changed.
	 */
	List<Object> items = new ArrayList<Object>();
	private Context context;
	MessageHistory chatStore = MessageHistory.getInstance();
	private final ContactService contactService = AppEngine.getInstance().getContactService();
	/**
	 * Empty or null gives group rows a title from the group subject; any other value titles them
	 * with the sender's name.
	 */
	String chatId = null;
	private ChatEngine chatEngine;
	private String currentUserId;

	public MessageListAdapter(List<Object> la, Context context, String chatId) {
		this.chatId = chatId;
		this.context = context;
		this.items = la;
		chatEngine = ChatEngine.getInstance();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentUserId = ProfileManager.getInstance().getProfile().getUserId();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Cached child views of one row, kept as the row's tag so a recycled row skips the lookups.
	 */
	public class ViewHolder {
		public TextView dateView;
		public TextView contentView;
		public TextView titleView;
		public ImageView avatarView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is inflated and its children looked up once; a recycled row brings its
		// holder back through getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.screen_tab_messages_item,
					null);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.contentView = (TextView) convertView.findViewById(R.id.content);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Object object = this.getItem(position);
		
		if (object instanceof NgnHistorySMSEvent) {
			final NgnHistorySMSEvent event = ((NgnHistorySMSEvent) object);
			String remoteParty = event.getRemoteParty();
			String displayName = "";
			if (!ChatEngine.isConferenceId(remoteParty)) {
				// For one-to-one chats the part before '@' is the number looked up, so "1234@host"
				// gives "1234"; without '@' the whole party is used.
				int indexOf = remoteParty.indexOf("@");
				String number = remoteParty;
				if (indexOf != -1) {
					number = remoteParty.substring(0, indexOf);
				}
				NgnContact contact = contactService.getContactByNumber(number);
				UiHelper.loadContactAvatar(contact, holder.avatarView);
				displayName = contact.getDisplayName();
				holder.titleView.setText(displayName);
				event.setDisplayName(displayName);
			}
			
			// Cleared because a recycled contact row may have set a contact icon here.
			holder.contentView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			holder.dateView.setText(DateTimeUtils.formatListDate(event.getStartTime()));
			// An end time still in the future puts a clock icon beside the date; otherwise any
			// icon left from a recycled row is cleared.
			if (event.getEndTime() > System.currentTimeMillis()) {
				holder.dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_clock_gray), null, null, null);
			} else {
				holder.dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			String content = "";
			// Codes 0 and 1 preview the raw text, 2 to 6 map to photo, audio, video, location and
			// contact phrases, and 9 reports a new group title; other codes leave the preview
			// empty.
			switch (event.getImType()) {

			case 0:
			case 1:
				content = event.getContent();
				break;
			case 2:

				// Incoming media name the sender when a name is known; displayName stays empty for
				// group chats, so there they use the same phrase as outgoing media.
				if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {

					if (displayName.equals("")) {
						content = context.getString(R.string.message_highlight_sent_photo);
					} else {
						content = context.getString(R.string.message_highlight_received_photo, displayName);
					}
				} else {
					content = context.getString(R.string.message_highlight_sent_photo);
				}
				break;
			case 3:
				if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
					if (displayName.equals("")) {
						content = context.getString(R.string.message_highlight_sent_audio);
					} else {
						content = context.getString(R.string.message_highlight_received_audio, displayName);
					}
				} else {
					content = context.getString(R.string.message_highlight_sent_audio);
				}

				break;
			case 4:
				if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
					if (displayName.equals("")) {
						content = context.getString(R.string.message_highlight_sent_video);
					} else {
						content = context.getString(R.string.message_highlight_received_video, displayName);
					}
				} else {
					content = context.getString(R.string.message_highlight_sent_video);
				}

				break;
			case 5:
				if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
					if (displayName.equals("")) {
						content = context.getString(R.string.message_highlight_sent_location);
					} else {
						content = context.getString(R.string.message_highlight_received_location, displayName);
					}
				} else {
					content = context.getString(R.string.message_highlight_sent_location);
				}

				break;
			case 6:
				if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
					if (displayName.equals("")) {
						content = context.getString(R.string.message_highlight_sent_contact);
					} else {
						content = context.getString(R.string.message_highlight_received_contact, displayName);
					}
				} else {
					content = context.getString(R.string.message_highlight_sent_contact);
				}
				break;
			case 9:
				content = context.getString(R.string.group_title_changed, event.getContent());
				// The new group title also becomes the row title, though a group row overwrites it
				// again below.
				holder.titleView.setText(event.getContent());
			default:
				break;
			}
			
			if (ChatEngine.isConferenceId(remoteParty)) {
				// Set on every group row, replacing whatever avatar a recycled row showed.
				holder.avatarView.setImageResource(R.drawable.action_main_start_conference);
				if (!TextUtils.isEmpty(chatId)) {
					String sender = event.getSender();
					// Any exception from the lookup or from reading the name falls back to the
					// generic group-chat title.
					try 
					{
						NgnContact contact = contactService.getContactByNumber(sender);
						holder.titleView.setText(contact.getDisplayName());
					} catch (Exception ex) 
					{
						holder.titleView.setText(context.getString(R.string.group_chat));					}
					holder.contentView.setText(content);
				} else {
					// The group subject comes from the chat engine's session status, with the
					// generic group-chat name when it is empty, and it is stored on the event like
					// a one-to-one name.
					String subject = chatEngine.getSessionStatus(remoteParty);
					if (TextUtils.isEmpty(subject)) {
						subject = context.getString(R.string.group_chat);
					}
					holder.titleView.setText(subject);
					event.setDisplayName(subject);
					
					String sender = event.getSender();
					// The preview is prefixed with the sender's display name and a colon; if that
					// lookup throws, the plain preview is shown.
					try {
						NgnContact contact = contactService.getContactByNumber(sender);
						holder.contentView.setText(contact.getDisplayName() + ": " + content);
					} catch (Exception ex) {
						holder.contentView.setText(content);					
					}
				}
			} else {
				holder.contentView.setText(content);
			}
		} else if(object instanceof NgnContact) {
			// Contact rows get a fixed subtitle built from the app name, a contact icon beside it
			// and an empty date.
			NgnContact contact = (NgnContact) object;
			holder.titleView.setText(contact.getDisplayName());
			holder.contentView.setText(String.format(context.getString(R.string.string_sip_contact), context.getString(R.string.app_name)));
			holder.contentView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_contact_blue), null, null, null);
			holder.dateView.setText("");
			
			UiHelper.loadContactAvatar(contact, holder.avatarView);
		}
		// Items of any other type return the row with whatever it showed before.
		return convertView;
	}
}
