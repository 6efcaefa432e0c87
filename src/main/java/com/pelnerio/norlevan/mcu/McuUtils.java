/*
 * Static helpers for meetings: formatting durations and dates, choosing a default topic, grouping
 * meetings into date sections, and deferring push-notification bundles until they can be handled.
 * Static fields also keep process-wide state: the active meeting id, an MCU flag, and the queue of
 * pending bundles, which enqueueNotification fills and handlePendingNotifications drains under the
 * same lock. groupMeetingsByDate fills caller-owned lists with today first, then yesterday, then
 * older days newest first, each group paired with a header at the same index.
 */
package com.pelnerio.norlevan.mcu;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.DateTimeUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.norlevan.ngn.sip.MeetingSession;

public class McuUtils {
	/**
	 * A non-null id is enough on its own to make isMeetingActive true.
	 */
	public static String activeMeetingId;
	public static boolean mcuActive;
	private static List<Bundle> pendingNotifications = new ArrayList<Bundle>();
	
	/**
	 * Keys in "yyyy/MM/dd" form sort chronologically as strings, which groupMeetingsByDate relies
	 * on, and formatDateKey splits them back on "/".
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
	public static String EMPTY_STRING = "";
	
	/**
	 * Splits the seconds into hours, minutes and seconds and emits only the non-zero parts,
	 * separated by spaces; 3725 gives 1 hour, 2 minutes and 5 seconds, and 0 gives an empty
	 * string. Short strings take their number through getString's format arguments, long ones
	 * through MessageFormat.
	 */
	public static String formatDuration(Context context, int totalSeconds, boolean mini) {
		int hours = totalSeconds / 3600;
		int remaining = totalSeconds - hours * 3600;
		int minutes = remaining / 60;
		int seconds = remaining - minutes * 60;

		StringBuilder builder = new StringBuilder();

		Resources res = context.getResources();
		
		if (hours > 0) {
			if (mini)
				builder.append(res.getString(R.string.text_hour_short, hours));
			else
				builder.append(MessageFormat.format(res.getString(R.string.text_hour), hours));
		}

		if (minutes > 0) {
			if (hours > 0) {
				builder.append(" ");
			}
			
			if (mini) {
				builder.append(res.getString(R.string.text_minute_short, minutes));
			} else {
				builder.append(MessageFormat.format(res.getString(R.string.text_minute), minutes));
			}
		}
		
		if (seconds > 0) {
			if (hours > 0 || minutes > 0) {
				builder.append(" ");
			}
			
			if (mini) {
				builder.append(res.getString(R.string.text_second_short, seconds));
			} else {
				builder.append(MessageFormat.format(res.getString(R.string.text_second), seconds));
			}
		}

		return builder.toString();
	}


	public static String formatDateTime(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
	}


	public static String getDefaultTopic(Context context, String date, boolean upcoming) {
		String defaultTopic;
		
		// Only an upcoming meeting can get an empty topic, and only when EsfpProject is not
		// enabled.
		if (upcoming) {
			if (!EsfpProject.isEnabled()) {
				defaultTopic = "";
			}
			else {
				defaultTopic = String.format(context.getString(R.string.meeting_default_topic), date);
			}
		}
		else {
			defaultTopic = String.format(context.getString(R.string.meeting_default_topic), date);
		}
		
		return defaultTopic;
	}


	public static boolean isMcuActive() {
		return mcuActive;
	}
	
	public static boolean isMeetingActive() {
		return activeMeetingId != null || MeetingSession.hasActiveSession();
	}
	
	/**
	 * Within a day, meetings keep their input order; a day that comes back after other days joins
	 * the list already in the map, because each new run starts from map.get(key).
	 */
	public static void groupMeetingsByDate(List<MCUMeeting> meetings, List<List<MCUMeeting>> groups, List<String> headers) {
		Map<String, List<MCUMeeting>> map = new TreeMap<String, List<MCUMeeting>>();
		
		String todayLabel = DateTimeUtils.getTodayText();
		String yesterdayLabel = DateTimeUtils.getYesterdayText();
		
		List<MCUMeeting> todayList = null;
		List<MCUMeeting> yesterdayList = null;
		
		// The first meeting's key differs from this value, so it opens a new run while tmpList is
		// still null.
		String lastKey = "@_#_@";  // begin date label
		List<MCUMeeting> tmpList = null;
		
		for (MCUMeeting meeting : meetings) {
			long time = meeting.getDate().getTime();
			String key;
			
			if (DateTimeUtils.isToday(time)) {
				key = todayLabel;
			}
			else if (DateTimeUtils.isYesterday(time)) {
				key = yesterdayLabel;
			}
			else {
				key = formatDate(time);
			}
			
			if (!key.equalsIgnoreCase(lastKey)) {
				// The run that just ended is written back; the put is harmless when that list came
				// from the map in the first place.
				if (tmpList != null) {
					map.put(lastKey, tmpList);
				}
				
				lastKey = key;
				tmpList = map.get(key);
				
				if (tmpList == null) {
					tmpList = new ArrayList<MCUMeeting>();
				}
			}
			
			tmpList.add(meeting);
		}
		
		if (tmpList != null) {
			map.put(lastKey, tmpList);
		}
		
		
		if (map.isEmpty()) {
			return;
		}
		
		// The TreeMap yields keys in ascending order and each dated group is inserted at index 0,
		// so the newest day ends up first; today and yesterday are held back and prepended
		// afterwards so they sit above all dated groups.
		for (Map.Entry<String, List<MCUMeeting>> entry : map.entrySet()) {
			if (entry.getKey().equals(todayLabel)) {
				todayList = entry.getValue();
			}
			else if (entry.getKey().equals(yesterdayLabel)) {
				yesterdayList = entry.getValue();
			} 
			else {
				groups.add(0, entry.getValue());
				// Dated headers are rebuilt from the key for display, while today and yesterday
				// keep their labels.
				headers.add(0, formatDateKey(entry.getKey()));
			}
		}

		if (yesterdayList != null) {
			groups.add(0, yesterdayList);
			headers.add(0, yesterdayLabel);
		}
		
		// Today is inserted last so it lands at index 0, above yesterday.
		if (todayList != null) {
			groups.add(0, todayList);
			headers.add(0, todayLabel);
		}
	}


	public static String formatDate(long timeInMillis) {
	    return DATE_FORMAT.format(new Date(timeInMillis)).toString();
	}


	/**
	 * Expects a "year/month/day" key from formatDate; the month is reduced by one because Calendar
	 * months count from zero, so "03" becomes index 2, March. The time of day stays at the current
	 * time.
	 */
	public static String formatDateKey(String key) {
		String[] chunks = key.split("/");
		
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, Integer.parseInt(chunks[0]));
		cal.set(Calendar.MONTH, Integer.parseInt(chunks[1]) - 1);
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(chunks[2]));
		
		return DateTimeUtils.formatDate(cal.getTimeInMillis(), false);
	}
	
	public static void enqueueNotification(Bundle data) {
		synchronized (pendingNotifications) {
			pendingNotifications.add(data);
		}
	}


	/**
	 * Every queued bundle is handled under the lock and the queue is then cleared, so bundles of
	 * other types or for other recipients are dropped rather than kept.
	 */
	public static void handlePendingNotifications() {
		synchronized (pendingNotifications) {
			for (Bundle message : pendingNotifications) {
				String eventType = message.getString("type");

				if (eventType.equalsIgnoreCase("mcc")) {
					final String mccId = message.getString("mcc_id");
					final String to = message.getString("to");
					final String impi = AppEngine.getInstance().getImpi();
					// Stays 0 when "mcc_event" is missing or not a number, so such a bundle takes
					// the event-0 path.
					int mccEvent = 0;

					try {
						mccEvent = Integer.parseInt(message.getString("mcc_event"));
					} catch (Exception e) {
					}

					// Acts only when the local IMPI starts with the "to" value; after cancelling
					// the push notification for this type, event 0 reports a login error and event
					// 1 a login state change, both with the mcc_id, and other event numbers do
					// nothing.
					if (impi.startsWith(to)) {
						if (mccEvent == 0) {
							AppEngine.getInstance().cancelPushNotification(eventType);
							AppEngine.getInstance().onLoginError(mccId);
						} else if (mccEvent == 1) {
							AppEngine.getInstance().cancelPushNotification(eventType);
							AppEngine.getInstance().onLoginStateChanged(mccId);
						}
					}
				}
			}

			pendingNotifications.clear();
		}
	}
}
