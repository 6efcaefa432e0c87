package com.pelnerio.norlevan.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.GroupTask;
import com.pelnerio.norlevan.contacts.GroupTask.Callback2;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.payload.ImPayload;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;
import java.util.Observable;

import org.norlevan.ngn.model.NgnContact;

/**
 * Dialogs to interact with a contact
 */
public class ContactDialogs extends Observable {

	private AppEngine session;
	private Context context;

	public ContactDialogs(Context context, AppEngine session) {
		this.context = context;
		this.session = session;
	}

	/**
	 * Shows a dialog to add the contact to a group
	 * 
	 * @param contact
	 * @return the dialog object which is newly generated
	 */
	public Dialog showAddContactDialog(NgnContact contact) {
		Dialog dialog = new AddContactDialog(context, contact);
		dialog.setTitle(context.getString(R.string.add_contact_dialog_text));
		dialog.show();
		return dialog;
	}

	/**
	 * Shows a dialog to change the alias of the contact
	 * 
	 * @param contact
	 * @return the dialog object which is newly generated
	 */
	public Dialog showChangeAliasDialog(final NgnContact contact) {
		Dialog dialog = new ChangeAliasDialog(context, contact);
		dialog.setTitle(context.getString(R.string.change_alias_contact));
		dialog.show();
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/**
	 * Dialog to choose the group the contact is added to
	 */
	public class AddContactDialog extends Dialog {

		private NgnContact contact;
		private EditText nameInput;

		public AddContactDialog(Context context, NgnContact contact) {
			super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			this.contact = contact;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_add_contact);

			ListView lvGroupList = (ListView) findViewById(R.id.lvGroupList);
			nameInput = (EditText) findViewById(R.id.edt);

			// handle button add
			findViewById(R.id.btAdd).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String groupName = nameInput.getText().toString().trim();
					if (TextUtils.isEmpty(groupName)) {
						return;
					}

					// add the contact to group
					addContactToGroup(contact, groupName);
					dismiss();
				}
			});

			findViewById(R.id.btCancel).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// show up the list of contact groups
			ContactGroupManager mgr = ContactGroupManager.getInstance();
			List<String> list = mgr.getGroupsWithDefaults();
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.view_simple_text_item,
					android.R.id.text1, list);
			lvGroupList.setAdapter(adapter);

			// if number of items > 5, limit the list height to five rows
			if (list.size() > 5) {
				View item = adapter.getView(0, null, lvGroupList);
				item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), //
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int rowH = item.getMeasuredHeight();
				int lvH = rowH * 5;
				lvGroupList.getLayoutParams().height = lvH;
			}

			// handle item click from list, put the selected item text into the edit text
			lvGroupList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String name = (String) parent.getItemAtPosition(position);
					nameInput.setText(name);
					UiHelper.moveCursorToEnd(nameInput);
				}
			});

			// set contact group to default
			String defaultGroup = mgr.getDefaultGroup();
			nameInput.setText(defaultGroup);
		}

	}

	public class ChangeAliasDialog extends Dialog {

		private NgnContact contact;
		private EditText aliasInput;

		public ChangeAliasDialog(Context context, NgnContact contact) {
			super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			this.contact = contact;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_change_alias_contact);

			aliasInput = (EditText) findViewById(R.id.edt);
			aliasInput.setText(contact.getDisplayName());

			// handle button update
			findViewById(R.id.btUpdate).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String newAlias = aliasInput.getText().toString().trim();
					if (TextUtils.isEmpty(newAlias)) {
						return;
					}

					if (!NetworkUtils.isNetworkAvailableWithToast(AppConfig.getAppContext(), true)) {
						dismiss();
						return;
					}

					// update alias to contact
					changeContactAlias(contact, newAlias);
					dismiss();
				}
			});

			findViewById(R.id.btCancel).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

	}

	/**
	 * Checks if the current contact list contains a contact or not.
	 * 
	 * @param id
	 * @return
	 */
	private boolean hasContact(String id) {
		return session.getContactService().hasContact(id);
	}

	private void addContactToGroup(final NgnContact contact, final String group) {
		final String userId = contact.getUserId();
		
		boolean enabled = userId.length() > 0 && group.length() > 0;
		if (!enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = context.getString(R.string.string_contact_not_empty);
			builder.setTitle(context.getString(R.string.string_message)).setMessage(message)
					.setPositiveButton(context.getString(R.string.string_ok), null).show();
			return;
		}

		// checks if the contact is existed already or not
		String reversed = userId.startsWith("0") ? userId : 0 + userId; // userId with a leading 0
		if (hasContact(userId) || hasContact(reversed)) {
			Toast.makeText(context, context.getString(R.string.string_contact_added_already), Toast.LENGTH_SHORT).show();
			return;
		}

		// check if the input is your impi or not
		String yourId = session.getImpi();
		if (yourId.equals(reversed)) {
			Toast.makeText(context, context.getString(R.string.string_contact_is_yourself), Toast.LENGTH_SHORT).show();
			return;
		}

		// call web service to add contact to a group
		GroupTask task = new GroupTask(context, 1);
		task.setCallback(new Callback2() {

			@Override
			public void onSuccess(Object result) {
				
				if(result!=null){
					NgnContact contact = (NgnContact) result;
					session.getFriendList().updateName(contact.getSipId(), contact.getDisplayName());
				}
				
				if (AppConfig.isLegacyMode()) {
					// get jid contact from user id
					final String userJid = ChatUtils.toUserJid(userId);

					// create new session and send a message to newly added contact
					ChatStartingTask task = new ChatStartingTask((Activity) context, userJid);
					task.setListener(new ChatStartingTask.ChatCreateListener() {
						@Override
						public void onCreated(String title, int error) {
							if (error == 1) {
								GroupChatSession session = new GroupChatSession(title);
								ImPayload payload = new ImPayload(title);
								session.sendPayload(payload);
							}
						}
					});
					task.execute();
				}
				
				
				// show message to user
				UiHelper.showToast(//
						AppConfig.getAppContext(), //
						context.getString(R.string.string_added_contact_to_group, contact.getDisplayName(), group), //
						Toast.LENGTH_SHORT);

				// local callback to caller
				setChanged();
				notifyObservers();
			}

			@Override
			public void onFailure() {
				Toast.makeText(AppConfig.getAppContext() //
						, context.getString(R.string.string_add_contact_nok) //
						, Toast.LENGTH_SHORT //
				).show();
			}
		});

		Bundle bData = new Bundle();
		bData.putString("contact_id", userId);
		bData.putString("contact_group", ContactGroupManager.localizeGroupName(group));

		task.setExtras(bData);
		
		task.execute(new String[0]);

	}
	
	
	/**
	 * Change alias of a contact
	 * 
	 * @param contact
	 * @param newAlias
	 */
	private void changeContactAlias(final NgnContact contact, final String newAlias) {
		if(newAlias.equals(contact.getDisplayName())){
			return;
		}
		
		// call web service to set the contact alias
		GroupTask task = new GroupTask(context, 10);

		//create bundle 
		Bundle bData = new Bundle();
		bData.putString("contact_id", contact.getKey());
		bData.putString("alias", newAlias);
		task.setExtras(bData);
		
		task.setCallback(new Callback2() {
			@Override
			public void onSuccess(Object result) {
				if(AppEngine.getInstance().getContactService().renameContact(contact.getKey(), newAlias)){
					//update the friend list if update name success
					AppEngine.getInstance().getFriendList().updateName(contact.getSipId(), newAlias);
				}
			}

			@Override
			public void onFailure() {

			}
		});
		task.execute(new String[0]);

	}
	
}
