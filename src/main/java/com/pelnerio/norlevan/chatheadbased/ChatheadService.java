/*
 * Runs a floating chathead icon over other apps and swaps it for a full-width tabbed panel when it
 * is tapped. onCreate builds one set of window parameters, hands it to the trash and chathead
 * views, and adds the chathead near the top-left corner. A tap removes the chathead, and
 * showTabHost builds and adds the panel. Touching outside the tabs or launching an app removes the
 * panel and re-adds the chathead with the same parameters, so only one of the two windows is meant
 * to be attached at a time. onDestroy removes whichever one is still attached.
 */
package com.pelnerio.norlevan.chatheadbased;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.chatheadbased.view.ChatheadTrashView;
import com.pelnerio.norlevan.chatheadbased.view.ChatheadView;

import java.util.List;

public class ChatheadService extends Service implements ChatheadView.OnChatheadClickListener {

    private Context context;

    private WindowManager windowManager;
    private ChatheadView chatheadView;
    /**
     * The same object goes to ChatheadTrashView and ChatheadView and is reused every time the
     * chathead is re-added after the panel closes.
     */
    WindowManager.LayoutParams layoutParams;
    private ChatheadTrashView trashView;
    private LayoutInflater layoutInflater;
    private View tabHostView;

    /**
     * These indices follow the order of the children in the tab content frame; createTabView picks
     * the content it builds by matching them.
     */
    final int tabContent = 0;
    final int tabVoice = 1;
    final int tabApps = 2;


    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = LayoutInflater.from(this);

        // TYPE_PHONE places the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input to
        // the app underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        trashView = new ChatheadTrashView(context, windowManager, layoutParams);
        chatheadView = new ChatheadView(context, trashView, windowManager, layoutParams);
        chatheadView.setOnChatheadClickListener(this);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // This overwrites the previous assignment, so the final gravity is top-left and x 0, y 100
        // place the chathead 100 pixels below the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = 0;
        layoutParams.y = 100;
        windowManager.addView(chatheadView, layoutParams);

        chatheadView.getChatheadImageView().setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
    }

    public void showTabHost() {

        tabHostView = layoutInflater.inflate(R.layout.floating_tab_host, null);

        TabHost tabHost = (TabHost) tabHostView.findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabWidget tabWidget = tabHost.getTabWidget();
        FrameLayout frameLayout = tabHost.getTabContentView();

        // The indicator views are captured before removeAllViews so that their text and tags can
        // be reused for the rebuilt tabs.
        TextView[] tabTextViews = new TextView[tabWidget.getTabCount()];
        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            tabTextViews[i] = (TextView) tabWidget.getChildTabViewAt(i);
        }

        tabWidget.removeAllViews();

        // The original content children are hidden; each tab shows the view its content factory
        // returns instead.
        for (int i = 0; i < frameLayout.getChildCount(); i++) {
            View tabContentView = frameLayout.getChildAt(i);
            tabContentView.setVisibility(View.GONE);
        }

        //create the tabs
        for (int i = 0; i < tabTextViews.length; i++) {
            TextView currentTabTextView = tabTextViews[i];
            // The i-th indicator is paired with the i-th content child; an index outside 0 to 2
            // gets null content.
            final View content = createTabView(frameLayout.getChildAt(i), i);

            // The indicator's tag becomes the tab tag, so it must be a String or the cast throws.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec((String) currentTabTextView.getTag());
            tabSpec.setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String tag) {
                    return content;
                }
            });

            if (currentTabTextView.getBackground() == null) {
                tabSpec.setIndicator(currentTabTextView.getText(), getResources().getDrawable(R.drawable.ic_launcher));
            } else {
                tabSpec.setIndicator(currentTabTextView.getText(), getResources().getDrawable(R.drawable.ic_launcher));
            }

            tabHost.addTab(tabSpec);

        }

        // Unlike the chathead's parameters, these leave out FLAG_NOT_FOCUSABLE, so the panel
        // window can take focus.
        WindowManager.LayoutParams mWindowsLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT);

        mWindowsLayoutParams.gravity = Gravity.CENTER;

        final TabHost tabHost1 = tabHost;
        tabHostView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN is checked; an edge counts as outside, so with a tab host at
                // left 0 and width 720, a touch at x 720 closes the panel.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A touch outside the tab host closes it and brings back the chathead.
                    if (event.getX() <= tabHost1.getLeft() || event.getY() <= tabHost1.getTop()
                            || event.getX() >= tabHost1.getLeft() + tabHost1.getWidth()
                            || event.getY() >= tabHost1.getTop() + tabHost1.getHeight()) {
                        windowManager.removeView(tabHostView);
                        windowManager.addView(chatheadView, layoutParams);
                        return false;
                    }
                    return true;
                }

                return false;
            }
        });

        windowManager.addView(tabHostView, mWindowsLayoutParams);


    }

    private View createTabView(View contentView, int tabIndex) {

        if (tabIndex == tabContent) {
            return contentView;
        }

        if (tabIndex == tabVoice) {
            // Because a root is passed, the voice layout is attached inside contentView, and the
            // returned contentView now holds the button.
            View view = layoutInflater.inflate(R.layout.view_floating_voice_input, (ViewGroup) contentView);
            Button btnVGoogle = (Button) view.findViewById(R.id.floating_button_google_now);
            btnVGoogle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.google.android.googlequicksearchbox");
                    startActivity(intent);

                    // After launching the search app, the panel is swapped back for the chathead,
                    // as on an outside touch.
                    windowManager.removeView(tabHostView);
                    windowManager.addView(chatheadView, layoutParams);
                }
            });
            return contentView;
        }

        if (tabIndex == tabApps) {
            // With a root given, inflate returns that root, so contentView is still the frame
            // child, now holding the grid.
            contentView = layoutInflater.inflate(R.layout.view_floating_grid_apps, (ViewGroup) contentView);
            GridView gridView = (GridView) contentView.findViewById(R.id.grid_apps);
            gridView.setAdapter(new AppGridAdapter(this));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The item is the ResolveInfo that AppGridAdapter holds at this position.
                    ResolveInfo info = (ResolveInfo) parent.getItemAtPosition(position);
                    Intent i = getPackageManager().getLaunchIntentForPackage(info.activityInfo.packageName);
                    startActivity(i);

                    windowManager.removeView(tabHostView);
                    windowManager.addView(chatheadView, layoutParams);
                }
            });
            return contentView;
        }

        return null;
    }

    private class ViewHolder {
        ImageView icon;
        TextView label;
    }

    /**
     * Lists launcher activities as icon and label cells. The list is read once, when the adapter
     * is built, and showTabHost builds a new adapter each time the panel opens.
     */
    private class AppGridAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<ResolveInfo> apps;

        public AppGridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            apps = queryLaunchableApps();
        }

        public int getCount() {
            return apps.size();
        }

        public Object getItem(int position) {
            return apps.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new cell is inflated only when there is no recycled view; its holder is stored as
            // the tag, so recycled views skip the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_floating_grid_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.ic);
                holder.label = (TextView) convertView.findViewById(R.id.lb);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ResolveInfo info = (ResolveInfo) getItem(position);
            holder.icon.setImageDrawable(info.loadIcon(getPackageManager()));
            holder.label.setText(info.activityInfo.loadLabel(getPackageManager()));

            return convertView;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it; the intent is not
        // used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onChatheadClick(ChatheadView chatheadView) {

        // This removes the field, not the parameter of the same name, before the panel is shown in
        // its place.
        windowManager.removeView(this.chatheadView);

        showTabHost();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The getParent checks make sure only a view that is still attached is removed; removing a
        // view that is not attached makes WindowManager throw.
        if (chatheadView != null && chatheadView.getParent() != null) {
            windowManager.removeView(chatheadView);
        }
        if (tabHostView != null && tabHostView.getParent() != null) {
            windowManager.removeView(tabHostView);
        }
    }

    /**
     * Returns every activity matching ACTION_MAIN with CATEGORY_LAUNCHER, which are the entries a
     * home screen shows.
     */
    private List<ResolveInfo> queryLaunchableApps() {
        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return packageManager.queryIntentActivities(intent, 0);
    }
}
