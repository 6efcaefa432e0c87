/*
 * Builds the meeting to create, restart or edit from the intent extras and keeps it in the static
 * meeting field it inherits, so ScreenMCUMeetingConfigInformation edits the same object. onCreate
 * must set that field before onResume reads it for the summary line and the participant list.
 * Participants are added through the contact picker's result and removed by a long press, and the
 * adapter is rebuilt from the meeting after each change. The start button hands the meeting and
 * the editing flag to MCUMeetingTask.
 */
package com.pelnerio.norlevan.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.util.DateTimeUtils;

import org.norlevan.ngn.model.NgnContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a meeting, starts one again, or edits one. Extras: "meeting" (without "start_again" the
 * meeting is edited), "start_again" (a new meeting with the given one's data), "create_group"
 * (false hides the meeting-group option) and "group_name". Title, start and duration are edited in
 * ScreenMCUMeetingConfigInformation; the participants here. MCUMeetingTask saves it and opens the
 * call or the details, then finishes this screen.
 */
public class ScreenMCUCreateNewMeeting_ChinaMobile extends ScreenMCUMeetingSelectContacts {
	private static final String TAG = ScreenMCUCreateNewMeeting_ChinaMobile.class.getCanonicalName();
	/**
	 * onActivityResult uses this code to tell the contact picker's result apart from other
	 * results.
	 */
	private static final int pickRequestCode = 1;

	/**
	 * True only when a meeting arrives without "start_again". It hides the group option and tells
	 * MCUMeetingTask to edit rather than create.
	 */
	private boolean editing;
	private TextView summaryText;
	private CheckBox groupCheckBox;
	private EditText groupNameEdit;
	private ArrayAdapter<String> participantAdapter;

	public ScreenMCUCreateNewMeeting_ChinaMobile() {
		super(SCREEN_TYPE.MEETING_DETAILS, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_mcu_create_new_meeting_china_mobile);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			// An empty bundle makes every lookup below fall back to its default: no meeting (so a
			// start-now meeting is built), "create_group" true and no group name.
			extras = new Bundle();
		}
		// This assigns the shared static field, so any earlier meeting held there is replaced.
		meeting = (MCUMeeting) extras.getSerializable("meeting");
		if (meeting == null) {
			meeting = MCUMeeting.createStartNowMeeting();
		} else if (extras.getBoolean("start_again", false)) {
			// A new meeting with the same data: without an id MCUMeetingTask creates it.
			MCUMeeting now = MCUMeeting.createStartNowMeeting();
			meeting.setId("");
			meeting.setMcuId("");
			meeting.setStatus(MCUMeeting.Status.Ongoing);
			// The date and created time come from a fresh start-now meeting, so the copy starts
			// now rather than at the old meeting's time.
			meeting.setDate(now.getDate());
			meeting.setCreatedTime(now.getCreatedTime());
		} else {
			editing = true;
		}
		String groupName = extras.getString("group_name");
		// A title that is already set is kept. Otherwise the group name is used, and the generic
		// new-meeting string only when there is no group name.
		if (TextUtils.isEmpty(meeting.getTitle())) {
			meeting.setTitle(TextUtils.isEmpty(groupName) ? getString(R.string.mcu_new_meeting) : groupName);
		}

		summaryText = (TextView) findViewById(R.id.meeting_config_summary);
		summaryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ScreenMCUCreateNewMeeting_ChinaMobile.this, ScreenMCUMeetingConfigInformation.class));
			}
		});

		groupNameEdit = (EditText) findViewById(R.id.meeting_group_name_edt);
		groupCheckBox = (CheckBox) findViewById(R.id.meeting_create_group);
		groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				groupNameEdit.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// The name field is hidden at first because the listener only runs when the checkbox
		// changes.
		groupNameEdit.setVisibility(View.GONE);
		// When editing, or when "create_group" is false, the checkbox is hidden. The start button
		// checks its visibility, so a hidden checkbox never sets a group name.
		if (!extras.getBoolean("create_group", true) || editing) {
			groupCheckBox.setVisibility(View.GONE);
		}

		participantAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView participantList = (ListView) findViewById(R.id.meeting_participant_list);
		participantList.setAdapter(participantAdapter);
		// A long press removes the participant.
		participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position equals the participant index because refreshParticipants adds
				// names in the participants' own order.
				meeting.getParticipants().removeParticipantAtIndex(position);
				refreshParticipants();
				return true;
			}
		});

		findViewById(R.id.meeting_add_participant).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ScreenMCUCreateNewMeeting_ChinaMobile.this, ScreenContactPicker.class);
				intent.putExtra("multiple", true);
				intent.putExtra("add", true);
				// The current participants' contacts go to the picker as "init_contacts". The list
				// is an ArrayList, so the Serializable cast holds.
				List<NgnContact> list = new ArrayList<NgnContact>();
				for (MCUMeetingParticipant p : meeting.getParticipants().getData()) {
					list.add(p.getContact());
				}
				intent.putExtra("init_contacts", (Serializable) list);
				startActivityForResult(intent, pickRequestCode);
			}
		});

		findViewById(R.id.meeting_start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (groupCheckBox.getVisibility() == View.VISIBLE && groupCheckBox.isChecked()) {
					String name = groupNameEdit.getText().toString().trim();
					// A name that trims to empty, such as "  ", falls back to the meeting title.
					meeting.setMeetingGroupName(TextUtils.isEmpty(name) ? meeting.getTitle() : name);
				}
				MCUMeetingTask task = new MCUMeetingTask(ScreenMCUCreateNewMeeting_ChinaMobile.this);
				task.setMeeting(meeting);
				task.setEditing(editing);
				task.execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The configuration screen writes into the same meeting on every pause.
		summaryText.setText(meeting.getTitle() + "\n" + DateTimeUtils.describeDateTime(meeting.getDate()));
		refreshParticipants();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or missing data leaves the participants unchanged.
		if (requestCode == pickRequestCode && resultCode == RESULT_OK && data != null) {
			ArrayList<String> ids = data.getStringArrayListExtra("selected_contacts");
			if (ids != null) {
				// addParticipant skips contacts already in the list.
				for (NgnContact contact : getCore().getContactService().findContacts(ids)) {
					meeting.getParticipants().addParticipant(new MCUMeetingParticipant(contact));
				}
			}
			refreshParticipants();
		}
	}

	private void refreshParticipants() {
		// The adapter is cleared and rebuilt in full so that its positions keep matching the
		// participant indexes.
		participantAdapter.clear();
		for (MCUMeetingParticipant p : meeting.getParticipants().getData()) {
			participantAdapter.add(p.getContact().getDisplayName());
		}
	}
}
