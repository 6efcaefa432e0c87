/*
 * Shows a meeting's participant list in a popup anchored below a view, sized from the screen and
 * titled with the participant count. The constructor builds everything through init, so the
 * adapter, title and icon views exist before any setter or show is called. show refreshes the
 * count and icon before displaying. Callers pass participant changes and listeners on to the
 * adapter through updateParticipant and setListener. The add button and a second icon depend on
 * whether the logged-in id equals the meeting's chairman id.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.mcu.MCUMeeting;

public class MeetingParticipantPopup extends PopupWindow {
	
	public interface ParticipantListener {
		public void onParticipantClick(MeetingParticipantViewHolder holder);
		public void onParticipantLongClick(MeetingParticipantViewHolder holder);
		public void onParticipantMute(MeetingParticipantViewHolder holder);
		public void onParticipantBan(MeetingParticipantViewHolder holder);
	}
	
	public interface AddClickListener {
		public void onAddClick();
	}
	
	MeetingParticipantAdapter adapter;
	Activity activity;
	MCUMeeting meeting;
	ImageView iconView;
	TextView titleText;
	AddClickListener callback;

	public MeetingParticipantPopup(Activity parentActivity, MCUMeeting meeting) {
		// The view and zero size passed here are replaced in init by the inflated layout and a
		// size taken from the screen; false makes the popup not focusable.
		super(new View(parentActivity), 0, 0, false);
		activity = parentActivity;
		this.meeting = meeting;
		init();
	}
	
	public void show(View anchor) {
		updateCount();
		// The gravity overload of showAsDropDown exists from API 19; before that the popup is
		// pushed right by 30% of the screen width, e.g. 324 px on a 1080 px screen.
		if (Build.VERSION.SDK_INT < 19) {
			showAsDropDown(anchor, (int)(0.3f*getScreenWidth()), 0);
		} else {
			showAsDropDown(anchor, 0, 0, Gravity.BOTTOM|Gravity.RIGHT);
		}
	}
	
	public void updateCount() {
		adapter.notifyDataSetChanged();
		titleText.setText(activity.getResources().getString(R.string.meeting_participant_number, meeting.getParticipantNum()));
		iconView.setVisibility(shouldHideAddIcon() ? View.GONE : View.VISIBLE);
	}
	
	private void init() {
		View customView = activity.getLayoutInflater().inflate(R.layout.popup_meeting_participant, null);
		ListView lv = (ListView) customView.findViewById(android.R.id.list);
		ImageView btnAdd = (ImageView) customView.findViewById(R.id.ivAdd);
		iconView = (ImageView) customView.findViewById(R.id.incall_control_polling_video);
		titleText = (TextView) customView.findViewById(R.id.title);
		// For anyone but the chairman the add button is invisible rather than gone, so it still
		// takes its space in the layout.
		btnAdd.setVisibility(this.meeting.getChairmanId().equals(AppEngine.getInstance().getImpi()) ? View.VISIBLE : View.INVISIBLE);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onAddClick();
				}
			}
		});
		
		// This only hides the icon; updateCount is what shows it again once the count reaches the
		// threshold.
		if (shouldHideAddIcon()) {
			iconView.setVisibility(View.GONE);
		}
		
		titleText.setText(activity.getResources().getString(R.string.meeting_participant_number, meeting.getParticipantNum()));
		adapter = new MeetingParticipantAdapter(activity, this.meeting.getParticipants(), meeting);
		lv.setAdapter(adapter);

		// set the custom layout on the PopupWindow
		setContentView(customView);
		// For example a 1080 by 1920 display gives an 864 by 1152 popup.
		setWidth(Math.round(0.8f*getScreenWidth()));
		setHeight(Math.round(0.6f*getScreenHeight()));
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}
	
	private boolean shouldHideAddIcon() {
		boolean isChairman = AppEngine.getInstance().getImpi().equals(meeting.getChairmanId());
		// The icon shows only for the chairman with four or more participants: a chairman with 3
		// sees it hidden, with 4 sees it, and a non-chairman never sees it.
		return !isChairman || (isChairman && meeting.getParticipantNum() < 4);
	}
	
	private int getScreenHeight() {
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getHeight();
	}

	private int getScreenWidth() {
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getWidth();
	}
	
	public void setIconClickListener(View.OnClickListener listener) {
		iconView.setOnClickListener(listener);
	}
	
	public void setIconResource(int iconRes, int normalRes) {
		iconView.setImageResource(iconRes);
	}
	
	public void setCallback(AddClickListener listener) {
		callback = listener;
	}
	
	public void setListener(ParticipantListener listener) {
		adapter.setActionListener(listener);
	}
	
	public void updateParticipant(String participantId, String action) {
		adapter.inviteParticipant(participantId, action);
	}
}
