/*
 * A PopupWindow that carries an arbitrary tag object and dismisses itself when it is set as a
 * view's click listener.
 */
package com.pelnerio.norlevan.customview.chip;

import android.view.View;
import android.widget.PopupWindow;

public class TagPopupWindow extends PopupWindow implements View.OnClickListener {
    private Object tag;

    public void setTag(Object obj) {
        this.tag = obj;
    }

    public Object getTag() {
        return this.tag;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

}
