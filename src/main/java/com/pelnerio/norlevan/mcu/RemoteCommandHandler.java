/*
 * Runs a JSON command-and-reply protocol between two meeting participants over the session's data
 * channel, covering zoom, focus, flashlight, camera switching, microphone muting, location, file
 * exchange and shared-frame drawing. Each send method builds a GuidanceMessage, serializes it
 * through toJson and buildJson, sends it, and records it in pendingCommands under its message id.
 * Incoming JSON enters through dispatchCommandById. Messages that carry a command are executed by
 * processCommand, or queued while deferCommands is set. Messages without a command are replies,
 * which handleReply matches back to pendingCommands by id and then acts on by code. Drawing
 * actions are relayed to a service through the two Messengers, and file traffic goes through a
 * FileTransferManager whose listeners send the follow-up messages.
 */
package com.pelnerio.norlevan.mcu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.messaging.PushConfig;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.FileListPopup.FileItem;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.sip.MeetingSession;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same class both originates commands and answers the peer's, so each protocol step appears
 * twice: once as a send method and once as a case in processCommand or handleReply. The session,
 * the activity (used as ScreenAV), the messengers and the listeners must be set before the paths
 * that use them run.
 */
public class RemoteCommandHandler {
    /**
     * Every outgoing message and every camera capability check goes through this session, so it
     * must be set before any command is sent or processed.
     */
    private MeetingSession sipClient;
    private AttachmentPicker imManager;
    private Activity activity;
    /**
     * Set when a switch_camera command is accepted. While it is true, dispatchCommandById queues
     * incoming commands instead of running them, until flushQueuedCommands clears it. Replies are
     * never deferred.
     */
    private boolean deferCommands = false;
    private FileTransferManager uploader;
    /**
     * Parent folder of the last file picked with request code 20, reused by notifyDirectoryChange
     * to reopen the picker there; null until a pick succeeds.
     */
    private String fileDirectory;
    /**
     * Local view of the torch state. setFlashlight(true) flips it at once; otherwise it flips only
     * when a flashlight command gets a "1" reply in handleReply.
     */
    private boolean flashlightOn = false;
    private LocationService locationService;
    /**
     * Freeze start command held while the overlay permission screen is open; onActivityResult
     * either replays it or answers it with code 530.
     */
    private GuidanceMessage pendingCommand;
    private ControlListener controlListener;
    private TorchListener torchListener;
    private ZoomListener zoomListener;
    /**
     * Updated from zoom_update commands (only when zoomListener is set) and from acknowledged zoom
     * commands in handleReply.
     */
    private float zoomLevel = 1.0f;
    private Messenger sendMessenger; // 用于发送Message给Service
    private Messenger replyMessenger; // 用于接收Service回复

    public RemoteCommandHandler() {
        // Both transfer listeners are registered in the constructor, so callbacks are in place
        // before any transfer is queued.
        uploader = new FileTransferManager();
        // One location service is created per handler and reused for every request_location
        // command.
        locationService =
                ((NorleVan) NorleVan.getInstance()).createLocationService(LocationService.SourceService.Baidu);
        initUploadListener();
        initUploadCallback();
    }


    public void setSipClient(MeetingSession sipClient) {
        this.sipClient = sipClient;
    }


    public void setImManager(AttachmentPicker imManager) {
        this.imManager = imManager;
    }


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void cancelUploads() {
        uploader.cancelAll();
    }


    /**
     * The flag selects the message kind: false sends a "flashlight" command, true sends a
     * "flashlight_update". Either way the value asks for the opposite of flashlightOn. Example:
     * with flashlightOn false, setFlashlight(false) sends flashlight with value "1", and the local
     * flag turns true only after the peer's "1" reply.
     */
    public void setFlashlight(boolean on) {
        sendFlashlightState(!flashlightOn, on);

        if (on) {
            setFlashlightOn(!flashlightOn);
        }
    }


    public void setFlashlightOn(boolean flashlightOn) {
        this.flashlightOn = flashlightOn;
    }


    public boolean isFlashlightOn() {
        return flashlightOn;
    }


    /**
     * Sends a "zoom" command whose value is the given string. Example: "2.0" makes the peer apply
     * the zoom, and a "1" reply stores 2.0 through setZoomLevel.
     */
    public void sendOnCommand(String id) {
        sendToggleValue(true, id);
    }


    /**
     * Sends a "zoom_update" with the given value. The peer echoes it in a zoom reply and passes it
     * to its ZoomListener.
     */
    public void sendOffCommand(String id) {
        sendToggleValue(false, id);
    }

    /**
     * Announces a file this side has uploaded. The peer acks it and downloads from url through its
     * own FileTransferManager.
     */
    public void sendInfoCommand(String imageName, String imageSize, String type, String url) {
        try {
            GuidanceMessage msg = GuidanceMessage.file(imageName, imageSize, type, url);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            // The message is registered after sending so that a reply with the same id, such as
            // "0" from a failed download on the peer, can be matched in handleReply.
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the peer for its position. The peer replies with code 503 when its location setting is
     * off, or with a "lat,lng" string once its location service reports a fix.
     */
    public void sendStatusRequest() {
        try {
            GuidanceMessage msg = GuidanceMessage.requestLocation();
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFocusCommand(int l, int t, int r, int b, int remote_width, int remote_height) {
        // The rectangle and the viewer's resolution travel as comma-separated text. Example:
        // (10,20,110,220,1280,720) gives "10,20,110,220" and "1280,720", which the peer's focus
        // case splits back into ints.
        String rect = new StringBuilder().append(l).append(",").append(t).append(",").append(r)
                .append(",").append(b).toString();
        String resolution = new StringBuilder().append(remote_width).append(",")
                .append(remote_height).toString();
        try {
            GuidanceMessage msg = GuidanceMessage.focus(rect, resolution);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends switch_camera. A peer that accepts it starts deferring its incoming commands; a peer
     * that cannot switch replies 502.
     */
    public void sendResetCommand() {
        try {
            GuidanceMessage msg = GuidanceMessage.switchCamera();
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The flag becomes the mute_microphone value. On a "1" reply, handleReply reports the same
     * value to torchListener.onMicrophone.
     */
    public void sendToggleCommand(boolean isOpen) {
        try {
            GuidanceMessage msg = GuidanceMessage.muteMicrophone(isOpen);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces an uploaded shared frame; the peer's share_frame case acks it, looks up its size
     * and downloads it.
     */
    public void sendSettingCommand(String screenName, String screenSize, String type,
                                   String url) {
        try {
            GuidanceMessage msg = GuidanceMessage.shareFrame(screenName, screenSize, type, url);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendValueCommand(String url, String path) {
        try {
            // Starts a freeze on the peer from an uploaded picture. The local path goes into
            // extra, which toJson does not serialize, so it stays only in the pendingCommands
            // entry, where handleReply later reads it.
            GuidanceMessage msg = GuidanceMessage.startFreeze(url);
            msg.setExtra(path);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a freeze message carrying an action string such as stop, clear, undo or redo, which
     * the peer routes through handleControlAction.
     */
    public void sendOneArgCommand(String action) {
        try {
            GuidanceMessage msg = GuidanceMessage.freezeWithAction(action);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the peer to swap its video views; the peer acks it and calls onSwap(true).
     */
    public void sendNoArgCommand() {
        try {
            GuidanceMessage msg = GuidanceMessage.swapVideo();
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a styled freeze action, such as a stroke or text. The peer forwards the color, width,
     * value and position to its drawing service.
     */
    public void sendFiveArgCommand(String action, String color, String size, String background,
                                   String linePosition) {
        try {
            GuidanceMessage msg =
                    GuidanceMessage.freezeWithStyle(action, color, size, background, linePosition);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The argument is raw JSON, not an id. Unparseable input yields null and is dropped. A
     * non-empty command marks an incoming request; an empty one marks a reply to something this
     * side sent.
     */
    public void dispatchCommandById(String id) {
        GuidanceMessage command = findCommand(id);

        if (command != null) {
            if (!TextUtils.isEmpty(command.getCommand())) {
                if (deferCommands) {
                    queuedCommands.add(command);
                } else {
                    processCommand(command);
                }
            } else {
                handleReply(command);
            }
        }
    }


    /**
     * Clears the defer flag first, then runs the queued commands in arrival order and empties the
     * queue.
     */
    public void flushQueuedCommands() {
        deferCommands = false;
        if (queuedCommands.size() > 0) {
            for (GuidanceMessage command : queuedCommands) {
                processCommand(command);
            }
            queuedCommands.clear();
        }
    }


    /**
     * Positive reply carrying only this command's id and code "1".
     */
    private void sendAck(GuidanceMessage command) {
        GuidanceMessage msg = createReply(command, "1");
        JSONObject Json = toJson(msg);
        sipClient.sendDataChannelMessage(Json);
    }


    /**
     * Like sendAck, but also copies the command's state. The freeze flow uses that state to tell
     * the sender which stage was reached.
     */
    private void sendAckWithState(GuidanceMessage command) {
        GuidanceMessage msg = createReply(command, "1");
        msg.setState(command.getState());
        JSONObject Json = toJson(msg);
        sipClient.sendDataChannelMessage(Json);
    }

    /**
     * Runs one incoming command. A refused command gets a single reply with an error code and
     * returns early; accepted commands are usually acked before the local action runs.
     */
    private void processCommand(GuidanceMessage command) {

        switch (command.getCommand()) {
            // A disabled location setting is answered with 503 instead of starting the location
            // service.
            case "request_location":
                // 不支持接收定位
                if (!isLocationEnabled(NorleVan.getInstance())) {
                    GuidanceMessage msg = createReply(command, "503");
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    return;
                }
                requestLocation(command);
                break;
            // 缩放请求
            case "zoom": {
                // 不支持焦距
                if (!canZoom()) {
                    GuidanceMessage msg = createReply(command, "505");
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    return;
                }
                // The value must parse as a float. setZoom returns the zoom actually applied, and
                // that value, not the requested one, goes back in zoom_level.
                float min = Float.valueOf(command.getValue());
                float newZoom = sipClient.setZoom(min);
                // 发送缩放回复
                sendZoomReply(command, newZoom);
                if (controlListener != null) {
                    controlListener.onZoom(newZoom);
                }
                break;
            }
            // 缩放更新
            case "zoom_update": {
                // The received value is echoed back in the reply. zoomLevel changes only when a
                // zoomListener is registered.
                sendZoomReply(command, Float.valueOf(command.getValue()));
                if (zoomListener != null) {
                    zoomLevel = Float.valueOf(command.getValue());
                    zoomListener.onZoomChanged(zoomLevel);
                }
                break;
            }
            // 不支持对焦
            case "focus": {
                if (!canFocus()) {
                    GuidanceMessage msg = createReply(command, "506");
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    return;
                }
                // The ack goes out before parsing. The value must hold four comma-separated
                // integers, for example "10,20,110,220" gives pos {10,20,110,220}.
                sendAck(command);
                String rect = command.getValue();
                String resolution = command.getResolution();
                String[] split = rect.split(",");
                int[] pos = new int[] {Integer.valueOf(split[0]), Integer.valueOf(split[1]),
                        Integer.valueOf(split[2]), Integer.valueOf(split[3])};

                // Resolution is optional; when it is missing, the screen size passed to onFocus is
                // {0,0}.
                int width = 0, height = 0;
                if (!TextUtils.isEmpty(resolution)) {
                    width = Integer.valueOf(resolution.split(",")[0]);
                    height = Integer.valueOf(resolution.split(",")[1]);
                }
                int[] screenSize = new int[] {width, height};
                if (controlListener != null) {
                    controlListener.onFocus(pos, screenSize);
                }
                break;
            }
            // 不支持手电筒
            case "flashlight": {
                if (!hasFlash()) {
                    GuidanceMessage msg = createReply(command, "504");
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    return;
                }
                sendAck(command);
                // Value "1" turns the torch on and any other value turns it off, both on the
                // ScreenAV icon and on the camera.
                String state = command.getValue();
                ((ScreenAV) activity).setFlashIcon(state.equals("1"));
                sipClient.setFlashlight(state.equals("1"));
                break;
            }
            case "flashlight_update":
                sendAck(command);
                // zoomListener is called here without a null check, so it must be registered
                // before a flashlight_update can arrive.
                zoomListener.onFlashlightChanged(command.getValue().equals("1"));
                break;
            // 不支持摄像头
            case "switch_camera":
                if (!canSwitchCamera()) {
                    GuidanceMessage msg = createReply(command, "502");
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    return;
                }
                // The flag is set before the ack, so every command dispatched after this point
                // waits in queuedCommands until flushQueuedCommands runs.
                deferCommands = true;
                sendAck(command);
                if (controlListener != null) {
                    controlListener.onSwitchCamera();
                }
                break;
            // 麦克风
            case "mute_microphone": {
                sendAck(command);
                // Value "1" means muted.
                boolean isMuted = command.getValue().equals("1");
                if (controlListener != null) {
                    controlListener.onMuteMicrophone(isMuted);
                }
                break;
            }
            case "file":
                sendAck(command);
                // Starts downloading from the command's src. The result arrives in the
                // onDownloaded callback set up by initUploadListener.
                uploader.enqueueTransfer(command);
                break;
            case "swap_video":
                sendAck(command);
                if (controlListener != null) {
                    controlListener.onSwap(true);
                }
                break;
            case "share_frame":
                sendAck(command);
                // Acked before the size lookup; a failure during the lookup sends a second reply
                // with code "0".
                uploadPicture(command);
                break;
            case "freeze":
                // freeze包括 开始 停止 画图 清理 回退 重做
                handleControlAction(command);
                break;
            default:
                break;
        }
    }

    /**
     * Handles freeze actions, whose text has the form verb>detail, for example "draw>line". The
     * verb picks a service message; clear, undo and redo pass the whole action string in the
     * Bundle.
     */
    private void handleControlAction(GuidanceMessage command) {
        String action = command.getAction().split(">")[0];
        Bundle data = new Bundle();
        // 开始操作
        if (action.equals("start") || ((ScreenAV) activity).isChatReady()) {
            switch (action) {
                case "start":
                    // State "1" tells the sender to keep its pending entry, so that the later
                    // state "2" ack sent after the download can still be matched by id.
                    command.setState("1");
                    sendAckWithState(command);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(activity)) {
                            uploadPicture(command);
                        } else {
                            // Without overlay permission, the command is kept so onActivityResult
                            // can replay it after the settings screen returns.
                            pendingCommand = command;
                            Toast.makeText(activity, R.string.string_grant_overlay,
                                    Toast.LENGTH_LONG).show();
                            //若没有权限，提示获取
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            activity.startActivityForResult(intent, ScreenAV.overlayRequestCode);
                        }
                    } else {
                        uploadPicture(command);
                    }
                    break;
                case "stop":
                    sendAck(command);
                    // 结束悬浮窗
                    Message msg = Message.obtain(null, 7, 0, 0);
                    msg.replyTo = replyMessenger;
                    try {
                        sendMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case "draw":
                    // Strokes and text take a separate path that reads the style fields.
                    sendDrawCommand(command);
                    break;
                case "clear":
                    // Clear, undo and redo differ only by message code; each forwards the full
                    // action string.
                    Message message =
                            Message.obtain(null, 12, 0, 0);
                    message.replyTo = replyMessenger;
                    data.putString("action", command.getAction());
                    message.setData(data);
                    try {
                        sendMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case "undo":
                    Message msg2 = Message.obtain(null, 13, 0, 0);
                    msg2.replyTo = replyMessenger;
                    data.putString("action", command.getAction());
                    msg2.setData(data);
                    try {
                        sendMessenger.send(msg2);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case "redo":
                    Message msg3 = Message.obtain(null, 14, 0, 0);
                    msg3.replyTo = replyMessenger;
                    data.putString("action", command.getAction());
                    msg3.setData(data);
                    try {
                        sendMessenger.send(msg3);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the remote picture's size off the main thread, then queues its download. The file
     * name is randomized so repeated frames do not collide.
     */
    private void uploadPicture(GuidanceMessage command) {
        command.setName("Picture-" + UUID.randomUUID() + ".jpg");
        AsyncTaskUtil.executeParallel(new AsyncTask<GuidanceMessage, Void, GuidanceMessage>() {

            @Override
            protected void onPostExecute(GuidanceMessage result) {
                onContentReady(result);
            }

            @Override
            protected GuidanceMessage doInBackground(GuidanceMessage... params) {
                GuidanceMessage message = params[0];
                try {
                    URL url = new URL(message.getSrc());
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.connect();
                    // The size becomes the Content-Length header, which URLConnection reports as
                    // -1 when the server does not send it.
                    message.setSize(String.valueOf(urlConnection.getContentLength()));
                    if (urlConnection instanceof HttpURLConnection) {
                        ((HttpURLConnection) urlConnection).disconnect();
                    }
                } catch (Exception e) {
                    // 内容准备失败的话, 发个回复
                    GuidanceMessage msg = createReply(message, "0");
                    // A failed lookup is reported with code "0" and returns null. On the sender, a
                    // "0" reply to a freeze shows the partner-failure toast.
                    JSONObject Json = toJson(msg);
                    sipClient.sendDataChannelMessage(Json);
                    e.printStackTrace();
                    return null;
                }
                return message;
            }

            protected void onContentReady(GuidanceMessage message) {
                // 开始图片加载
                if (message != null) {
                    // Runs on the main thread; a null result from a failed lookup queues nothing.
                    uploader.enqueueTransfer(message);
                }
            }
        }, new GuidanceMessage[] {command});
    }

    private void sendDrawCommand(GuidanceMessage command) {

        // The action must contain a ">" part, otherwise indexing [1] throws. Example: "draw>text"
        // gives "text", while "draw>line" gives "line".
        String drawType = command.getAction().split(">")[1];
        // 传递命令
        Message msg = Message.obtain(null, 1, 0, 0);
        msg.replyTo = replyMessenger;
        Bundle bundle = new Bundle();
        bundle.putString("color", command.getColor());
        bundle.putString("action", command.getAction());
        bundle.putString("width", command.getWidth());
        bundle.putString("value", command.getValue());

        if (drawType.equals("text")) {
            // 文字绘制
            msg.what = 9;
            bundle.putString("position", command.getPosition());
        }

        msg.setData(bundle);
        try {
            sendMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles a reply to something this side sent. The original command is looked up by the reply
     * id, and the reply code selects either the follow-up or a toast.
     */
    private void handleReply(GuidanceMessage reply) {
        String code = reply.getCode();
        // The entry is removed whatever the code, so a duplicate reply finds null. For code "1"
        // that skips all follow-ups; for error codes only the toast shows.
        GuidanceMessage command = pendingCommands.remove(reply.getMessageId());
        switch (code) {
            case "1":
                // Every success follow-up, including location and freeze, runs only when
                // torchListener is set.
                if (command != null && torchListener != null) {
                    // A flashlight ack flips the local flag and reports the value that was
                    // requested. A zoom ack stores the zoom this side sent, not the zoom_level in
                    // the reply.
                    if (command.getCommand().equals("flashlight")) {
                        setFlashlightOn(!flashlightOn);
                        torchListener.onFlashlight(command.getValue().equals("1"));
                    } else if (command.getCommand().equals("mute_microphone")) {
                        torchListener.onMicrophone(command.getValue().equals("1"));
                    } else if (command.getCommand().equals("request_location")) {
                        String latlng = reply.getLatlng();
                        // The peer sends latlng as "lat,lng", for example "31.2,121.5", and it is
                        // split into those two parts.
                        String[] split = latlng.split(",");
                        imManager.showReceivedLocation(split[0], split[1]);
                    } else if (command.getCommand().equals("zoom")) {
                        // 更新zoom
                        setZoomLevel(Float.valueOf(command.getValue()));
                    } else if (command.getCommand().equals("zoom_update")) {
                        // 无需处理
                    } else if (command.getCommand().equals("freeze") && command.getAction()
                            .equals("start")) {
                        // Freeze start is acked twice on the peer. State "1" comes when the peer
                        // accepts; the entry is re-registered under the same id so the next ack
                        // still matches. The later ack carries the state "2" the peer sends after
                        // downloading the picture, and it opens the local frame.
                        if (reply.getState().equals("1")) {
                            pendingCommands.put(reply.getMessageId(), command);
                        } else {
                            // 胶片功能
                            Message msg2 =
                                    Message.obtain(null, 0, 0, 0);
                            // The bundle carries the local path stored in extra by
                            // sendValueCommand, and marks this side as not the receiver.
                            Bundle data = new Bundle();
                            data.putString("path", command.getExtra());
                            data.putBoolean("receiver", false);
                            data.putBoolean("liveboard", true);
                            msg2.setData(data);
                            msg2.replyTo = replyMessenger;
                            try {
                                sendMessenger.send(msg2);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case "0": {
                // Only freeze failures produce a message; "0" replies to other commands are
                // silent.
                if (command != null) {
                    if (command.getCommand().equals("freeze")) {
                        UiHelper.showToastById(activity, R.string.notice_freeze_partner_failed,
                                Toast.LENGTH_LONG);
                    }
                }
                break;
            }
            // 不支持灯光
            case "504":
                // Codes 502 to 506 mirror the refusals in processCommand on the peer.
                UiHelper.showToastById(activity, R.string.notify_camera_not_support_flashlight,
                        Toast.LENGTH_LONG);
                break;
            // 不支持焦距
            case "505":
                // torchListener is called without a null check here, so it must be set before a
                // 505 can arrive.
                torchListener.onResetZoom();
                UiHelper.showToastById(activity, R.string.notify_camera_not_support_zoom_capability,
                        Toast.LENGTH_LONG);
                break;
            // 不支持对焦
            case "506":
                UiHelper.showToastById(activity, R.string.notify_camera_not_support_focus_capability,
                        Toast.LENGTH_LONG);
                break;
            case "408":
                UiHelper.showToastById(activity, R.string.notify_send_command_timeout, Toast.LENGTH_LONG);
                break;
            case "501":
                UiHelper.showToastById(activity, R.string.notify_remote_not_support_this_feature,
                        Toast.LENGTH_LONG);
                break;
            case "502":
                UiHelper.showToastById(activity, R.string.notify_camera_switching_failed, Toast.LENGTH_LONG);
                break;
            case "503":
                UiHelper.showToastById(activity, R.string.notify_client_cannot_get_current_location,
                        Toast.LENGTH_LONG);
                break;
            // 不支持画画
            case "530":
                // Sent by the peer's onActivityResult when it has no overlay permission; the local
                // capture attempt is cancelled.
                UiHelper.showToastById(activity, R.string.warning_overlay_permission_partner,
                        Toast.LENGTH_LONG);
                ((ScreenAV) activity).clearCapturingFlag();
                break;
            // Codes 102 and 401 are accepted and ignored.
            case "102":
                break;
            case "401":
                break;
            default:
                break;
        }
    }


    /**
     * The first argument becomes the value "1" or "0"; the second selects "flashlight_update" over
     * "flashlight".
     */
    private void sendFlashlightState(boolean siupport, boolean update) {
        try {
            GuidanceMessage msg;
            if (!update) {
                msg = GuidanceMessage.flashlight();
            } else {
                msg = GuidanceMessage.flashlightUpdate();
            }
            msg.setValue(siupport ? "1" : "0");
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * true sends "zoom", false sends "zoom_update"; both carry the string unchanged and are
     * recorded for reply matching.
     */
    private void sendToggleValue(boolean iscurrent, String zoom) {
        try {
            GuidanceMessage msg;
            if (iscurrent) {
                msg = GuidanceMessage.zoom();
            } else {
                msg = GuidanceMessage.zoomUpdate();
            }
            msg.setValue(zoom);
            JSONObject Json = toJson(msg);
            sipClient.sendDataChannelMessage(Json);
            pendingCommands.put(msg.getMessageId(), msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes alternating keys and values.
     */
    private JSONObject buildJson(String... params) {
        int length = params.length;
        // An odd count means a key has no value, and this throws before anything is built.
        if (length % 2 != 0) {
            throw new IllegalStateException("Not devide by 2!");
        }

        JSONObject json = new JSONObject();

        for (int i = 0; i < length; i += 2) {
            try {
                // Null or empty values are skipped, so absent fields never appear as keys and the
                // peer sees them as missing.
                if (TextUtils.isEmpty(params[i + 1])) {
                    continue;
                }
                try {
                    // A value that parses as JSON array text is nested as an array; anything else
                    // stays a string. Example: "[1,2]" becomes an array, and "abc" fails to parse
                    // and is stored as text.
                    JSONArray arr = new JSONArray(params[i + 1]);
                    json.put(params[i], arr);
                } catch (Exception e) {
                    json.put(params[i], params[i + 1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        NgnLog.logDataChannel("JSON= " + json.toString());

        return json;
    }


    /**
     * Any parse failure is printed and reported as null, which dispatchCommandById ignores.
     */
    private GuidanceMessage findCommand(String json) {
        try {
            return GuidanceMessage.fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * The reply keeps only the request's id plus the given code. That id is what the peer's
     * handleReply uses to find its pending entry.
     */
    private GuidanceMessage createReply(GuidanceMessage msg, String code) {
        GuidanceMessage guidanceMessage = new GuidanceMessage();
        guidanceMessage.setMessageId(msg.getMessageId());
        guidanceMessage.setCode(code);
        return guidanceMessage;
    }


    /**
     * Successful reply carrying the zoom actually applied, as text.
     */
    private void sendZoomReply(GuidanceMessage msg, float newZoom) {
        GuidanceMessage reply = createReply(msg, "1");
        reply.setZoomLevel(String.valueOf(newZoom));
        JSONObject Json = toJson(reply);
        sipClient.sendDataChannelMessage(Json);
    }


    /**
     * Successful reply carrying the position as "lat,lng".
     */
    private void sendSetReply(GuidanceMessage msg, String latlng) {
        GuidanceMessage reply = createReply(msg, "1");
        reply.setLatlng(latlng);
        JSONObject Json = toJson(reply);
        sipClient.sendDataChannelMessage(Json);
    }


    private JSONObject toJson(GuidanceMessage msg) {
        // Maps the message fields to wire keys; module is sent as "category". extra is not
        // included, so it stays local to this side.
        return buildJson("id", msg.getMessageId(), "category", msg.getModule(), "sender",
                msg.getSender(), "command", msg.getCommand(), "value", msg.getValue(), "name",
                msg.getName(), "size", msg.getSize(), "type", msg.getType(), "src", msg.getSrc(),
                "code", msg.getCode(), "msg", msg.getMsg(), "latlng", msg.getLatlng(), "zoom_level",
                msg.getZoomLevel(), "screen_size", msg.getScreenSize(), "action", msg.getAction(),
                "position", msg.getPosition(), "width", msg.getWidth(), "color", msg.getColor(),
                "state", msg.getState(), "resolution", msg.getResolution());
    }


    /**
     * The listener is replaced on each request, and the reply is sent from the first location
     * callback.
     */
    private void requestLocation(final GuidanceMessage command) {
        locationService.setListener(new LocationService.LocationCallback() {
            @Override
            public void onLocationChanged(String mapType, double lat, double lng, String address,
                                   String street) {
                // Example: lat 31.2 and lng 121.5 give "31.2,121.5".
                String latlng = "" + lat + "," + lng;
                sendSetReply(command, latlng);
                // Stopping after the first fix means each request answers once.
                locationService.stop();
            }

            @Override
            public void onProviderDisabled(String mapType) {

            }

            @Override
            public void onProviderEnabled(String mapType) {

            }
        });
        locationService.start();
    }


    public void notifyDirectoryChange() {
        // Reopens the file picker in the folder of the last successful pick; before any pick,
        // fileDirectory is null.
        imManager.pickFileWithInitialUri(fileDirectory);
    }


    /**
     * Completes two flows. One is the overlay-permission request started by a freeze start or by a
     * capture retry. The other is the file picker with request code 20, whose path is validated
     * and uploaded as "file".
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ScreenAV.overlayRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Permission granted in expert mode replays the held freeze start. That replay
                // passes the permission check and acks again with state "1".
                if (Settings.canDrawOverlays(activity) && sipClient.isExpertMode()) {
                    if (pendingCommand != null) {
                        processCommand(pendingCommand);
                        pendingCommand = null;
                    }
                } else {
                    // This branch is reached either without permission or outside expert mode. In
                    // expert mode it means the permission is still missing, so the held command is
                    // refused with 530.
                    if (sipClient.isExpertMode()) {
                        GuidanceMessage msg = createReply(pendingCommand, "530");
                        JSONObject Json = toJson(msg);
                        sipClient.sendDataChannelMessage(Json);
                        Toast.makeText(activity, R.string.warning_device_overlay_permission,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Outside expert mode, the capture is retried when permission now exists,
                        // and dropped with a warning otherwise.
                        if (Settings.canDrawOverlays(activity)) {
                            ((ScreenAV) activity).retryCapture();
                        } else {
                            ((ScreenAV) activity).clearCapturingFlag();
                            Toast.makeText(activity, R.string.warning_device_overlay_permission,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // 20: 选择文件的请求码
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (requestCode == 20) {
                    String mPath = imManager.getPathFromResult(requestCode, data);
                    if (TextUtils.isEmpty(mPath)) {
                        UiHelper.showToast(activity,
                                activity.getString(R.string.multimedia_process_can_not_get_file_path),
                                Toast.LENGTH_SHORT);
                    } else {
                        final File mediaFile = new File(mPath);
                        // An unreadable path and a zero-length file both get the same "cannot get
                        // file path" message.
                        if (mediaFile.length() <= 0) {
                            UiHelper.showToast(activity, activity.getString(
                                    R.string.multimedia_process_can_not_get_file_path),
                                    Toast.LENGTH_SHORT);
                        } else {
                            // The folder is remembered before the upload starts, so
                            // notifyDirectoryChange can reopen it even if the upload fails.
                            fileDirectory = new File(mPath).getParent();
                            uploadFile("file", mPath);
                        }
                    }
                }
            } else if (resultCode == Activity.RESULT_OK && data == null) {
                if (requestCode == 20) {
                    UiHelper.showToast(activity,
                            activity.getString(R.string.multimedia_process_can_not_get_file_path),
                            Toast.LENGTH_SHORT);
                }
            }
        }
    }


    public void uploadFile(String type, final String filePath) {
        // Size in decimal megabytes, truncated. Example: 5,600,000 bytes gives 5. Because the
        // check is strictly less than, a file whose truncated size equals PushConfig.maxSize is
        // refused.
        long longLength = new File(filePath).length() / 1000 / 1000;
        int length = (int) longLength;
        if (length < PushConfig.maxSize) {
            uploader.enqueueFile(type, filePath);
        } else {
            // 文件过大
            Toast.makeText(NorleVan.getInstance(),
                    activity.getString(R.string.file_size_x, String.valueOf(length)),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Download side of the file flows. It turns completed downloads into local callbacks or the
     * freeze display, and turns failures into a "0" reply.
     */
    private void initUploadListener() {
        uploader.setTransferListener(new FileTransferManager.TransferListener() {
            @Override
            public void onDownloaded(GuidanceMessage command, File file) {
                // Plain files and shared frames are only handed to the controlListener.
                if (command.getCommand().equals("file") || command.getCommand()
                        .equals("share_frame")) {
                    if (controlListener != null) {
                        controlListener.onFile(new FileItem(file, command.getCommand()));
                    }
                } else if (command.getCommand().equals("freeze")) {
                    // 胶片功能
                    if (controlListener != null) {
                        // Second freeze ack with state "2". This is the one the sender's
                        // handleReply treats as "frame ready" and uses to open its own copy.
                        command.setState("2");
                        sendAckWithState(command);
                        // Shows the downloaded frame through the service; unlike the sender's
                        // message, this one sets no receiver flag.
                        Message msg = Message.obtain(null, 0, 0, 0);
                        Bundle data = new Bundle();
                        data.putString("path", file.getPath());
                        data.putBoolean("liveboard", true);
                        msg.setData(data);
                        msg.replyTo = replyMessenger;
                        try {
                            sendMessenger.send(msg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onDownloadFailed(GuidanceMessage command, String url) {
                // 下载失败,反馈相关错误信息
                GuidanceMessage msg = createReply(command, "0");
                // The "0" reply reuses the download's command id, so the sender's pending entry is
                // consumed.
                JSONObject Json = toJson(msg);
                sipClient.sendDataChannelMessage(Json);
                UiHelper.showToast(activity,
                        activity.getString(R.string.download_file_x_fail, url), Toast.LENGTH_LONG);
            }

            @Override
            public void onProgress(String url, int progress) {
            }
        });
    }


    /**
     * Upload side of the file flows. After each successful upload it sends the matching
     * announcement (file, share_frame or freeze start) to the peer.
     */
    private void initUploadCallback() {
        uploader.setUploadListener(new FileTransferManager.UploadListener() {
            @Override
            public void onUploadSuccess(String type, File file, String url) {
                String fileName = file.getName();
                String mFileSize = String.valueOf(file.length());
                String mFileMimeType = UiHelper.getMimeType(NorleVan.getInstance(),
                        file.getAbsolutePath());
                if (type.equals("file")) {
                    if (controlListener != null) {
                        // The peer is told about the file only when a controlListener is set, and
                        // the listener hears about the upload right after.
                        sendInfoCommand(fileName, mFileSize, mFileMimeType, url);
                        controlListener.onFileUploaded(new FileItem(file, type), url);
                    }
                } else if (type.equals("share_frame")) {
                    if (controlListener != null) {
                        Log.e("monframe",
                                "GlassControlManager onUploadSuccess url = " + url);
                        sendSettingCommand(fileName, mFileSize, mFileMimeType, url);
                        controlListener.onFileUploaded(new FileItem(file, type), url);
                    }
                } else if (type.equals("freeze")) {
                    if (controlListener != null) {
                        Log.e("monframe",
                                "GlassControlManager onUploadSuccess url = " + url);
                        // Starts the peer's freeze with the uploaded url and keeps the local path
                        // for the state "2" follow-up; no onFileUploaded call is made for this
                        // type.
                        sendValueCommand(url, file.getAbsolutePath());
                    }
                }
            }

            // This callback shows the upload-failure message for the file and, for freeze uploads,
            // clears ScreenAV's capturing flag.
            @Override
            public void onUploadComplete(String type, File file) {
                UiHelper.showToast(activity,
                        activity.getString(R.string.upload_file_x_fail, file.getAbsolutePath()),
                        Toast.LENGTH_LONG);
                if (type.equals("freeze")) {
                    ((ScreenAV) activity).clearCapturingFlag();
                }
            }

            @Override
            public void onProgress(File file, int progress) {
            }
        });
    }


    /**
     * A flashlight command needs both the system flash feature and the session's own flashlight
     * support.
     */
    private boolean hasFlash() {
        return AppConfig.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && sipClient.supportsFlashlight();
    }


    private boolean canSwitchCamera() {
        return sipClient.canSwitchCamera();
    }


    private boolean canZoom() {
        return sipClient.supportsZoom();
    }


    /**
     * Focus is refused on the front camera even when the session reports focus support.
     */
    public boolean canFocus() {
        return sipClient.isFocusSupported() && !sipClient.isFrontCamera();
    }


    /**
     * On KitKat and later, the location mode setting decides; a missing setting counts as
     * disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders =
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // On older releases, any non-empty list of allowed providers counts as enabled.
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /**
     * Receives the actions that the peer's commands trigger on this side, and the results of local
     * file uploads and downloads.
     */
    public interface ControlListener {
        void onSwitchCamera();

        void onFile(FileItem file);

        void onFileUploaded(FileItem file, String url);

        void onMuteMicrophone(boolean state);

        void onZoom(float newZoom);

        void onFocus(int[] pos, int[] screenSize);

        void onSwap(boolean siupport);
    }


    /**
     * Receives the outcomes of commands this side sent: acked flashlight and microphone changes,
     * and a zoom reset when the peer replies 505.
     */
    public interface TorchListener {
        void onResetZoom();

        void onFlashlight(boolean siupport);

        void onMicrophone(boolean isMuted);
    }

    /**
     * Receives the state the peer pushes with zoom_update and flashlight_update commands.
     */
    public interface ZoomListener {

        void onZoomChanged(float zoomLevel);

        void onFlashlightChanged(boolean state);
    }


    public void setControlListener(ControlListener controlListener) {
        this.controlListener = controlListener;
    }


    public void setTorchListener(TorchListener torchListener) {
        this.torchListener = torchListener;
    }


    /**
     * Messenger to the drawing/overlay service; every freeze action, draw command and frame
     * display is sent through it.
     */
    public void setSendMessenger(Messenger sendMessenger) {
        this.sendMessenger = sendMessenger;
    }


    /**
     * Attached as replyTo on every service message, so the service can answer this side.
     */
    public void setReplyMessenger(Messenger replyMessenger) {
        this.replyMessenger = replyMessenger;
    }


    public void setZoomListener(ZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }


    public float getZoomLevel() {
        return zoomLevel;
    }


    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    /**
     * Commands this side has sent, keyed by message id and waiting for a reply. Entries are
     * removed by handleReply and re-added only for a freeze start acked with state "1".
     */
    Map<String, GuidanceMessage> pendingCommands = new ConcurrentHashMap<>();

    /**
     * Commands that arrived while deferCommands was set, kept in arrival order for
     * flushQueuedCommands.
     */
    private List<GuidanceMessage> queuedCommands = new ArrayList<>();
}
