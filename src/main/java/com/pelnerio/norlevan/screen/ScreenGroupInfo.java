/*
 * Shows a meeting group's name and members from the "meeting" extra and swaps in a newer copy of
 * the group when an ACTION broadcast carries one. showGroup is the one render path, used at start
 * and on every accepted update. The receiver is registered at the end of onCreate and unregistered
 * in onDestroy, and it reads the group field that onCreate sets.
 */
package com.pelnerio.norlevan.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnMeetingGroup;

/**
 * Shows a meeting group (the "meeting" extra): its name and members. A broadcast of ACTION with an
 * updated "group" of the same id refreshes it.
 */
public class ScreenGroupInfo extends BaseScreen {

    /**
     * Built from the class's canonical name, so the action string belongs to this screen alone.
     */
    public static final String ACTION = ScreenGroupInfo.class.getCanonicalName() + ".group_info";

    private NgnMeetingGroup group;
    private TextView nameView;
    private ArrayAdapter<String> memberAdapter;

    /**
     * Updates for any other group id are ignored, and if no group came with the intent no update
     * is ever taken.
     */
    private final BroadcastReceiver groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NgnMeetingGroup updated = (NgnMeetingGroup) intent.getSerializableExtra("group");
            if (updated != null && group != null && updated.getId().equals(group.getId())) {
                group = updated;
                showGroup();
            }
        }
    };

    /**
     * The creator id may be stored with or without the domain, so bare ids are compared.
     */
    public static boolean isGroupOwner(NgnMeetingGroup group) {
        // A null group gives false.
        return group != null && ChatUtils.getBareId(group.getCreatorId())
                .equals(ChatUtils.getBareId(AppEngine.getInstance().getImpi()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (NgnMeetingGroup) getIntent().getSerializableExtra("meeting");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        nameView = new TextView(this);
        layout.addView(nameView);
        ListView memberList = new ListView(this);
        // The adapter is backed by a fresh ArrayList, which clear and addAll in showGroup can
        // modify.
        memberAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        memberList.setAdapter(memberAdapter);
        layout.addView(memberList);
        setContentView(layout);

        // Rendered once before the receiver is registered, so the first screen shows the extra's
        // group.
        showGroup();
        UiHelper.registerAppReceiver(this, groupReceiver, new IntentFilter(ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the receiver refers to this activity's views
        // and group.
        unregisterReceiver(groupReceiver);
        super.onDestroy();
    }

    /**
     * With no group the name stays blank and the list empty; with a group but null members the
     * name shows and the list is empty.
     */
    private void showGroup() {
        if (group == null) {
            return;
        }
        nameView.setText(group.getName());
        List<String> names = new ArrayList<>();
        List<NgnContact> members = group.getListMembers();
        if (members != null) {
            for (NgnContact member : members) {
                names.add(member.getDisplayName());
            }
        }
        // The rows are replaced rather than appended, so repeated updates never duplicate members.
        memberAdapter.clear();
        memberAdapter.addAll(names);
    }
}
