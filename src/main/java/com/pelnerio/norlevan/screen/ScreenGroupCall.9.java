package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.api.ServerApi;
import com.pelnerio.norlevan.call.CallProximitySensorListener;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import com.pelnerio.norlevan.util.UiHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {

    public static final String TAG = ScreenGroupCall.class.getCanonicalName();

    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait,
        ViewReconnecting
    };

    private Activity activity = this;
    private MeetingSession sipSession;

    GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    private View emptyView;
    private View tryingView;
    private View headerView;
    private View bottomBar;

    private ImageView pollingIcon;

    LinearLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams remoteParams;
    LinearLayout.LayoutParams fullLayoutParams;

    private SurfaceViewRenderer localRenderer;

    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer focusRenderer;

    private int videoWidth;
    private int videoHeight;

    private CallProximitySensorListener callController;

    private int currentIndex = -1;


    private View.OnTouchListener touchListener;

    private boolean isTouchMoved;
    private boolean isTouchActive;

    private float appliedZoom;
    private boolean draggingDisabled;

    /**
     * Modes 2 and 4 get orientation-specific handling in onConfigurationChanged.
     */
    private int layoutMode = 0;

    MeetingParticipantPopup contextMenu;

    private SimpleGestureFilter gestureFilter;

    private int participantCount;

    private boolean fullscreen;

    private boolean destroyed = false;
    private boolean fixedLayout = false;
    private boolean autoRotate;

    private Map<String, SurfaceViewRenderer> remoteRenderers;
    private String localId;

    private List<String> pollingIds;

    private List<String> fixedParticipants;
    private boolean autoHandleDisabled;
    private int extraCount;

    private MCUMeeting meeting;

    private TextView durationText;
    private TextView statusText;
    private TextView statusText2;

    AtomicBoolean hangupPending;

    /**
     * Keyed by the message id sent with each control request.
     */
    private Map<String, ActionMeetingControl> pendingActions;

    /**
     * Does nothing without a meeting. Members are every participant except the current user, as
     * user JIDs; the id is used only when the group is first created, while an existing group has
     * its member list replaced and its mode forced to 1.
     */
    private void syncGroupChat(String id) {
        if (meeting != null) {
            List<String> members = new ArrayList<String>();
            for (MCUMeetingParticipant p :meeting.getParticipants().getData()) {
                String impi = p.getContact().getKey();
                if (!impi.equals(AppEngine.getInstance().getImpi())) {
                    members.add(Utils.ChatUtils.toUserJid(impi));
                }
            }
            String groupJid = Utils.ChatUtils.toGroupJid(sipSession.getRemoteAddress());
            NgnGroupChat group = AppEngine.getInstance().getGroupChatStore().getGroupChat(groupJid);
            if (group == null) {
                group = new NgnGroupChat();
                group.setId(id);
                group.setMode(1);
                group.setName(meeting.getTitle());
                group.setCreatorId(meeting.getChairmanId());
                group.setCreatedTime(meeting.getCreatedTime());
                group.setAvatar("");
                group.setMembers(TextUtils.join(",", members));
                AppEngine.getInstance().getGroupChatStore().addGroupChat(group);
            }else{
                if(group.getMode() != 1)group.setMode(1);
                group.setMembers(TextUtils.join(",", members));
                AppEngine.getInstance().getGroupChatStore().updateGroupChat(group);
            }
        }

    }

    private boolean hasChatRoom(String groupJid) {
        Utils.ChatTarget target = ChatEngine.getInstance().getChatSession(groupJid);
        // True only when a chat session exists for the JID and it holds a chat object.
        return target != null && ((MultiUserChat)target.getChat() != null);
    }

    private void updateUnreadBadge() {
        if (statusText2 == null) return;
        int count = 0;
        if (sipSession != null) {
            String groupJid = Utils.ChatUtils.toGroupJid(sipSession.getRemoteAddress());
            MessageHistory mh = MessageHistory.getInstance();
            count = mh.getUnseenCount(groupJid);
        }

        // The badge caps its text: 1 to 5 show the number, 6 or more show "5+", and zero hides it,
        // as does having no session.
        if (count > 0) {
            statusText2.setVisibility(View.VISIBLE);
            if (count > 5) {
                statusText2.setText("5+");
            } else {
                statusText2.setText(String.valueOf(count));
            }
        } else {
            statusText2.setVisibility(View.GONE);
        }
    }

    class GridPosition {
        public GridPosition(int row, int column) {
            this.column = column;
            this.row = row;
        }
        public int column;
        public int row;
    }

    void logError(String err) {
        Log.e("view", err);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {

        // The swipe filter sees every event before normal dispatch, even ones a child view
        // consumes.
        this.gestureFilter.onTouch(me);

        return super.dispatchTouchEvent(me);

    }

    @Override
    public void onSwipe(int direction) {

    }

    @Override
    public void onBackPressed() {

    }

    private class InviteParticipantsTask extends AsyncTask<String,String,Integer> {

        private String jid;
        private ArrayList<String> ids;

        public InviteParticipantsTask(ArrayList<String> ids, String jid) {
            this.ids = ids;
            this.jid = jid;
        }

        @Override
        protected Integer doInBackground(String[] id) {
            return inviteParticipants(id);
        }

        @Override
        protected void onPostExecute(Integer id) {
            onInviteResult(id);
        }


        /**
         * Runs the server call on the task's background thread; the result is 0 on success and 1
         * on failure.
         */
        protected Integer inviteParticipants(String...id) {
            int resultCode = 0;

            if(ServerApi.MeetingApi.inviteMembers(sipSession.getRemoteAddress(), ids, jid)){
                resultCode = 0;
            }else {
                resultCode = 1;
            }
            return resultCode;
        }

        protected void onInviteResult(Integer code){
            super.onPostExecute(code);
            // On success the invited contacts are added to the local participant list so the popup
            // count can be refreshed without reloading the meeting.
            if(code == 0){
                MCUMeetingParticipantList mcuMeetingParticipantList = getCore().getMeetingService().getMeeting(sipSession.getRemoteAddress()).getParticipants();
                for (NgnContact contact: getCore().getContactService().getContacts(ids)){
                    mcuMeetingParticipantList.addParticipant(new MCUMeetingParticipant(contact));
                }
                if(contextMenu.isShowing()){
                    contextMenu.updateCount();
                }
            }else if(code == 6060) {
                UiHelper.showToastById(activity, R.string.user_can_not_invite_friends, Toast.LENGTH_SHORT);
            }else{
                UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
            }
        }

    }

    @Override
    public void update(final Observable o, final Object arg) {

        // Only MessageHistory notifications with an "add" key or a "seen" type refresh the badge;
        // the refresh is posted to the UI thread because the views are touched there. Other
        // observables are ignored.
        if (o instanceof MessageHistory) {
            Bundle data2 = (Bundle) arg;
            if (data2.containsKey("add")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUnreadBadge();
                    }
                });
            } else if (data2.containsKey("type")) {
                String e = data2.getString("type", "");
                if (e.equals("seen")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUnreadBadge();
                        }
                    });
                }
            }
        }
    }

    private void onContactAdded(final String otherKey, final NgnContact contact) {

    }

    private void onRoomEvent(String groupJid) {

    }

    /**
     * Returns null when any step throws; the failure is written to the meeting log, so callers
     * have to handle a missing renderer.
     */
    private SurfaceViewRenderer createScreenShareRenderer() {
        try {
                // Create renderer
                remoteRenderer = new SurfaceViewRenderer(ScreenGroupCall.this);
                remoteRenderer.setVisibility(View.VISIBLE);
                // Renderers are initialised only when the session has an EGL base; otherwise they
                // are returned uninitialised.
                if (sipSession.getRootEglBase2() != null) {
                    remoteRenderer.init(sipSession.getRootEglBase2().getEglBaseContext(), null);
                }
                remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                remoteRenderer.setEnableHardwareScaler(false /* enabled */);

                remoteRenderer.setMirror(false);

                remoteRenderer.setOnTouchListener(new View.OnTouchListener() {
                    private boolean pressed = false;
                    private PointF startPoint = new PointF();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Every touch on this renderer marks the touch as moved and not active,
                        // before zoom is checked.
                        isTouchActive = false;
                        isTouchMoved = true;
                        scaleDetector.onTouchEvent(event);
                        gestureDetector.onTouchEvent(event);

                        // At zoom 1.0 there is nothing to pan, so after the scale and gesture
                        // detectors have seen the event it is consumed without moving the image.
                        if (appliedZoom == 1.0f) {
                            return true;
                        }
                        float currentX = event.getX();
                        float currentY = event.getY();

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                pressed = true;
                                startPoint.set(currentX, currentY);
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Returning false on a move without a prior press, or while
                                // dragging is disabled, leaves the event unconsumed by this
                                // listener.
                                if (!pressed || draggingDisabled) {
                                    Log.e("gl", "Dragging but stop now: " + pressed + ", " + draggingDisabled);
                                    return false;
                                }

                                // Translation is incremental: the start point is reset after every
                                // move, so each event shifts by the distance since the previous
                                // one. A move with zero change on either axis is not applied, yet
                                // still resets the start point.
                                float distanceX = currentX - startPoint.x;
                                float distanceY = currentY - startPoint.y;
                                if (distanceX != 0 && distanceY != 0) {
                                    remoteRenderer.setTranslate(distanceX, distanceY);
                                }
                                startPoint.set(currentX, currentY);
                                break;

                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                pressed = false;
                                break;

                            default:
                                break;
                        }

                        return true;
                    }
                });

            return remoteRenderer;
        } catch (Exception ex) {
            NgnLog.logMonitor(sipSession.getMeetingLog(), "@createScreenShareViewRenderer Exception " + ex.getMessage());
            return null;
        }
    }

    private SurfaceViewRenderer createOverlayRenderer() {
        focusRenderer = (SurfaceViewRenderer) emptyView.findViewById(R.id.overlay_renderer);
        focusRenderer.setDisplayMode(1);
        if (sipSession.getRootEglBase2() != null) {
            focusRenderer.init(sipSession.getRootEglBase2().getEglBaseContext(), null);
        }
        focusRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        focusRenderer.setEnableHardwareScaler(false /* enabled */);

        focusRenderer.setMirror(false);

        // Media overlay Z order places this surface above the other video SurfaceViews in the
        // window.
        focusRenderer.setZOrderMediaOverlay(true);

        focusRenderer.setOnTouchListener(touchListener);
        return focusRenderer;
    }


    private void createLocalRenderer() {
        localRenderer = new SurfaceViewRenderer(ScreenGroupCall.this);
        localRenderer.setTargetId("local");
        localRenderer.setDisplayMode(1);

        // The local-renderer flag is set only when auto-rotation is off.
        if (!autoRotate)
            localRenderer.setLocalRenderer(true);

        if(sipSession.getRootEglBase2() != null) {
            localRenderer.init(sipSession.getRootEglBase2().getEglBaseContext(), null);
        }
        localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        localRenderer.setZOrderMediaOverlay(true);
        // Only the local preview uses the hardware scaler; its mirroring follows whether the front
        // camera is in use.
        localRenderer.setEnableHardwareScaler(true /* enabled */);
        localRenderer.setMirror(sipSession.isUsingFrontCamera2());
        localRenderer.setTag(AppEngine.getInstance().getImpi());
    }

    private synchronized SurfaceViewRenderer newRenderer() {
        SurfaceViewRenderer result = new SurfaceViewRenderer(ScreenGroupCall.this);
        result.setVisibility(View.VISIBLE);
        result.setDisplayMode(1);
        if (sipSession.getRootEglBase2() != null) {
                result.init(sipSession.getRootEglBase2().getEglBaseContext(), null);
            }
        result.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        result.setEnableHardwareScaler(false /* enabled */);
        result.setMirror(false);
        return result;
    }

    /**
     * Creates at most one renderer per id: an existing entry is kept, so calling again for the
     * same id leaves the bound output untouched.
     */
    private synchronized void createRemoteRenderer(final String id) {
        SurfaceViewRenderer ex = remoteRenderers.get(id);
        if (ex != null) return;
        NgnLog.logMessage("SGC @createRemoteRenderer > " + id);
        SurfaceViewRenderer renderer = newRenderer();

        renderer.setTargetId(id);

        renderer.setTag(id);

        // The map is guarded by its own lock in every accessor, separate from the method's lock on
        // this.
        synchronized (remoteRenderers) {
            remoteRenderers.put(id, renderer);
        }
    }


    private SurfaceViewRenderer removeRemoteRenderer(String id) {
        synchronized (remoteRenderers) {
            return remoteRenderers.remove(id);
        }
    }

    private void putRemoteRenderer(String id, SurfaceViewRenderer renderer) {
        synchronized (remoteRenderers) {
            remoteRenderers.put(id, renderer);
        }
    }

    /**
     * The local id maps to the local preview; any other id is looked up among remote renderers and
     * may yield null.
     */
    private SurfaceViewRenderer getRendererById(String id, boolean input) {
        if (localId.equals(id)) {
            SurfaceViewRenderer localRenderer = this.localRenderer;
            NgnLog.logMessage("SGC @getRendererById focus=" + id + ", SurfaceViewRenderer return null ? " + (localRenderer == null));
            return localRenderer;
        }
        else {
            return findRemoteRenderer(id);
        }
    }

    private SurfaceViewRenderer findRemoteRenderer(String id) {
        synchronized (remoteRenderers) {
            SurfaceViewRenderer renderer = remoteRenderers.get(id);
            NgnLog.logMessage("SGC @findOutputRemoteRenderer focus=" + id + ", SurfaceViewRenderer return null ? " + (renderer == null));
            return renderer;
        }
    }

    private VideoRenderer findInputRenderer(String id) {
       VideoRenderer videoRenderer = sipSession.getRemoteVideoRenderer2(id);
        NgnLog.logMessage("SGC @findInputRemoteRenderer focus=" + id + ", VideoRenderer return null ? " + (videoRenderer == null));
        return videoRenderer;

    }

    /**
     * Does nothing once the screen is destroyed or in fullscreen. After the session binds the id,
     * the proxy's target is pointed at this output; if the session has no VideoRenderer for the
     * id, the proxy is left as it is.
     */
    private void bindRenderer(String id, SurfaceViewRenderer output) {
        if (!destroyed && !fullscreen) {
            sipSession.bindRemoteRenderer(id, output);
            VideoRenderer renderer =  sipSession.getRemoteVideoRenderer2(id);
            if(renderer == null) return;
            NgnLog.logMessage("SGC @bindRenderer focus=" + id + ", VideoRenderer from lib null ? " + (renderer == null) + ", outputRendererTag = " + (output.getTag() ==  null ? "null-tag" : output.getTag().toString()));
            ((PeerConnectionFactory.ProxyRenderer)renderer.getCallbacks()).setTarget(output);
        }
    }

    private void removeRenderer(SurfaceViewRenderer render){

            // Same guard as bindRenderer, so renderers are not released through the session after
            // destroy or while in fullscreen.
            if (!destroyed && !fullscreen) {
                sipSession.releaseRenderer(render);
            }

    }

    private void controlMicrophone(boolean microphoneLocalState) {
        AccountInfo profile = ProfileManager.getInstance().getProfile();
        // The current time in milliseconds is the message id and the pendingActions key, so two
        // requests issued within the same millisecond share a key and the later replaces the
        // earlier.
        final String messageId = String.valueOf(System.currentTimeMillis());
        String userId = profile.getUserId();
        // Ids are matched and sent with a leading "0": "123" becomes "0123", while "0123" is left
        // unchanged.
        userId = !userId.startsWith("0") ? "0" + userId : userId;

        NgnLog.logDataChannel("@controlMyMicrophoneState user id = " + userId);
        // The current user has to be in the meeting's participant list; the lookup returns null
        // when not found, and the action constructor and the next calls read from the result.
        MCUMeetingParticipant participant = findParticipantByUserId(userId);

        // Creating the action starts its 7 second timeout, and it is registered under the message
        // id before the data channel message goes out.
        ActionMeetingControl actionMeetingControl = new ActionMeetingControl("meetingcontrol", participant, "microphone");
        pendingActions.put(messageId, actionMeetingControl);

        participant.setSendingMicrophoneRequest(true);
        sendMicrophoneControl(userId, microphoneLocalState, messageId);
    }

    private void sendMicrophoneControl(String userId, boolean microphoneLocalState, String messageId) {
        final String myId = ProfileManager.getInstance().getProfile().getUserId();
        // Both sender and target get the same "0" prefix rule as in controlMicrophone; the state
        // travels as the string "1" for on and "0" for off.
        final JSONObject microphoneControlJSON = buildJson("id", messageId,
                    "category", "meetingcontrol",
                    "mode", "direct",
                    "sender", myId.startsWith("0") ? myId : "0" + myId,
                    "target", userId.startsWith("0") ?  userId : "0" + userId,
                    "type", "microphone",
                    "state", microphoneLocalState ? "1" : "0");

           sipSession.sendDataChannelMessage2(microphoneControlJSON);
    }

    private void controlCamera(boolean cameraState) {
        AccountInfo profile = ProfileManager.getInstance().getProfile();
        String messageId = String.valueOf(System.currentTimeMillis());
        String userId = profile.getUserId();

        userId = !userId.startsWith("0") ? "0" + userId : userId;
        NgnLog.logDataChannel("@controlMyCameraState user id = " + userId);
        MCUMeetingParticipant participant = findParticipantByUserId(userId);

        ActionMeetingControl actionMeetingControl = new ActionMeetingControl("meetingcontrol", participant, "camera");
        pendingActions.put(messageId, actionMeetingControl);

        participant.setSendingCameraRequest(true);
        sendCameraControl(userId, cameraState, messageId);
    }

    private void sendCameraControl(String participantId, boolean state, String messageId) {
        String myId = ProfileManager.getInstance().getProfile().getUserId();
        JSONObject cameraControlJSON = buildJson("id", messageId,
                "category", "meetingcontrol",
                "mode", "direct",
                "sender", myId.startsWith("0") ? myId : "0" + myId,
                "target", participantId.startsWith("0") ? participantId : "0" + participantId,
                "type", "camera",
                "state", state ? "1" : "0");
           sipSession.sendDataChannelMessage2(cameraControlJSON);
    }

    private void sendBanControl(String userId, boolean state, String messageId) {
        String myId = ProfileManager.getInstance().getProfile().getUserId();
        JSONObject banControlJSON = buildJson("id", messageId,
                "category", "meetingcontrol",
                "mode", "direct",
                "sender", myId.startsWith("0") ? myId : "0" + myId,
                "target", userId.startsWith("0") ?  userId : "0" + userId,
                "type", "ban",
                "state", state ? "1" : "0");
           sipSession.sendDataChannelMessage2(banControlJSON);
    }

    public void stopPollingVideo(String id, String sender){
        setPollingVideo(id, sender, false, null, -1, null, null);
    }

    /**
     * When enabling, both id lists are joined with commas, e.g. ["a", "b"] gives "a,b" and an
     * empty list gives "". When disabling, only id, sender and a "stop" action are sent, so the
     * lists, period and count are not read and may be null, as stopPollingVideo passes.
     */
    public void setPollingVideo(String id, String sender, boolean enabledState, String gapTime, int count, ArrayList<String> fixedIds, ArrayList<String> pollingIds) {
        JSONObject startPollingVideoJSON = null;
        if(enabledState) {
            String polling = "";
            for(int i = 0; i<pollingIds.size(); i++){
                polling+=pollingIds.get(i);
                if (i<pollingIds.size() - 1){
                    polling += ",";
                }
            }
            String fixed = "";
            for(int i = 0; i<fixedIds.size(); i++){
                fixed+=fixedIds.get(i);
                if (i<fixedIds.size() - 1){
                    fixed += ",";
                }
            }
            startPollingVideoJSON = buildJson("id", id,
                    "category", "meetingpolling",
                    "sender", sender,
                    "action", "start",
                    "period", gapTime,
                    "count", String.valueOf(count),
                    "polling", polling,
                    "fixed", fixed);
        }else{
            startPollingVideoJSON = buildJson("id", id,
                    "category", "meetingpolling",
                    "sender", sender,
                    "action", "stop");
        }
        NgnLog.logDataChannel("startPollingVideo json = " + startPollingVideoJSON.toString());
        sipSession.sendDataChannelMessage2(startPollingVideoJSON);
    }

    /**
     * Takes alternating key and value strings, e.g. ("id", "1", "state", "0") gives
     * {"id":"1","state":"0"}. An odd count throws before anything is built; a pair that JSONObject
     * rejects is only printed and left out, so the result may hold fewer keys than were passed.
     */
    public static JSONObject buildJson(String... kv) {
        int length = kv.length;
        if(length % 2 != 0) throw new IllegalStateException("Not devide by 2!");
        JSONObject json = new JSONObject();
        for(int i = 0; i < length; i+=2) {
            try {
                json.put(kv[i], kv[i+1]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NgnLog.logDataChannel("JSON= " + json.toString());
        return json;
    }


    public MCUMeetingParticipant findParticipantByUserId(String userId){
        for(MCUMeetingParticipant participant : meeting.getParticipants().getData()){
            if(participant.getContact().getUserId().equals(userId)){
                NgnLog.logDataChannel("@findMCUMeetingParticipantByUserId participant =" + userId );
                return participant;
            }
        }
        NgnLog.logDataChannel("@findMCUMeetingParticipantByUserId participant not found");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The outer parentheses keep layoutMode == 4 applied to both alternatives: because &&
        // binds tighter than ||, the grid is rebuilt either for three participants under automatic
        // layout (not fixed, not fullscreen) or under manual handling when extraCount plus the
        // fixed participants make three.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && layoutMode == 4
                && (participantCount == 3 && !fixedLayout && !fullscreen
                || autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
            sipSession.writeLog(3, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            ArrayList<String> ids = new ArrayList<>();
            int count;
            if (autoHandleDisabled) {
                // Under manual handling the grid order is the fixed participants first, then the
                // polled ones; under automatic layout it is the local id first, then the remote
                // renderer keys in map order.
                ids.addAll(0, fixedParticipants);
                ids.addAll(pollingIds);
                count = extraCount + fixedParticipants.size();
            } else {
                ids.add(0, localId);
                ids.addAll(remoteRenderers.keySet());
                count = participantCount;
            }
            applyGridLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, ids, 2, count, autoHandleDisabled);
            sipSession.appendLog("choose GRID 2X2");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && layoutMode == 4
                && (participantCount == 3 && !fixedLayout && !fullscreen
                || autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
            sipSession.writeLog(3, "onConfigurationChanged ORIENTATION_PORTRAIT");
            ArrayList<String> ids = new ArrayList<>();
            int count;
            if (autoHandleDisabled) {
                ids.addAll(0, fixedParticipants);
                ids.addAll(pollingIds);
                count = extraCount + fixedParticipants.size();
            } else {
                ids.add(0, localId);
                ids.addAll(remoteRenderers.keySet());
                count = participantCount;
            }
            applyGridLayout(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, ids, 2, count, autoHandleDisabled);
            sipSession.appendLog("choose GRID 2X2");
        }
        if (fullscreen && focusRenderer != null) {
            // keep the wider side as width
            int width = videoWidth > videoHeight ? videoWidth : videoHeight;
            videoHeight = videoWidth > videoHeight ? videoHeight : videoWidth;
            videoWidth = width;
            focusRenderer.getLayoutParams().width = videoWidth;
            focusRenderer.getLayoutParams().height = videoHeight;
        } else if (!fixedLayout && layoutMode == 2 && localRenderer != null) {
            // The params are built from the old size, but width and height are overwritten below
            // before use.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            // Landscape puts the larger side in width and portrait the smaller, e.g. 640x480
            // turning to portrait becomes 480x640, so repeated rotations swap back and forth
            // instead of drifting.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int width = videoWidth > videoHeight ? videoWidth : videoHeight;
                videoHeight = videoWidth > videoHeight ? videoHeight : videoWidth;
                videoWidth = width;
            } else {
                int width = videoWidth > videoHeight ? videoHeight : videoWidth;
                videoHeight = videoWidth > videoHeight ? videoWidth : videoHeight;
                videoWidth = width;
            }
            params.width = videoWidth;
            params.height = videoHeight;
            ((LinearLayout) localRenderer.getParent()).setLayoutParams(params);
        }
    }

    private class ActionMeetingControl{
       private String category;
       private String action;
       private int state = 0;

       private MCUMeetingParticipant participant;

       private ArrayList<String> participantIds;
       private ArrayList<String> otherParticipantIds;
       private Timer timer;

       String userId;
       public String getAction() {
           return action;
       }

       public String getUserId2() {
           return userId;
       }

       /**
        * Any action other than "microphone" or "camera" reports the banned state.
        */
       public int getState() {
           if(action .equals( "microphone")) {
               return participant.getMicrophoneState();
           }else if (action .equals("camera")){
               return participant.getCameraState();
           }else{
               return participant.getBannedState();
           }
       }


       public String getCategory() {
           return category;
       }

       /**
        * Each action owns its own java.util.Timer, and so its own timer thread, until cancelTimer
        * is called.
        */
       public ActionMeetingControl(String category, MCUMeetingParticipant participant, String action) {
           this.category = category;
           this.participant = participant;
           this.userId = participant.getContact().getUserId();
           this.action = action;
           this.timer = new Timer();

           // After 7000 ms without cancellation, the participant's displayed flag is reset to its
           // last known state on the UI thread, undoing the optimistic request state, and the
           // popup count is refreshed if a popup exists.
           timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   NgnLog.logDataChannel("ActionMeetingControl on action time out action = " + action);
                   activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (action.equals("microphone")) {
                               participant.setMicrophoneStateOn(participant.getMicrophoneState());
                           } else if (action.equals("camera")) {
                               participant.setCameraStateOn(participant.getCameraState());
                           }else if (action.equals("ban")){
                               participant.setBanned(participant.getBannedState());
                           }
                           if(contextMenu != null){
                               contextMenu.updateCount();
                           }
                       }
                   });
               }
           }, 7000);
       }


       /**
        * For this kind of action the state field holds the layout mode and no participant is set,
        * so getState must not be called on it.
        */
       public ActionMeetingControl(String category, ArrayList<String> participantIds, ArrayList<String> otherParticipantIds, int layoutMode) {
           this.category = category;
           this.state = layoutMode;
           this.participantIds = participantIds;
           this.otherParticipantIds = otherParticipantIds;
           this.timer = new Timer();

           // On timeout a failure toast is shown, the polling icon is shown again and the header
           // is hidden.
           timer.schedule(new TimerTask() {
               @Override
               public void run() {
                   NgnLog.logDataChannel("ActionMeetingControl on action time out action = " + category);
                   activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
                           pollingIcon.setVisibility(View.VISIBLE);
                           headerView.setVisibility(View.GONE);
                       }
                   });
               }
           }, 7000);
       }
         public void cancelTimer() {
           NgnLog.logDataChannel("ActionMeetingControl on stop timer action = " + action + " category = " + category);
           timer.cancel();
       }

    }



}
