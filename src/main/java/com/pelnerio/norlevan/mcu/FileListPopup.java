/*
 * Shows a list of files in a popup window sized relative to the screen and reports the file the
 * user taps to a registered listener. The caller's list is held by reference and handed to the
 * inner adapter, so addFile appends to that same list and then refreshes the rows and the title
 * count. The constructor builds the content view at once, so the title, adapter and size are ready
 * before showAt is called. The listener can be set at any time, and taps made while it is null are
 * ignored. Each row shows only the file name of its item.
 */
package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnerio.esfp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListPopup extends PopupWindow {
    private Activity activity;
    private List<FileItem> files;
    private FileAdapter fileAdapter;
    private FileSelectListener selectListener;
    /**
     * Kept after initView so addFile can rewrite the count shown in brackets after the title text.
     */
    TextView titleView;
    public FileListPopup(Activity activity) {
        this(activity, new ArrayList<FileItem>());
    }

    public FileListPopup(Activity activity, List<FileItem> files) {
        // The superclass needs a content view up front, so it gets a placeholder at size 0x0;
        // initView replaces both with the inflated layout and a screen-relative size.
        super(new View(activity), 0, 0, false);

        this.activity = activity;
        // Not copied: the popup, its adapter and any caller holding this list all see the same
        // entries.
        this.files = files;

        initView();
    }

    public void showAt(View view) {
        // update() pushes the current settings to the window if it is already showing; when it is
        // not showing it has no effect.
        update();

        // The gravity overload of showAsDropDown exists only from API 19, so older versions shift
        // the popup right by 30% of the display width instead; on a display 1080 pixels wide that
        // is an offset of 324 pixels.
        if (Build.VERSION.SDK_INT < 19) {
            int xOffset = (int) ((float) getDisplayWidth() * 0.3f);
            showAsDropDown(view, xOffset, 0);
        } else {
            showAsDropDown(view, 0, 0, Gravity.CENTER);
        }
    }

    public void addFile(FileItem file) {
        files.add(file);
        // The adapter reads this same list, so notifying after the add is enough to show the new
        // row; the title is rebuilt because initView set it only once.
        fileAdapter.notifyDataSetChanged();
        titleView.setText(activity.getResources().getString(R.string.files) + " (" + files.size() +")");
    }

    public int getFileCount() {
        // The adapter sizes itself from the shared list, so this equals files.size().
        return this.fileAdapter.getCount();
    }

    private void initView() {
        // Inflated with a null parent because the popup owns this content; its size comes from
        // setWidth and setHeight below, not from layout params.
        View contentView = activity.getLayoutInflater().inflate(R.layout.popup_glass_file, null);
        ListView listView = (ListView) contentView.findViewById(android.R.id.list);

        titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(activity.getResources().getString(R.string.files) + " (" + files.size() +")");

        fileAdapter = new FileAdapter(activity, files);

        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectListener != null) {
                    // position indexes the shared list directly, which matches the rows because
                    // the adapter reads the same list.
                    selectListener.onFileSelected(files.get(position));
                }
            }
        });

        setContentView(contentView);

        // The popup takes 80% of the display width and 60% of its height, for example 864 by 1152
        // pixels on a 1080 by 1920 display.
        int width = Math.round(getDisplayWidth() * 0.8f);
        int height = Math.round(getDisplayHeight() * 0.6f);

        setWidth(width);
        setHeight(height);
        setOutsideTouchable(true);
        setFocusable(true);
        // With focus and outside touch enabled, a tap outside dismisses the popup; the transparent
        // background leaves only the inflated layout visible and gives the window the background
        // that outside dismissal needs on older platform versions.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private int getDisplayHeight() {
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    private int getDisplayWidth() {
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public void setFileSelectListener(FileSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Caches the row's name view so a recycled row skips findViewById.
     */
    private static class FileViewHolder {
        private TextView fileNameView;

        public FileViewHolder(View view) {
            fileNameView = (TextView) view.findViewById(R.id.tvFileName);
        }

        public void bind(FileItem file) {
            fileNameView.setText(file.getFile().getName());
        }
    }

    private static class FileAdapter extends BaseAdapter {
        private List<FileItem> files;
        private Activity activity;
        private LayoutInflater inflater;

        public FileAdapter(Activity activity, List<FileItem> files) {
            this.files = files;
            this.activity = activity;
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        public FileItem getFileAt(int i) {
            return files.get(i);
        }

        @Override
        public Object getItem(int i) {
            return getFileAt(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup container) {
            FileViewHolder holder;

            // A null convertView means no row is free for reuse, so a new one is inflated against
            // the container without attaching it and its holder is stored as the tag; recycled
            // rows get the holder back from that tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.popup_item_glass_file, container, false);
                holder = new FileViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (FileViewHolder) convertView.getTag();
            }

            FileItem file = getFileAt(i);
            holder.bind(file);

            return convertView;
        }
    }

    public static interface FileSelectListener {
        public void onFileSelected(FileItem file);
    }

    /**
     * Pairs a file with a label; the list rows show the file's own name and never read the label.
     */
    public static class FileItem {
        String label;
        File file;

        public FileItem(File file, String label) {
            this.file = file;
            this.label = label;
        }

        public File getFile() {
            return file;
        }

        public String getLabel() {
            return label;
        }
    }
}
