/*
 * Shows the dial pad over a list of contacts and call history. At creation it loads every contact
 * and the history into one list but gives the adapter an empty list, so rows appear only once the
 * pad reports non-empty text and vanish again when the text becomes empty. Scrolling the list
 * slides the pad down and reveals a floating button, and pressing that button slides the pad back
 * up. isHiding and the hide animation's listener coordinate the two, so a pad reopened mid-slide
 * is not hidden when the old animation ends.
 */
package com.pelnerio.norlevan.customview.dialer;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.customview.fab.FloatingActionButton;
import com.pelnerio.norlevan.screen.BaseScreen;

import java.util.ArrayList;
import java.util.List;

public class ScreenDialer extends BaseScreen {
    private DialAdapter adapter;
    private DialerView dialerView;
    private Animation showAnimation;
    private Animation hideAnimation;

    private List<DialItem> contacts;
    /**
     * Starts as a copy of contacts. After the text is emptied it refers to contacts itself, so
     * from then on both fields point to the same list.
     */
    private List<DialItem> filteredItems;

    private static String screenTag = ScreenDialer.class.getCanonicalName();
    /**
     * True from the start of a hide animation until that animation ends or the floating button
     * cancels it.
     */
    private boolean isHiding;
    private ListView contactsList;
    FloatingActionButton fab;

    int firstCounter = 0;
    int secondCounter = 0;

    public ScreenDialer() {
        super(BaseScreen.SCREEN_TYPE.DIALER, screenTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dialer);

        contactsList = (ListView)findViewById(R.id.lvContacts);
        fab = (FloatingActionButton)findViewById(R.id.fabbuttonV2);

        // Contacts from an empty search come first, then the history events from fetchCallHistory(false).
        // DialItem keeps only those two kinds.
        contacts = DialItem.fromRawList(ContactGroupManager.searchContacts(""));
        contacts.addAll(DialItem.fromRawList(AppEngine.getInstance().getHistoryManager().fetchCallHistory(false)));
        filteredItems = new ArrayList<>(contacts);
        // Starts with an empty list so nothing is shown before the user types.
        adapter = new DialAdapter(this, R.layout.adapter_dialer_item, new ArrayList<DialItem>());
        contactsList.setAdapter(adapter);

        dialerView = (DialerView) findViewById(R.id.dialerView);
        showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_bottom_to_top);
        // The pad slides in each time the screen is created.
        dialerView.startAnimation(showAnimation);
        dialerView.setOnDialingChanged(new DialerView.DialingListener() {
            @Override
            public void onTextInput(String newText) {
                // Empty text resets the source list and clears the visible rows. Any other text
                // shows filteredItems, which holds the full combined list because no filtering is
                // applied here.
                if(newText.isEmpty()) {
                    filteredItems = contacts;
                    adapter.notifyDataSetChanged();
                    adapter.setItems(new ArrayList<DialItem>());
                }else {
                    adapter.setItems(filteredItems);
                }
            }

            @Override
            public void onHideRequested(String currentText) {

            }

            @Override
            public void onTextDeleted(String newText) {
                // Deleting follows the same rule as typing, so erasing the last character hides
                // every row.
                if(newText.isEmpty()) {
                    filteredItems = contacts;
                    adapter.notifyDataSetChanged();
                    adapter.setItems(new ArrayList<DialItem>());
                }else {
                    adapter.setItems(filteredItems);
                }
            }

            @Override
            public void onCallRequested(String text) {

            }

            @Override
            public void onVideoCallRequested(String text) {

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a hide is still running, detaching its listener stops onAnimationEnd from
                // setting the pad to GONE after it has been shown again. hideAnimation is non-null
                // here because isHiding is set only after that animation has been loaded.
                if(isHiding) {
                    hideAnimation.setAnimationListener(null);
                    isHiding = false;
                }
                dialerView.startAnimation(showAnimation);
                dialerView.setVisibility(View.VISIBLE);
                // The floating button and the pad are never shown together once the pad is back.
                fab.setVisibility(View.GONE);
            }
        });

        contactsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, including the start of a scroll, hides a visible pad
                // once. The isHiding check keeps later state changes from restarting the slide.
                if(dialerView.getVisibility()==View.VISIBLE && !isHiding) {
                    isHiding = true;
                    hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
                    hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The pad is set to GONE only after the slide finishes, so it stays
                            // visible while it moves out.
                            dialerView.setVisibility(View.GONE);
                            isHiding = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    dialerView.startAnimation(hideAnimation);
                    // The floating button appears at the start of the slide rather than at its
                    // end.
                    fab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


            }
        });


    }
}
