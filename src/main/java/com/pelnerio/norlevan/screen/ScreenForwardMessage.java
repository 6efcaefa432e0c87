/*
 * Android screen that lets the user choose where to forward a message and hands that choice back
 * to the calling activity as its result. On creation it builds a list of distinct chat partners
 * from the message history, leaving out the chat named in the "KEY_MY_GROUP_ID_WHEN_FORWARDING"
 * extra. Tapping a row returns that partner's id under "chatId". The add action instead opens a
 * multi-select contact picker and passes its "selected_contacts" list straight back. The back key
 * returns a cancelled result.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.HistoryService;

public class ScreenForwardMessage extends BaseScreen {
	private static final String TAG = ScreenForwardMessage.class
			.getCanonicalName();
	private final ContactService contactService;
	Context context;
	TextView emptyView;
	ListView listView;
	ForwardTargetAdapter adapter;
	/**
	 * Request code for the contact picker; onActivityResult compares against it so only that
	 * picker's result is relayed.
	 */
	private final int requestCode = 1113;

	public ScreenForwardMessage() {
		super(SCREEN_TYPE.FORWARD_MESSAGE, TAG);

		this.contactService = AppEngine.getInstance().getContactService();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_add_contact);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// Must be set before the adapter is built, because the adapter's inflater field is
		// initialised from this context.
		this.context = this;

		this.emptyView = (TextView) findViewById(R.id.empty_view_text);
		listView = (ListView) findViewById(android.R.id.list);

		// The layout is shared with the add-contact screen, so its search panel is hidden here.
		findViewById(R.id.search_panel).setVisibility(View.GONE);

		String currentChatId = "";
		
		try {
			currentChatId = getIntent().getStringExtra(
					"KEY_MY_GROUP_ID_WHEN_FORWARDING");
		} catch (Exception ex) {

		}
		// If the extra is absent, getStringExtra gives null, which the adapter constructor turns
		// into "" so no history party is excluded.
		adapter = new ForwardTargetAdapter(currentChatId);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				Intent i1 = new Intent();

				// The position passed to the click maps directly to the adapter's items list, so
				// the result carries that row's remote party.
				i1.putExtra("chatId", adapter.getEvent(i).getRemoteParty());
				setResult(Activity.RESULT_OK, i1);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.single_menu, menu);

		menu.findItem(R.id.menu1).setIcon(R.drawable.actionbar_add);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (id == R.id.menu1) {
			Intent intent = new Intent(this, ScreenContactPicker.class);
			intent.putExtra("multiple", true);
			startActivityForResult(intent, requestCode);
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code, or a non-OK result, leaves this screen open with no result set.
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			Bundle bundle = data.getExtras();

			// The list is forwarded as-is, so the caller receives exactly what the picker returned
			// under the same key.
			ArrayList<String> extra = bundle
					.getStringArrayList("selected_contacts");
			
			Intent i = new Intent();
			i.putStringArrayListExtra("selected_contacts", extra);
			
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(Activity.RESULT_CANCELED);

			finish();
			return true;
		}

		// Keys other than back are reported as not handled, without passing them to the
		// superclass.
		return false;
	}

	/**
	 * Adds the row checkbox to the shared contact row binder so it can be hidden on this screen.
	 */
	private class ContactItemHolder extends ContactItemBinder {
		public CheckBox checkBox2;
	}

	public class ForwardTargetAdapter extends BaseAdapter {
		LayoutInflater inflater = LayoutInflater.from(context);
		List<NgnHistorySMSEvent> items = new ArrayList<NgnHistorySMSEvent>();

		@Override
		public Object getItem(int i) {
			return this.getEvent(i);
		}

		public ForwardTargetAdapter(String currentId) {
			if (currentId == null) {
				currentId = "";
			}

			// Every history event is cast to NgnHistorySMSEvent. The TreeSet keeps the first event
			// for each remote party in getAllEvents order. For example, parties A, B, A, C with
			// current id B give rows A and C.
			List<NgnHistoryEvent> list = MessageHistory.getInstance()
					.getAllEvents();
			Set<String> addedList = new TreeSet<String>();

			for (int i = 0; i < list.size(); i++) {
				NgnHistorySMSEvent he = (NgnHistorySMSEvent) list.get(i);

				// Events whose IM type is 8 are never listed.
				if (!addedList.contains(he.getRemoteParty())
						&& he.getImType() != 8
						&& !currentId.equals(he
								.getRemoteParty())) {
					items.add(he);

					addedList.add(he.getRemoteParty());
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public NgnHistorySMSEvent getEvent(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Item ids are just positions, since rows have no stable id of their own.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ContactItemHolder holder;
			// New rows are inflated and their child views cached in a holder stored as the tag.
			// Recycled rows reuse that holder.
			if (view == null) {
				view = inflater.inflate(R.layout.view_contact_item, null);

				holder = new ContactItemHolder();
				holder.checkBox2 = (CheckBox) view
						.findViewById(R.id.contact_item_checkbox);
				holder.avatarView = (ImageView) view
						.findViewById(R.id.contact_item_avatar);
				holder.notificationIconView = (ImageView) view
						.findViewById(R.id.contact_item_type);
				holder.statusIconView = (ImageView) view
						.findViewById(R.id.contact_item_status_img);
				holder.nameView = (TextView) view
						.findViewById(R.id.contact_item_name);
				// statusView and subtitleView are bound to the same view. It is hidden a few lines
				// below and then shown again when the subtitle is set, so that order decides its
				// final visibility.
				holder.statusView = (TextView) view
						.findViewById(R.id.contact_item_status_msg);
				holder.subtitleView = (TextView) view
						.findViewById(R.id.contact_item_status_msg);

				view.setTag(holder);
			} else {
				holder = (ContactItemHolder) view.getTag();
			}

			holder.checkBox2.setVisibility(View.GONE);

			holder.statusIconView.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.GONE);

			NgnHistorySMSEvent event = this.getEvent(i);

			String id = event.getRemoteParty();
			String name = "";

			// Conference rows use the stored group name, falling back to a name derived from the
			// id when the group is missing or has an empty name.
			if (ChatEngine.isConferenceId(id)) {
				holder.avatarView
						.setImageResource(R.drawable.action_main_start_conference);

				NgnGroupChat nic = AppEngine.getInstance().getHistoryService()
						.getGroupChat(id);

				if (nic != null)
					name = nic.getName();

				if (TextUtils.isEmpty(name))
					name = ChatUtils.getContactChatName(id);

				holder.nameView.setText(name);

			} else {
				// the contact lookup uses only the part before "@"
				int atIndex = id.indexOf("@");
				// For example, "1234@host" looks up "1234", and an id without "@" is used whole.
				String number = atIndex != -1 ? id.substring(0, atIndex) : id;

				NgnContact contact = contactService.getContactByNumber(number);
				UiHelper.loadContactAvatar(contact, holder.avatarView);
				name = contact.getDisplayName();
				holder.nameView.setText(name);

			}

			// Non-conference rows always show 1.
			int numParticipants = 1;

			holder.subtitleView.setVisibility(View.VISIBLE);
			HistoryService service = AppEngine.getInstance()
					.getHistoryService();
			if (ChatEngine.isConferenceId(id)) {
				NgnGroupChat conf = service.getGroupChat(id);
				if (conf != null) {
					// The members string is split on commas and one is added. For example, "x,y"
					// gives 2 + 1 = 3 participants.
					numParticipants = conf.getMembers().split(",").length + 1;
				}
			}

			holder.subtitleView.setText(getString(
					R.string.string_group_chat_number_participants,
					numParticipants));

			return view;
		}
	}
}
