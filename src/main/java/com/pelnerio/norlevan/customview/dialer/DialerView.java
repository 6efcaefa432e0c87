/*
 * A dial pad view that inflates its own layout, routes every key press through one shared click
 * listener, and edits a text field by appending or removing characters. A flag records whether the
 * last key was delete. That flag is read when the text field reports typing, so the registered
 * DialingListener receives either onTextInput or onTextDeleted with the current text. The hide,
 * call and video buttons pass the current text to the same listener. setOnDialingChanged must be
 * called before those three buttons are pressed, because their handlers call the listener without
 * a null check.
 */
package com.pelnerio.norlevan.customview.dialer;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.TypingEditText;

public class DialerView extends LinearLayout {

    /**
     * Maps each button's resource id to its view; filled once in findViews.
     */
    private SparseArray<RelativeLayout> buttonsById;
    private TypingEditText editText;
    /**
     * True after a delete and false after any appended character. clearText leaves it unchanged,
     * so a long-press clear is reported according to whichever key came before it.
     */
    private boolean lastActionWasDelete;

    /**
     * Inflating with attachToRoot true makes the layout's children this view's own children, so
     * findViewById works right afterwards in findViews and bindClickListeners.
     */
    public DialerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastActionWasDelete = false;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialer_view, this, true);

        findViews();
        bindClickListeners();
        dialingListener = null;
    }

    public void setOnDialingChanged(DialingListener listener)
    {
        dialingListener = listener;
    }

    private void findViews() {
        editText = (TypingEditText) findViewById(R.id.editText_dialpad);

        RelativeLayout keypad0 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_0);
        RelativeLayout keypad1 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_1);
        RelativeLayout keypad2 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_2);
        RelativeLayout keypad3 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_3);
        RelativeLayout keypad4 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_4);
        RelativeLayout keypad5 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_5);
        RelativeLayout keypad6 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_6);
        RelativeLayout keypad7 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_7);
        RelativeLayout keypad8 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_8);
        RelativeLayout keypad9 = (RelativeLayout) findViewById(R.id.imageButton_dialpad_9);
        RelativeLayout star = (RelativeLayout) findViewById(R.id.imageButton_dialpad_star);
        RelativeLayout pound = (RelativeLayout) findViewById(R.id.imageButton_dialpad_pound);
        RelativeLayout delete = (RelativeLayout) findViewById(R.id.imageButton_dialpad_arrow);
        RelativeLayout hide = (RelativeLayout) findViewById(R.id.imageButton_dialpad_hide);
        RelativeLayout call = (RelativeLayout) findViewById(R.id.call);
        RelativeLayout video = (RelativeLayout) findViewById(R.id.videocall);

        buttonsById = new SparseArray<RelativeLayout>();
        buttonsById.put(R.id.imageButton_dialpad_0,keypad0);
        buttonsById.put(R.id.imageButton_dialpad_1,keypad1);
        buttonsById.put(R.id.imageButton_dialpad_2,keypad2);
        buttonsById.put(R.id.imageButton_dialpad_3,keypad3);
        buttonsById.put(R.id.imageButton_dialpad_4,keypad4);
        buttonsById.put(R.id.imageButton_dialpad_5,keypad5);
        buttonsById.put(R.id.imageButton_dialpad_6,keypad6);
        buttonsById.put(R.id.imageButton_dialpad_7,keypad7);
        buttonsById.put(R.id.imageButton_dialpad_8,keypad8);
        buttonsById.put(R.id.imageButton_dialpad_9,keypad9);
        buttonsById.put(R.id.imageButton_dialpad_star,star);
        buttonsById.put(R.id.imageButton_dialpad_pound,pound);
        buttonsById.put(R.id.imageButton_dialpad_arrow,delete);
        buttonsById.put(R.id.imageButton_dialpad_hide,hide);
        buttonsById.put(R.id.call,call);
        buttonsById.put(R.id.videocall,video);
    }

    /**
     * Binds the shared click listener to every key, the long-press clear to the delete key, and a
     * typing callback on the text field that turns typing reports into listener calls.
     */
    private void bindClickListeners() {
        findViewById(R.id.imageButton_dialpad_1).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_2).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_3).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_4).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_5).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_6).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_7).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_8).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_9).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_star).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_0).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_pound).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_pound).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_arrow).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_hide).setOnClickListener(keyClickListener);
        findViewById(R.id.videocall).setOnClickListener(keyClickListener);
        findViewById(R.id.call).setOnClickListener(keyClickListener);
        findViewById(R.id.imageButton_dialpad_arrow).setOnLongClickListener(arrowLongClickListener);
        editText = (TypingEditText) findViewById(R.id.editText_dialpad);
        editText.setOnTypingChanged(new TypingEditText.OnTypingListener() {
            @Override
            public void onTyping(String currentText, boolean typingFinished) {
                // Reports only while typing is not finished and a listener is set; reports with
                // typingFinished true are ignored.
                if(typingFinished==false && dialingListener != null)
                {
                    if(lastActionWasDelete)
                    {
                        dialingListener.onTextDeleted(currentText);
                    }
                    else {
                        dialingListener.onTextInput(currentText);
                    }
                }
            }
        });
    }

    /**
     * A long press on delete empties the field. Returning true consumes the gesture, so the normal
     * click, which would remove one character, does not also fire.
     */
    final View.OnLongClickListener arrowLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.imageButton_dialpad_arrow) {
                clearText();
            }
            return true;
        }
    };

    /**
     * One handler for all keys, dispatching on the view id. Digits, star and pound append their
     * character, and the arrow removes one.
     */
    final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.imageButton_dialpad_1) {
                appendDigit("1");
            } else if (id == R.id.imageButton_dialpad_2) {
                appendDigit("2");
            } else if (id == R.id.imageButton_dialpad_3) {
                appendDigit("3");
            } else if (id == R.id.imageButton_dialpad_4) {
                appendDigit("4");
            } else if (id == R.id.imageButton_dialpad_5) {
                appendDigit("5");
            } else if (id == R.id.imageButton_dialpad_6) {
                appendDigit("6");
            } else if (id == R.id.imageButton_dialpad_7) {
                appendDigit("7");
            } else if (id == R.id.imageButton_dialpad_8) {
                appendDigit("8");
            } else if (id == R.id.imageButton_dialpad_9) {
                appendDigit("9");
            } else if (id == R.id.imageButton_dialpad_star) {
                appendDigit("*");
            } else if (id == R.id.imageButton_dialpad_0) {
                appendDigit("0");
            } else if (id == R.id.imageButton_dialpad_pound) {
                appendDigit("#");
            } else if (id == R.id.imageButton_dialpad_arrow) {
                deleteLastDigit();
            } else if (id == R.id.imageButton_dialpad_hide) {
                // The hide request passes the current text even when it is empty.
                dialingListener.onHideRequested(editText.getText().toString());
            } else if (id == R.id.call) {
                // Call and video requests are sent only when the field holds text, so on an empty
                // field these buttons do nothing.
                if(TextUtils.isEmpty(editText.getText().toString())==false)
                    dialingListener.onCallRequested(editText.getText().toString());
            } else if (id == R.id.videocall) {
                if(TextUtils.isEmpty(editText.getText().toString())==false)
                    dialingListener.onVideoCallRequested(editText.getText().toString());
            }
        }
    };

    /**
     * TextView.append adds the character at the end of the text whatever the cursor position is.
     * The delete flag is then cleared.
     */
    private void appendDigit(String ch) {
        editText.append(ch);
        lastActionWasDelete = false;
    }

    /**
     * Removes the final character. For example, "123" has length 3, so delete(2, 3) leaves "12".
     * On an empty field the text stays the same, but the flag is still set to true.
     */
    private void deleteLastDigit() {
        Editable digits = editText.getText();
        int len = digits.length();
        if (len > 0) {
            digits.delete(len - 1, len);
        }
        lastActionWasDelete = true;
    }

    /**
     * Empties the text in place through its Editable without touching the delete flag.
     */
    private void clearText() {
        editText.getText().clear();
    }

    /**
     * Package-visible and null until setOnDialingChanged is called; only the typing callback
     * checks it for null.
     */
    DialingListener dialingListener;

    /**
     * Each callback receives the field's text as it stands at the moment of the event.
     */
    public interface DialingListener {
        void onTextInput(String todo);
        void onHideRequested(String todo);
        void onTextDeleted(String text);
        void onCallRequested(String text);
        void onVideoCallRequested(String text);
    }
};
