/*
 * Logging helpers on top of DebugLog, all writing under one tag. logBundle writes each extra of an
 * activity's bundle to the error log. logContactError gathers context when a list tap produced a
 * null contact. The report it builds depends on which adapter type extra is, and it is sent
 * through Crashlytics before the null dereference.
 */
package com.pelnerio.norlevan.util;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.customview.dialer.DialAdapter;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter;
import com.pelnerio.norlevan.screen.ui.ContactListAdapter2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

public class LogUtils extends org.norlevan.ngn.utils.DebugLog {
	private static final String Tag = "sip3rd";
	public static void logError(String msg){
		Log.e(Tag, msg);
	}
	
	/**
	 * A null activity logs nothing, and a null bundle logs one line naming the activity. Otherwise
	 * each key is written as " key => value;" in the bundle's own key order.
	 */
	public static void logBundle(Activity activity, Bundle bundle){
		if(activity == null)
			return;
		
		if(bundle == null) {
			logError(activity.getClass().getSimpleName() + " null bundle data");
			return;
		}
		logError("PRINT FROM: " + activity.getClass().getSimpleName());
		String data = "Bundle{";
		for (String key : bundle.keySet()) {
			data += " " + key + " => " + bundle.get(key) + ";";
		}
		data += " }Bundle";
		logError("Bundle string = " + data);
	}
	
	/**
	 * Returns at once for a non-null contact, so only the failing case is reported.
	 */
	public static void logContactError(String info, NgnContact contact, Object extra, int groupPosition, int positionClick){
		if(contact != null)
			return;
		
		StringBuilder builder = new StringBuilder();
		builder.append(info).append(">> contact is NULL >> info: \n");
		if(extra instanceof ContactListAdapter) {	
			List<NgnContact> list = new ArrayList<NgnContact>();			
			// The group contact is fetched again from the adapter. Its children come from the
			// contact service's group map, keyed by that contact's user id.
			NgnContact c = ((ContactListAdapter) extra).getGroupContact(groupPosition);
			list.add(c);
			builder.append("\n getGroupContact: " ).append(ContactListAdapter.describeContacts(list));
			builder.append("\n getPositionClick: " ).append(positionClick);
			builder.append("\n getChildList: " );
			List<NgnContact> listContact = (List<NgnContact>) (List) AppEngine.getInstance().getContactService().getContactGroups(c).get(c.getUserId());
			
			for (NgnContact contactItem: listContact) {				
				if(contactItem != null)
					builder.append("\n " ).append(contactItem.isGroup() ? "group:" : "child:").append(">>").append(contactItem.getUserId());
				else builder.append("\n").append("contact null");
			}			
		}
		
		else if(extra instanceof DialAdapter) {
			builder.append("\n getPositionClick: " ).append(positionClick);
			builder.append("\n getChildList: " );
			List<DialItem> list = ((DialAdapter) extra).getItems();
			for (DialItem item : list) {
				if(item != null) {
					builder.append("\n " ).append(item.getType().name()).append(">>");
					if(item.getType() == DialItem.Type.Contact)
						builder.append(((NgnContact) item.getValue()).getUserId());
					else {
						// Any item that is not a contact is cast to a history event, and its
						// remote party is resolved to a contact for the report.
						NgnHistoryEvent event = (NgnHistoryEvent) item.getValue();						
						NgnContact from = AppEngine.getInstance().getContactService().findContact(event.getRemoteParty());
						String time = DateTimeUtils.formatClock(new Date(event.getStartTime()), true);
						builder.append(from.getUserId()).append(">>").append(time);
					}
				}
				else builder.append("\n").append("dial item null");
			}
		}
		
		else if(extra instanceof ContactListAdapter2) {
			// groupPosition indexes the section letters: 0 is "#", 1 is "A" and 26 is "Z".
			builder.append("\n alphabet click: " ).append("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(groupPosition));
			builder.append("\n getPositionClick: " ).append(positionClick);
			builder.append("\n getChildList: " );
			List<NgnContact> list = (List<NgnContact>) ((ContactListAdapter2) extra).getGroup(groupPosition);
			for (NgnContact contact2 : list) {
				if(contact2 != null)
					builder.append("\n name: " ).append(contact2.getDisplayName()).append(" phone: ").append(contact2.getPrimaryNumber());
			}
		}
		
		else if(extra instanceof String) {
			builder.append((String) extra);
		}		
		
		// Report the collected details, then fail on the null contact
		Crashlytics.a(builder.toString());
		contact.getUserId();
	}
	
}
