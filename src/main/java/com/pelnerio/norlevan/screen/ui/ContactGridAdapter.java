/*
 * Shows contacts as square avatar tiles in a drag-and-drop grid and tracks which ones the user has
 * selected, by contact key. init sizes the tiles once from the screen width and the column count.
 * getView binds each contact and shows its selection marker according to selectedKeys.
 * toggleSelection flips a key and updates the marker directly on the view it is given. Because the
 * selection lives only in selectedKeys, recycled views come out correct whenever getView rebinds
 * them.
 */
package com.pelnerio.norlevan.screen.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.dndgridview.DragGridBaseAdapter;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.model.NgnContact;

/***
 * Adapter for Drag-and-Drop GridView
 *
 */
public class ContactGridAdapter extends DragGridBaseAdapter implements Observer {
    private Activity activity;
    private LayoutInflater inflater;

    /**
     * A single instance is shared by every avatar view. Its width matches the parent and its
     * height is the computed tile size.
     */
    private RelativeLayout.LayoutParams itemLayoutParams;

    /**
     * Keys of the selected contacts. Toggling keeps each key in the list at most once.
     */
    private List<String> selectedKeys;

    public ContactGridAdapter(Activity activity, List<?> items, int columnCount) {
        super(activity, items, columnCount);

        init(activity, columnCount);
    }

    private void init(Activity activity, int columnCount) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        selectedKeys = new ArrayList<>();

        // Calculate proper dimension for ItemView
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int contactViewPadding = UiHelper.dpToPxWithMetrics(dm, 4);
        // The screen width, less one padding for each gap including both edges, is split among the
        // columns. For 1080 px, 4 columns and a padding of 12 px: (1080 - 5 * 12) / 4 = 255.
        int width = (dm.widthPixels - (columnCount + 1) * contactViewPadding) / columnCount;
        // The height equals this width so tiles come out square, while the layout width itself
        // stays MATCH_PARENT.
        int height = width;
        // width and height are the same
        itemLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        itemLayoutParams.bottomMargin = 0;
        itemLayoutParams.topMargin = 0;
        itemLayoutParams.rightMargin = 0;
        itemLayoutParams.leftMargin = 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContactGridViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_contact_item_4grid, null);
            holder = new ContactGridViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
            holder.avatarView.setLayoutParams(itemLayoutParams);

            holder.nameView = (TextView) convertView.findViewById(R.id.contact_item_name);
            holder.statusIconView  = (ImageView) convertView.findViewById(R.id.contact_item_presence);
            holder.selectedPanel = (ImageView) convertView.findViewById(R.id.contact_item_selected_panel);
            holder.notificationIconView  = (ImageView) convertView.findViewById(R.id.contact_item_type);

            convertView.setTag(holder);
        } else {
            holder = (ContactGridViewHolder) convertView.getTag();
        }

        NgnContact contact = (NgnContact) getItem(position);
        // showNotification is true only for contacts of type NgnContact.Type.Facebook, and it is
        // set before setContact.
        holder.showNotification = contact.getType() == NgnContact.Type.Facebook;

        holder.setContact(contact);

        // A recycled tile could carry an old marker, so the marker's visibility is set from
        // selectedKeys every time.
        if (isSelected(contact.getKey())) {
            holder.selectedPanel.setVisibility(View.VISIBLE);
        } else {
            holder.selectedPanel.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void toggleSelectionAt(int position, boolean fromDragging, String selectedKey, View itemView) {
        toggleSelection(selectedKey, fromDragging, itemView);
    }

    /**
     * The marker is looked up on the given view and changed at once, without notifying the
     * adapter. The view must contain contact_item_selected_panel.
     */
    public void toggleSelection(String selectedKey, boolean fromDragging, View contactItemView) {
        ImageView v = (ImageView) contactItemView.findViewById(R.id.contact_item_selected_panel);
        if (selectedKeys.contains(selectedKey)) {
            selectedKeys.remove(selectedKey);
            v.setVisibility(View.GONE);
        } else {
            selectedKeys.add(selectedKey);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the selection.
     */
    public ArrayList<String> getSelectedKeys() {
        ArrayList<String> list = new ArrayList<>();

        // Simple copy, no transform here
        for (Object k : selectedKeys) {
            list.add((String) k);
        }

        return list;
    }

    public int getSelectedCount() {
        return selectedKeys.size();
    }

    private boolean isSelected(String key) {
        return selectedKeys.contains(key);
    }

    private class ContactGridViewHolder extends ContactItemBinder {
        public ImageView selectedPanel;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
