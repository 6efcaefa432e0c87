/*
 * Shows a popup at the bottom of the anchor's window, sized to the soft keyboard, holding either
 * an emoticon pager or a pager of menu actions. The Builder collects unique action IDs, and the
 * constructor sorts them and runs setup. Setup inflates a LinearLayout container, registers a
 * layout listener that measures the keyboard, and builds the pages. toggle drives the visible
 * state: hidden, then options, with emoji switching back to options and options dismissing. Three
 * flags carry state between toggle, showPage and the layout listener, which shows a pending option
 * page once the keyboard appears and dismisses the popup when it goes.
 */
package com.pelnerio.norlevan.customview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.chat.EmoticonAdapter;
import com.pelnerio.norlevan.chat.EmoticonPagerAdapter;
import com.pelnerio.norlevan.chat.MenuAdapter;
import com.pelnerio.norlevan.chat.MenuPagerAdapter;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.UiHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMenuPopup extends PopupWindow {
    /**
     * Keys into pages: emojiTag for the emoticon pager, optionTag for the action pager.
     */
    private final String emojiTag = "emoji";
    private final String optionTag = "option";
    Activity activity;
    View anchorView;
    List<Integer> menuItems;
    Map<String, View> pages;
    /**
     * Written only by the layout listener; true while the measured keyboard height is above 100
     * px.
     */
    boolean keyboardVisible = false;
    /**
     * Set by focusAndShow when the keyboard still has to open; the layout listener shows the
     * option page and clears it.
     */
    boolean showAfterFocus = false;
    /**
     * Records which page showPage last attached, so toggle knows whether to go back to options or
     * dismiss.
     */
    boolean emojiShowing = false;
    private EmoticonAdapter.OnEmoticonSelectedListener emoticonListener;
    private MenuAdapter.OnMenuItemClickListener optionListener;

    private ChatMenuPopup(Builder builder) {
        // Sorts the builder's list in place, so actions appear in ascending ID order: adding 17
        // then 12 yields [12, 17]. The popup keeps that same list object.
        Collections.sort(builder.menuItems);
        activity = builder.activity;
        anchorView = builder.anchorView;
        menuItems = builder.menuItems;
        emoticonListener = builder.emoticonListener;
        optionListener = builder.optionListener;

        setup();
    }


    private void setup() {
        // The popup takes no input method, so the keyboard stays attached to the activity's edit
        // text beneath it.
        setInputMethodMode(ChatMenuPopup.INPUT_METHOD_NOT_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On API 23 and later, setWindowLayoutType is looked up by reflection and given the
        // sub-panel window type. Any failure is swallowed and the popup keeps its default window
        // type.
        if (Build.VERSION.SDK_INT >= 23) {
            Method mMethod = null;
            try {
                mMethod = getClass().getMethod("setWindowLayoutType", Integer.TYPE);
                if (mMethod != null) {
                    mMethod.invoke(this, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        LayoutInflater inflater = activity.getLayoutInflater();
        // The content view must be a LinearLayout, because showPage casts it. The same layout is
        // inflated again for each page, and only its pager is used there.
        LinearLayout mChatInputEmotDrawerView = (LinearLayout) inflater.inflate(R.layout.screen_chat_menubar_popup, null);
        setContentView(mChatInputEmotDrawerView);
        // Registers the keyboard listener before any page exists. Pages are built right after, in
        // the same call, so they are ready before a layout pass can show one.
        watchKeyboard();
        buildPages();
    }

    /**
     * Inflates a fresh copy of the popup layout and fills its pager with emoticon drawables.
     * Selections go to emoticonListener.
     */
    private View createEmoticonPager() {

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.screen_chat_menubar_popup, null);
        ViewPager pager = (ViewPager) view.findViewById(R.id.emoticons_pager);
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        pager.setOffscreenPageLimit(3);
        // Drawable resource IDs in display order; the adapter receives the list with the emoticon
        // listener.
        ArrayList<Integer> mDataSource = new ArrayList<>();
        mDataSource.add(R.drawable.smiley00);
        mDataSource.add(R.drawable.smiley01);
        mDataSource.add(R.drawable.smiley02);
        mDataSource.add(R.drawable.smiley03);
        mDataSource.add(R.drawable.smiley04);
        mDataSource.add(R.drawable.smiley05);
        mDataSource.add(R.drawable.smiley06);
        mDataSource.add(R.drawable.smiley07);
        mDataSource.add(R.drawable.smiley09);

        mDataSource.add(R.drawable.smiley10);
        mDataSource.add(R.drawable.smiley11);
        mDataSource.add(R.drawable.smiley12);
        mDataSource.add(R.drawable.smiley13);
        mDataSource.add(R.drawable.smiley14);
        mDataSource.add(R.drawable.smiley15);
        mDataSource.add(R.drawable.smiley16);


        mDataSource.add(R.drawable.smiley17);
        mDataSource.add(R.drawable.smiley18);
        mDataSource.add(R.drawable.smiley19);
        mDataSource.add(R.drawable.smiley20);
        mDataSource.add(R.drawable.smiley21);
        mDataSource.add(R.drawable.smiley22);
        mDataSource.add(R.drawable.smiley23);
        mDataSource.add(R.drawable.smiley24);
        mDataSource.add(R.drawable.smiley25);
        mDataSource.add(R.drawable.smiley26);
        mDataSource.add(R.drawable.smiley27);
        mDataSource.add(R.drawable.smiley28);
        EmoticonPagerAdapter emoticonPagerAdapter = new EmoticonPagerAdapter(activity, mDataSource, emoticonListener);

        pager.setAdapter(emoticonPagerAdapter);

        return view;

    }

    /**
     * Rebuilds the page map from menuItems. Each ID becomes an ActionItem with its title and icon,
     * and ID 15 also creates the emoji page. The option page is stored only when at least one item
     * exists, so an empty item list leaves the map empty.
     */
    private void buildPages() {
        if (pages == null)
            pages = new HashMap<>();
        else
            pages.clear();

        List<MenuPagerAdapter.ActionItem> menuArray = new ArrayList<>();
        for (int item : menuItems) {
            menuArray.add(new MenuPagerAdapter.ActionItem(getMenuTitle(item), getMenuIcon(item), item));
            // the emoticon item also gets its own page
            if (item == 15) {
                pages.put(emojiTag, createEmoticonPager());
            }
        }
        if (menuArray.size() > 0) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View view = inflater.inflate(R.layout.screen_chat_menubar_popup, null);
            ViewPager pager = (ViewPager) view.findViewById(R.id.emoticons_pager);
            pager.setOffscreenPageLimit(3);
            MenuPagerAdapter menuPagerAdapter = new MenuPagerAdapter(activity, menuArray, 0, optionListener);
            pager.setAdapter(menuPagerAdapter);
            pages.put(optionTag, view);
        }

    }

    public void showEmojiPage() {
        showPage(true);
    }

    private void showOptionPage() {
        showPage(false);
    }

    /**
     * Replaces whatever page the container holds with the requested one, shows the popup at the
     * bottom of the anchor's window, and records the choice. The emoji page exists only if ID 15
     * was added.
     */
    private void showPage(boolean showEmoji) {
        LinearLayout menuView = (LinearLayout) getContentView();
        menuView.removeAllViews();
        menuView.addView(pages.get(showEmoji ? emojiTag : optionTag));
        showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        emojiShowing = showEmoji;
    }

    /**
     * Hidden popup: if the keyboard is already up, the options show at once. Otherwise the edit
     * text is focused and the keyboard raised, and the layout listener shows options later.
     * Showing emoji switches to options, and showing options dismisses.
     */
    public void toggle(EditText inputEditText) {
        if (!isShowing()) {
            focusAndShow(isKeyboardVisible() ? null : inputEditText);
        } else if (isEmojiShowing())
            showOptionPage();
        else
            dismiss();
    }

    /**
     * A null edit text means the keyboard is already visible, so the option page is shown
     * directly. Otherwise showAfterFocus defers showing until the keyboard is measured.
     */
    private void focusAndShow(EditText inputEditText) {
        if (inputEditText != null) {
            showAfterFocus = true;
            inputEditText.requestFocus();
            inputEditText.setFocusableInTouchMode(true);
            toggleKeyboard(inputEditText, false);
        } else showOptionPage();
    }

    private boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    private boolean isEmojiShowing() {
        return emojiShowing;
    }

    /*check if keyboard is open and resize if necessary*/
    private void watchKeyboard() {
        // Runs on every layout pass of the anchor's tree, so the popup follows the keyboard as it
        // opens, closes or changes height.
        anchorView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        anchorView.getWindowVisibleDisplayFrame(r);
                        int rootHeight = anchorView.getRootView().getHeight();
                        ScreenSize screenSize = UiHelper.getScreenInfo((Context) activity);
                        // Root height minus the visible frame height minus the status bar. For
                        // example, a root of 1920, a frame from 0 to 1000 and a status bar of 60
                        // give 1920 - 1000 - 60 = 860. With the keyboard closed, a frame from 60
                        // to 1920 gives 0.
                        int keyboardHeight = rootHeight - (r.bottom - r.top) - screenSize.statusBarHeight;

                        // The 100 px threshold separates a keyboard from small inset changes.
                        if (keyboardHeight > 100) {//something is on screen
                            resizeToKeyboard(keyboardHeight);
                            keyboardVisible = true;
                            if (showAfterFocus) {
                                showOptionPage();
                                showAfterFocus = false;
                            }
                        } else { //keyboard is not visible
                            keyboardVisible = false;
                            // Any layout pass that finds no keyboard dismisses the popup, so it
                            // does not stay up once the keyboard is gone.
                            dismiss();
                        }
                    }
                });
    }

    /**
     * Matches the popup to the full window width and the measured keyboard height. Heights of 100
     * or less leave the size unchanged.
     */
    private void resizeToKeyboard(int height) {
        //redraw view to height which matches keyboard and width of screen
        if (height > 100) {
            setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            setHeight(height);
        }
    }

    //hides or shows the soft keyboard
    private void toggleKeyboard(View editText, boolean close) {
        // close true hides the keyboard through the view's window token. False forces it open for
        // that view, and false is the only value passed here.
        if (close) ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        else ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Get menu title
     *
     * @param actionId action ID of menu
     * @return menu title
     */
    private String getMenuTitle(int actionId) {

        Resources resources = activity.getResources();
        // Unknown IDs yield an empty title. IDs 12 and 22 share the same string.
        String title = "";
        switch (actionId) {

            case 15:
                title = resources.getString(R.string.emoticon);
                break;

            case 12:
                title = resources.getString(R.string.text_photo);
                break;

            case 14:
                title = resources.getString(R.string.text_camera);
                break;
            case 13:
                title = resources.getString(R.string.text_video);
                break;

            case 16:
                title = resources.getString(R.string.string_location);
                break;

            case 18:
                title = resources.getString(R.string.string_call);
                break;

            case 17:
                title = resources.getString(R.string.string_file);
                break;

            case 19:
                title = resources.getString(R.string.vcard);
                break;

            case 20:
                title = resources.getString(R.string.add_contact);
                break;

            case 21:
                title = resources.getString(R.string.string_ptt);
                break;

            case 22:
                title = resources.getString(R.string.text_photo);
                break;

            case 23:
                title = resources.getString(R.string.schedule);
                break;

        }

        return title;

    }

    /**
     * Get menu icon
     *
     * @param actionId action ID of menu
     * @return resource ID of menu icon
     */
    private int getMenuIcon(int actionId) {

        // Unknown IDs yield 0. IDs 12 and 22 share the same icon.
        int resId = 0;
        switch (actionId) {

            case 15:
                resId = R.drawable.action_message_emoticon;
                break;

            case 12:
            case 22:
                resId = R.drawable.action_messaging_image;
                break;

            case 14:
                resId = R.drawable.action_messaging_camera;
                break;

            case 16:
                resId = R.drawable.action_messaging_location;
                break;

            case 18:
                resId = R.drawable.action_messaging_voice_call;
                break;

            case 13:
                resId = R.drawable.action_messaging_video;
                break;

            case 19:
                resId = R.drawable.action_messaging_vcard;
                break;

            case 20:
                resId = R.drawable.action_messaging_add_contact;
                break;

            case 17:
                resId = R.drawable.action_messaging_file;
                break;

            case 21:
                resId = R.drawable.action_ptt;
                break;
            case 23:
                resId = R.drawable.ic_schedule;
                break;

        }
        return resId;
    }


    public static class Builder {
        Activity activity;
        View anchorView;
        MenuAdapter.OnMenuItemClickListener optionListener;
        EmoticonAdapter.OnEmoticonSelectedListener emoticonListener;
        List<Integer> menuItems = new ArrayList<>();

        /**
         * context must be an Activity that also implements both listener interfaces, because all
         * three casts run here. Otherwise a ClassCastException is thrown.
         */
        public Builder(Object context, View anchor) {
            activity = (Activity) context;
            optionListener = (MenuAdapter.OnMenuItemClickListener) context;
            emoticonListener = (EmoticonAdapter.OnEmoticonSelectedListener) context;
            anchorView = anchor;
            menuItems.clear();
        }

        /**
         * Duplicate IDs are ignored. Returns the builder so calls can be chained.
         */
        public Builder addItem(int menuId) {
            if (!menuItems.contains(menuId))
                menuItems.add(menuId);
            return this;
        }

        /**
         * The popup takes this builder's list itself and sorts it during construction.
         */
        public ChatMenuPopup build() {
            return new ChatMenuPopup(this);
        }
    }


}
