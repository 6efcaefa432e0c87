/*
 * Loads the notice of the room named by the "jid" extra into an edit field and saves the trimmed
 * text back when OK is pressed. Both the load and the save run on new background threads and hand
 * their results to the UI thread with runOnUiThread. A successful save closes the screen; a failed
 * one leaves it open with a toast so the user can retry.
 */
package com.pelnerio.norlevan.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelnerio.norlevan.im.mgroup.RoomInfoCache;
import com.pelnerio.norlevan.service.ChatSettings;

/**
 * Shows the notice of the group given by the "jid" extra and lets the user change it.
 */
public class ScreenGroupNotice extends BaseScreen {

    private String jid;
    private EditText noticeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jid = getIntent().getStringExtra("jid");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        noticeInput = new EditText(this);
        layout.addView(noticeInput);
        Button save = new Button(this);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed before saving, so "  Hello  " is stored as "Hello".
                saveNotice(noticeInput.getText().toString().trim());
            }
        });
        layout.addView(save);
        setContentView(layout);

        // The fetch runs off the main thread; the field is only written through runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                final String notice = RoomInfoCache.getInstance().getNoticeOrFetch(jid, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null notice shows as an empty field.
                        noticeInput.setText(notice == null ? "" : notice);
                    }
                });
            }
        }.start();
    }

    /**
     * The notice goes to the room on a background thread; the screen closes when the room took it.
     */
    private void saveNotice(final String notice) {
        new Thread() {
            @Override
            public void run() {
                // changeNotice returns whether the room accepted the notice and blocks this
                // background thread until then.
                final boolean success = ChatSettings.getInstance().changeNotice(jid, notice, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            finish();
                        } else {
                            Toast.makeText(ScreenGroupNotice.this, "The notice could not be changed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }.start();
    }
}
