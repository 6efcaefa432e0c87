/*
 * Base for fragments shown as tabs; each must handle tab events and resets, and report whether it
 * can be refreshed.
 */
package com.pelnerio.norlevan.screen.contacts;

import android.support.v4.app.Fragment;

public abstract class MoreTabFragment extends Fragment {

    public abstract void onTabEvent(String params);

    public abstract void onTabReset();

    public abstract boolean isRefreshable();

}
