/*
 * Holds the title, icon, type and badge of one call option, and switches the icon when its state
 * changes. Icons are stored per state, keyed by the state's name. The constructor's icon is
 * registered for Normal, so returning to Normal restores it.
 */
package com.pelnerio.norlevan.screen.ui;

import android.view.View;

import java.util.Map;
import java.util.TreeMap;

public class CallOptionItem {
    public enum Type {
        Speaker,
        Microphone,
        Message,
        Keyboard,
        Whiteboard,
        MobileOffice,
        InviteContact,
        CallPhone,
        Debug,
        CallMode
    }

    public enum State {
        Normal,
        Selected,
        Disabled
    }

    public String title;
    public int iconRes;
    public Type type;
    public String badgeText;
    public int badgeVisibility = View.GONE;

    private State state = State.Normal;
    private boolean enabled = true;
    private Map<String, Integer> stateIcons = new TreeMap<>();

    public CallOptionItem(String title, int iconRes, Type type) {
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
        this.stateIcons.put(State.Normal.name(), iconRes);
    }

    public void setIconForState(State state, int iconRes) {
        this.stateIcons.put(state.name(), iconRes);
    }

    public State getState() {
        return state;
    }

    /**
     * The icon changes only if an icon above zero is registered for that state. Otherwise the
     * previous icon stays; for example, Selected with no entry keeps whatever icon was already
     * shown.
     */
    public void setState(State state) {
        this.state = state;
        Integer res = this.stateIcons.get(state.name());
        if (res != null && res > 0) {
            iconRes = res;
        }
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * Independent of state: setting the state to Disabled does not change this flag.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
