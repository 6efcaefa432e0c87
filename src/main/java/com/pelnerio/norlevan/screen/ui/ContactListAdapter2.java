/*
 * Shows contacts in alphabetical sections of an ExpandableListView and filters them by a search
 * string. The constructor takes a map from section letter to contacts, sorts each section by
 * display name and flattens all contacts into allContacts, the unfiltered source for searches.
 * Group positions index into sectionLetters to find the map key. contactFilter rebuilds the
 * section lists from allContacts, and the view methods then draw the updated sections,
 * highlighting filterText.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.norlevan.ngn.model.NgnContact;

public class ContactListAdapter2 extends BaseExpandableListAdapter implements Filterable {
	private Map<String, List<NgnContact>> contactsBySection = new LinkedHashMap<String,List<NgnContact>>();
	private List<NgnContact> allContacts = new ArrayList<NgnContact>(); //For search control
	private LayoutInflater inflater;
	/**
	 * Position 0 maps to key "#", 1 to "A", 2 to "B" and so on; the getters expect the map to hold
	 * a list for each letter up to getGroupCount() - 1.
	 */
	private String sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	
	private AbsListView.LayoutParams headerParams;
	private AbsListView.LayoutParams hiddenHeaderParams;
	int headerLayout = 0;

	private String filterText = "";

	public ContactListAdapter2(Activity activity, Map<String,List<NgnContact>> items){
		setContacts(items);
		inflater = LayoutInflater.from(activity);
		
		headerParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				(int) activity.getResources().getDimension(R.dimen.section_gap_size));
		//this is used to hide the header
		hiddenHeaderParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);


		headerLayout = R.layout.view_list_header_selector;
		if (EsfpProject.isChinaEdition()) {
			headerLayout = R.layout.view_group_title_cm;
		}
	}

	private void setContacts( Map<String,List<NgnContact>> items) {
		// The map's list objects are shared, not copied, so sorting here and clearing in
		// publishResults also change the caller's lists; allContacts is a separate list and keeps
		// every contact.
		contactsBySection.putAll(items);
		allContacts.clear();

		for(Entry<String, List<NgnContact>> entry: items.entrySet()){
			Collections.sort(entry.getValue(), new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareByName((NgnContact) o1,(NgnContact) o2);
				}

				public int compareByName(NgnContact lhs, NgnContact rhs) {
					// Plain String.compareTo is case-sensitive, so uppercase names sort before
					// lowercase ones.
					return lhs.getDisplayName().compareTo(rhs.getDisplayName());
				}
			});
			allContacts.addAll(entry.getValue());
		}
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getGroupCount() {
		return contactsBySection.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return contactsBySection.get(""+sectionLetters.charAt(groupPosition));
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHeaderHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(headerLayout, null);
            convertView.setLayoutParams(headerParams);
            holder = new GroupHeaderHolder();
            holder.headerTitleView = (TextView) convertView.findViewById(R.id.view_list_header_title);
            convertView.setTag(holder);
        }
        else {
            holder = (GroupHeaderHolder) convertView.getTag();
        }

        // An expandable list keeps a header for every group, so an empty section is collapsed to
        // zero height and hidden; the else branch restores the size and visibility because a
        // recycled header may have been hidden.
        if(getChildrenCount(groupPosition)==0){
        	convertView.setLayoutParams(hiddenHeaderParams);
        	convertView.setVisibility(View.GONE);
        	holder.headerTitleView.setVisibility(View.GONE);
        }else{
        	convertView.setLayoutParams(headerParams);
        	convertView.setVisibility(View.VISIBLE);
        	holder.headerTitleView.setVisibility(View.VISIBLE);
            holder.headerTitleView.setText(""+sectionLetters.charAt(groupPosition));
        }
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return contactsBySection.get(""+sectionLetters.charAt(groupPosition)).size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return contactsBySection.get(""+sectionLetters.charAt(groupPosition)).get(childPosition);

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ContactViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_contact_item_phone, parent, false);
			holder = new ContactViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
			holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
			holder.checkedView = (ImageView) convertView.findViewById(R.id.contact_item_checked);
			holder.bottomRowView = convertView.findViewById(R.id.bottom_row);


			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}

		NgnContact contact = (NgnContact) getChild(groupPosition, childPosition);
		if (contact == null) {
			return convertView;
		}

		// With no active filter the name is shown plain; otherwise the matched part is
		// highlighted.
		if(filterText.isEmpty()) {
			holder.nameView.setText(contact.getDisplayName());
		} else {
			holder.nameView.setText(UiHelper.highlightMatch(contact.getDisplayName(), filterText, null));
		}

		if(contact.hasNorlevanId()){
			holder.checkedView.setVisibility(View.VISIBLE);
		} else {
			holder.checkedView.setVisibility(View.INVISIBLE);
		}

		UiHelper.loadContactAvatar(contact, holder.avatarView);

		holder.bottomRowView.setVisibility(childPosition == getChildrenCount(groupPosition) - 1 ? View.INVISIBLE : View.VISIBLE);
		return convertView;
	}

	
	private static class ContactViewHolder {
		ImageView avatarView;
		TextView nameView;
		ImageView checkedView;
		public View bottomRowView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		return true;
	}

	@Override
	public Filter getFilter() {
		return this.contactFilter;
	}


	Filter contactFilter = new Filter() {
		@Override
		public FilterResults performFiltering(CharSequence charSequence) {
			FilterResults results = new FilterResults();
			List<NgnContact> newContacts = new ArrayList<>();
			// Runs on the Filter's worker thread; a null query leaves results.values null, which
			// publishResults treats as no change.
			if (charSequence != null && allContacts != null) {
				int c = allContacts.size();
				for (int i = 0; i < c; i++) {
					NgnContact ct = allContacts.get(i);
					// Case-insensitive substring match on the display name or the first phone
					// number: "an" matches "Anna", and an empty query matches every contact, which
					// restores the full list. Each contact is expected to have at least one phone
					// number.
					boolean cond = ct.getDisplayName().toLowerCase().contains(charSequence.toString().toLowerCase())
							|| ct.getPhoneNumbers().get(0).getNumber().toLowerCase().contains(charSequence.toString().toLowerCase());
					if (cond) {
						newContacts.add(ct);
					}

				}
				results.values = newContacts;
				results.count = newContacts.size();

			}

			return results;
		}

		@Override
		public void publishResults(CharSequence charSequence, FilterResults filterResults) {
		 	List<NgnContact> filteredData = (ArrayList<NgnContact>) filterResults.values;
		 	if(filteredData==null) {
		 		return;
		 	}
		 	// Sections are emptied and refilled from the matches by sort index; a contact whose
		 	// sort index is not a section key is left out.
		 	for (Entry<String, List<NgnContact>> entry : contactsBySection.entrySet()) {
		 	    entry.getValue().clear();
		 	}
		 	for(NgnContact ct : filteredData) {
		 	    if(contactsBySection.containsKey(ct.getSortIndex())) {
		 	        contactsBySection.get(ct.getSortIndex()).add(ct);
                }
            }
			// The highlight text is updated only when something matched; with no matches the
			// sections stay empty and the list is invalidated.
			if (filterResults.count > 0) {
				filterText = charSequence.toString();
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	};
}
