/*
 * Shows the meeting groups held by MeetingGroupManager in a list. Tapping one returns its id to
 * the caller as the "group_id" extra with RESULT_OK, then closes the screen. GroupAdapter shows
 * each group's name and member count, reusing rows through a ViewHolder.
 */
package com.pelnerio.norlevan.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupManager;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;

import org.norlevan.ngn.model.NgnMeetingGroup;

public class ScreenSelectContactFromGroup extends BaseScreen {
    private GroupAdapter adapter;
    private static final String className = ScreenSelectContactFromGroup.class.getCanonicalName();

    public ScreenSelectContactFromGroup() {
        super(SCREEN_TYPE.PICK_CONTACT_FROM_GROUP, className);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_simple_listview);



        ListView listview = (ListView) findViewById(android.R.id.list);

        // Fetched once here. The adapter keeps this reference and never calls
        // notifyDataSetChanged, so the rows reflect the list as it was when bound.
        List<NgnMeetingGroup> listItems = MeetingGroupManager.getInstance().getGroups();

        adapter = new GroupAdapter(this, listItems);
        listview.setAdapter(adapter);

        UiHelper.showEmptyState(this, listview, getString(R.string.label_groups_empty), R.drawable.empty_contacts);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position comes straight from the list view and is used as an index into the
                // adapter's list.
                result.putExtra("group_id",adapter.getGroup(position).getId());
                setResult(Activity.RESULT_OK,result);
                finish();
            }
        });
    }


    /**
     * Caches a row's two text views in its tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView creatorView;
    }

    private class GroupAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<NgnMeetingGroup> groups;

        @Override
        public Object getItem(int position) {

            return getGroup(position) ;
        }

        public GroupAdapter(Context context, List<NgnMeetingGroup> items) {
            this.inflater = LayoutInflater.from(context);
            this.groups = items;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        /**
         * Plain index into the list; position must be in [0, getCount()).
         */
        public NgnMeetingGroup getGroup(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable if the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflation and the creator view's visibility happen only for new rows; recycled rows
            // already carry both.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_mcu_meeting_room_item, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.creatorView = (TextView) convertView.findViewById(R.id.creator);
                holder.creatorView.setVisibility(View.VISIBLE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NgnMeetingGroup group = getGroup(position);
            // A null entry returns the row as it is, so a recycled view keeps the previous group's
            // text.
            if (group == null) {
                return convertView;
            }
            holder.nameView.setText(group.getName());
            // The creator view shows the participant count instead, using the format string. For
            // example, a group with 3 members fills the placeholder with 3.
            holder.creatorView.setText(String.format(ScreenSelectContactFromGroup.this.getString(
                    R.string.string_group_chat_number_participants),group.getListMembers().size()));
            return convertView;
        }
    }
}
