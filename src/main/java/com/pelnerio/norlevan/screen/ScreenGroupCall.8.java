package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.screen.ui.CallOptionAdapter;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.DebugLog;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener,
        Observer {

    private enum ViewType { ViewNone, ViewTrying, ViewInCall, ViewTermwait, ViewReconnecting };

    public static final String TAG = ScreenGroupCall.class.getCanonicalName();

    /**
     * Set while an operation is in progress; hangup taps are ignored while it is true.
     */
    private AtomicBoolean isBusy;

    /**
     * Column and row index of a view inside the grid lines, as used to reach an overlay.
     */
    class GridPosition {
        public int column;
        public int row;
        public GridPosition(int aColumn, int aRow) {
            column = aColumn;
            row = aRow;
        }
    }

    private Activity activity = this;
    private LayoutInflater inflater;

    private RelativeLayout rootLayout;
    private View tryingView;
    private View emptyView;
    private View audioLayout;
    private View headerView;
    private View bottomBar;
    private View controlsView;
    private TextView focusedNameView;
    private ImageView microphoneButton;
    private ImageView microphoneLockButton;
    private ImageView cameraOffIcon;
    private HorizontalScrollView thumbnailScroll;
    private ViewGroup thumbnailContainer;
    private ViewGroup mainContainer;

    private ImageView cameraButton;
    MeetingParticipantPopup contextMenu;
    private MCUMeeting meeting;
    View contentView;
    private boolean isCallControlsVisible;

    private ViewGroup contentContainer;

    private boolean isMicrophoneOn;
    OrientationEventListener orientationListener;

    private int extraCount;

    private LinearLayout.LayoutParams participantParams;

    private int focusIndex = -1;
    LinearLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams remoteParams;
    LinearLayout.LayoutParams fullLayoutParams;

    private Map<String, SurfaceViewRenderer> remoteRenderers;
    private Map<String, ViewOverlay> overlays;
    private String localId;

    private String focusedUri;
    private View.OnClickListener participantClickListener;
    private ViewType viewType;
    private boolean isInCall;
    private LinearLayout.LayoutParams firstCellParams;
    private List<String> pollingIds;
    private List<String> pollingIdsOnRunning;

    private MeetingSession sipSession;

    boolean flag = false;
    private synchronized void updatePollingVideos(JSONObject message) throws JSONException {
        String[] pollingVideos = message.getString("polling_videos").split(",");
        List<String> listPolling = new ArrayList<String>(Arrays.asList(pollingVideos));

        List<String> willRemove = new ArrayList<>();

        pollingIds.clear();
        pollingIds.addAll(listPolling);

        // pollingIds is replaced before this check, so a shorter list is still recorded. The
        // visible slots are left untouched until the list is at least as long as the running set.
        if (pollingIds.size() < pollingIdsOnRunning.size()) {
            NgnLog.logDataChannel("return listPolling = " + listPolling + " pollingIdsOnRunning = " + pollingIdsOnRunning);
            return;
        }

        for (String item : pollingIdsOnRunning) {
            if (!listPolling.contains(item)) {
                willRemove.add(item);
            }
        }

        NgnLog.logDataChannel("willRemove = " + willRemove + " pollingIdsOnRunning = " + pollingIdsOnRunning + " listPolling = " + listPolling);

        ViewGroup headline = (ViewGroup) contentContainer.getChildAt(0);
        ViewGroup miniline = (ViewGroup) mainContainer.getChildAt(0);

        // Ids already on screen are kept as they are. Ids with no renderer are skipped, so they
        // never take a slot.
        for (int i = 0; i < pollingVideos.length; i++) {
            String focusId = pollingVideos[i];

            if (pollingIdsOnRunning.contains(focusId)) {
                // do nothing
            }
            else {
                if (getRendererById(focusId, true) == null) {
                    NgnLog.logDataChannel("ignore = " + focusId);
                    continue;
                }

                // Every slot is already in use, so the new polled id takes over the renderer of an
                // id that stopped being polled. Each swap consumes one entry of willRemove, so
                // this relies on at least one running id having left the list.
                if (extraCount == pollingIdsOnRunning.size()) {

                    String removeItem = willRemove.remove(0);

                    NgnLog.logDataChannel("bind focusId = " + focusId);

                    // map lai renderer
                    if (localId.equals(focusId) == false) {
                        // unbind bind local view
                        if (localId.equals(removeItem)) {
                            sipSession.bindLocalView2(null);
                        }
                        else {
                            sipSession.bindRemoteViewFor(removeItem, null);
                        }

                        pollingIdsOnRunning.remove(removeItem);
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                        }

                        // The two renderers trade places. The one that showed removeItem now
                        // targets focusId, and focusId's renderer targets removeItem, or "local"
                        // when removeItem is this user. Both map entries are re-put under their
                        // new tag, so each key keeps pointing at the renderer tagged with it.
                        SurfaceViewRenderer rendererRemove = removeRemoteRenderer(removeItem);
                        rendererRemove.setTargetId(focusId);
                        rendererRemove.setTag(focusId);

                        SurfaceViewRenderer masterRenderer = removeRemoteRenderer(focusId);
                        masterRenderer.setTargetId(localId.equals(removeItem) ? "local" : removeItem);
                        masterRenderer.setTag(removeItem);

                        putRemoteRenderer(focusId, rendererRemove);
                        putRemoteRenderer(removeItem, masterRenderer);

                        bindRenderer(focusId, rendererRemove);
                    }
                    else {
                        // swap local with first renderer
                        // unbind bind view
                        sipSession.bindRemoteViewFor(removeItem, null);

                        pollingIdsOnRunning.remove(removeItem);
                        if (!pollingIdsOnRunning.contains(focusId)) {
                            pollingIdsOnRunning.add(focusId);
                        }

                        // The polled id is this user, so the freed renderer shows the local camera
                        // instead. It is mirrored only while the front camera is in use, and it is
                        // bound through bindLocalView2 rather than bindRenderer.
                        SurfaceViewRenderer rendererRemove = removeRemoteRenderer(removeItem);
                        rendererRemove.setTargetId("local");
                        rendererRemove.setTag(focusId);
                        rendererRemove.setMirror(sipSession.isUsingFrontCamera2());

                        SurfaceViewRenderer masterRenderer = removeRemoteRenderer(focusId);
                        masterRenderer.setTargetId(removeItem);
                        masterRenderer.setTag(removeItem);

                        putRemoteRenderer(focusId, rendererRemove);

                        putRemoteRenderer(removeItem, masterRenderer);
                        sipSession.bindLocalView2(rendererRemove);
                    }
                }
                else if (extraCount > pollingIdsOnRunning.size()) {
                    if (pollingIdsOnRunning.contains(focusId)) {
                        // do nothing
                    } else {
                        // newItem == focusId
                        NgnLog.logDataChannel("addVideoView2Grid focusId = " + focusId);
                        pollingIdsOnRunning.add(focusId);
                        addVideoView2Grid(miniline, headline, focusId, 0);
                    }
                }

                // The overlay is looked up by grid position, not by map. The local user's name
                // comes from the "me" contact rather than from its id.
                GridPosition position = findLocationView(
                        (ViewGroup) mainContainer.getChildAt(0), focusId, true);
                if (position == null) {
                    NgnLog.logDataChannel("not found focusId = " + focusId + " to update name");
                } else {
                    ViewGroup line = (ViewGroup) contentContainer.getChildAt(0);
                    ViewOverlay view = (ViewOverlay) ((ViewGroup) line.getChildAt(position.row)).getChildAt(position.column);
                    String name;
                    if (focusId.equals(localId)) {
                        NgnContact contact = getContact("me");
                        name = contact.getDisplayName();
                    } else {
                        NgnContact contact = getContact(focusId);
                        name = contact.getDisplayName();
                    }
                    NgnLog.logDataChannel("found focusId = " + focusId + " at x = " + position.column
                            + " y = " + position.row + " name = " + name);
                    view.setDisplayName(name);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void applyMediaState(String state, String sender, String target, int value) {
        boolean hasFound = true;

        MCUMeetingParticipant participant = findParticipantByUserId(target);

        ImageView button = null;
        ImageView lockButton = null;
        String warning = null;

        if (state.equals("microphone")) {
            participant.setSendingMicrophoneRequest(false);
            // A 0 sent by the chairman is stored as 2, so a forced off stays distinct from a
            // self-made off. Every value other than 1 is treated as off.
            if (value == 0 && sender.equals(meeting.getChairmanId())) {
                value = 2;
            }
            participant.setMicrophoneStateOn(value);
            button = microphoneButton;
            lockButton = microphoneLockButton;
            warning = value == 1 ? null : getString(R.string.meeting_control_microphone_off_notice);
            if (target.equals(localId)) {
                button.setSelected(value != 1);
                setAudioMuted(value != 1);
            }
        } else if (state.equals("camera")) {
            participant.setSendingCameraRequest(false);
            if (value == 0 && sender.equals(meeting.getChairmanId())) {
                value = 2;
            }
            participant.setCameraStateOn(value);
            if (overlays != null) {
                ViewOverlay view = overlays.get(target);
                if (view != null) {
                    view.setCameraOff(value != 1);
                }
            }
            button = cameraButton;
            lockButton = cameraOffIcon;
            warning = value == 1 ? null : getString(R.string.meeting_control_camera_off_notice);
            if (target.equals(localId)) {
                button.setSelected(value != 1);
                sipSession.updateSendingVideo(value == 1);
            }
        } else if (state.equals("ban")) {
            participant.setSendingKickRequest(false);
            participant.setBanned(value);
            // A ban updates the participant and the menu count, then returns early, so no button
            // or toast logic runs for it.
            hasFound = false;
            if (contextMenu != null) {
                contextMenu.updateCount();
            }
        } else {
            hasFound = false;
        }

        if (!hasFound) {
            return;
        }

        // Only when someone else changed this user's state is the button locked. It stays
        // clickable only while the state is on, and the lock icon plus a toast show the change. A
        // self-made change leaves the button usable.
        if (target.equals(localId) && !sender.equals(localId)) {
            button.setClickable(value == 1);
            lockButton.setVisibility(value == 1 ? View.GONE : View.VISIBLE);
            if (warning != null) {
                Toast.makeText(this, warning, Toast.LENGTH_SHORT)
                        .show();
            }
        }
        if (contextMenu != null) {
            contextMenu.updateCount();
        }
    }

    private void updateMemberStates(JSONObject message)
    {
        try {
            JSONArray members = message.getJSONArray("member_states");
            for(int i = 0; i < members.length(); i++)
            {
                JSONObject item = members.getJSONObject(i);
                String target = item.getString("target");
                // Targets are matched in a form that starts with "0". For example, "123" becomes
                // "0123" before the participant lookup.
                if(!target.startsWith("0")){
                    target = "0" + target;
                }
                MCUMeetingParticipant participant = findParticipantByUserId(target);
                if(item.has("ban")){
                    participant.setBanned(Integer.valueOf(item.getString("ban")));
                }
                if(item.has("info")){
                    JSONArray info = item.getJSONArray("info");
                    for(int j = 0; j < info.length(); j++){
                        boolean hasChanged = true;
                        JSONObject state = info.getJSONObject(j);
                        ImageView button = null;
                        ImageView lockButton = null;
                        int value = Integer.valueOf(state.getString("state"));
                        if(value == 0 && state.has("sender") && state.getString("sender").equals(meeting.getChairmanId())){
                            value = 2;
                        }
                        String type = state.getString("type");
                        if (type.equals("microphone")) {
                            participant.setMicrophoneStateOn(value);
                            button = microphoneButton;
                            lockButton = microphoneLockButton;
                            if (target.equals(localId)) {
                                setAudioMuted(value != 1);
                            }
                        } else if (type.equals("camera")) {
                            participant.setCameraStateOn(value);
                            if (overlays != null) {
                                ViewOverlay view = overlays.get(target);
                                if (view != null) {
                                    view.setCameraOff(value != 1);
                                }
                            }
                            button = cameraButton;
                            lockButton = cameraOffIcon;
                            if (target.equals(localId)) {
                                sipSession.updateSendingVideo(value == 1);
                            }
                        } else {
                            hasChanged = false;
                        }
                        if(!hasChanged){
                            continue;
                        }
                        if(target.equals(localId)){
                            button.setSelected(value != 1);
                            // The local button is locked or unlocked only when the chairman sent
                            // the state. Other senders just update the selected look.
                            if (state.has("sender") && state.getString("sender").equals(meeting.getChairmanId())) {
                                button.setClickable(value == 1);
                                lockButton.setVisibility(value == 1 ? View.GONE : View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * While trying, the buttons are disabled, and with an active session the subtitle shows the
     * status or the terminating text. While in a call, hide and hangup stop taking clicks.
     */
    private void showTryingState(String status) {
        if (viewType == ViewType.ViewTrying) {
            if (hasActiveSession()) {
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                ((TextView) tryingView.findViewById(R.id.sub_title)).setText(status == null?getString(R.string.meeting_terminating_text):status);
            }
            else {
                tryingView.findViewById(R.id.accept_call).setEnabled(false);
                tryingView.findViewById(R.id.hangup_call).setEnabled(false);
                ((CallOptionAdapter)((GridView)tryingView.findViewById(R.id.trying_call_options)).getAdapter()).disableAllItems();
            }
        } else if (viewType == ViewType.ViewInCall) {
            View rootView = isInCall ? emptyView : audioLayout;
            rootView.findViewById(R.id.hide_call).setClickable(false);
            rootView.findViewById(R.id.hangup_call).setClickable(false);
        } else {
            View tryingLayout = inflater.inflate(R.layout.view_trying_groupcall, null);
            tryingLayout.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A hangup tap is ignored while busy. Otherwise the button turns unclickable
                    // before leaving, so repeated taps do not call leaveMeeting twice.
                    if (isBusy.get()) {
                        return;
                    }
                    v.setClickable(false);
                    leaveMeeting();
                }
            });
            tryingLayout.findViewById(R.id.hangup_call).setEnabled(false);
        }
    }

    private void resetCallViews() {
        showCallControls(false);
        showTryingState(null);
    }

    /**
     * Exactly one screen view is kept in rootLayout, filling it (-1 is match_parent), and viewType
     * tracks which one it is.
     */
    private void setContentView2(View view, ViewType type) {
        rootLayout.removeAllViews();
        rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
        viewType = type;
    }

    /**
     * Thumbnail cells are 80dp on their long side, and the short side is 80dp divided by the
     * screen's aspect ratio. For example, with a 1080x1920 screen, an 80px status bar and 3x
     * density: mw=1840, ratio 1840/1080≈1.70, sp=240px, gw=240/1.70≈140px.
     */
    private void initGridLayout(View aView) {
        thumbnailScroll = (HorizontalScrollView) aView.findViewById(R.id.hsv);
        thumbnailContainer = (ViewGroup) aView.findViewById(R.id.container);
        ScreenSize screenSize = UiHelper.getScreenInfo((Context) activity);
        int mw = screenSize.height - screenSize.statusBarHeight;
        int ms = screenSize.width;
        int sp = UiHelper.dpToPx(activity, 80.0f);
        float mdistance2 = ms;
        if (ms > mw) {
            mdistance2 = ms / (mw * 1.0f);
        } else {
            mdistance2 = mw / (ms * 1.0f);
        }
        int gw = (int) (sp / mdistance2);
        int orientation = UiHelper.getScreenOrientationCode(this);
        // Orientation codes 0 and 8 get wide cells (sp by gw). Every other code gets tall cells
        // (gw by sp).
        switch (orientation) {
            case 8:
            case 0:
                participantParams = new LinearLayout.LayoutParams(sp, gw);
                break;
            case 1:
            default:
                participantParams = new LinearLayout.LayoutParams(gw, sp);
                break;
        }
        participantParams.setMargins(2, 2, 2, 2);
    }

    /**
     * A view can have only one parent, so it is detached before being added to the strip. The
     * strip is shown only once it holds more than one child.
     */
    private void addThumbnail(View view) {
        ViewParent currentParent = view.getParent();
        if (currentParent != null && currentParent instanceof ViewGroup) {
            ((ViewGroup) currentParent).removeView(view);
        }
        view.setOnClickListener(participantClickListener);
        thumbnailContainer.addView(view, participantParams);
        if (thumbnailContainer.getChildCount() > 1 && thumbnailContainer.getVisibility() == View.GONE)
            thumbnailContainer.setVisibility(View.VISIBLE);
        else if (thumbnailContainer.getChildCount() <= 1)
            thumbnailContainer.setVisibility(View.GONE);
    }

    /**
     * Scrolling is posted with a delay so it runs after the new child is laid out. Unlike
     * addThumbnail, one child is enough to show the strip.
     */
    private void appendThumbnail(View view) {
        thumbnailContainer.addView(view);
        //scroll to last
        thumbnailScroll.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                thumbnailScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);

        if (thumbnailContainer.getChildCount() >= 1 && thumbnailContainer.getVisibility() == View.GONE)
            thumbnailContainer.setVisibility(View.VISIBLE);
        else if (thumbnailContainer.getChildCount() <= 0)
            thumbnailContainer.setVisibility(View.GONE);
    }

    /**
     * The search starts at 1, so the child at index 0 is never matched.
     */
    private int indexOfThumbnail(String uri) {
        for (int i = 1; i < thumbnailContainer.getChildCount(); i++) {
            if (thumbnailContainer.getChildAt(i).getTag().toString().equalsIgnoreCase(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * There are three modes. Only added: add a thumbnail. Only removed: drop it. Neither: rebuild
     * the strip from every remote renderer.
     */
    private synchronized void updateThumbnails(View added, String removed, int mode) {
        if (added != null && removed == null) {
            int index = indexOfThumbnail(removed);
            if (added != null && index == -1) {
                ((SurfaceView) added).setZOrderMediaOverlay(true);
                ((SurfaceView) added).setZOrderOnTop(true);
                addThumbnail(added);
            }
        } else if (removed != null && added == null) {
            int index = indexOfThumbnail(removed);
            if (index == -1) return;
            // Removing the focused participant first moves focus to another thumbnail. With mode 1
            // that is the last child whose tag differs from removed; otherwise it is the child at
            // index 0.
            if (!focusedUri.equals(removed)) {
                thumbnailContainer.removeViewAt(index);
            } else {
                int firstIdx = 0;
                if (mode == 1) {
                    for (int i = 1; i < thumbnailContainer.getChildCount(); i++) {
                        if (!((String) thumbnailContainer.getChildAt(i).getTag()).equals(removed)) {
                            firstIdx = i;
                        }
                    }
                }
                handleSwitchView(thumbnailContainer.getChildAt(firstIdx));
                thumbnailContainer.removeViewAt(index);
            }

        } else if (added == null && removed == null) {
            for (String key : remoteRenderers.keySet()) {
                SurfaceViewRenderer renderer = findRemoteRenderer(key);
                if (renderer != null) {
                    bindRenderer(key, renderer);
                    ((SurfaceView) renderer).setZOrderMediaOverlay(true);
                    ((SurfaceView) renderer).setZOrderOnTop(true);
                    addThumbnail(renderer);
                }

            }
        }
    }

    /**
     * The selected thumbnail moves into the main container. A hidden name view fills its old slot
     * so the strip indexes stay stable. The previous main view then goes back into the strip at
     * the old focused slot.
     */
    synchronized void handleSwitchView(View view) {
        Object tag = view.getTag();
        String selectedUri;
        if (tag == null) {
            selectedUri = null;
        } else {
            selectedUri = (String) tag;
        }
        Log.e("av",
                "@handleSwitchView, selectedUri = " + selectedUri + ", mFocusing = " + focusedUri + ", video-count = = "
                + thumbnailContainer.getChildCount());
        int newIndex = -1;
        int oldIndex = 0;
        for (int i = 0; i < thumbnailContainer.getChildCount(); i++) {
            View child = thumbnailContainer.getChildAt(i);
            // Tags are compared by reference, so a match depends on the same String instance being
            // set as the tag.
            if (child.getTag() == tag) {
                newIndex = i;
            } else if (child.getTag() == focusedUri) {
                oldIndex = i;
            }
        }
        logError("AV @handleSwitchView, newIdx = " + newIndex + ", oldIndex= " + oldIndex);
        logError("AV @handleSwitchView, STEP #1: REMOVE current consumer at " + newIndex);
        thumbnailContainer.removeViewAt(newIndex);
        logError("AV @handleSwitchView, STEP #2: ZOOM view to big view now > ");
        View bigView = mainContainer.getChildAt(0);
        mainContainer.removeAllViews();
        ((SurfaceView) view).setZOrderOnTop(false);
        mainContainer.addView(view, firstCellParams);
        View nameView = createNameView(newIndex, view);
        logError("AV @handleSwitchView, ADD NAME VIEW at " + newIndex);
        thumbnailContainer.addView(nameView, newIndex, participantParams);
        if (oldIndex >= 0) {
            logError("AV @handleSwitchView, REMOVE NAME VIEW old at " + oldIndex);
            View oldNameView = thumbnailContainer.getChildAt(oldIndex);
            thumbnailContainer.removeView(oldNameView);
            ((SurfaceView) bigView).setZOrderOnTop(true);
            logError("AV @handleSwitchView, ADD back video view at " + oldIndex);
            thumbnailContainer.addView(bigView, oldIndex, participantParams);
        }
        focusedNameView.setText(getContact(selectedUri == null ? "me" : selectedUri).getDisplayName());
        String previousUri = focusedUri;
        focusedUri = view.getTag().toString();
    }

    /**
     * Returns a hidden view that carries the same tag, only to keep the strip's child positions in
     * place.
     */
    View createNameView(int index, View aView) {
        ImageView v = new ImageView(activity);
        v.setBackgroundColor(Color.rgb(53,157,246));
        v.setTag(aView.getTag());
        v.setImageResource(com.pelnerio.esfp.R.drawable.default_conference_member);
        v.setVisibility(View.GONE);
        return v;
    }

    View createEmptyThumbnail() {
        return createPlaceholderView((String) null);
    }

    View createPlaceholderView(String tag) {
        ImageView v = new ImageView(activity);
        v.setBackgroundResource(R.drawable.bg_default_meeting_participant);
        v.setTag(tag);
        // The placeholder image differs depending on whether the microphone is on.
        v.setImageResource(isMicrophoneOn ?
                com.pelnerio.esfp.R.drawable.default_conference_member_small_2 :
                com.pelnerio.esfp.R.drawable.default_conference_member_2);
        v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        v.setPadding(1, 1, 1, 1);
        return v;
    }

    View createAvatarView(String uri) {
        NgnContact contact = getContact(uri);
        View v = inflater.inflate(R.layout.avatar_item, null);
        ImageView avatarView = (ImageView) v.findViewById(R.id.contact_item_avatar);
        UiHelper.loadContactAvatar(contact, avatarView);
        TextView nameView = (TextView) v.findViewById(R.id.contact_item_name);
        nameView.setText(contact.getDisplayName());

        v.setTag(uri);
        return v;
    }

    /**
     * No toast is shown while the call controls are visible. The message string is HTML, so it is
     * parsed with Html.fromHtml before being shown.
     */
    void notifyMemberChange(String uri, boolean plus) {
        if (isCallControlsVisible) {
            return;
        }
        NgnContact contact = getContact(uri);
        int notifyTextId = plus ? R.string.user_x_joined_into_meeting : R.string.user_x_left__meeting;
        String text = getString(notifyTextId, contact.getDisplayName());
        Spanned notifyText = Html.fromHtml(text);
        UiHelper.showToast(activity, notifyText, Toast.LENGTH_SHORT);
    }

    /**
     * The current rotation is pushed to the listener at once. The listener is enabled only if the
     * device can detect orientation.
     */
    void updateOrientation() {
        int rotation = AppConfig.getScreenRotation(activity);
        orientationListener.onOrientationChanged(rotation);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * When a meeting exists, its participants' contacts go to the chat screen as the serialized
     * "init_contacts" list.
     */
    private void openChat()
    {
        Intent intent = new Intent(this, ScreenChat.class);
        intent.putExtra("chat.partnerid", ChatUtils.toGroupJid(sipSession.getRemoteAddress()));
        intent.putExtra("chat.isgroupchat", true);

        if(meeting != null){
            List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
            List<NgnContact> contacts = new ArrayList<>(participants.size());
            for(MCUMeetingParticipant participant: participants){
                contacts.add(participant.getContact());
            }
            Bundle extras = new Bundle();
            extras.putSerializable("init_contacts", (Serializable) contacts);
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    /**
     * If no chat room exists for the call's group id, one is created silently without auto invite,
     * and it is synced when the result code is non-zero. An existing room is switched to mode 1
     * and named after the meeting title.
     */
    private void openGroupChat() {
        String callId = sipSession.getRemoteAddress();
        if (sipSession != null) {
            if (!this.hasChatRoom(ChatUtils.toGroupJid(callId))) {
                final String partnerId = ChatUtils.toGroupJid(callId);

                ChatStartingTask task =
                        new ChatStartingTask(null, partnerId);
                task.silence();
                task.setAutoInvite(false);
                task.setShowDialog(false);
                task.setExtras(new Bundle());
                task.setListener(new ChatStartingTask.ChatCreateListener() {
                    @Override
                    public void onCreated(String partnerId, int responseCode) {
                        if (responseCode != 0) {
                            syncGroupChat(partnerId);
                        }
                    }
                });
                task.execute();

            } else {

                final NgnGroupChat room =
                        AppEngine.getInstance2().getMediaService().findGroupChat(
                                ChatUtils.toGroupJid(callId));
                if (room != null) {
                    if (room.getMode() != 1) {
                        room.setMode(1);
                        room.setName(meeting.getTitle());
                        AppEngine.getInstance2().getMediaService().updateGroupChat(room);
                    }
                }
            }
        }
    }

    /**
     * Only joins are handled. The room is saved and the rejoin broadcast sent only when the
     * computed member list actually differs.
     */
    private synchronized void updateGroupChatMember(boolean isJoin, String updateMember) {
        /**
         * when new participant join to group call -> auto add its to groupchat
         */
        DebugLog.e("SCRGROUPCALL @updateGroupChatMember isJoin?" + isJoin + ", updateMember = " + updateMember);
        if (isJoin) {
            final NgnGroupChat room =
                    AppEngine.getInstance2().getMediaService().findGroupChat(
                            ChatUtils.toGroupJid(sipSession.getRemoteAddress()));
            if (room != null) {
                String memOld = room.getMembers();
                String memNew = ChatUtils.computeNewMemberList(memOld, ChatUtils.toUserJid(updateMember), false);
                if (!memOld.equals(memNew)) {
                    room.setMembers(memNew);
                    AppEngine.getInstance2().getMediaService().updateGroupChat(room);
                    Intent intent = new Intent(IMService.rejoinFinishAction);
                    intent.putExtra("finish", true);
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }
}
