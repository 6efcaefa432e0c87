/*
 * Builds a state-dependent button background from up to four drawable resources. Optional states
 * are added only for resource IDs above zero. The default drawable is added last with an empty
 * state set: a StateListDrawable uses the first entry that matches, and an empty set matches
 * everything. Pressed therefore wins over selected, which wins over disabled.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ButtonStateDrawable extends StateListDrawable {

    public ButtonStateDrawable(Context context, int defaultResId, int pressedResId, int selectedResId, int disabledResId) {

        // Pressed state drawable
        if (pressedResId > 0) {
            Drawable pressed = context.getResources().getDrawable(pressedResId);
            addState(new int[]{android.R.attr.state_pressed}, pressed);
        }

        // Selected state drawable
        if (selectedResId > 0) {
            Drawable selected = context.getResources().getDrawable(selectedResId);
            addState(new int[]{android.R.attr.state_selected}, selected);
        }

        // Disabled state drawable
        if (disabledResId > 0) {
            Drawable disabled = context.getResources().getDrawable(disabledResId);
            // The negative attribute matches when the view is not enabled.
            addState(new int[]{-android.R.attr.state_enabled}, disabled);
        }

        // Default state drawable
        Drawable normal = context.getResources().getDrawable(defaultResId);
        // Must stay the final addState call; added earlier, the empty set would match first and
        // hide the other states.
        addState(new int[0], normal);
    }
}
