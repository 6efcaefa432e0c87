/*
 * Shows an incoming chat message in a floating overlay window with the contact's avatar and name,
 * the message text and a reply box. start3 hands over a Bundle under the "data" extra holding
 * "contact", "remote_party" and "message". onStartCommand copies these into fields and attaches
 * the view. Sending a reply starts a ChatStartingTask for the remote party, sends the text through
 * a GroupChatSession when the task reports success, and stops the service in every case. Stopping
 * the service runs onDestroy, which detaches the overlay.
 */
package com.pelnerio.norlevan.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import org.norlevan.ngn.model.NgnContact;

public class IMFloatingService extends Service {

    /**
     * Built once in onCreate and reused each time the view is attached.
     */
    WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;
    private LayoutInflater inflater;

    private View floatingView;

    private ImageView avatarView;
    private TextView nameView;
    private ImageView deleteButton;

    private EditText contentView;

    private ImageView sendButton;
    private EditText inputView;

    private NgnContact contact;
    private String remoteParty;
    private String message;

    /**
     * True while floatingView is attached to the window manager. Adding a view that is already
     * attached fails, so showView detaches it first.
     */
    private boolean isShowing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        inflater = LayoutInflater.from(this);

        Display display = windowManager.getDefaultDisplay();
        int displayWidth = display.getWidth();

        // The width is the display width minus 140 pixels, e.g. 1080 gives 940, and the height
        // wraps the content. The overlay is a phone-type window that keeps the screen on while it
        // is shown.
        layoutParams = new WindowManager.LayoutParams(displayWidth-140, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        layoutParams.windowAnimations = android.R.style.Animation_Dialog;

        // Inflated once with no parent. Each new message reuses this same view with its contents
        // refilled.
        floatingView = inflater.inflate(R.layout.view_im_floating, null);
        bindViews(floatingView);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents that carry the "data" extra show the overlay. A sticky restart delivers a
        // null intent, which leaves the window hidden.
        if (intent != null && intent.getExtras().containsKey("data")) {
            Bundle data = intent.getBundleExtra("data");

            contact = (NgnContact) data.get("contact");
            remoteParty = data.getString("remote_party");
            message = data.getString("message");

            showView();
        }

        return START_STICKY;
    }

    /**
     * Wraps the bundle under the "data" key that onStartCommand reads.
     */
    public static void start3(Bundle data) {
        Context context = AppConfig.getAppContext();

        Intent intent = new Intent(context, IMFloatingService.class);
        intent.putExtra("data", data);

        context.startService(intent);
    }

    public static void stop() {
        Context context = AppConfig.getAppContext();
        Intent intent = new Intent(context, IMFloatingService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void bindViews(View view) {
        avatarView = (ImageView) view.findViewById(R.id.contact_item_avatar);
        nameView = (TextView) view.findViewById(R.id.contact_item_displayname);
        deleteButton = (ImageView) view.findViewById(R.id.contact_item_delete);

        sendButton = (ImageView) view.findViewById(R.id.send);

        contentView = (EditText) view.findViewById(R.id.content);
        inputView = (EditText) view.findViewById(R.id.input);
        // Lets the reply box take focus when touched inside the overlay window.
        inputView.setFocusableInTouchMode(true);
    }

    private void showView() {
        // Without a contact nothing is bound or attached.
        if (contact == null) {
            return;
        }

        UiHelper.loadContactAvatar(contact, avatarView);

        nameView.setText(contact.getDisplayName());
        contentView.setText(message);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Stopping the service leads to onDestroy, which removes the overlay.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMFloatingService.this.stop();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String text = inputView.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                // The task is created on a worker thread. Its listener reports result 1 for a
                // created chat, and any other value shows the failure toast.
                new Thread(new Runnable() {
                    public void run() {
                        final ChatStartingTask createChatTask = new ChatStartingTask(null, remoteParty);
                        createChatTask.setListener(new ChatStartingTask.ChatCreateListener() {
                            @Override
                            public void onCreated(String remoteParty, int result) {
                                if (result == 1) {
                                    // Uses the service's remoteParty field, not the callback's
                                    // parameter, to address the group chat session.
                                    new GroupChatSession(IMFloatingService.this.remoteParty).sendTextMessage(text);
                                } else {
                                    Toast.makeText(AppConfig.getAppContext(), R.string.message_sent_nok, Toast.LENGTH_LONG).show();
                                }

                                IMFloatingService.stop();
                            }
                        });
                        AsyncTaskUtil.executeParallel(createChatTask);
                    }
                }).start();
            }
        });

        // A second start command while the overlay is shown detaches it first, so it is attached
        // again with the new message.
        if (isShowing) {
            hideView();
        }

        windowManager.addView(floatingView, layoutParams);
        isShowing = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideView();
    }

    private void hideView() {
        // removeViewImmediate throws if the view is not attached, e.g. when the service is
        // destroyed before anything was shown. The exception is caught so isShowing is still
        // reset.
        try {
            windowManager.removeViewImmediate(floatingView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isShowing = false;
    }
}
