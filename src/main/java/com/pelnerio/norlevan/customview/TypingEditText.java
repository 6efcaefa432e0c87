/*
 * An EditText that watches its own text and reports it to a listener 300 ms after the last change.
 * Each change reschedules the callback, so a burst of typing gives one report.
 */
package com.pelnerio.norlevan.customview;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class TypingEditText extends EditText implements TextWatcher {
    private OnTypingListener listener;
    /**
     * Bound to the Looper of the thread that builds the view, so the delayed callback runs on that
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                // Sends the current text with force always false. The listener is checked again
                // because it may have been cleared while the callback was pending.
                listener.onTyping(getText().toString(), false);
            }
        }
    };

    public TypingEditText(Context context) {
        super(context);
        addTextChangedListener(this);
    }

    public TypingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(this);
    }

    public TypingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(this);
    }

    public void setOnTypingChanged(OnTypingListener listener) {
        this.listener = listener;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            // Drops the pending report before posting a new one. Changes at 0, 100 and 200 ms
            // yield a single callback at about 500 ms with the final text. Nothing is scheduled
            // while no listener is set.
            handler.removeCallbacks(typingRunnable);
            handler.postDelayed(typingRunnable, 300);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }


    public interface OnTypingListener {
        public void onTyping(String text, boolean force);
    }
}
