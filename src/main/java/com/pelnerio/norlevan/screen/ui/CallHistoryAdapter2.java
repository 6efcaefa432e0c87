/*
 * Feeds an ExpandableListView with call history and contact matches, split into a "CONTACT" group
 * and a "HISTORY" group. The constructor and setItems both run buildGroups, which buckets DialItem
 * entries by type into itemsByGroup and orders the group keys in groupKeys. Every getter then
 * resolves a group position to a key and a child position to an index in that key's list. Child
 * rows use HistoryItemViewHolder, which binds either a history event or a contact into the same
 * recycled layout.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.customview.dialer.DialItem;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;

public class CallHistoryAdapter2 extends BaseExpandableListAdapter {
	private Map<String, List<DialItem>> itemsByGroup = new HashMap<>();
	private List<String> groupKeys = new ArrayList<>();
	private Activity activity;
	private List<DialItem> items;
	private LayoutInflater inflater;

	public CallHistoryAdapter2(Activity context, List<DialItem> items) {
		this.activity = context;
		this.items = items;
		
		buildGroups();		
		inflater = LayoutInflater.from(activity);
	}
	
	
	private void buildGroups() {
		// Sentinel that matches neither group name, so the first item always opens a list.
		String lastType = "@_#_@";
		List<DialItem> lastItems = null;

		for (DialItem item : items) {
			String itemType = item.getType() == DialItem.Type.Contact ? "CONTACT" : "HISTORY";

			if (!itemType.equals(lastType)) {
				if (lastItems != null) {
					itemsByGroup.put(lastType, lastItems);
				}
			
				// Reusing an existing list merges runs of one type that are not adjacent: for [H1,
				// C1, H2] the HISTORY list ends as [H1, H2] and CONTACT as [C1].
				lastItems = itemsByGroup.get(itemType);
				if(lastItems == null) {
					lastItems = new ArrayList<>();
				}
			}

			lastItems.add(item);
			lastType = itemType;
		}

		if (lastItems != null) {
			itemsByGroup.put(lastType, lastItems);
		}

		
		// HashMap key order is unspecified, so CONTACT is inserted at index 0 and any other key is
		// appended, which puts contacts first whenever both groups exist.
		for(String key : itemsByGroup.keySet()) {
			groupKeys.add(key.equals("CONTACT") ? 0 : groupKeys.size(), key);
		}
	}
	
	public void setItems(List<DialItem> items) {
		// Duplicate contacts are dropped here, not in the constructor, and the list passed in is
		// modified in place.
		this.items = removeDuplicateContacts(items);
		// Both collections must be emptied first, or buildGroups would append to the old lists
		// found through itemsByGroup.get and add the keys to groupKeys a second time.
		itemsByGroup.clear();
		groupKeys.clear();
		buildGroups();
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	public DialItem getItem(int groupPosition, int childPosition) {
		String groupKey = getGroupKey(groupPosition);
		List<DialItem> dialItems = itemsByGroup.get(groupKey);
		return dialItems.get(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItem(groupPosition, childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		HistoryItemViewHolder viewHolder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.screen_tab_history_item_av, parent, false);
			viewHolder = new HistoryItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		}
		else{
			viewHolder = (HistoryItemViewHolder) convertView.getTag();
		}
		
		viewHolder.bind(getItem(groupPosition, childPosition));

		// Hides the separator under the last child of each group, e.g. child 2 of a three-item
		// group.
		viewHolder.bottomRowView.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String groupKey = getGroupKey(groupPosition);
		return TextUtils.isEmpty(groupKey) ? 0 : itemsByGroup.get(groupKey).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupKey(groupPosition);
	}

	public String getGroupKey(int groupPosition) {
		return groupKeys.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupKeys.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.view_list_header_selector, parent, false);
		}

		String groupKey = getGroupKey(groupPosition);
		if (TextUtils.isEmpty(groupKey)) {
			return convertView;
		}
		
		TextView titleView = (TextView) convertView.findViewById(R.id.view_list_header_title);
		int count = getChildrenCount(groupPosition);
		// The title shows the key and its size, e.g. "HISTORY (5)", and omits the count when the
		// group is empty.
		String title = count > 0 ? groupKey + " (" + count + ")" : groupKey;
		// After the title is set, the group is expanded each time its header is drawn, so groups
		// stay open; the cast on parent requires the adapter to be attached to an
		// ExpandableListView.
		titleView.setText(title);
		
		((ExpandableListView)parent).expandGroup(groupPosition);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches a child row's views so recycled rows skip findViewById; bind fills them from one
	 * DialItem.
	 */
	private static class HistoryItemViewHolder{
		ImageView typeIcon;
		TextView remoteNameView;
		TextView dateView;
		TextView missedView;
		ImageView avatarView;
		public View bottomRowView;

		public HistoryItemViewHolder(View convertView) {
			typeIcon = (ImageView) convertView.findViewById(R.id.screen_tab_history_item_av_imageView_type);
			remoteNameView = (TextView) convertView.findViewById(R.id.screen_tab_history_item_av_textView_remote);
			dateView = (TextView) convertView.findViewById(R.id.screen_tab_history_item_av_textView_date);
			missedView = (TextView) convertView.findViewById(R.id.tvMissingCall);
			avatarView = (ImageView) convertView.findViewById(R.id.ivAvatar);
			bottomRowView = convertView.findViewById(R.id.bottom_row);
		}


		public void bind(DialItem item){
			// History rows make the direction icon visible again because a recycled row may last
			// have shown a contact, whose branch hides it.
			if(item.getType()== DialItem.Type.History) {
				NgnHistoryEvent event = (NgnHistoryEvent) item.getValue();

				typeIcon.setVisibility(View.VISIBLE);
				missedView.setVisibility(event.getStatus()== NgnHistoryEvent.StatusType.Missed ? View.VISIBLE : View.GONE);
				// Failed calls share the outgoing icon and Seen shares the missed icon, while the
				// missed-call label above appears only for Missed.
				switch (event.getStatus()){
					case Failed:
					case Outgoing:
						typeIcon.setImageResource(R.drawable.call_outgoing);
						break;
					case Incoming:
						typeIcon.setImageResource(R.drawable.call_incoming);
						break;
					case Missed:
					case Seen:
						typeIcon.setImageResource(R.drawable.call_missed);
						break;
				}
				String date = DateTimeUtils.formatDate(event.getStartTime(), false);
				dateView.setText(date);

				// The name and avatar come from a contact looked up by the event's remote party,
				// not from the event itself.
				NgnContact contact = AppEngine.getInstance().getContactService().findContact(event.getRemoteParty());

				remoteNameView.setText(contact.getDisplayName());
				UiHelper.loadContactAvatar(contact, avatarView);
			}else	if(item.getType()== DialItem.Type.Contact) {

				NgnContact contact = (NgnContact) item.getValue();
				remoteNameView.setText(contact.getDisplayName());
				// For contacts, the date slot shows the contact key with its leading zero
				// stripped.
				dateView.setText(UiHelper.stripLeadingZero(contact.getKey()));

				UiHelper.loadContactAvatar(contact, avatarView);
				typeIcon.setVisibility(View.GONE);
				missedView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps the first contact for each key and removes later contacts with the same key, leaving
	 * history items untouched; the input list itself is changed and returned.
	 */
	private List<DialItem> removeDuplicateContacts(List<DialItem> list) {
		DialItem curItem;
		DialItem curItem2;

		for (int i = 0; i < list.size(); i++) {
			curItem = list.get(i);
			if (curItem.getType() == DialItem.Type.Contact) {
				String key = ((NgnContact) curItem.getValue()).getKey();

				for (int j = i + 1; j < list.size(); j++) {
					curItem2 = list.get(j);
					if (curItem2.getType() == DialItem.Type.Contact && key.equals(((NgnContact) curItem2.getValue()).getKey())) {
						list.remove(j);
						// Steps back after a removal so the element shifted into position j is
						// still checked.
						j--;
					}
				}
			}
		}

		return list;
	}

}
