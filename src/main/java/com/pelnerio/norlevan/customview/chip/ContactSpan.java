/*
 * Marks the text range of one contact's chip as clickable and tracks whether it is pressed.
 * ChipMovementMethod sets the pressed state on touch, and applyHighlight then chooses the text
 * view's selection colour. onClick and setActive do nothing here; CustomEditText overrides
 * onClick.
 */
package com.pelnerio.norlevan.customview.chip;

import android.graphics.Color;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;

import org.norlevan.ngn.model.NgnContact;

public class ContactSpan extends ClickableSpan {
    private boolean pressed;
    private NgnContact contact;

    public ContactSpan(NgnContact contact) {
        this.contact = contact;
    }

    @Override
    public void onClick(View widget) {

    }

    public void setPressed(boolean state) {
        this.pressed = state;
    }

    public void applyHighlight(TextView tv) {
        // Applies only while pressed and with a contact: red for groups, otherwise the app's main
        // colour.
        if (pressed && contact != null) {
            tv.setHighlightColor(contact.isGroup() ? Color.RED : AppConfig.getAppContext().getResources().getColor(R.color.app_main_color));
        }
    }

    public void setActive(boolean state) {

    }
}
