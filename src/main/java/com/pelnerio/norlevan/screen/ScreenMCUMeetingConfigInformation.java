/*
 * Edits a conference meeting's name, description, password, duration and start time by reading and
 * writing the MCUMeeting held in ScreenMCUMeetingSelectContacts.meeting. onCreate builds a sorted
 * list of time zone ids and binds the views, then populateFields copies the meeting into the
 * widgets and into the working fields selectedDate, selectedTimeMinutes, durationMinutes and
 * timeZoneIndex. The date, time and duration dialogs change only that working state and the
 * labels, and they reject past dates, past times and a zero duration. saveMeeting runs on every
 * onPause and writes the working state back to the meeting, reading the date and time in the zone
 * at timeZoneIndex.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ScreenMCUMeetingConfigInformation extends BaseScreen {
	EditText nameEdit;
	EditText descriptionEdit;
	EditText passwordEdit;
	CheckBox startNowCheckBox;
	TextView durationText;
	Button dateButton;
	Button timeButton;
	View startTimePanel;
	ArrayList<String> timeZoneIds;
	/**
	 * Start time as minutes since midnight; for example, 14:35 is stored as 875.
	 */
	int selectedTimeMinutes;
	/**
	 * Meeting length in minutes; the meeting itself stores seconds, so reads divide by 60 and
	 * saveMeeting multiplies by 60.
	 */
	int durationMinutes;
	/**
	 * Index into timeZoneIds, or -1 when populateFields found no matching zone.
	 */
	int timeZoneIndex;
	MCUMeeting meeting;
	private Context context;
	private Animation slideUpAnimation;
	private Animation slideDownAnimation;

	/**
	 * Year, zero-based month (as Calendar.MONTH and DatePicker use) and day of month.
	 */
	int[] selectedDate = new int[3];

	View.OnClickListener dateTimeClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.meeting_choose_date_btn:
				// Uses the Activity's managed dialogs, so onCreateDialog builds each dialog once
				// and onPrepareDialog resyncs it on every show.
				showDialog(DIALOG_CALENDAR);
				break;
			case R.id.meeting_choose_time_btn:
				showDialog(DIALOG_TIMEPICKER);
				break;
			}
		}
	};
	private static final int DIALOG_CALENDAR = 2;
	private static final int DIALOG_TIMEPICKER = 3;

	String durationLabel = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.dim_screen);
		setContentView(R.layout.screen_mcu_meeting_information);

		// Must run before populateFields, which searches timeZoneIds.
		loadTimeZones();
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.mcu_new_meeting));
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
		slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.push_down_in);

		// The meeting is shared through a static field, so the selection screen must set it before
		// this screen opens; edits here change that same object.
		meeting = ScreenMCUMeetingSelectContacts.meeting;
		context = this;

		durationText = (TextView) findViewById(R.id.tv_meeting_duration);
		nameEdit = (EditText) findViewById(R.id.meeting_name_edt);
		descriptionEdit = (EditText) findViewById(R.id.meeting_description_edt);
		passwordEdit = (EditText) findViewById(R.id.meeting_password_edt);

		startTimePanel = findViewById(R.id.meeting_starttime_panel);
		startNowCheckBox = (CheckBox) findViewById(R.id.meeting_start_now);
		// Turning this on or off also sets the meeting status right away, not only in saveMeeting.
		// The setChecked calls in populateFields run this listener when they change the box, and
		// it writes back the status that was just read.
		startNowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					meeting.setStatus(MCUMeeting.Status.Incoming);
					startTimePanel.startAnimation(slideUpAnimation);
					startTimePanel.setVisibility(View.VISIBLE);
				} else {
					meeting.setStatus(MCUMeeting.Status.Ongoing);
					startTimePanel.startAnimation(slideDownAnimation);
					startTimePanel.setVisibility(View.GONE);
				}
				
			}
		});
		dateButton = ((Button) findViewById(R.id.meeting_choose_date_btn));
		dateButton.setOnClickListener(dateTimeClickListener);
		timeButton = ((Button) findViewById(R.id.meeting_choose_time_btn));
		timeButton.setOnClickListener(dateTimeClickListener);

		populateFields();
	}

	private void populateFields() {
		nameEdit.setText(meeting.getTitle());
		descriptionEdit.setText(meeting.getDescription());
		passwordEdit.setText(meeting.getPassword());

		// For example, a stored 5400 seconds gives 90 minutes, which formatDuration(1, 30) turns
		// into the label.
		durationMinutes = meeting.getDuration() / 60;
		if (durationMinutes < 24 * 60)
			durationLabel = formatDuration(durationMinutes / 60, durationMinutes % 60);
		else
			durationLabel = formatDuration(4, 0);

		durationText.setText(durationLabel);

		durationText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showDurationDialog();
			}
		});

		Date date = meeting.getDate();

		// With no stored date this is the current time in the default zone.
		Calendar cal = Calendar.getInstance();

		if (date != null)
			cal.setTime(date);

		TimeZone timeZoneObj = cal.getTimeZone();

		timeZoneIndex = -1;
		// First tries an exact id match between the calendar's zone and the list.
		for (int i = 0; i < timeZoneIds.size(); i++) {
			if (timeZoneObj.getID().equals(timeZoneIds.get(i))) {
				timeZoneIndex = i;
				break;
			}
		}

		// No exact id match: fall back to the first zone with the same offset
		if (timeZoneIndex == -1) {
			// The offsets are compared at this instant, so daylight saving time at that moment
			// counts toward a match.
			long offset = cal.getTimeInMillis();
			for (int i = 0; i < timeZoneIds.size(); i++) {
				TimeZone tz = TimeZone.getTimeZone(timeZoneIds.get(i));
				if (timeZoneObj.getOffset(offset) == tz.getOffset(offset)) {
					timeZoneIndex = i;
					break;
				}
			}
		}

		if (meeting.getStatus() == MCUMeeting.Status.Ongoing) {
			startNowCheckBox.setChecked(true);
			startTimePanel.setVisibility(View.GONE);
		} else if (meeting.getStatus() == MCUMeeting.Status.Incoming) {
			startNowCheckBox.setChecked(false);
			startTimePanel.setVisibility(View.VISIBLE);
		}
		
		if (date == null)
			cal.add(Calendar.MINUTE, 3);

		selectedDate[0] = cal.get(Calendar.YEAR);
		selectedDate[1] = cal.get(Calendar.MONTH);
		selectedDate[2] = cal.get(Calendar.DAY_OF_MONTH);

		selectedTimeMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

		dateButton.setText(formatDateArray(selectedDate));
		timeButton.setText(formatMinutes(selectedTimeMinutes));
	}

	@Override
	protected Dialog onCreateDialog(int day) {
		Dialog md;

		switch (day) {
		case DIALOG_CALENDAR:
			md = createDatePickerDialog();
			break;
		case DIALOG_TIMEPICKER:
			md = createTimePickerDialog();
			break;
		default:
			md = null;
			break;
		}

		return md;
	}

	@Override
	protected void onPrepareDialog(int day, Dialog dialog) {
		switch (day) {
		case DIALOG_CALENDAR:
			DatePickerDialog dpDialog = ((DatePickerDialog) dialog);
			// The dialog keeps the values it had when first created, so it is reset to the current
			// selection before each show.
			dpDialog.updateDate(selectedDate[0], selectedDate[1], selectedDate[2]);
			break;
		case DIALOG_TIMEPICKER:
			TimePickerDialog tpDialog = ((TimePickerDialog) dialog);
			tpDialog.updateTime(selectedTimeMinutes / 60, selectedTimeMinutes % 60);
			break;
		}

		super.onPrepareDialog(day, dialog);
	}

	// Calendar in the selected time zone, or the default zone if none is selected
	Calendar selectedZoneCalendar() {
		// Covers both -1 (no zone matched) and an index past the end of the list.
		if (timeZoneIndex < 0 || timeZoneIndex > timeZoneIds.size() - 1)
			return Calendar.getInstance();

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneIds.get(timeZoneIndex)));

		return cal;
	}

	private void loadTimeZones() {
		final String[] ids = TimeZone.getAvailableIDs();

		HashMap<String, String> uniqueIds = new HashMap<String, String>();

		// One zone per display name, skipping names that end in a raw offset
		for (String timeZoneId : ids) {
			TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			final String key = tz.getDisplayName();
			// Only one id is kept per display name; a later id with the same name replaces the
			// earlier one in the map. Names that end in a sign followed by four digits are left
			// out.
			if (!key.matches(".*[+-][0-9]{4}")) {
				uniqueIds.put(key, timeZoneId);
			}
		}

		// HashMap order is not defined, so zones with equal raw offsets have no fixed order after
		// the sort.
		timeZoneIds = new ArrayList<String>(uniqueIds.values());

		Collections.sort(timeZoneIds, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				String s1 = (String) o1;
				String s2 = (String) o2;
				return compareRawOffsets(s1, s2);
			}

			public int compareRawOffsets(String tzId1, String tzId2) {
				TimeZone tz1 = TimeZone.getTimeZone(tzId1);
				TimeZone tz2 = TimeZone.getTimeZone(tzId2);
				// Sorts by standard offset, west to east, ignoring daylight saving time; offsets
				// are small enough that the subtraction cannot overflow.
				return tz1.getRawOffset() - tz2.getRawOffset();
			}
		});
	}

	private DatePickerDialog createDatePickerDialog() {
		int lYear = selectedDate[0];
		int lMonth = selectedDate[1];
		int lDay = selectedDate[2];

		DatePickerDialog.OnDateSetListener ls = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker dview, int year, int monthOfYear, int dayOfMonth) {
				Calendar cal = selectedZoneCalendar();
				long current = System.currentTimeMillis();
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				// Compares the last second of the chosen day, so today is accepted and only days
				// that have already ended are refused.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);

				if (cal.getTimeInMillis() < current) {
					Toast.makeText(context, getString(R.string.text_choose_other_date), Toast.LENGTH_SHORT).show();
				} else {
					// Only the date changes; selectedTimeMinutes is kept as it was.
					selectedDate[0] = year;
					selectedDate[1] = monthOfYear;
					selectedDate[2] = dayOfMonth;
					dateButton.setText(formatDate(cal));
				}
			}
		};

		return new DatePickerDialog(context, ls, lYear, lMonth, lDay);
	}

	private void saveMeeting() {
		// The date and time fields are set in the selected zone, so the same wall-clock values
		// give a different instant for each zone.
		Calendar cal = selectedZoneCalendar();
		meeting.setTitle(nameEdit.getText().toString());
		meeting.setDescription(descriptionEdit.getText().toString());
		meeting.setPassword(passwordEdit.getText().toString());
		meeting.setDuration(durationMinutes * 60);
			
		cal.set(Calendar.YEAR, selectedDate[0]);
		cal.set(Calendar.MONTH, selectedDate[1]);
		cal.set(Calendar.DAY_OF_MONTH, selectedDate[2]);
		cal.set(Calendar.HOUR_OF_DAY, selectedTimeMinutes / 60);
		cal.set(Calendar.MINUTE, selectedTimeMinutes % 60);
		// Milliseconds are not cleared and keep the value from the moment the calendar was
		// created.
		cal.set(Calendar.SECOND, 0);
		
		meeting.setDate(cal.getTime());
		// The created time is set to the scheduled start instant, not to the moment of saving.
		meeting.setCreatedTime(cal.getTimeInMillis());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The exit animation applies only when the screen is closing, but the meeting is saved on
		// every pause, including when the app goes to the background.
		if (isFinishing())
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		saveMeeting();
	}
	
	private TimePickerDialog createTimePickerDialog() {
		int hour = selectedTimeMinutes / 60;
		int minute = selectedTimeMinutes % 60;

		TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar cal = selectedZoneCalendar();
				long current = System.currentTimeMillis();
				// A year of 0 means no date was set; the calendar then keeps today's date in the
				// selected zone.
				if (selectedDate[0] != 0) {
					cal.set(Calendar.YEAR, selectedDate[0]);
					cal.set(Calendar.MONTH, selectedDate[1]);
					cal.set(Calendar.DAY_OF_MONTH, selectedDate[2]);
				}

				cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);

				// For example, if it is now 10:00 on the chosen day, picking 09:30 shows the toast
				// and keeps the previous time.
				if (cal.getTimeInMillis() < current) {
					Toast.makeText(context, getString(R.string.text_choose_other_time), Toast.LENGTH_SHORT).show();
				} else {
					selectedTimeMinutes = hourOfDay * 60 + minute;
					timeButton.setText(formatTime(cal));
				}
			}
		};

		return new TimePickerDialog(context, onTimeSetListener, hour, minute, true);
	}

	private void showDurationDialog() {
		// Kept so Cancel and Back can undo the change, though durationMinutes changes only through
		// Done.
		final int originalDuration = durationMinutes;
		AlertDialog.Builder landingBuilder = new AlertDialog.Builder(this);
		landingBuilder.setTitle(getString(R.string.mcu_duration));

		LayoutInflater inflater = getLayoutInflater();

		final View layout = inflater.inflate(R.layout.view_mcu_meeting_duration_picker, null);

		final TextView durationTitle = (TextView) layout.findViewById(R.id.duration_title);
		final TimePicker picker = (TimePicker) layout.findViewById(R.id.duration_picker);
		// The time picker serves as an hours and minutes picker, so durations run from 0:01 to
		// 23:59.
		picker.setIs24HourView(true);

		if (durationMinutes < 24 * 60) {
			durationTitle.setText(formatDuration(durationMinutes / 60, durationMinutes % 60));
			picker.setCurrentHour(durationMinutes / 60);
			picker.setCurrentMinute(durationMinutes % 60);
		} else {
			durationTitle.setText(formatDuration(4, 0));
			picker.setCurrentHour(4);
			picker.setCurrentMinute(0);
		}

		picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				final String durationText = formatDuration(hourOfDay, minute);
				durationTitle.setText(durationText);
			}
		});

		landingBuilder.setView(layout);

		landingBuilder.setPositiveButton(getString(R.string.string_done), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A zero duration only shows a toast and leaves durationMinutes and the label
				// unchanged.
				if (picker.getCurrentHour() == 0 && picker.getCurrentMinute() == 0)
					Toast.makeText(context, getString(R.string.text_invalid_duration), Toast.LENGTH_SHORT).show();
				else {
					durationLabel = formatDuration(picker.getCurrentHour(), picker.getCurrentMinute());
					durationMinutes = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
					durationText.setText(durationLabel);
					dialog.dismiss();
				}
			}
		});

		landingBuilder.setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				durationMinutes = originalDuration;
				dialog.dismiss();
			}
		});

		AlertDialog landingDialog = landingBuilder.create();
		landingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					durationMinutes = originalDuration;
					arg0.dismiss();
				}
				// Returning true consumes every key event while the dialog is open, not only Back.
				return true;
			}
		});
		landingDialog.show();
	}

	private String formatDuration(int hours, int minutes) {
		// Examples: (0, 45) gives only the minute text, (2, 0) gives only the hour text, and (1,
		// 30) gives both joined by a space, each filled in from a MessageFormat string resource.
		String result = "";
		if (hours == 0)
			result = MessageFormat.format(getString(R.string.text_minute), minutes);
		else if (minutes == 0)
			result = MessageFormat.format(getString(R.string.text_hour), hours);
		else
			result = MessageFormat.format(getString(R.string.text_hour), hours) + " "
					+ MessageFormat.format(getString(R.string.text_minute), minutes);

		return result;
	}

	public static String formatDate(Calendar cal) {
		return DateTimeUtils.formatDate(cal.getTime());
	}

	private static String formatDateArray(int[] selectedDate) {
		// The other fields keep their current values, so only the date part of the output matters;
		// the default zone is used here, not the selected one.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, selectedDate[0]);
		cal.set(Calendar.MONTH, selectedDate[1]);
		cal.set(Calendar.DAY_OF_MONTH, selectedDate[2]);
		return formatDate(cal);
	}

	private static String formatTime(Calendar cal) {
		return DateTimeUtils.formatTime(cal.getTime(), true);
	}

	private static String formatMinutes(int minutes) {
		// Only the hour and minute are set, and formatTime's second argument is true, which
		// matches the 24-hour pickers.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
		cal.set(Calendar.MINUTE, minutes % 60);
		return formatTime(cal);
	}
}
