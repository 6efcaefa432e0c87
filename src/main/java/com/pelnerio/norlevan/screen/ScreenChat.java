/*
 * Runs the conversation screen for one chat room, which is either a one-to-one contact chat or a
 * group room, held in chatSession and shown through chatAdapter in messageList. Outgoing messages
 * go through chatSession and chatHistoryStore, and rows come back into the list through update(),
 * which MessageHistory, ChatSettings and CallStateNotifier call as observers. Broadcast receivers
 * registered in onResume carry connection, typing, presence, PTT and room-name changes. onCreate
 * builds the session and views, and the first onResume after it loads the history once (gated by
 * the static reloadPending flag) and restores any draft. onPause saves the draft and drops the
 * per-visit receivers and the history observer. A sliding side panel holds room details, settings
 * and message search, and picked attachments return through onActivityResult into sendFile, which
 * checks type and size before posting a media event.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.NorleVan;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.contacts.GroupTask;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.audio.AudioRecorder;
import com.pelnerio.norlevan.audio.AudioRecorderImpl;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.call.CallStateNotifier;
import com.pelnerio.norlevan.chat.EmoticonPanel;
import com.pelnerio.norlevan.chat.MenuAdapter;
import com.pelnerio.norlevan.chat.MenuPagerAdapter;
import com.pelnerio.norlevan.customview.ChatMenuPopup;
import com.pelnerio.norlevan.customview.ExpandableGridView;
import com.pelnerio.norlevan.customview.circleimageview.CircularImageView;
import com.pelnerio.norlevan.customview.slidingmenu.SlidingMenu;
import com.pelnerio.norlevan.feature.EmoticonSpans;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.messaging.BurnManager;
import com.pelnerio.norlevan.messaging.ChatAdapter;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageContentProcessor;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.PushConfig;
import com.pelnerio.norlevan.messaging.Utils.AutoEraseScheduler;
import com.pelnerio.norlevan.messaging.Utils.AutoEraseTask;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.XmppLogger;
import com.pelnerio.norlevan.messaging.Utils.friend.FriendRequestEvent;
import com.pelnerio.norlevan.messaging.Utils.friend.ManageNotifier;
import com.pelnerio.norlevan.im.bubble.EndlessScrollListener;
import com.pelnerio.norlevan.im.bubble.MessageViewHolder;
import com.pelnerio.norlevan.im.mgroup.MeetingGroupHelper;
import com.pelnerio.norlevan.im.mgroup.RoomInfoCache;
import com.pelnerio.norlevan.maps.CoordinateConverter;
import com.pelnerio.norlevan.maps.LocationService;
import com.pelnerio.norlevan.mcu.MCUKeyValueStore;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.mcu.MCUMeetingTask;
import com.pelnerio.norlevan.mcu.PTTConference;
import com.pelnerio.norlevan.screen.ui.ContactGridAdapter2;
import com.pelnerio.norlevan.service.ChatSettings;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.StringParts;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.doubango.tinyWRAP.SipUri;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.services.SipService;
import org.norlevan.ngn.services.impl.HistoryServiceImpl;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnSipSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.IdentityUtils;
import org.norlevan.ngn.utils.StringUtils2;

/**
 * Every observer notification, from the message store, chat settings or call state, arrives in
 * update(), which tells them apart by the Observable's class. Results of reverse address lookups
 * made with the Baidu GeoCoder arrive in onGetReverseGeoCodeResult. Popup menu taps arrive in
 * onMenuItemClick and emoticon picks in onEmoticonSelected.
 */
public class ScreenChat extends BaseScreen implements OnGetGeoCoderResultListener,
    EmoticonPanel.OnEmoticonSelectedListener, MenuAdapter.OnMenuItemClickListener, Observer {

  // Intent extra keys for partner list and share payload
  private static final String EXTRA_PARTNER_ID = "chat.partnerid";
  /**
   * The share extra holds either a String (text or a link to prefill) or a serialized
   * NgnHistorySMSEvent to forward; hasShareEvent tells them apart by runtime type. The partner
   * extra likewise holds either one room JID String or an ArrayList of member ids for a new group.
   */
  private static final String EXTRA_SHARE_MESSAGE = "chat.sharemessage";

  /**
   * Set when a row is long-pressed, then read by the context menu, the share dialog, the forward
   * result and the scheduled-cancel callback. Because it is static it is shared by every
   * ScreenChat instance and outlives this one.
   */
  public static NgnHistorySMSEvent selectedEvent;
  /**
   * Request code of the contact picker opened from the participant grid of a group; its RESULT_OK
   * data goes to handleParticipantsPicked.
   */
  public static int mcuRequestCode = 6789;
  /**
   * Room JID of the chat opened most recently by onCreate, read through getCurrentPartnerId
   * (update() uses it to decide whether to show the new-message bar) and reset to null in
   * onDestroy.
   */
  private static String currentPartnerId;
  /**
   * One-shot gate for loading history. onCreate sets it false, the next onResume then runs
   * setupMessageList and sets it back to true, and onMenuItemClick sets it true so that coming
   * back from a picker does not rebuild the list.
   */
  private static boolean reloadPending = true;
  /**
   * When this is set before the list is built, setupMessageList scrolls to the matching event and
   * then clears it.
   */
  private static NgnHistorySMSEvent pendingScrollEvent;
  /**
   * Used as the tag for XmppLogger and Log output and passed to the BaseScreen constructor.
   */
  private static String logTag = ScreenChat.class.getCanonicalName();

  // Request codes
  private final int contactRequestCode = 1111;
  /**
   * Request codes checked in onActivityResult. The contact request code (also used by
   * pickParticipants and popup position 22) sends picked contacts as group invites or starts a new
   * group. The forward code forwards selectedEvent, and the preview code receives the edited file
   * back from ScreenVideoPreview.
   */
  private final int forwardRequestCode = 1113;
  private final int previewRequestCode = 1114;

  /**
   * Created on the first onResume if still null; searchMessages only matches events whose content
   * this processor classifies as type 0.
   */
  MessageContentProcessor contentProcessor;
  /**
   * Built on first show by showRecordingDialog and reused after that. The move handler in
   * voiceTouchListener looks up its cancel icon, so moves on the voice button expect the dialog to
   * have been created.
   */
  Dialog recordingDialog;
  private ChatAdapter chatAdapter;
  GroupChatSession chatSession;
  private NgnHistorySMSEvent pendingShareEvent;
  private Context activityContext;
  private ListView messageList;
  private MultiAutoCompleteTextView messageInput;
  private ImageView sendOrVoiceButton;
  private TextView connectionStatusText;
  private TextView composingText;
  private GeoCoder geoCoder;
  private EndlessScrollListener scrollListener;
  /**
   * Row view and adapter position of the match last picked by selectMatch, kept so
   * clearSelectedHighlight can reset exactly that row before another match is picked.
   */
  private View highlightedRow;
  private int highlightedPosition;
  private View bottomBar;
  private TextView newMessageText;
  private View unreadDot;
  /**
   * Attachment and emoticon popup built by initActionMenu. Touching the list, clicking the input,
   * going back, going up or pausing all dismiss it.
   */
  private ChatMenuPopup inputPopup;
  private ScrollView detailsScroll;
  private SlidingMenu slidingMenu;
  private CircularImageView avatarImage;
  private ImageView titleEditIcon;
  private ImageView titleCancelIcon;
  private TextView clearMessageText;
  private TextView searchMessageText;
  private TextView memberCountText;
  private TextView clearAndLeaveText;
  private TextView jidText;
  private TextView noticeText;
  private View noticeRedDot;
  private EditText titleInput;
  private CheckBox muteCheckBox;
  private CheckBox blockCheckBox;
  private CheckBox burnCheckBox;
  private ContactGridAdapter2 participantAdapter;
  private ExpandableGridView participantsGrid;
  private AttachmentPicker mediaManager;
  private BroadcastReceiver receiver;
  private BroadcastReceiver presenceReceiver;
  private BroadcastReceiver finishReceiver;
  ActionBar actionBar;
  public ChatSettings chatSettings;
  /**
   * Adapter positions of the rows matching searchQuery, rebuilt on each search; searchIndex points
   * into this list, and the highlight methods walk it.
   */
  ArrayList<Integer> matchPositions;
  /**
   * Original background and key listener of titleInput, saved in setupSettingsPanel before the
   * field is made read-only, so setTitleEditable can restore them when editing starts.
   */
  Drawable titleBackground;
  KeyListener titleKeyListener;
  BroadcastReceiver groupReceiver;
  /**
   * Arrow items of the search menu, tinted white in onCreateOptionsMenu; their clicks step through
   * matches via navigateMatch.
   */
  MenuItem upItem;
  MenuItem downItem;
  SearchView searchView;

  public boolean paused = false;
  private String pendingShareText = null;
  /**
   * Whether the list is scrolled to its end, as reported by the scroll listener outside search
   * mode. While false, an incoming message for this room shows the new-message bar.
   */
  boolean atBottom = true;
  /**
   * Time of the last composing notice sent, so that typing sends at most one notice per 2000 ms.
   */
  long lastComposingSentTime = 0L;
  /**
   * messageID of the newest composing broadcast. The 3500 ms hide timer only clears the typing
   * label if no newer composing notice has replaced this value in the meantime.
   */
  String composingId = "";
  /**
   * Display size read in onCreate; isInsideRecordingDialog uses it to place the dialog's rectangle
   * at the screen centre.
   */
  int screenWidth = 0;
  int screenHeight = 0;
  // 0 = group chat, 1 = contact chat, 2 = pending group chat
  private int chatType = -1;
  /**
   * Map provider picked in initLocationSource and again before the map picker opens. sendFile uses
   * it to choose between the Baidu GeoCoder and GeocodeTask for the address of a picked location.
   */
  private LocationService.SourceService mapSource = null;
  /**
   * searchHighlightKind and currentHighlightKind are only tags passed to highlightText: a kind
   * equal to searchHighlightKind paints a background span and any other kind a foreground span.
   * That is why the clearing code passes currentHighlightKind with a white colour.
   */
  int searchIndex = 0;
  int searchHighlightKind = 190;
  int currentHighlightKind = 191;
  /**
   * True while the title field is in edit mode. The edit icon, cancel icon, panel close listener
   * and the group-rename broadcast all read and reset it.
   */
  boolean editingTitle = false;

  /**
   * Attached to group sessions in registerReceivers and removed in onDestroy. A subject change
   * reported by the room becomes the action bar title; the update is posted to the UI thread
   * before touching the action bar.
   */
  private SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {
    @Override
    public void subjectUpdated(final String subject, EntityFullJid from) {
      ((Activity) activityContext).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          actionBar.setTitle(subject);
        }
      });
    }
  };

  /**
   * Search mode swaps the options menu for the search layout, hides the input bar and makes the
   * scroll listener skip paging and bottom tracking.
   */
  private boolean searchMode = false;
  String searchQuery = "";

  // Audio recording
  private AudioRecorder audioRecorder = null;
  /**
   * Voice button state. It is Idle until pressed, Listening during the hold delay, Preparing once
   * startRecording is called and Recording once the recorder reports onStarted. Every release
   * returns it to Idle.
   */
  private AudioRecordingStep recordingStep = AudioRecordingStep.Idle;

  /**
   * Handles both ids the send button can carry. With view_action_1 each touch event calls
   * sendMessage with the typed text; later events of the same gesture find the field cleared and
   * return early. With view_action_2 it runs hold-to-record. Example: a press at 0 ms sets
   * Listening and schedules a 500 ms task, and a release at 300 ms sets Idle so the task does
   * nothing. Holding past 500 ms moves to Preparing and starts the recorder.
   */
  private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
    private long lastPressTime;
    // Hold time that lets a move event start recording; the timer path schedules its own 500 ms
    // literal, so both should change together.
    private final long holdDelayMillis = 500L;
    private Timer holdTimer = new Timer();

    // Creates the recorder and its listener only when audioRecorder is null; onPause nulls it, so
    // the first press after a pause builds a fresh one. Playback in the list is stopped before
    // recording starts.
    private void startRecording() {
      if (audioRecorder == null) {
        audioRecorder = new AudioRecorderImpl();
        audioRecorder.setListener(new AudioRecorder.Listener() {

          @Override
          public void onRecorded() {
            // Recorder callbacks are posted to the UI thread because they touch the dialog and the
            // send button.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (audioRecorder == null) {
                  onError();
                } else {
                  File file = audioRecorder.getOutputFile();
                  // Only a file that exists becomes an outgoing media item; a null recorder or a
                  // missing file takes the error path, which shows a toast.
                  if (file != null && file.exists()) {
                    appendMediaItem(file.getAbsolutePath(), "", (String) null, (String) null);
                    showRecordingDialog(activityContext, false);
                    updateSendButton();
                  } else {
                    onError();
                  }
                }
              }
            });
          }

          @Override
          public void onError() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(AppConfig.getContext(), R.string.can_not_record_your_audio, Toast.LENGTH_SHORT)
                    .show();
                showRecordingDialog(activityContext, false);
                updateSendButton();
              }
            });
          }

          @Override
          public void onStarted() {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (recordingStep == AudioRecordingStep.Idle) {
                  // the button was released before recording started
                  if (audioRecorder == null) {
                    onError();
                  } else {
                    // Stopping with true here uses the same flag onPause passes; the step is left
                    // Idle, so no dialog is shown.
                    audioRecorder.stop(true);
                  }
                } else {
                  // The dialog and its seconds counter start only after the recorder reports it
                  // has started.
                  recordingStep = AudioRecordingStep.Recording;
                  showRecordingDialog(activityContext, true);
                }
              }
            });
          }

          @Override
          public void onFailure(String error) {
            // Failures reuse onError, so they get the same toast, dialog hide and button reset.
            onError();
          }

          @Override
          public void onCancelled() {
          }
        });
      }
      chatAdapter.stopPlayback();
      audioRecorder.start();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // An inactive session, for example after chatSession.deactivate() in the ban, kick or status
      // checks of this screen, does not consume the touch, so nothing is sent or recorded.
      if (!chatSession.isActive())
        return false;

      if (v.getId() == R.id.view_action_1) {
        sendMessage(messageInput.getText().toString());
      } else if (v.getId() == R.id.view_action_2) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // A new press is accepted only from Idle, so a repeated down event while recording or
          // preparing is ignored.
          if (recordingStep == AudioRecordingStep.Idle) {
            recordingStep = AudioRecordingStep.Listening;
            lastPressTime = System.currentTimeMillis();
            // The timer runs off the UI thread, so it checks the step, moves to the UI thread and
            // checks again inside the synchronized block. A release in between leaves the step
            // Idle and nothing starts.
            holdTimer.schedule(new TimerTask() {
              @Override
              public void run() {
                if (recordingStep != AudioRecordingStep.Listening)
                  return;

                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    synchronized (recordingStep) {
                      if (recordingStep == AudioRecordingStep.Listening) {
                        recordingStep = AudioRecordingStep.Preparing;
                        startRecording();
                      }
                    }
                  }
                });
              }
            }, 500L);
          }
          break;
        case MotionEvent.ACTION_UP:
          // Touch coordinates are relative to the button, so its left and top are added to compare
          // the finger against the rectangle from isInsideRecordingDialog.
          int xU = Math.abs(v.getLeft() + (int) event.getX());
          int yU = Math.abs(v.getTop() + (int) event.getY());

          boolean isInsideRecordAreaU = isInsideRecordingDialog(xU, yU);
          // Only a running recording is stopped. The flag passed is whether the finger is over the
          // dialog, the same test that shows the cancel icon while moving.
          if (recordingStep == AudioRecordingStep.Recording) {
            try {
              audioRecorder.stop(isInsideRecordAreaU);
            } catch (Exception ex) {
            }
          }
          // The dialog is hidden and the step reset on every release, whatever stage was reached;
          // errors from either call are ignored.
          try {
            showRecordingDialog(activityContext, false);
          } catch (Exception e) {
          }
          recordingStep = AudioRecordingStep.Idle;
          break;
        case MotionEvent.ACTION_MOVE:
          int xM = Math.abs(v.getLeft() + (int) event.getX());
          int yM = Math.abs(v.getTop() + (int) event.getY());

          boolean isInsideRecordAreaM = isInsideRecordingDialog(xM, yM);
          // insideRecordArea and outsideRecordArea make each icon change happen once per crossing
          // of the dialog edge instead of on every move event.
          if (isInsideRecordAreaM) {
            if (!insideRecordArea) {
              Log.e(logTag, "%%%% ======= IN SIDE - CHANGE ICON");
              ImageView micImage = (ImageView) recordingDialog.findViewById(R.id.img_cancel_dialog);

              micImage.setVisibility(View.VISIBLE);
              outsideRecordArea = false;
              insideRecordArea = true;
            }
          } else {
            if (!outsideRecordArea) {
              Log.e(logTag, "%%%% OUT SIDE - CHANGE ICON");
              ImageView micImage = (ImageView) recordingDialog.findViewById(R.id.img_cancel_dialog);

              micImage.setVisibility(View.GONE);
              outsideRecordArea = true;
              insideRecordArea = false;
            }
          }

          // Second path to start recording: a move after the hold delay starts it if the timer
          // task has not already done so, since both paths first move the step out of Listening.
          if (recordingStep == AudioRecordingStep.Listening) {
            if (System.currentTimeMillis() - lastPressTime >= holdDelayMillis) {
              recordingStep = AudioRecordingStep.Preparing;
              startRecording();
            }
          }
          break;
        default:
          break;
        }
      }
      return true;
    }
  };

  // Recording state
  boolean recordingVisible = true;
  /**
   * Seconds shown in the recording dialog, reset to zero each time it is shown and incremented by
   * its one-second ticker.
   */
  private int recordingSeconds = 0;
  private boolean outsideRecordArea = true;
  private boolean insideRecordArea = false;
  private String pendingSenderId = null;
  int pendingCount = 0;
  /**
   * Set once the side panel has participant data; the menu button and menu1 item only open the
   * panel when this is true.
   */
  boolean detailsLoaded = false;
  private boolean pendingRefresh = false;

  // Search
  private Handler searchHandler = new Handler();
  private int searchDelayMillis = 600;
  /**
   * Rebuilds matchPositions for searchQuery and, when there are matches, resets searchIndex and
   * scrolls to the first one from a post on the list, so it runs after the list handles pending
   * work.
   */
  private Runnable searchRunnable = new Runnable() {
    @Override
    public void run() {
      searchMessages(searchQuery);
      if (matchPositions.size() > 0) {
        searchIndex = 0;
        messageList.post(new Runnable() {
          @Override
          public void run() {
            scrollToMatch(matchPositions.get(searchIndex).intValue(), getFirstVisiblePosition(),
                getLastVisiblePosition());
          }
        });
      }
    }
  };

  /**
   * Bubble callbacks passed to ChatAdapter. Each opening action calls onOpened first, so seen
   * markers and burn handling start when content is actually viewed.
   */
  private MessageViewHolder.ChatItemListener messageItemListener = new MessageViewHolder.ChatItemListener() {
    @Override
    public void onImageClick(NgnHistorySMSEvent event) {
      String localPath = event.getLocalPath();
      // An image without a local path cannot be opened, so a toast is shown instead.
      if (!TextUtils.isEmpty(localPath)) {
        onOpened(event);
        mediaManager.viewImage(localPath);
      } else {
        UiHelper.showToast(getBaseContext(), "This image was not downloaded yet or it was removed on your local disk!",
            1);
      }
    }

    @Override
    public void onAudioClick(NgnHistorySMSEvent event) {
      // Audio cannot be played while a call session is active; without a local path nothing
      // happens.
      if (CallManager.getActiveSession() != null) {
        Toast.makeText(getBaseContext(),
            getBaseContext().getString(R.string.can_not_play_audio_when_having_call), Toast.LENGTH_SHORT).show();
      } else {
        String localPath = event.getLocalPath();
        if (!TextUtils.isEmpty(localPath)) {
          onOpened(event);
          mediaManager.playAudio(localPath);
        }
      }
    }

    @Override
    public void onLocationClick(NgnHistorySMSEvent event) {
      onOpened(event);
      // The location info holds latitude and longitude separated by a comma, e.g. "31.2,121.4"
      // passes 31.2 and 121.4; info without a comma would fail on parts[1].
      String[] parts = event.getInfo().split(",");
      mediaManager.showReceivedLocation(parts[0], parts[1]);
    }

    @Override
    public void onContactClick(final NgnHistorySMSEvent event) {
      Context context = ScreenChat.this;
      DialogHelper.showTwoButtonDialog(context, 0, null, "Do you want to import this contact ?",
          context.getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The contact is imported only after Yes and only from a non-empty file; an empty or
              // missing file does nothing.
              File file = new File(event.getLocalPath());
              if (file.exists() && file.length() > 0L) {
                mediaManager.importContact(file);
              }
            }
          }, context.getString(R.string.string_no_dialog), null);
    }

    @Override
    public void onFileClick(NgnHistorySMSEvent event) {
      onOpened(event);
      // Without a local path the file is looked for in the chat directory by its file name. The
      // stored MIME type wins over one guessed from the path.
      File file = new File(event.getLocalPath() != null ? event.getLocalPath() : AppConfig.chatDir + "/"
          + event.getFileName());
      try {
        String mimeType = TextUtils.isEmpty(event.getFileMime()) ? UiHelper.getMimeType(getApplicationContext(),
            file.getAbsolutePath()) : event.getFileMime();

        Intent filterIntent = new Intent();
        filterIntent.setAction(Intent.ACTION_VIEW);
        filterIntent.setDataAndType(Uri.fromFile(file), mimeType);

        // Request code 10 matches no dedicated branch in onActivityResult, so a RESULT_OK from the
        // viewer would reach its generic attachment branch.
        startActivityForResult(filterIntent, 10);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(getBaseContext(), getString(R.string.activity_not_found), Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    public void onOpened(NgnHistorySMSEvent event) {
      // Marks the event opened, then for incoming chat messages other than imType 6 sends one seen
      // marker to the room and hands messages that need burning to BurnManager.
      event.setOpened(true);
      // mark event as seen
      if (ChatUtils.isChatMessage(event) && event.getImType() != 6) {
        if (event.hasOpened()) {
          if (event.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
            if (!event.isSeen()) {
              ChatEngine.getInstance().markEventSeen(chatSession.getRoomJid(), event);
            }
            if (event.needBurning()) {
              BurnManager.getInstance().prepareToBurnFriendMessage(event);
            }
          }
        }
      }
    }
  };

  private ContactService contactService;
  private MessageHistory chatHistoryStore;
  private boolean showMemberCount;

  /**
   * Runs before onCreate, so it only fetches services. showMemberCount is false in simple mode and
   * then the group header shows no member subtitle.
   */
  public ScreenChat() {
    super(BaseScreen.SCREEN_TYPE.CHAT_T, logTag);
    contactService = getCore().getContactService();
    chatHistoryStore = MessageHistory.getInstance();
    showMemberCount = !EsfpProject.isSimpleMode();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DebugLog.logGroupChat("SCREENCHAT @onCreate");
    setContentView(R.layout.screen_chat);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    activityContext = this;
    actionBar = getActionBar();
    actionBar.setIcon(android.R.color.transparent);

    // The Baidu map SDK is initialised with the application instance and GCJ02 coordinates before
    // the GeoCoder is created and given this screen as its listener.
    SDKInitializer.initialize(NorleVan.getInstance());
    SDKInitializer.setCoordType(CoordType.GCJ02);

    geoCoder = GeoCoder.newInstance();
    geoCoder.setOnGetGeoCodeResultListener(this);

    chatSettings = ChatSettings.getInstance();
    // ChatSettings and CallStateNotifier observers are added here for the screen's whole life and
    // removed in onDestroy; the MessageHistory observer is added on each resume and removed on
    // each pause.
    chatSettings.addObserver(this);

    mediaManager = new AttachmentPicker(this);

    Display display = getWindowManager().getDefaultDisplay();
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    CallStateNotifier.getInstance().addObserver(this);

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      // A list under the partner extra means a new group owned by this user, so a fresh group JID
      // is generated from a new file name. A String is the JID of an existing room.
      boolean owner = hasPartnerList(bundle);
      Bundle groupExtras = new Bundle();
      groupExtras.putInt("code", 0);
      groupExtras.putBoolean("clear", true);
      groupExtras.putBoolean("owner", owner);
      String partnerId;
      if (owner) {
        partnerId = ChatUtils.toGroupJid(ChatUtils.createFileName());
      } else {
        partnerId = bundle.getString(EXTRA_PARTNER_ID);
      }
      chatSession = new GroupChatSession(partnerId);
      chatSession.setExtras(groupExtras);
      // chatType has to be set before initChatScreen, because setupSettingsPanel picks which panel
      // rows to show from it.
      detectChatType();

      currentPartnerId = partnerId;
      // Lets the next onResume build the message list once.
      reloadPending = false;
      if (hasShareEvent(bundle)) {
        pendingShareEvent = (NgnHistorySMSEvent) bundle.getSerializable(EXTRA_SHARE_MESSAGE);
      } else {
        pendingShareText = bundle.getString(EXTRA_SHARE_MESSAGE);
      }

      initChatScreen();
      // ChatStartingTask prepares the room; its listener replaces chatSession when the task
      // reports a non-zero status and then calls runPendingActions. A group that is not in a call
      // skips the task and goes straight to runPendingActions with the session built above.
      ChatStartingTask task = createGroupChatLoader(this, partnerId, "");
      if (owner) {
        task.setMembers(bundle.getStringArrayList(EXTRA_PARTNER_ID));
      }
      task.setExtras(groupExtras);
      // For a new group, the member list comes from the same extra that made owner true.
      if (!isGroupNotInCall()) {
        task.execute();
      } else {
        runPendingActions(partnerId);
      }
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    DebugLog.logGroupChat("SCREENCHAT @onNewIntent");
    // Re-runs view setup for the new intent but keeps the existing chatSession and chatType; the
    // partner extra of the new intent is not read here.
    setIntent(intent);
    initChatScreen();
  }

  private boolean isSipChat() {
    // Rooms whose JID starts with sip: take their connection state from SipService in onResume and
    // their display id from a SipUri in ContactCheckTask.
    return chatSession.getRoomJid().startsWith("sip:");
  }

  /**
   * Builds the adapter and endless-scroll paging and loads the first page. The scroll listener is
   * attached 100 ms after that first load.
   */
  private void setupMessageList() {
    chatAdapter = new ChatAdapter(this, chatSession);
    chatAdapter.setItemActionListener(messageItemListener);
    messageList.setAdapter(chatAdapter);

    this.scrollListener = new EndlessScrollListener() {
      @Override
      public void loadPage(int page, int totalItemsCount) {
        // loadPage requests the page that starts at the current row count, e.g. 40 loaded rows
        // request from index 40. Both callbacks do nothing in search mode, so matchPositions keep
        // pointing at the same rows.
        if (!searchMode) {
          loadMessages(chatAdapter.getCount());
        }
      }

      @Override
      public void onBottomChanged(boolean bottom) {
        if (!searchMode) {
          atBottom = bottom;
          if (bottom) {
            newMessageText.setVisibility(View.GONE);
            if (composingText.getVisibility() == View.GONE)
              ((View) newMessageText.getParent()).setVisibility(View.GONE);
          }
        }
      }
    };
    loadMessages(0);
    messageList.postDelayed(new Runnable() {
      @Override
      public void run() {
        messageList.setOnScrollListener(scrollListener);
      }
    }, 100L);

    // Scrolls to the stored event if it is among the loaded rows; otherwise it smooth-scrolls to
    // the top and looks again.
    if (ScreenChat.pendingScrollEvent != null) {
      boolean scrolled = false;
      while (!scrolled) {
        int i = chatAdapter.getEvents().indexOf(pendingScrollEvent);
        if (i > -1) {
          messageList.smoothScrollToPosition(i);
          scrolled = true;
        } else {
          messageList.smoothScrollToPosition(0);
        }
      }
      ScreenChat.pendingScrollEvent = null;
    }
  }

  /**
   * startIndex 0 means a full reload: the adapter is emptied first and, for a group not in a call,
   * a meeting end-date row is added afterwards. Any other value loads the page that begins at that
   * offset.
   */
  private void loadMessages(int startIndex) {
    if (startIndex == 0) {
      this.chatAdapter.getEvents().clear();
    }
    List<NgnHistorySMSEvent> events = chatHistoryStore.loadMessages(this.chatSession.getRoomJid(), startIndex);
    if (events.size() > 0) {
      this.chatAdapter.addEvents(events);
      // Selection moves forward by the number of rows just added, e.g. first visible position 3
      // plus 20 loaded rows selects position 23.
      messageList.setSelection(messageList.getFirstVisiblePosition() + events.size());
    }
    if (startIndex == 0 && isGroupNotInCall()) {
      showMeetingEvent();
    }
  }

  /**
   * Example: first visible 10 with 8 child views gives a last visible 17, so index 12 returns
   * child 2. Index 30 is off screen and gets a fresh view from the adapter.
   */
  private View getRowView(int index, ListView listView) {
    int firstListItemPosition = listView.getFirstVisiblePosition();
    int lastListItemPosition = listView.getChildCount() + firstListItemPosition - 1;

    if (index >= firstListItemPosition && index <= lastListItemPosition) {
      return listView.getChildAt(index - firstListItemPosition);
    }
    // That fresh view is not attached to the list, so highlighting it changes nothing on screen.
    return listView.getAdapter().getView(index, null, listView);
  }

  /**
   * Resets the text from a plain String, which drops earlier spans, then spans only the first
   * occurrence of query, matched case-sensitively.
   */
  private void highlightText(TextView textView, String text, String query, int displayColor, int kind) {
    textView.setText(text, TextView.BufferType.SPANNABLE);
    Spannable spans = (Spannable) textView.getText();
    if (text.contains(query)) {
      int startIndex = text.indexOf(query);
      if (kind == this.searchHighlightKind) {
        BackgroundColorSpan findColor = new BackgroundColorSpan(displayColor);
        spans.setSpan(findColor, startIndex, startIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      } else {
        ForegroundColorSpan findColor = new ForegroundColorSpan(displayColor);
        spans.setSpan(findColor, startIndex, startIndex + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }

  /**
   * Picks the text view by imType: 0 and 1 use the content text, 2 and 5 use the caption, and any
   * other type is left untouched.
   */
  private void highlightRow(ViewGroup view, int type, int color, int kind) {
    TextView tvContent;
    switch (type) {
    case 0:
    case 1:
      tvContent = (TextView) view.findViewById(R.id.chat_item_tvContent);
      break;
    case 2:
    case 5:
      tvContent = (TextView) view.findViewById(R.id.chat_item_tvCaption);
      break;
    default:
      tvContent = null;
      break;
    }
    if (tvContent != null) {
      highlightText(tvContent, tvContent.getText().toString(), searchQuery, color, kind);
    }
  }

  /**
   * Paints every match with an opaque blue background span; rows off screen get fresh views, as
   * getRowView explains.
   */
  private void highlightAllMatches() {
    for (int j = 0; j < matchPositions.size(); j++) {
      int pos = matchPositions.get(j).intValue();
      ViewGroup row = (ViewGroup) this.getRowView(pos, messageList);
      int type = chatAdapter.getItemImType(pos);
      if (row != null) {
        this.highlightRow(row, type, 0xFF0000FF, this.searchHighlightKind);
      }
    }
  }

  private void clearAllHighlights() {
    // clear both the keyword color and the row color
    for (int j = 0; j < matchPositions.size(); j++) {
      int pos = matchPositions.get(j).intValue();
      ViewGroup row = (ViewGroup) this.getRowView(pos, messageList);
      int type = chatAdapter.getItemImType(pos);
      if (row != null) {
        this.highlightRow(row, type, 0xFFFFFFFF, this.currentHighlightKind);
        row.setBackgroundColor(Color.TRANSPARENT);
      }
    }
  }

  /**
   * Resets only the row last picked and leaves highlightedRow set, so calling it twice in a row
   * does no harm.
   */
  private void clearSelectedHighlight() {
    if (this.highlightedRow != null) {
      this.highlightedRow.setBackgroundColor(Color.TRANSPARENT);
      int type = chatAdapter.getItemImType(this.highlightedPosition);
      this.highlightRow((ViewGroup) this.highlightedRow, type, 0xFFFFFFFF, this.currentHighlightKind);
    }
  }

  /**
   * Repaints all matches first, then paints the chosen row's match in magenta over its blue.
   * Nothing is painted when getRowView returns null.
   */
  private void selectMatch(int pos) {
    this.highlightAllMatches();

    ViewGroup row = (ViewGroup) this.getRowView(pos, messageList);
    this.highlightedRow = row;
    this.highlightedPosition = pos;
    if (row != null) {
      this.highlightRow(row, chatAdapter.getItemImType(pos), 0xFFFF00FF, this.searchHighlightKind);

      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < this.searchQuery.length(); i++) {
        builder.append(" ");
      }
      builder.append(this.searchQuery + "(" + (this.searchIndex + 1) + "/" + this.matchPositions.size() + ")");
    }
  }

  /**
   * Highlights straight away when pos lies between firstVis and lastVis. Otherwise it jumps the
   * list to pos and tries again after 1000 ms with the new visible range, but only if both ends of
   * the range moved, which stops the retries when the jump changed nothing.
   */
  private void scrollToMatch(final int pos, final int firstVis, final int lastVis) {
    if (pos >= firstVis && pos <= lastVis) {
      clearSelectedHighlight();
      selectMatch(pos);
    } else {
      messageList.setSelection(pos);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          int mostTop = getFirstVisiblePosition();
          int mostBottom = getLastVisiblePosition();
          if (firstVis != mostTop && lastVis != mostBottom) {
            scrollToMatch(pos, mostTop, mostBottom);
          }
        }
      }, 1000L);
    }
  }

  private int getFirstVisiblePosition() {
    return messageList.getFirstVisiblePosition();
  }

  private int getLastVisiblePosition() {
    // Example: first visible 12 with 9 child views gives 20.
    return getFirstVisiblePosition() + messageList.getChildCount() - 1;
  }

  /**
   * Also creates an empty matchPositions list, so search code can read its size before any search
   * has run.
   */
  private void initTopViews() {
    initMessageList();
    View root = findViewById(R.id.main_linearLayout_principal1);
    composingText = (TextView) findViewById(R.id.screenchat_tvComposing);
    newMessageText = (TextView) findViewById(R.id.screenchat_tvNewMessage);
    matchPositions = new ArrayList<Integer>();
    newMessageText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (messageList != null) {
          messageList.smoothScrollToPosition(messageList.getCount() - 1);
        }
      }
    });
    this.connectionStatusText = (TextView) root.findViewById(R.id.screen_chat_connection_status);
  }

  private void initMessageList() {
    messageList = (ListView) findViewById(R.id.screen_chat_listView);
    messageList.setFocusable(true);
    messageList.setFocusableInTouchMode(true);
    messageList.setClickable(true);
    messageList.setLongClickable(true);
    messageList.setItemsCanFocus(true);
    messageList.setFocusableInTouchMode(true);
    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
    // touching the list hides the menu popup
    messageList.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        inputPopup.dismiss();
        return false;
      }
    });

    if (!EsfpProject.isSimpleMode()) {
      messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int realPosition, long id) {
          // List positions count header views such as the welcome header, so the header count is
          // subtracted to get the adapter index. A long press on the header gives a negative index
          // and is ignored.
          int position = realPosition - messageList.getHeaderViewsCount();
          if (position >= 0) {
            selectedEvent = chatAdapter.getEvent(position);
            // Group event rows get no context menu, and a file still being transferred gets a
            // toast instead. Returning false lets the list go on to show the context menu
            // registered on the view.
            if (!ChatUtils.isGroupEventType(selectedEvent.getImType())) {
              if (isFileTransferring()) {
                UiHelper.showToast(ScreenChat.this, "This file is progressing, please try again later", 0);
              } else {
                registerForContextMenu(view);
              }
            }
          }
          return false;
        }
      });
    }

    if (EsfpProject.hasWelcomeHeader()) {
      addWelcomeHeader();
    }
  }

  /**
   * A transfer counts as running when the event waits for download or a download or upload percent
   * lies strictly between 0 and 100; 50 counts, 0 and 100 do not. Without a selected event the
   * answer is false.
   */
  private boolean isFileTransferring() {
    if (selectedEvent != null) {
      boolean isDownloading = selectedEvent.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload
          || selectedEvent.getDownloadPercent() > 0 && selectedEvent.getDownloadPercent() < 100;
      boolean isUploading = selectedEvent.getUploadPercent() > 0 && selectedEvent.getUploadPercent() < 100;
      return isDownloading || isUploading;
    }
    return false;
  }

  /**
   * A group that is not in a call never shows the input bar, whatever hidden says.
   */
  private void setBottomBarHidden(boolean hidden) {
    if (hidden || isGroupNotInCall()) {
      bottomBar.setVisibility(View.GONE);
    } else {
      bottomBar.setVisibility(View.VISIBLE);
    }
  }

  private void initInputBar() {
    bottomBar = findViewById(R.id.bottom_bar);
    messageInput = (MultiAutoCompleteTextView) bottomBar.findViewById(R.id.chat_message_input_edt);

    // Requests focus on the message field when the input bar is set up.
    messageInput.requestFocus();
    messageInput.setFocusable(true);
    messageInput.setFocusableInTouchMode(true);

    // clicking the input hides the menu popup
    messageInput.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        inputPopup.dismiss();
      }
    });

    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView sender, int actionId, KeyEvent event) {
        // Both branches return false, so every editor action falls through to default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          return false;
        }
        return false;
      }
    });

    sendOrVoiceButton = (ImageView) bottomBar.findViewById(R.id.chat_action_send_or_ptt);

    messageInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // When the field empties, the button returns to voice, or to send in simple mode, unless a
        // call is active, and a one-to-one chat sends a paused state. Any text shows the send
        // button.
        if (StringUtils2.isEmpty(s.toString())) {
          if (!isInCall()) {
            if (EsfpProject.isSimpleMode()) {
              sendOrVoiceButton.setImageResource(R.drawable.location_send);
              sendOrVoiceButton.setId(R.id.view_action_1);
            } else {
              sendOrVoiceButton.setImageResource(R.drawable.voice);
              sendOrVoiceButton.setId(R.id.view_action_2);
            }
          }
          // Group chats never send chat states.
          if (chatSession != null && !chatSession.isGroup())
            chatSession.sendChatState(false);
        } else {
          sendOrVoiceButton.setImageResource(R.drawable.location_send);
          sendOrVoiceButton.setId(R.id.view_action_1);

          long now = System.currentTimeMillis();
          // Composing notices are throttled: typing at 0 ms sends one, at 1500 ms none, at 2100 ms
          // another.
          if (chatSession != null && !chatSession.isGroup() && (now - lastComposingSentTime) > 2000L) {
            chatSession.sendChatState(true);
            lastComposingSentTime = now;
          }
        }

        EmoticonSpans.applySmileys(getApplicationContext(), s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });

    messageInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // auto scroll to bottom
          messageList.setSelection(chatAdapter.getCount() - 1);
        // ACTION_DOWN has no break and falls into this case, so a press both scrolls to the end
        // and requests focus; returning false keeps normal text handling.
        case MotionEvent.ACTION_UP:
          if (!v.hasFocus()) {
            v.requestFocus();
          }
          break;
        default:
          break;
        }
        return false;
      }
    });

    // With the encryption setting on, the raw input type is plain text and the key listener below
    // sends on Enter; with it off Enter is not intercepted.
    if (ChatSettings.getInstance().isEncryptionEnabled()) {
      messageInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
    }

    messageInput.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_GO);

    messageInput.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // send the message on Enter when enabled in settings
        if (ChatSettings.getInstance().isEncryptionEnabled() && event.getAction() == KeyEvent.ACTION_DOWN
            && keyCode == KeyEvent.KEYCODE_ENTER) {
          sendMessage(messageInput.getText().toString());
          return true;
        }
        return false;
      }
    });

    // A click only sends in view_action_1 mode; voice mode is handled entirely by
    // voiceTouchListener.
    sendOrVoiceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!chatSession.isActive())
          return;

        if (v.getId() == R.id.view_action_1) {
          sendMessage(messageInput.getText().toString());
        }
      }
    });
    sendOrVoiceButton.setOnTouchListener(voiceTouchListener);
    View btnEmotion = findViewById(R.id.btnEmotion);

    if (EsfpProject.isSimpleMode()) {
      btnEmotion.setVisibility(View.GONE);
    } else {
      btnEmotion.setVisibility(View.VISIBLE);
    }
    btnEmotion.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The emoticon button does nothing for an inactive session; otherwise it toggles the popup
        // anchored to the input field.
        if (!chatSession.isActive())
          return;

        inputPopup.toggle(messageInput);
      }
    });

    // Built last, once chatSession and the views above exist, because the popup's items depend on
    // the session type and call state.
    initActionMenu();
  }

  /**
   * Runs only when location services are configured; otherwise mapSource stays null until a map
   * pick sets it.
   */
  private void initLocationSource() {
    if (AppConfig.hasLocationServices()) {
      if (AttachmentPicker.checkPlayServices(activityContext)) {
        mapSource = LocationService.SourceService.Google;
      } else {
        mapSource = LocationService.SourceService.Baidu;
      }
    }
  }

  /**
   * Called after a recording ends and on every resume, resetting both the icon and the id that the
   * click and touch listeners branch on.
   */
  private void updateSendButton() {
    if (EsfpProject.isSimpleMode()) {
      sendOrVoiceButton.setImageResource(R.drawable.location_send);
      sendOrVoiceButton.setId(R.id.view_action_1);
    } else if (!this.isInCall()) {
      // voice button when there is no call, send button otherwise
      sendOrVoiceButton.setImageResource(R.drawable.voice);
      sendOrVoiceButton.setId(R.id.view_action_2);
    } else {
      sendOrVoiceButton.setImageResource(R.drawable.location_send);
      sendOrVoiceButton.setId(R.id.view_action_1);
    }
  }

  /**
   * Switches the title field between read-only and edit modes, moving titleEditIcon beside
   * titleCancelIcon while editing and back to the right edge when done. In edit mode, a group
   * whose stored name is empty starts with a blank field instead of the generated name.
   */
  private void setTitleEditable(boolean editable, ImageView editView) {
    titleInput.setFocusable(editable);
    titleInput.setFocusableInTouchMode(editable);
    titleInput.setGravity(Gravity.CENTER);

    if (editable) {
      if (chatSession.isGroup()) {
        NgnGroupChat chat = AppEngine.getInstance().getHistoryService().getGroupChat(chatSession.getRoomJid());
        if (chat != null && TextUtils.isEmpty(chat.getName())) {
          titleInput.getEditableText().clear();
        }
      }
      titleInput.setBackgroundDrawable(titleBackground);
      titleInput.setKeyListener(titleKeyListener);
      titleInput.setTypeface(Typeface.DEFAULT);
      if (titleEditIcon != null) {
        titleEditIcon.setImageResource(R.drawable.actionbar_done);
      }
      titleCancelIcon.setVisibility(View.VISIBLE);

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleEditIcon.getLayoutParams();
      // An addRule value of 0 removes a rule, so right and end alignment are dropped before the
      // icon is placed left of the cancel icon.
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      params.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
      params.setMargins(0, 0, 15, 0);
      params.addRule(RelativeLayout.LEFT_OF, R.id.ivCancel);
      titleEditIcon.setLayoutParams(params);
    } else {
      titleCancelIcon.setVisibility(View.GONE);
      titleInput.setBackgroundColor(getResources().getColor(android.R.color.transparent));
      titleInput.setKeyListener(null);
      titleInput.setTextSize(16.0F);
      titleInput.setTypeface(null, Typeface.BOLD);

      int padding = UiHelper.dpToPxOfActivity(this, 10);
      // Bottom padding is only applied for groups, which also centre the field vertically; contact
      // chats align it to the left instead.
      titleInput.setPadding(0, padding, padding, chatSession.isGroup() ? padding : 0);
      if (titleEditIcon != null) {
        titleEditIcon.setImageResource(R.drawable.actionbar_edit);
      }
      ((RelativeLayout.LayoutParams) titleInput.getLayoutParams()).addRule(
          chatSession.isGroup() ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_LEFT, -1);
      ((RelativeLayout.LayoutParams) titleEditIcon.getLayoutParams()).addRule(
          chatSession.isGroup() ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_LEFT, -1);

      // Right and end alignment are added back and the LEFT_OF anchor is removed with 0, undoing
      // the edit-mode placement.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleEditIcon.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      params.addRule(RelativeLayout.ALIGN_PARENT_END);
      params.setMargins(0, 0, 0, 0);
      params.addRule(RelativeLayout.LEFT_OF, 0);
      titleEditIcon.setLayoutParams(params);
    }
  }

  /**
   * Blank input is ignored; otherwise the trimmed text is sent with pendingSenderId, saved to the
   * store and the field cleared. The list itself is not touched here; new rows are added in
   * update() when the store reports an add.
   */
  public void sendMessage(String data) {
    if (TextUtils.isEmpty(data) || (data.trim().length() == 0)) {
      return;
    }
    data = data.trim();
    HistoryServiceImpl.logHistory("CHAT", "@sendMessage " + data);
    NgnHistorySMSEvent smsEvent = chatSession.sendPrivateText(data, pendingSenderId);
    chatHistoryStore.saveMessage(smsEvent);
    messageInput.setText("");
  }

  void appendMediaItem(final String content, final String caption, final String fileMime,
      final String imageThumbnail) {
    // The send is posted on a Handler bound to the calling thread's Looper, so callers must run on
    // a thread that has one, such as the UI thread.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        HistoryServiceImpl.logHistory("CHAT", "@appendMediaItem " + content + ", cap=" + caption + ", fileMime=" + fileMime);
        // content is either a file path or a location string starting with the <Location> tag, and
        // caption is shown with it.
        NgnHistorySMSEvent smsEvent = chatSession.createOutgoingFileEvent(content, caption, fileMime, imageThumbnail);
        chatHistoryStore.saveMessage(smsEvent);
      }
    });
  }

  void updateMessageInList(final NgnHistorySMSEvent event) {
    this.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Rows added outside paging bump the scroll listener's previous total by one, keeping its
        // count in step with the adapter.
        scrollListener.increasePreviousTotal(1);
        chatAdapter.updateOrAddEvent(event);
        chatAdapter.notifyDataSetChanged();
      }
    });
  }

  void addMessageToList(final NgnHistorySMSEvent event) {
    HistoryServiceImpl.logHistory("CHAT", "@addMessageToList " + event.getMessageInDetails());

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // Rows with imType 7 are added without bumping the scroll listener's total.
        if (event.getImType() != 7) {
          scrollListener.increasePreviousTotal(1);
        }
        chatAdapter.addEvent(event);
      }
    });
  }

  /**
   * Creates each receiver only when its field is null, so repeated resumes do not register twice.
   * The chat and group receivers are unregistered on every pause, while the presence and finish
   * receivers stay until onDestroy.
   */
  void registerReceivers() {
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (ChatEngine.CONNECTION_ACTION.equals(action)) {
            handleConnectionIntent(intent);
          } else if (ChatEngine.PTT_ACTION.equals(action)) {
            handlePttMessage(intent);
          } else if (ChatEngine.MESSAGE_ACTION.equals(action)) {
            // status updates need no handling here
          } else if (ChatEngine.AUTO_ERASE_MESSAGES_ACTION.equals(action)) {
            // An auto-erase broadcast reloads the whole list from the store.
            loadMessages(0);
          } else if (ChatEngine.PARTICIPANT_STATUS_ACTION.equals(action)) {
            String room = intent.getStringExtra("from");
            DebugLog.logGroupChat("SCREENCHAT @receiveBroadcast with messageReceiver, room = " + room + ", partnerId = "
                + chatSession.getRoomJid());
            // Only a join in this room refreshes the panel; other actions are logged and ignored.
            if (room.equals(chatSession.getRoomJid())) {
              String act = intent.getStringExtra("action");
              DebugLog.logGroupChat("SCREENCHAT @receiveBroadcast with messageReceiver, act = " + act + ", addMemberId = "
                  + intent.getStringExtra("id"));
              if (act.equals("join")) {
                refreshChatInfo();
              }
            }
          } else if (ChatEngine.MESSAGE_STATE_ACTION.equals(action)) {
            String remoteJid = intent.getStringExtra("from");
            final String messageID = intent.getStringExtra("messageID");
            final String state = intent.getStringExtra("state");

            String currentUser = IMService.getUsername();
            // Typing states are shown only in one-to-one chats, only when the sender's bare id
            // matches this room and never for the user's own messages.
            if (remoteJid != null && messageID != null && state != null && !chatSession.isGroup()
                && StringParts.stripDomain(chatSession.getRoomJid()).equals(ChatUtils.getBareId(remoteJid))
                && !StringParts.stripDomain(remoteJid).equals(currentUser)) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (state.equals(ChatEngine.STATE_COMPOSING)) {
                    NgnContact contact = contactService.getContactByNumber(StringParts.stripDomain(chatSession.getRoomJid()));
                    composingText.setText(contact.getDisplayName() + " is composing...");
                    composingText.setVisibility(View.VISIBLE);
                    ((View) (composingText.getParent())).setVisibility(View.VISIBLE);
                    // Each composing notice replaces composingId, so an older hide timer finds a
                    // different id and leaves the label alone. Example: notices A at 0 ms and B at
                    // 2000 ms; A's timer at 3500 ms sees B and does nothing, B's timer at 5500 ms
                    // hides the label.
                    composingId = messageID;
                    final String composingKey = messageID;
                    new Handler().postDelayed(new Runnable() {
                      @Override
                      public void run() {
                        if (composingKey.equals(composingId)) {
                          composingText.setText("");
                          composingText.setVisibility(View.GONE);
                          // The shared parent bar is hidden only when the new-message label is
                          // hidden too.
                          if (newMessageText.getVisibility() == View.GONE)
                            ((View) (composingText.getParent())).setVisibility(View.GONE);
                        }
                      }
                    }, 3500L);
                  } else if (state.equals(ChatEngine.STATE_PAUSED)) {
                    composingText.setText("");
                    composingText.setVisibility(View.GONE);
                    if (newMessageText.getVisibility() == View.GONE)
                      ((View) (composingText.getParent())).setVisibility(View.GONE);
                  }
                }
              });
            }
          } else if (ChatEngine.USER_STATUS_ACTION.equals(action)) {
            final String groupNotice = intent.getStringExtra("action");
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Being banned or kicked disables input and deactivates the session, so the send
                // and voice listeners stop acting.
                if ("banned".equals(groupNotice)) {
                  Toast.makeText(AppConfig.getContext(),
                      "You was banned and can not keep receiving messages from this group", Toast.LENGTH_LONG).show();
                  messageInput.setHint("");
                  messageInput.setEnabled(false);
                  chatSession.deactivate();
                } else if ("kicked".equals(groupNotice)) {
                  Toast.makeText(AppConfig.getContext(),
                      "You was kicked out of this group, please rejoin again if want to keep receiving messages",
                      Toast.LENGTH_LONG).show();
                  messageInput.setHint("");
                  messageInput.setEnabled(false);
                  chatSession.deactivate();
                }
              }
            });
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction(ChatEngine.CONNECTION_ACTION);
      filter.addAction(ChatEngine.PTT_ACTION);
      filter.addAction(ChatEngine.MESSAGE_ACTION);
      filter.addAction(ChatEngine.AUTO_ERASE_MESSAGES_ACTION);
      filter.addAction(ChatEngine.PARTICIPANT_STATUS_ACTION);
      filter.addAction(ChatEngine.USER_STATUS_ACTION);
      filter.addAction(ChatEngine.MESSAGE_STATE_ACTION);
      filter.addAction(ChatEngine.STATE_COMPOSING);
      registerAppReceiver(receiver, filter);
    }
    // The subject listener is attached when the session is a group and the screen is not a group
    // without a call; onDestroy removes it under the same test.
    if (chatSession.isGroup() && this.subjectListener != null && !this.isGroupNotInCall()) {
      chatSession.addSubjectListener(this.subjectListener);
    }

    if (groupReceiver == null) {
      groupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
          ((Activity) activityContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Only broadcasts for this room are handled: a new name updates the title and field,
              // and a new notice sets the panel text and shows both red dots.
              String room = intent.getStringExtra("room");
              DebugLog.logGroupChat("room = " + room + ", partnerId = " + chatSession.getRoomJid());
              if (!TextUtils.isEmpty(room) && room.equals(chatSession.getRoomJid())) {
                String groupName = intent.getStringExtra("group");
                String groupNotice = intent.getStringExtra("notice");
                if (!TextUtils.isEmpty(groupName)) {
                  actionBar.setTitle(groupName);
                  // A rename arriving during editing drops the edit: a toast explains it, the
                  // field takes the new title and edit mode is turned off.
                  if (editingTitle) {
                    UiHelper.showToastById(AppConfig.getContext(), R.string.title_is_updated, Toast.LENGTH_LONG);
                    titleInput.setText(actionBar.getTitle());
                    setTitleEditable(false, titleEditIcon);
                  } else {
                    actionBar.setTitle(groupName);
                    titleInput.setText(groupName);
                  }
                }
                if (!TextUtils.isEmpty(groupNotice)) {
                  noticeText.setText(groupNotice);
                  noticeRedDot.setVisibility(View.VISIBLE);
                  unreadDot.setVisibility(View.VISIBLE);
                }
              }
            }
          });
        }
      };
      IntentFilter groupFilter = new IntentFilter(ChatStartingTask.roomChangeAction);
      groupFilter.addAction(ChatStartingTask.roomNoticeChangeAction);
      registerAppReceiver(groupReceiver, groupFilter);
    }

    if (presenceReceiver == null) {
      presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Presence broadcasts are passed on only for the presence action.
          if (intent.getAction().equals(ChatEngine.PRESENCE_ACTION)) {
            handlePresenceStatus(intent);
          }
        }
      };
      IntentFilter presenceFilter = new IntentFilter(ChatEngine.PRESENCE_ACTION);
      registerAppReceiver(presenceReceiver, presenceFilter);
    }

    if (finishReceiver == null) {
      finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A rejoin broadcast refreshes the panel only when its finish extra is true.
          if (intent.getBooleanExtra("finish", false)) {
            refreshChatInfo();
          }
        }
      };
      registerAppReceiver(finishReceiver, new IntentFilter(IMService.rejoinFinishAction));
    }
  }

  /**
   * Keeps other apps from delivering broadcasts to these receivers.
   */
  private void registerAppReceiver(BroadcastReceiver broadcastReceiver, IntentFilter filter) {
    UiHelper.registerAppReceiver(this, broadcastReceiver, filter);
  }

  /**
   * Reads sender, presence type and leave and finish flags. The type must name a Presence.Type
   * constant, because valueOf throws for any other value.
   */
  private void handlePresenceStatus(Intent intent) {
    String from = intent.getExtras().getString("from");
    String type = intent.getExtras().getString("type");
    boolean leave = intent.getExtras().getBoolean("isLeave");
    boolean finish = intent.getExtras().getBoolean("finish");
    String partnerId = ChatUtils.getShortName(from);
    DebugLog.logGroupChat("SCREENCHAT @receivePresenceStatus  with (from,type,isLeave,finish,partnerId) = " + from + "," + type
        + "," + leave + "," + finish + "," + partnerId);
    Presence.Type presType = Presence.Type.valueOf(type);
    // A subscribe presence whose sender starts with this room's JID opens the friend request
    // dialog.
    if (from.startsWith(chatSession.getRoomJid()) && presType == Presence.Type.subscribe) {
      this.showFriendRequestDialog(true);
    }

    // The short name of the sender is compared with the room JID; on a leave the panel refreshes,
    // and the screen closes when finish is set.
    if (partnerId.equals(chatSession.getRoomJid()) && leave) {
      refreshChatInfo();
      if (finish) {
        finish();
      }
    }
  }

  private void handleConnectionIntent(Intent intent) {
    handleConnectionState(intent.getStringExtra("state"));
  }

  /**
   * Maps a state string to the banner: available hides it, connecting shows yellow, connected
   * shows green and hides after 2000 ms, and a failed connection or no network shows red. The
   * three non-connected states call chatAdapter.clearHistory, the others only refresh rows.
   * Unknown states change nothing.
   */
  private void handleConnectionState(String connectionState) {
    XmppLogger.log(logTag, "@CONNECTION STATE >> handleConnectionState >> state = " + connectionState.toUpperCase());
    if ("available".equals(connectionState)) {
      this.connectionStatusText.setVisibility(View.GONE);
      if (chatAdapter != null) {
        chatAdapter.notifyDataSetChanged();
      }
    } else if ("state_connecting".equals(connectionState)) {
      if (this.connectionStatusText.getVisibility() == View.GONE) {
        this.connectionStatusText.setVisibility(View.VISIBLE);
      }
      this.connectionStatusText.setText(R.string.text_connecting);
      this.connectionStatusText.setBackgroundColor(Color.rgb(255, 204, 0));
      this.connectionStatusText.setTextColor(Color.WHITE);
      if (chatAdapter != null) {
        chatAdapter.clearHistory();
      }
    } else if ("state_connecting_nok".equals(connectionState)) {
      if (this.connectionStatusText.getVisibility() == View.GONE) {
        this.connectionStatusText.setVisibility(View.VISIBLE);
      }
      this.connectionStatusText.setText(R.string.disconnected);
      this.connectionStatusText.setBackgroundColor(Color.RED);
      this.connectionStatusText.setTextColor(Color.BLACK);
      if (chatAdapter != null) {
        chatAdapter.clearHistory();
      }
    } else if ("state_connected".equals(connectionState)) {
      if (this.connectionStatusText.getVisibility() == View.GONE) {
        this.connectionStatusText.setVisibility(View.VISIBLE);
      }
      this.connectionStatusText.setText(R.string.connected);
      this.connectionStatusText.setBackgroundColor(Color.GREEN);
      this.connectionStatusText.setTextColor(Color.WHITE);
      if (chatAdapter != null) {
        chatAdapter.notifyDataSetChanged();
      }
      // A one-shot Timer hides the connected banner after 2000 ms; the task cancels its own Timer
      // so the timer thread ends, and posts the hide to the UI thread.
      final Timer secTimer = new Timer();
      TimerTask secTask = new TimerTask() {
        @Override
        public void run() {
          secTimer.cancel();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              connectionStatusText.setVisibility(View.GONE);
            }
          });
        }
      };
      secTimer.schedule(secTask, 2000L);
    } else if ("state_connecting_no_network".equals(connectionState)) {
      if (this.connectionStatusText.getVisibility() == View.GONE) {
        this.connectionStatusText.setVisibility(View.VISIBLE);
      }
      this.connectionStatusText.setText(R.string.no_network_access);
      this.connectionStatusText.setBackgroundColor(Color.RED);
      this.connectionStatusText.setTextColor(Color.BLACK);
      if (chatAdapter != null) {
        chatAdapter.clearHistory();
      }
    }
  }

  /**
   * Offline messages are ignored, and so are messages whose sender ChatUtils.isCurrentUser
   * rejects.
   */
  private void handlePttMessage(Intent intent) {
    if (intent.getBooleanExtra("offline", false)) {
      return;
    }
    String srcJid = intent.getStringExtra("from");
    String payload = intent.getStringExtra("body");
    if (!ChatUtils.isCurrentUser(srcJid)) {
      return;
    }
    // The command is the text before the first PTTConference separator; the room is the sender
    // with any resource after the slash removed.
    String command = payload.split(PTTConference.getSeparator())[0];
    String fromUser = StringParts.beforeSlash(srcJid);

    // INVITE, JOIN and PARTICIPANTS show the PTT banner and DISCARD hides it; commands for other
    // rooms are ignored.
    if (command != null && fromUser != null && fromUser.equals(chatSession.getRoomJid())) {
      if (command.equals(PTTConference.PTTCommand.INVITE.name())) {
        setPttInviteVisible(true);
      } else if (command.equals(PTTConference.PTTCommand.DISCARD.name())) {
        setPttInviteVisible(false);
      } else if (command.equals(PTTConference.PTTCommand.JOIN.name())
          || command.equals(PTTConference.PTTCommand.PARTICIPANTS.name())) {
        setPttInviteVisible(true);
      }
    }
  }

  /**
   * Clearing the field lets registerReceivers create and register a new receiver on the next
   * resume.
   */
  void unregisterChatReceiver() {
    if (receiver != null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
  }

  void unregisterGroupReceiver() {
    if (groupReceiver != null) {
      unregisterReceiver(groupReceiver);
      groupReceiver = null;
    }
  }

  /**
   * In simple mode, or before a session exists, no custom menu is inflated. Otherwise search mode
   * gets the search layout and arrows, and normal mode the panel button and call item.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (!EsfpProject.isSimpleMode()) {
      if (chatSession == null) {
        return super.onCreateOptionsMenu(menu);
      }

      MenuInflater inflater = getMenuInflater();
      if (searchMode) {
        inflater.inflate(R.menu.menu_screen_search, menu);
        // Sliding is disabled while searching.
        slidingMenu.setSlidingEnabled(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
          searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
          searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

          styleSearchView();

          // The search view opens already expanded. Collapsing it clears highlights and matches,
          // leaves search mode and rebuilds the normal menu.
          MenuItemCompat.expandActionView(searchItem);
          setupSearchListener();
          MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
              ScreenChat.this.clearAllHighlights();
              if (matchPositions != null) {
                matchPositions.clear();
              }
              searchMode = false;
              getActionBar().setDisplayShowHomeEnabled(true);
              invalidateOptionsMenu();
              return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
              return true;
            }
          });
        }
        downItem = menu.findItem(R.id.action_down);
        upItem = menu.findItem(R.id.action_up);

        setMenuIconColor(downItem, Color.WHITE);
        setMenuIconColor(upItem, Color.WHITE);
        setBottomBarHidden(true);
      } else {
        inflater.inflate(R.menu.menu_screen_chat, menu);
        MenuItem item = menu.findItem(R.id.menu1);
        // The panel button is a custom action view whose tvDot shows when RoomInfoCache flags the
        // room; tapping the notice row later clears that flag. Its click does what the menu1 case
        // does in onOptionsItemSelected.
        item.setActionView(R.layout.item_menu_badge);
        View badge = item.getActionView();
        if (badge != null) {
          unreadDot = badge.findViewById(R.id.tvDot);
          badge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (detailsLoaded) {
                hideKeyboard();
                slidingMenu.toggle();
              }
            }
          });
          boolean flag = RoomInfoCache.getInstance().getFlag(chatSession.getRoomJid());
          unreadDot.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        item.setIcon(R.drawable.ic_menu);

        // The call item is shown only for one-to-one chats while no call is active, tinted white.
        if (!isInCall() && !chatSession.isGroup()) {
          MenuItem voiceCallItem = menu.findItem(R.id.menuCall);
          voiceCallItem.setVisible(true);
          voiceCallItem.getIcon().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        setBottomBarHidden(false);
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  private void setMenuIconColor(MenuItem item, int color) {
    Drawable drawable = item.getIcon();
    if (drawable != null) {
      // mutate lets this drawable take its own colour filter instead of sharing it with other
      // users of the same resource.
      drawable.mutate();
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
  }

  /**
   * Returns true for every item, including ones not handled here.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Item id 0 asks for confirmation and then removes every event from the adapter.
    case 0:
      DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.confirm),
          getString(R.string.string_confirm_delete_all_message), getString(R.string.string_yes_dialog),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              chatAdapter.removeAllEvents();
            }
          }, getString(R.string.string_cancel), null);
      break;
    case R.id.menu1:
      if (detailsLoaded) {
        hideKeyboard();
        slidingMenu.toggle();
      }
      break;
    case android.R.id.home:
      // Going up dismisses the popup, finishes the screen and asks BurnManager to burn now, as
      // onBackPressed also does.
      inputPopup.dismiss();
      finish();
      BurnManager.getInstance().burnNow();
      break;
    case R.id.action_down:// search down
      this.navigateMatch(true);
      break;
    case R.id.action_up:// search up
      this.navigateMatch(false);
      break;
    case R.id.menuCall:
      startCallOrMeeting();
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Offers two call choices for the room's bare id. In expert mode both are video calls, the
   * second carrying an X-Expert extra of 1; otherwise the choice is audio or video.
   */
  private void showCallOptions() {
    if (EsfpProject.isExpertMode()) {
      String[] items = { getString(R.string.call_for_help), getString(R.string.call_to_help) };
      DialogHelper.showListDialog(activityContext, 0, getString(R.string.options), items,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case 0:
                CallManager.makeCall(ScreenChat.this, ChatUtils.getBareId(chatSession.getRoomJid()),
                    NgnMediaType.Video);
                break;
              case 1:
                Bundle extras = null;
                if (EsfpProject.isExpertMode()) {
                  extras = new Bundle();
                  extras.putString("X-Expert", "1");
                }
                CallManager.makeCallWithBundle(ScreenChat.this, ChatUtils.getBareId(chatSession.getRoomJid()),
                    NgnMediaType.Video, extras);
                break;
              default:
                break;
              }
            }
          });
    } else {
      String[] items = { getString(R.string.string_voice_call), getString(R.string.string_video_call) };
      DialogHelper.showListDialog(activityContext, 0, getString(R.string.options), items,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case 0:
                CallManager.makeCall(ScreenChat.this, ChatUtils.getBareId(chatSession.getRoomJid()),
                    NgnMediaType.Audio);
                break;
              case 1:
                CallManager.makeCall(ScreenChat.this, ChatUtils.getBareId(chatSession.getRoomJid()),
                    NgnMediaType.Video);
                break;
              default:
                break;
              }
            }
          });
    }
  }

  /**
   * Specific request codes are checked first: contact picks, forwards, participant changes and
   * contact exports (17). Any other RESULT_OK is either the preview result or an attachment whose
   * path comes from AttachmentPicker and goes through sendFile.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == contactRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        // Contact picks need the advanced version; without it only a toast is shown.
        if (!AppConfig.isAdvancedVersion()) {
          UiHelper.showToastById(this, R.string.string_need_advancedversion, Toast.LENGTH_SHORT);
          return;
        }
        ArrayList<String> phones = data.getExtras().getStringArrayList("selected_contacts");
        // A group invites the picked contacts; a one-to-one chat adds its own partner to the list
        // if missing and starts a new group with everyone.
        if (chatSession.isGroup()) {
          chatSession.inviteFriends((Collection) phones);
        } else {
          if (!phones.contains(ChatUtils.getBareId(chatSession.getRoomJid()))) {
            phones.add(ChatUtils.getBareId(chatSession.getRoomJid()));
          }
          startChat(this, phones);
        }
      }
    } else if (requestCode == forwardRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        // An empty chatId means contacts were picked, and they go to startGroupChat; otherwise the
        // event is forwarded straight to that room.
        String remoteParty = data.getExtras().getString("chatId", "");
        ArrayList<String> members = new ArrayList<String>();
        forwardMessage(remoteParty,
            TextUtils.isEmpty(remoteParty) ? data.getExtras().getStringArrayList("selected_contacts") : members,
            selectedEvent);
      }
    } else if (requestCode == ScreenChat.mcuRequestCode) {
      if (resultCode == Activity.RESULT_OK) {
        handleParticipantsPicked(data);
      }
    } else if (requestCode == 17) {
      if (resultCode == Activity.RESULT_OK) {
        ArrayList<String> paths = data.getExtras().getStringArrayList("selected_contacts");
        // Each picked contact is exported to a file and sent as type 17, which sendFile appends
        // directly. A failed export stops the loop with a toast, so later contacts are not sent.
        for (NgnContact contact : AppEngine.getInstance().getContactService().findContacts(paths)) {
          String path = mediaManager.exportContact(contact);
          if (TextUtils.isEmpty(path)) {
            Toast.makeText(activityContext, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT)
                .show();
            return;
          }
          sendFile(requestCode, path);
        }
      }
    } else if (resultCode == Activity.RESULT_OK) {
      if (requestCode == previewRequestCode) {
        String imagePath = data.getStringExtra("file_path");
        String address = data.getStringExtra("location");
        String comment = data.getStringExtra("caption");
        String fileMime = data.getStringExtra("mime");
        String imageThumbnail = data.getStringExtra("thumbnail");
        // A location from the preview is joined to the path after a <Location> tag, e.g. path p
        // and location L give "p<Location>L". The caption is trimmed, so the preview must return
        // one.
        appendMediaItem(!TextUtils.isEmpty(address) ? imagePath + "<Location>" + address : imagePath,
            comment.trim(), fileMime, imageThumbnail);
      } else {
        String path = mediaManager.getPathFromResult(requestCode, data);
        if (TextUtils.isEmpty(path)) {
          Toast.makeText(activityContext, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT)
              .show();
          return;
        }
        // Location results carry no file and skip the size check; any other file with no data is
        // refused with a toast.
        if (!path.contains("<Location>") && new File(path).length() <= 0L) {
          Toast.makeText(activityContext, R.string.warning_attach_file_no_data, Toast.LENGTH_SHORT).show();
          return;
        }
        sendFile(requestCode, path);
      }
    }
  }

  /**
   * Joins all address lines with ", " and appends the country, e.g. lines "A" and "B" with country
   * "C" give "A, B, C". It returns "" when nothing is found or the lookup throws.
   */
  private String geocodeAddress(String lat, String lon) {
    String result = "";
    try {
      Geocoder coder = new Geocoder(activityContext, Locale.getDefault());
      List<Address> address = coder.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
      if (address.size() > 0) {
        Address location = address.get(0);

        String country = location.getCountryName();
        result = location.getAddressLine(0);
        for (int i = 1; i <= location.getMaxAddressLineIndex(); i++) {
          result += ", " + location.getAddressLine(i);
        }

        if (!TextUtils.isEmpty(country)) {
          result += ", " + country;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  private void openVideoPreviewNoMime(int type, String data, String location) {
    openVideoPreview(type, data, location, null);
  }

  /**
   * Only type 20 passes a MIME type, and a location is added only when not null; the edited file
   * returns under the preview request code.
   */
  private void openVideoPreview(int type, String data, String location, String mime) {
    Intent intent = new Intent(this, ScreenVideoPreview.class);
    intent.putExtra("file_path", data);
    if (type == 20) {
      intent.putExtra("mime", mime);
    }
    if (location != null) {
      intent.putExtra("location", location);
    }
    startActivityForResult(intent, previewRequestCode);
  }

  /**
   * Nothing is sent for a type that fails isValidFileType. The result is either a direct media
   * event, a preview screen or, for a location, an address lookup whose callback sends the event.
   */
  private void sendFile(final int type, final String path) {
    if (!isValidFileType(true, type, path)) {
      return;
    }
    // Types 12, 15 and 19 are video picks and take the lower branch; every other type takes this
    // one.
    if (type != 15 && type != 12 && type != 19) {
      // For a location the part after the tag must be "lat,lng"; the address lookup is
      // asynchronous and sends the event from its callback.
      if (path.contains("<Location>")) {
        String location = path.substring(path.indexOf("<Location>") + "<Location>".length());
        String comment = path.substring(0, path.indexOf("<Location>"));
        if (!TextUtils.isEmpty(location)) {
          String taggedLocation = "<Location>" + location;
        }
        // Only a two-part string is looked up; anything else sends nothing.
        String[] arr = location.split(",");
        if (arr.length == 2) {
          LatLng point = new LatLng(Double.parseDouble(arr[0]), Double.parseDouble(arr[1]));
          CoordinateConverter.gcj02ToBd09LatLng(point);
          if (mapSource == LocationService.SourceService.Baidu) {
            reverseGeocodeLocation(point);
          } else if (mapSource == LocationService.SourceService.Google) {
            AsyncTaskUtil.executeParallel(new GeocodeTask(arr[0], arr[1]), new String[0]);
          }
        }
        return;
      }
      if (type == 17) {
        appendMediaItem(path, "", (String) null, (String) null);
        return;
      }
      // Size is in whole megabytes with 1000-based division, e.g. 25,600,000 bytes gives 25.
      final int size1 = (int) (new File(path).length() / 1000L / 1000L);
      final int mediaTypeCode = ChatUtils.getMediaTypeCode(path);
      final String fileMime = UiHelper.getMimeType(getActivity(), path);

      // Files over PushConfig.maxSize are refused with a dialog. Files over PushConfig.batchSize
      // need confirmation, and smaller ones go straight on.
      if (size1 > PushConfig.maxSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.string_send_very_large_video, Integer.valueOf(PushConfig.maxSize)))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.string_back), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
              }
            });
        builder.create().show();
      } else if (size1 > PushConfig.batchSize) {
        DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.confirm),
            getString(R.string.string_send_large_video, Integer.valueOf(PushConfig.batchSize)),
            getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  // On Yes, type 20 files whose media code is neither 2 nor 4 are sent as they
                  // are; the rest, and every other type, open the preview screen first.
                  if (type == 20) {
                    if (mediaTypeCode != 2 && mediaTypeCode != 4) {
                      appendMediaItem(path, "", fileMime, (String) null);
                    } else {
                      openVideoPreview(type, path, null, fileMime);
                    }
                  } else {
                    openVideoPreviewNoMime(type, path, null);
                  }
                }
              }
            }, getString(R.string.string_no_dialog), null);
      } else if (type == 20) {
        // Below the confirm limit, media codes 2 and 4 of type 20 open the preview with an empty
        // location; other codes are sent directly.
        if (mediaTypeCode != 2 && mediaTypeCode != 4) {
          appendMediaItem(path, "", fileMime, (String) null);
        } else {
          openVideoPreview(type, path, "", fileMime);
        }
      } else {
        openVideoPreviewNoMime(type, path, "");
      }
    } else {
      if (type == 19) {
        // reset the recorded video path
        AttachmentPicker.clearRecordedVideoPath();
      }
      // The video branch uses the same megabyte rule and size limits as above.
      final int size1 = (int) (new File(path).length() / 1000L / 1000L);
      final int mediaTypeCode = ChatUtils.getMediaTypeCode(path);
      final String fileMime = UiHelper.getMimeType(getApplicationContext(), path);

      if (size1 > PushConfig.maxSize) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.string_send_very_large_video, Integer.valueOf(PushConfig.maxSize)))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.string_back), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
              }
            });
        builder.create().show();
      } else if (size1 > PushConfig.batchSize) {
        DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.confirm),
            getString(R.string.string_send_large_video, Integer.valueOf(PushConfig.batchSize)),
            getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                  // On Yes, any media code other than 4 sends the file directly, while code 4
                  // opens the preview.
                  if (mediaTypeCode != 4) {
                    appendMediaItem(path, "", fileMime, (String) null);
                  } else {
                    openVideoPreviewNoMime(type, path, null);
                  }
                }
              }
            }, getString(R.string.string_no_dialog), null);
      } else if (mediaTypeCode != 4) {
        appendMediaItem(path, "", fileMime, (String) null);
      } else {
        openVideoPreviewNoMime(type, path, null);
      }
    }
  }

  /**
   * Types 12, 15 and 19 need a video and 11, 14 and 16 an image, with type 16 checked on the part
   * before the <Location> tag. Types 17 and 20 always pass, and any other type fails without a
   * dialog.
   */
  private boolean isValidFileType(boolean isShowDialog, int type, String filePath) {
    if (type == 12 || type == 15 || type == 19) {
      if (FileUtils.isVideo(filePath)) {
        return true;
      }
      if (isShowDialog) {
        showWrongFileTypeDialog(type);
      }
    } else if (type == 11 || type == 14 || type == 16) {
      String imagePath = filePath;
      if (type == 16) {
        imagePath = imagePath.substring(0, imagePath.indexOf("<Location>"));
      }
      if (FileUtils.isImage(imagePath)) {
        return true;
      }
      if (isShowDialog) {
        showWrongFileTypeDialog(type);
      }
    } else if (type == 17) {
      return true;
    } else if (type == 20) {
      return true;
    }
    return false;
  }

  /**
   * Names the expected kind in a warning; Yes reopens the matching picker, and for a location
   * first re-reads the map source from AttachmentPicker.useGoogleMaps.
   */
  private void showWrongFileTypeDialog(final int type) {
    String filetype = "";
    if (type == 12 || type == 15 || type == 19) {
      filetype = getString(R.string.text_video).toLowerCase();
    } else if (type == 11 || type == 14) {
      filetype = getString(R.string.text_photo).toLowerCase();
    } else if (type == 16) {
      filetype = getString(R.string.string_location).toLowerCase();
    }
    DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.string_warning),
        getString(R.string.pick_wrong_file_type, filetype), getString(R.string.string_yes_dialog),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              switch (type) {
              case 11:
                mediaManager.pickImage();
                break;
              case 12:
                mediaManager.pickVideo();
                break;
              case 14:
                mediaManager.captureImage();
                break;
              case 15:
              case 19:
                mediaManager.recordVideo();
                break;
              case 16:
                mapSource = AttachmentPicker.useGoogleMaps ? LocationService.SourceService.Google
                    : LocationService.SourceService.Baidu;
                mediaManager.openMapTrack(mapSource);
                break;
              default:
                break;
              }
            }
          }
        }, getString(R.string.string_no_dialog), null);
  }

  /**
   * Collects adapter indices of rows whose content is type 0 and contains the query, ignoring
   * case; e.g. "Hello" matches query "ell" or "ELL".
   */
  private void searchMessages(String query) {
    ArrayList<Integer> matches = new ArrayList<Integer>();
    List<NgnHistorySMSEvent> events = chatAdapter.getEvents();
    for (int i = 0; i < events.size(); i++) {
      String content = events.get(i).getContent();
      if (contentProcessor.detectContentType(content) == 0 && content.toLowerCase().contains(query.toLowerCase())) {
        matches.add(Integer.valueOf(i));
      }
    }
    matchPositions = null;
    matchPositions = matches;
  }

  /**
   * item.position is the code added in initActionMenu or elsewhere; unknown codes do nothing.
   * Positions 19 and 22 open the contact picker with request codes 17 and contactRequestCode.
   */
  @Override
  public void onMenuItemClick(MenuPagerAdapter.ActionItem item) {
    reloadPending = true;
    switch (item.position) {
    case 12:
      mediaManager.pickImage();
      break;
    case 13:
      mediaManager.pickVideo();
      break;
    case 14:
      mediaManager.captureImage();
      break;
    case 15:
      inputPopup.showEmojiPage();
      break;
    case 16:
      inputPopup.dismiss();
      mapSource = AttachmentPicker.useGoogleMaps ? LocationService.SourceService.Google
          : LocationService.SourceService.Baidu;
      mediaManager.openMapTrack(mapSource);
      break;
    case 17:
      mediaManager.pickFile();
      break;
    case 18:
      startCallOrMeeting();
      break;
    case 19:
      inputPopup.dismiss();
      Intent contactIntent = new Intent(getApplicationContext(), ScreenContactPicker.class);
      contactIntent.putExtra("multiple", true);
      startActivityForResult(contactIntent, 17);
      break;
    case 20:
      inputPopup.dismiss();
      ScreenUserAddContact.start(this, ChatUtils.getBareId(chatSession.getRoomJid()));
      break;
    case 21:
      joinPttConference(CallManager.getActiveSession());
      break;
    case 22:
      Intent pttIntent = new Intent(getApplicationContext(), ScreenContactPicker.class);
      pttIntent.putExtra("multiple", true);
      startActivityForResult(pttIntent, contactRequestCode);
      break;
    case 23:
      ScreenScheduleChat.start(this, ChatUtils.getBareId(chatSession.getRoomJid()));
      break;
    default:
      break;
    }
  }

  /**
   * The min and max calls handle a backwards selection, e.g. start 5 and end 2 replace characters
   * 2 to 5 with the emoticon text; with no selection it is inserted at the cursor.
   */
  @Override
  public void onEmoticonSelected(Integer id) {
    int start = messageInput.getSelectionStart();
    int end = messageInput.getSelectionEnd();
    String word = EmoticonSpans.findEmoticon(id);
    messageInput.getText().replace(Math.min(start, end), Math.max(start, end), word, 0, word.length());
  }

  /**
   * A group starts an MCU meeting with its participant contacts, or shows a notice when MCU is not
   * enabled; a one-to-one chat offers the call options dialog.
   */
  private void startCallOrMeeting() {
    if (chatSession.isGroup()) {
      if (!AppConfig.isMcuEnabled()) {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.warn_mcu_trial)
            .setNegativeButton(android.R.string.ok, null).show();
        return;
      }
      MCUMeeting meeting = MCUMeeting.createStartNowMeeting();

      MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();
      for (NgnContact contact : chatSession.getParticipantContacts()) {
        participantList.addParticipant(new MCUMeetingParticipant(contact));
      }
      meeting.setParticipantList(participantList);

      MCUMeetingTask task = new MCUMeetingTask(getActivity());
      task.setFinishOnError(false);
      task.setMeeting(meeting);
      task.execute();
      // ScreenAV.pendingChatId is set to this room after the meeting task starts.
      ScreenAV.pendingChatId = chatSession.getRoomJid();
    } else {
      showCallOptions();
    }
  }

  @Override
  public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
    // On success the content is the <Location> tag followed by "latitude,longitude", and the
    // address becomes the caption.
    if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
      String location = "<Location>" + result.getLocation().latitude + "," + result.getLocation().longitude;
      // Runs of whitespace collapse to one space, e.g. "A  \n B" becomes "A B"; an empty address
      // sends nothing.
      String address = result.getAddress().replaceAll("\\s+", " ").trim();
      if (!TextUtils.isEmpty(address)) {
        appendMediaItem(location, address, (String) null, (String) null);
      }
      return;
    }
    DebugLog.logGroupChat("BAIDUMAPTRACK @onGetReverseGeoCodeResult FAIL " + result.error.name());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Receivers and the history observer are set up before the list is built, so no change
    // reported during this resume is missed.
    registerReceivers();

    paused = false;
    MessageHistory.pendingJid = chatSession.getRoomJid();

    XmppLogger.log(logTag, "@CONNECTION STATE >> onResume >> isNetworkAvailable = "
        + NetworkUtils.isNetworkAvailableWithToast(activityContext, false));
    // SIP rooms read SipService and other rooms read IMService's static flags. When neither
    // connected nor connecting is reported, the banner is left as it was.
    if (NetworkUtils.isNetworkAvailableWithToast(activityContext, false)) {
      XmppLogger.log(logTag, ">>>>> onResume >> isSipChat = " + this.isSipChat());
      if (this.isSipChat()) {
        SipService sipService = AppEngine.getInstance().getSipService();
        XmppLogger.log(logTag, ">>>>>>>>>> isSipRegistered" + sipService.isRegistered());
        if (sipService.isRegistered()) {
          handleConnectionState("available");
        } else if (sipService.getConnectionState() == NgnSipSession.ConnectionState.CONNECTING) {
          handleConnectionState("state_connecting");
        }
      } else {
        XmppLogger.log(logTag, ">>>>>>>>>> IMservice(connected,connecting) = " + IMService.chatConnected + ","
            + IMService.isConnecting);
        if (IMService.chatConnected) {
          handleConnectionState("available");
        } else if (IMService.isConnecting) {
          handleConnectionState("state_connecting");
        }
      }
    } else {
      this.handleConnectionState("state_connecting_no_network");
    }

    chatHistoryStore.addObserver(this);
    chatHistoryStore.markConversationSeen(chatSession.getRoomJid());
    // Builds the list once after onCreate, then checks for a pending friend request.
    if (!reloadPending) {
      setupMessageList();
      reloadPending = true;
      checkFriendRequest();
    }

    if (chatAdapter != null) {
      chatAdapter.notifyDataSetChanged();
    }

    // A video recorded while the screen was away is handled like a type 19 result; sendFile then
    // clears the stored path.
    if (!TextUtils.isEmpty(AttachmentPicker.getRecordedVideoPath())) {
      onActivityResult(19, Activity.RESULT_OK, new Intent());
    }

    // One-to-one chats check the partner's availability on every resume.
    if (!chatSession.isGroup()) {
      AsyncTaskUtil.executeParallel(new ContactCheckTask(), new Void[0]);
    }

    if (contentProcessor == null) {
      contentProcessor = new MessageContentProcessor();
    }
    // Input is re-enabled with its hint on every resume, then turned off again below for session
    // status 301 or 307.
    this.updateSendButton();
    this.messageList.invalidateViews();
    messageInput.setFocusable(true);
    messageInput.setFocusableInTouchMode(true);
    messageInput.setFocusable(true);
    messageInput.setHint(getString(R.string.string_enter_here));
    messageInput.setEnabled(true);
    updatePttInviteBanner();

    int chatStatus = this.chatSession.getStatus();
    if (chatStatus == 301) {
      messageInput.setEnabled(false);
      messageInput.setHint("");
      this.chatSession.deactivate();
    } else if (chatStatus == 307) {
      messageInput.setEnabled(false);
      messageInput.setHint("");
      this.chatSession.deactivate();
    }
    // A stored draft overwrites the input field on each resume.
    String draft = this.chatHistoryStore.getDraft(chatSession.getRoomJid());
    if (!TextUtils.isEmpty(draft)) {
      messageInput.setText(draft);
    }
  }

  /**
   * Releases the adapter and session, marks the room seen, schedules auto-erase, stops playback
   * and recording, saves the draft and drops the per-visit receivers and observer.
   */
  @Override
  protected void onPause() {
    GroupChatSession.logBurn("ScreenChat onPause");

    paused = true;
    chatAdapter.release();
    setSoftInputVisible(messageInput, true);
    chatHistoryStore.markConversationSeen(chatSession.getRoomJid());
    startAutoErase();
    chatSession.release();

    MediaPlayer player = chatAdapter.getMediaPlayer();
    if (player != null && player.isPlaying()) {
      player.stop();
    }
    // A draft is stored only when the field has text.
    String text = messageInput.getText().toString();
    if (!TextUtils.isEmpty(text)) {
      chatHistoryStore.putDraft(chatSession.getRoomJid(), text);
    }

    // Recorder errors are swallowed, and audioRecorder always ends null, so the next press builds
    // a new recorder.
    try {
      if (audioRecorder != null) {
        audioRecorder.stop(true);
        showRecordingDialog(activityContext, false);
      }
      recordingStep = AudioRecordingStep.Idle;
    } catch (Exception ex) {
    } finally {
      audioRecorder = null;
    }

    unregisterChatReceiver();
    unregisterGroupReceiver();
    inputPopup.dismiss();
    chatHistoryStore.deleteObserver(this);
    super.onPause();
  }

  /**
   * Releases what lives for the whole screen: the remaining observers, the group, presence and
   * finish receivers, the subject listener and the GeoCoder.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (chatSession != null) {
      XmppLogger.log(logTag, "ScreenChat onDestroy with " + chatSession.getRoomJid());
    }
    CallStateNotifier.getInstance().deleteObserver(this);
    chatSettings.deleteObserver(this);
    chatHistoryStore.deleteObserver(this);
    if (groupReceiver != null) {
      unregisterReceiver(groupReceiver);
      groupReceiver = null;
    }
    if (chatSession != null && this.subjectListener != null && !this.isGroupNotInCall()) {
      chatSession.removeSubjectListener(this.subjectListener);
    }

    if (presenceReceiver != null) {
      unregisterReceiver(presenceReceiver);
      presenceReceiver = null;
    }

    if (finishReceiver != null) {
      unregisterReceiver(finishReceiver);
      finishReceiver = null;
    }

    // The static id is cleared without checking which instance set it.
    ScreenChat.currentPartnerId = null;
    geoCoder.destroy();
  }

  @Override
  public void onBackPressed() {
    // Back first closes the side panel if it is open, and only otherwise leaves the screen;
    // burnNow runs in both cases.
    inputPopup.dismiss();
    if (slidingMenu != null && slidingMenu.isMenuShowing()) {
      slidingMenu.toggle();
    } else {
      super.onBackPressed();
    }
    BurnManager.getInstance().burnNow();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The hardware menu key toggles the side panel and is always consumed.
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      if (slidingMenu != null) {
        slidingMenu.toggle();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * True whenever CallManager has an active session, whichever room it belongs to.
   */
  public boolean isInCall() {
    return CallManager.getActiveSession() != null;
  }

  public void forwardMessage(String room, List<String> members, NgnHistorySMSEvent event) {
    // The store observer is removed first, because this screen finishes right after opening the
    // target chat.
    chatHistoryStore.deleteObserver(this);
    if (TextUtils.isEmpty(room)) {
      startGroupChat(members, event);
    } else {
      startDirectChat(room, event);
    }
  }

  /**
   * Two or more ids start a new group, one id opens a direct chat with its user JID, and an empty
   * list opens nothing; the screen finishes in every case.
   */
  public void startGroupChat(List<String> dest, NgnHistorySMSEvent event) {
    if (dest.size() > 1) {
      openChat(this, dest, event);
    } else if (dest.size() == 1) {
      openChat(this, ChatUtils.toUserJid(dest.get(0)), event);
    }
    finish();
  }

  private void startDirectChat(String room, NgnHistorySMSEvent event) {
    openChat(this, room, event);
    finish();
  }

  /**
   * The listener runs when the task ends. A non-zero status replaces chatSession with one for
   * chatJid, fetches room info in the background for groups and then runs runPendingActions; a
   * zero status for a conference id shows a toast.
   */
  private ChatStartingTask createGroupChatLoader(Activity activity, String jid, String sipId) {
    final ChatStartingTask task = new ChatStartingTask(activity, jid);
    task.setListener(new ChatStartingTask.ChatCreateListener() {
      @Override
      public void onCreated(final String chatJid, int chatStatus) {
        DebugLog.logGroupChat("SCREENCHAT @getTask , chatJid = " + chatJid + ", code = " + chatStatus);
        if (chatStatus != 0) {
          chatSession = new GroupChatSession(chatJid);
          chatSession.setExtras(task.getExtras());
          if (chatAdapter != null) {
            chatAdapter.setAccountSource(chatSession);
          }

          // The room info fetch runs off the UI thread; runPendingActions runs in onPostExecute on
          // the UI thread, even if the fetch failed.
          AsyncTaskUtil.executeParallel(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
              if (chatSession.isGroup()) {
                try {
                  RoomInfoCache.getInstance().fetchRoomInfo(JidCreate.from(chatJid));
                } catch (XmppStringprepException e) {
                  e.printStackTrace();
                }
              }
              return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
              super.onPostExecute(result);
              ScreenChat.this.runPendingActions(chatJid);
            }
          }, new Void[0]);
        } else if (ChatEngine.isConferenceId(chatJid)) {
          Toast.makeText(AppConfig.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
        }
      }
    });
    return task;
  }

  /**
   * Hiding cancels the dialog only if it is showing, and clears recordingVisible so the ticker
   * stops. Showing resets the timer text, the cancel icon and both area flags.
   */
  void showRecordingDialog(Context context, boolean show) {
    if (!show) {
      if (recordingDialog != null && recordingDialog.isShowing()) {
        recordingDialog.cancel();
        recordingVisible = false;
      }
    } else {
      if (recordingDialog == null) {
        recordingDialog = new Dialog(context);
        recordingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        recordingDialog.setContentView(R.layout.dialog_message_audio_recording);
        recordingDialog.setCancelable(false);
        recordingDialog.setCanceledOnTouchOutside(false);
      }
      final TextView timeText = (TextView) recordingDialog.findViewById(R.id.txtTime);
      ImageView micImage = (ImageView) recordingDialog.findViewById(R.id.imgRecording);

      micImage.setBackgroundResource(R.drawable.audio_record_gif_image);
      AnimationDrawable frameAnimation = (AnimationDrawable) micImage.getBackground();
      frameAnimation.start();

      ImageView cancelImage = (ImageView) recordingDialog.findViewById(R.id.img_cancel_dialog);
      cancelImage.setVisibility(View.GONE);
      outsideRecordArea = true;
      insideRecordArea = false;

      timeText.setText("00:00");
      recordingSeconds = 0;
      recordingDialog.show();
      recordingVisible = true;
      final Handler handler = new Handler();
      // Each tick adds one second and reposts itself while recordingVisible is true; after a hide
      // the next tick removes itself. Example: showing for 3.5 seconds displays 00:03.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (recordingVisible) {
            recordingSeconds++;
            timeText.setText(DateTimeUtils.formatDuration(recordingSeconds));
            handler.postDelayed(this, 1000L);
          } else {
            handler.removeCallbacks(this);
          }
        }
      }, 1000L);
    }
  }

  /**
   * The rectangle is the dialog's decor size centred on the screen. Example: screen 1080 by 1920
   * and decor 600 by 400 give (240,760) to (840,1160). With no dialog the answer is false.
   */
  private boolean isInsideRecordingDialog(int xPos, int yPos) {
    if (recordingDialog != null) {
      View view = recordingDialog.getWindow().getDecorView();
      Rect rec = new Rect((screenWidth - view.getRight()) / 2, (screenHeight - view.getBottom()) / 2,
          (screenWidth + view.getRight()) / 2, (screenHeight + view.getBottom()) / 2);
      return rec.contains(xPos, yPos);
    }
    return false;
  }

  public static String getCurrentPartnerId() {
    return currentPartnerId;
  }

  /**
   * Cancel upload appears only for the event being uploaded, copy only for imType 0 and 1, and
   * media view only when media grouping is on. Failed or cancelled events offer resend when
   * outgoing or retry download when incoming.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    menu.clear();
    menu.setHeaderTitle(getString(R.string.options));
    if (chatAdapter.getUploadingEvent() != null
        && chatAdapter.getUploadingEvent().getUniqueId().equals(selectedEvent.getUniqueId())) {
      menu.add(0, -1, 0, getString(R.string.cancel_upload));
    }
    if (selectedEvent.getImType() == 1 || selectedEvent.getImType() == 0) {
      menu.add(0, 0, 0, getString(R.string.copy));
    }
    menu.add(0, 1, 0, getString(R.string.forward));
    menu.add(0, 2, 0, getString(R.string.string_delete));
    if (ChatEngine.isMediaGrouping()) {
      menu.add(0, 4, 0, getString(R.string.view_media_files));
    }
    if (selectedEvent.getStatus() == NgnHistoryEvent.StatusType.Failed
        || selectedEvent.getStatus() == NgnHistoryEvent.StatusType.Cancelled) {
      if (MessageViewHolder.isOutgoing(selectedEvent)) {
        menu.add(0, 11, 0, getString(R.string.resend));
      } else {
        menu.add(0, 12, 0, getString(R.string.retry_download));
      }
    }
    // Scheduled events still outgoing can be unscheduled; this item is in menu group 1.
    if (MessageViewHolder.isScheduled(selectedEvent)
        && selectedEvent.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
      menu.add(1, 5, 0, getString(R.string.cancel_scheduling));
    }
  }

  /**
   * Item ids match those added in onCreateContextMenu, and all act on selectedEvent.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case -1:
      Toast.makeText(activityContext, "Cancel Upload", Toast.LENGTH_SHORT).show();
      chatAdapter.cancelUpload(selectedEvent);
      // A cancelled upload is marked Cancelled with upload percent -1, then replaced in the
      // adapter and saved to the store.
      selectedEvent.setStatus(NgnHistoryEvent.StatusType.Cancelled);
      selectedEvent.setUploadPercent(-1);
      chatAdapter.replaceEvent(selectedEvent);
      MessageHistory.getInstance().updateMessage(selectedEvent);
      chatAdapter.notifyDataSetChanged();
      break;
    case 0:
      ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      clipboard.setText(selectedEvent.getContent());
      Toast.makeText(activityContext, getString(R.string.message_copied_to_clipboard), Toast.LENGTH_SHORT).show();
      break;
    case 1:
      Intent intent = new Intent(this, ScreenForwardMessage.class);
      intent.putExtra("multiple", true);
      intent.putExtra("KEY_MY_GROUP_ID_WHEN_FORWARDING", selectedEvent.getRemoteParty());
      startActivityForResult(intent, forwardRequestCode);
      break;
    case 2:
      // Deleting cancels any upload, removes the row, clears the adapter's uploading flag and
      // deletes the message from the store.
      chatAdapter.cancelUpload(selectedEvent);
      chatAdapter.removeEvent(selectedEvent);
      chatAdapter.uploading = false;
      MessageHistory.getInstance().deleteMessage(selectedEvent);
      break;
    case 3:
      showShareDialog();
      break;
    case 4:
      // The event list is handed to ScreenMMMessages through a static field before it starts,
      // filtered there by the sender extra.
      ScreenMMMessages.historyEvents = chatAdapter.getEvents();
      Intent filterIntent = new Intent(this, ScreenMMMessages.class);
      filterIntent.putExtra("sender", selectedEvent.getSender());
      startActivity(filterIntent);
      break;
    case 5:
      Set<String> ids = new TreeSet<String>();
      ids.add(selectedEvent.getUniqueId());

      ScreenScheduledEventExplorer.DeleteMessagesTask task = new ScreenScheduledEventExplorer.DeleteMessagesTask(
          this, ids);
      // After the delete task ends, the message is cancelled in the store by the id of
      // selectedEvent as it is then.
      task.setOnFinished(new Runnable() {
        @Override
        public void run() {
          chatHistoryStore.cancelMessage(ScreenChat.selectedEvent.getUniqueId());
          Toast.makeText(activityContext, getString(R.string.scheduled_message_cancelled), Toast.LENGTH_SHORT)
              .show();
        }
      });
      task.execute();
      break;
    case 11:
      // Resend and retry return at once; every path returns true.
      chatAdapter.resendEvent(selectedEvent);
      return true;
    case 12:
      chatAdapter.downloadEvent(selectedEvent);
      return true;
    default:
      return true;
    }
    return true;
  }

  /**
   * Email is always offered; SMS is offered unless imType is 2, 4 or 5. Email attaches the local
   * file when it exists and can be read.
   */
  void showShareDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(R.drawable.menu_share);
    builder.setTitle(getString(R.string.share_via));
    final List<Pair<String, String>> shareItems = new ArrayList<Pair<String, String>>();
    shareItems.add(new Pair<String, String>("email", getString(R.string.string_send_email)));
    if (selectedEvent.getImType() != 4 && selectedEvent.getImType() != 2 && selectedEvent.getImType() != 5) {
      shareItems.add(new Pair<String, String>("sms", getString(R.string.string_sms)));
    }
    final LayoutInflater inflater = getLayoutInflater();
    final BaseAdapter adapter = new BaseAdapter() {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
          convertView = inflater.inflate(R.layout.view_action_item, null);
        Pair<String, String> item = shareItems.get(position);
        ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
        if (item.first.toString().equals("email")) {
          iv.setImageResource(R.drawable.ic_email);
        } else if (item.first.toString().equals("sms")) {
          iv.setImageResource(R.drawable.sms);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.tv);
        textView.setText(item.second.toString());
        return convertView;
      }

      @Override
      public Object getItem(int position) {
        return shareItems.get(position);
      }

      @Override
      public int getCount() {
        return shareItems.size();
      }

      @Override
      public long getItemId(int position) {
        return position;
      }
    };

    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Pair<String, String> item = (Pair<String, String>) adapter.getItem(which);
        String action = item.first.toString();
        Intent intent;
        if (action.equals("sms")) {
          // The SMS app receives the message text as sms_body; a missing app is caught and only
          // logged.
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
          intent.putExtra("sms_body", selectedEvent.getContent());
          try {
            startActivity(intent);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (action.equals("email")) {
          intent = new Intent(Intent.ACTION_SENDTO);
          intent.setType("message/rfc822");
          intent.putExtra(Intent.EXTRA_SUBJECT, "");
          intent.putExtra(Intent.EXTRA_TEXT, selectedEvent.getContent());
          if (!StringUtils2.isEmpty(selectedEvent.getLocalPath())) {
            File f = new File(selectedEvent.getLocalPath());
            if (f.exists() && f.canRead()) {
              intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
            }
          }
          intent.setData(Uri.parse("mailto:"));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(Intent.createChooser(intent, getString(R.string.string_choose_email_client)));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    });
    builder.show();
  }

  /**
   * Only one-to-one chats with a pending request stored in ManageNotifier show the dialog.
   */
  private void checkFriendRequest() {
    ManageNotifier notifier = ManageNotifier.getInstance();
    if (!chatSession.isGroup() && notifier.hasPendingRequest(chatSession.getRoomJid())) {
      showFriendRequestDialog(true);
    }
  }

  /**
   * Yes adds the partner to the localized Friends group through GroupTask, updating the friend
   * list name on success, and sends an accepting FriendRequestEvent. No clears the request and
   * sends a refusing one.
   */
  private void showFriendRequestDialog(boolean show) {
    if (!show) {
      return;
    }
    final String partnerId = ChatUtils.getBareId(chatSession.getRoomJid());
    String displayName = AppEngine.getInstance().getContactService().getContactByNumber(partnerId).getDisplayName();
    final Context context = AppConfig.getContext();
    DialogHelper.showTwoButtonDialog(activityContext, 0, context.getString(R.string.friend_request),
        context.getString(R.string.friend_request_dialog_message, displayName),
        context.getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // If the IM service is not ready, Yes does nothing and the request stays pending.
            if (!IMService.isReady()) {
              return;
            }
            GroupTask task = new GroupTask(context, 1);
            task.setShowProgress(false);
            task.setCallback(new GroupTask.Callback2() {
              @Override
              public void onSuccess(Object result) {
                if (result != null) {
                  NgnContact contact = (NgnContact) result;
                  AppEngine.getInstance().getFriendList().updateName(contact.getSipId(), contact.getDisplayName());
                }
              }

              @Override
              public void onFailure() {
              }
            });
            Bundle extCapArg = new Bundle();
            extCapArg.putString("contact_id", partnerId);
            extCapArg.putString("contact_group", ContactGroupManager.localizeGroupName("Friends"));
            task.setExtras(extCapArg);
            task.execute(new String[0]);
            ManageNotifier.getInstance().clearRequest(chatSession.getRoomJid());
            chatSession.sendPayload(new FriendRequestEvent(chatSession.getRoomJid(), true));
          }
        }, context.getString(R.string.string_no_dialog), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            ManageNotifier.getInstance().clearRequest(chatSession.getRoomJid());
            chatSession.sendPayload(new FriendRequestEvent(chatSession.getRoomJid(), false));
          }
        });
  }

  /**
   * The banner is shown when MCUKeyValueStore has a value for the room without its resource or the
   * session reports a PTT conference, and hidden otherwise.
   */
  private void updatePttInviteBanner() {
    String store = MCUKeyValueStore.getInstance().get(StringParts.beforeSlash(chatSession.getRoomJid()));
    if (!StringUtils2.isEmpty(store)) {
      setPttInviteVisible(true);
    } else if (this.chatSession.hasPttConference()) {
      setPttInviteVisible(true);
    } else {
      setPttInviteVisible(false);
    }
  }

  /**
   * While shown, the text reads that a conference is ongoing unless the active session's
   * conference id contains this room's id. The click joins with the session found when the banner
   * was shown.
   */
  private void setPttInviteVisible(boolean visible) {
    LinearLayout pttInviteLayout = (LinearLayout) findViewById(R.id.screen_chat_layout_pttinvite);
    if (!visible) {
      pttInviteLayout.setVisibility(View.GONE);
    } else {
      pttInviteLayout.setVisibility(View.VISIBLE);
      TextView pttInviteText = (TextView) pttInviteLayout.findViewById(R.id.screen_chat_tv_ptt_invite);
      final MeetingSession session = CallManager.getActiveSession();
      if (session != null) {
        boolean belongToCurrentChat = false;
        if (session.isRemoteSet()) {
          String currConfId = session.getConferenceId();
          if (currConfId != null && currConfId.contains(StringParts.stripDomain(chatSession.getRoomJid()))) {
            belongToCurrentChat = true;
          }
        }
        if (!belongToCurrentChat) {
          pttInviteText.setText(R.string.ptt_conference_ongoing);
        }
      } else {
        pttInviteText.setText(R.string.ptt_conference_ongoing);
      }
      pttInviteText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ScreenChat.this.joinPttConference(session);
        }
      });
    }
  }

  /**
   * Without network any given session is hung up and nothing else happens. An active session for
   * this room's conference is resumed, another active session gives a toast, and with none a new
   * PTT conference starts.
   */
  private void joinPttConference(MeetingSession session) {
    if (!NetworkUtils.isNetworkAvailable(AppConfig.getContext())) {
      if (session != null) {
        session.hangup();
      }
      return;
    }

    if (session != null && session.isActive()) {
      boolean isConf = session.isRemoteSet();
      boolean haveCall = true;
      if (isConf) {
        String currConfId = session.getConferenceId();
        if (currConfId != null && currConfId.contains(StringParts.stripDomain(chatSession.getRoomJid()))) {
          CallManager.resumeOngoingCall(this, false);
          haveCall = false;
        }
      }

      if (haveCall) {
        Toast.makeText(activityContext, R.string.have_pending_session, Toast.LENGTH_SHORT).show();
      }
    } else {
      ScreenAV.startPttConference(this, new PTTConference(ChatUtils.toDisplayName(chatSession.getRoomJid())));
    }
  }

  /**
   * CallStateNotifier data closes the screen when a call for this room terminates. ChatSettings
   * data updates the burn box and notice, an Integer count toggles the PTT banner, and other
   * Bundles add, update or delete rows.
   */
  @Override
  public void update(Observable observable, Object data) {
    GroupChatSession.logBurn("SCREEN_CHAT update() from: " + observable.getClass().getName());

    if (data instanceof Bundle) {
      GroupChatSession.logBurn("SCREEN_CHAT update() Bundle = " + ChatUtils.bundleToJson((Bundle) data));
    }
    if (observable instanceof CallStateNotifier) {
      Bundle callData = (Bundle) data;
      if (callData == null) {
        return;
      }
      // STATE must name an NgnInviteEventTypes constant; a missing MEETING_ID falls back to the
      // user part of REMOTE_PARTY.
      NgnInviteEventTypes event = NgnInviteEventTypes.valueOf(callData.getString("STATE"));
      String callId = callData.getString("MEETING_ID");
      String remoteParty = callData.getString("REMOTE_PARTY");
      if (TextUtils.isEmpty(callId)) {
        callId = IdentityUtils.getUserPart(remoteParty);
      }
      String currentId = !chatSession.isGroup() ? StringParts.stripDomain(chatSession.getRoomJid())
          : StringParts.stripDomain(chatSession.getRoomJid());

      // The match ignores case; e.g. a terminated call with id "Room1" closes a chat whose id
      // without domain is "room1".
      if (event == NgnInviteEventTypes.TERMINATED && callId.equalsIgnoreCase(currentId)) {
        finish();
      }
    } else if (observable instanceof ChatSettings) {
      Bundle bundle = (Bundle) data;
      final String jid = bundle.getString("jid");

      GroupChatSession.logBurn("BURN jid = " + jid);
      this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The burn box is updated only for this room's jid, on the UI thread.
          GroupChatSession.logBurn("BURN jid now on UI = " + chatSettings.isBurn(jid));
          if (chatSession.getRoomJid().equals(jid)) {
            burnCheckBox.setChecked(chatSettings.isBurn(jid));
          }
        }
      });
      handleSettingsChange(bundle);
    } else if (data != null) {
      if (data instanceof Integer) {
        Integer count = (Integer) data;
        if (count != null && count.intValue() > 0) {
          setPttInviteVisible(true);
        } else {
          setPttInviteVisible(false);
        }
        return;
      }
      Bundle bundle = (Bundle) data;
      GroupChatSession.logBurn("SCREEN_CHAT check key: add=" + bundle.containsKey("add") + ", update="
          + bundle.containsKey("update") + ", delete=" + bundle.containsKey("delete"));
      if (bundle.containsKey("add")) {
        final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("add");
        GroupChatSession.logBurn("SCREEN_CHAT receeived: " + event.getMessageInDetails());

        ((Activity) (activityContext)).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (event.getRemoteParty().equalsIgnoreCase(chatSession.getRoomJid())) {
              // Rows for other rooms are never added. For rows that are neither imType 9 nor 7,
              // the room is marked seen unless the screen is finishing or a meeting session is
              // pending.
              if (event.getImType() != 9 && event.getImType() != 7) {
                addMessageToList(event);
                boolean finishing = isFinishing();
                MeetingSession session = MeetingSession.findPendingSession();
                if (!finishing && session == null) {
                  MessageHistory.getInstance().markConversationSeen(event.getRemoteParty());
                }
              } else {
                addMessageToList(event);
              }
            }

            // The new-message bar appears only when the list is not at its end and the event is
            // for the current static partner.
            if (!atBottom && event.getRemoteParty().equals(getCurrentPartnerId())) {
              newMessageText.setVisibility(View.VISIBLE);
              ((View) (newMessageText.getParent())).setVisibility(View.VISIBLE);
            }
          }
        });
      } else if (bundle.containsKey("update")) {
        final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("update");
        ((Activity) (activityContext)).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (event.getRemoteParty().equalsIgnoreCase(chatSession.getRoomJid())) {
              updateMessageInList(event);
            }
          }
        });
      } else if (bundle.containsKey("delete")) {
        final NgnHistorySMSEvent event = (NgnHistorySMSEvent) bundle.getSerializable("delete");
        ((Activity) (activityContext)).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (chatAdapter != null) {
              chatAdapter.removeEvent(event);
            }
          }
        });
      }
    }
  }

  /**
   * Only a changenotice action for this room updates the notice text; the action must not be null,
   * since the switch on a String throws for null.
   */
  private void handleSettingsChange(Bundle bundle) {
    if (bundle.getString("jid").equals(chatSession.getRoomJid())) {
      String action = bundle.getString("action");
      boolean shouldProcess = false;

      switch (action) {
      case "changenotice":
        shouldProcess = true;
        break;
      default:
        break;
      }

      if (shouldProcess) {
        final String notice = bundle.getString("notice");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            noticeText.setText(notice);
          }
        });
      }
    }
  }

  /**
   * With auto-erase on, the adapter's current events are handed to AutoEraseScheduler.
   */
  public void startAutoErase() {
    if (ChatEngine.isAutoErase()) {
      AutoEraseScheduler.getInstance().schedule(new AutoEraseTask(chatAdapter.getEvents()));
      chatAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The field is updated only when changeSubject succeeds; otherwise a toast reports the failure.
   */
  private void changeGroupTitle(final String title) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (chatSession.changeSubject(title)) {
          titleInput.setText(title);
          // scroll back up to the top of the settings panel
          scrollSettingsPanel(false);
        } else {
          Toast.makeText(AppConfig.getContext(), R.string.title_change_failed, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * The scroll waits 300 ms so it runs after the panel has been laid out.
   */
  private void scrollSettingsPanel(final boolean toBottom) {
    detailsScroll.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!toBottom)
          detailsScroll.fullScroll(View.FOCUS_UP);
        else
          detailsScroll.fullScroll(View.FOCUS_DOWN);
      }
    }, 300L);
  }

  /**
   * An empty query returns false and leaves the previous matches and highlights as they were;
   * submit is not handled.
   */
  private void setupSearchListener() {
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
          return false;
        }
        if (newText.length() > 0) {
          searchQuery = newText;
          searchHandler.removeCallbacks(searchRunnable);
          searchHandler.postDelayed(searchRunnable, searchDelayMillis);
        }
        return true;
      }

      @Override
      public boolean onQueryTextSubmit(String query) {
        return false;
      }
    });
  }

  /**
   * Looks up platform SearchView parts by resource name; each is styled only if found, since
   * getIdentifier returns 0 for a missing name.
   */
  private void styleSearchView() {
    int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
    View searchPlateView = searchView.findViewById(searchPlateId);
    if (searchPlateView != null) {
      searchPlateView.setBackgroundResource(R.drawable.background_searchview);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) searchPlateView.getLayoutParams();
      lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
      searchPlateView.setLayoutParams(lp);
    }
    int searchSrcTextId = getResources().getIdentifier("android:id/search_src_text", null, null);
    EditText searchEditText = (EditText) searchView.findViewById(searchSrcTextId);
    if (searchEditText != null) {
      searchEditText.setTextColor(Color.BLACK);
      searchEditText.setHintTextColor(Color.LTGRAY);
    }
    int searchCloseBtnId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null,
        null);
    ImageView closeButton = (ImageView) searchView.findViewById(searchCloseBtnId);
    if (closeButton != null) {
      closeButton.setColorFilter(getResources().getColor(R.color.app_main_color), PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Moves one match up or down and stops at the ends without wrapping. Example: three matches and
   * searchIndex 2 pressing down does nothing, pressing up goes to index 1. A single match is
   * rescrolled to.
   */
  private void navigateMatch(final boolean down) {
    if (matchPositions == null || matchPositions.size() <= 0)
      return;

    if (this.searchIndex < 0 || this.searchIndex > this.matchPositions.size() - 1)
      return;
    messageList.post(new Runnable() {
      @Override
      public void run() {
        if (matchPositions.size() == 1) {
          scrollToMatch(matchPositions.get(0).intValue(), getFirstVisiblePosition(), getLastVisiblePosition());
          return;
        }

        if (!down) {
          if (searchIndex == 0) {
            return;
          }
          searchIndex--;
        } else {
          if (searchIndex == (matchPositions.size() - 1)) {
            return;
          }
          searchIndex++;
        }
        scrollToMatch(matchPositions.get(searchIndex).intValue(), getFirstVisiblePosition(),
            getLastVisiblePosition());
      }
    });
  }

  /**
   * For a group, the picker is preloaded with participant contacts that have a key and returns
   * under mcuRequestCode. A one-to-one chat uses contactRequestCode instead, which starts a group
   * from the picks.
   */
  private void pickParticipants(List<MCUMeetingParticipant> participants) {
    Intent intent = new Intent(getApplicationContext(), ScreenContactPicker.class);
    if (chatSession.isGroup()) {
      intent.putExtra("multiple", true);
      ArrayList<String> members = new ArrayList<String>();
      List<NgnContact> list = new ArrayList<NgnContact>();
      if (participants != null && !participants.isEmpty()) {
        for (MCUMeetingParticipant p : participants) {
          members.add(p.getContact().getKey());
          if (!TextUtils.isEmpty(p.getContact().getKey())) {
            list.add(p.getContact());
          }
        }
      }
      intent.putExtra("init_contacts", (Serializable) list);
      startActivityForResult(intent, ScreenChat.mcuRequestCode);
    } else {
      intent.putExtra("multiple", true);
      startActivityForResult(intent, contactRequestCode);
    }
  }

  /**
   * Passes the picked ids and the current grid contacts to inviteMembersAsync, which compares
   * them; nothing happens outside groups.
   */
  private void handleParticipantsPicked(Intent data) {
    ArrayList<String> modifiedParticipants = data.getExtras().getStringArrayList("selected_contacts");
    List<NgnContact> currentList = new ArrayList<NgnContact>();
    for (MCUMeetingParticipant p : participantAdapter.getParticipants()) {
      currentList.add(p.getContact());
    }
    if (chatSession.isGroup()) {
      chatSession.inviteMembersAsync(modifiedParticipants, currentList);
    }
  }

  /**
   * An active conference for this room is hung up before the dialog, so it ends even if the user
   * answers No. Yes removes all events and closes the screen.
   */
  private void leaveGroupChat() {
    final MeetingSession session = CallManager.getActiveSession();
    if (session != null && session.isRemoteSet()) {
      String confId = session.getConferenceId();
      if (confId != null && confId.contains(StringParts.stripDomain(chatSession.getRoomJid()))) {
        session.hangup();
      }
    }
    String title = getString(R.string.do_you_want_to_leave_chat);
    final boolean keepHistory = false;
    DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.confirm), title,
        getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (!keepHistory) {
              chatAdapter.removeAllEvents();
            }
            finish();
          }
        }, getString(R.string.string_no_dialog), null);
  }

  /**
   * With no rows only a toast is shown. On Yes, the last event with imType 7 or 9 is saved back
   * after clearing unless this is a group not in a call, and a group chat then closes.
   */
  private void confirmClearMessages() {
    if (chatAdapter.getCount() == 0) {
      Toast.makeText(getApplicationContext(), R.string.string_confirm_delete_all_messages_but_no_message,
          Toast.LENGTH_SHORT).show();
      return;
    }
    DialogHelper.showTwoButtonDialog(activityContext, 0, getString(R.string.confirm),
        getString(R.string.string_confirm_delete_all_message), getString(R.string.string_yes_dialog),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            NgnHistorySMSEvent e = findLastSystemEvent();
            chatAdapter.removeAllEvents();
            if (e != null && !isGroupNotInCall()) {
              MessageHistory.getInstance().saveMessage(e);
            }
            if (isGroupChat()) {
              finish();
            }
          }
        }, getString(R.string.string_cancel), null);
  }

  /**
   * Adds the welcome row only once; it shifts list positions, which the long-press handler offsets
   * with the header count.
   */
  private void addWelcomeHeader() {
    if (messageList.getHeaderViewsCount() == 0) {
      ViewGroup itemView = (ViewGroup) getLayoutInflater().inflate(R.layout.chat_item_group, messageList, false);
      TextView tvContent = (TextView) itemView.findViewById(R.id.chat_item_tvContent);
      tvContent.setText(getResources().getString(R.string.chat_default_message));
      tvContent.setTypeface(null, Typeface.BOLD);
      tvContent.setTextColor(getResources().getColor(R.color.app_main_color));
      tvContent.setGravity(Gravity.CENTER);
      tvContent.setPadding(4, 12, 4, 0);
      messageList.addHeaderView(itemView);
    }
  }

  /**
   * Reloads the title and panel for the current session; nothing happens before a session exists.
   */
  private void refreshChatInfo() {
    if (chatSession != null) {
      loadChatInfo(chatSession.getRoomJid());
    }
  }

  /**
   * Top views come first because the input bar's touch handler uses messageList and
   * matchPositions; the settings panel relies on chatType being set.
   */
  private void initChatScreen() {
    initTopViews();
    initInputBar();
    setupSettingsPanel();
    initLocationSource();
  }

  /**
   * Loads the title and panel, then queues any share on the session with runTask. Each share is
   * run once: the event field is cleared after it is sent.
   */
  private void runPendingActions(String partnerId) {
    loadChatInfo(partnerId);
    if (this.pendingShareEvent != null) {
      chatSession.runTask(new Runnable() {
        @Override
        public void run() {
          String localPath = TextUtils.isEmpty(pendingShareEvent.getLocalPath()) ? "" : pendingShareEvent
              .getLocalPath();
          String caption = TextUtils.isEmpty(pendingShareEvent.getContent()) ? "" : pendingShareEvent.getContent();
          String fileMime = TextUtils.isEmpty(pendingShareEvent.getFileMime()) ? "" : pendingShareEvent.getFileMime();
          String imageThumbnail = TextUtils.isEmpty(pendingShareEvent.getImageThumbnail()) ? "" : pendingShareEvent
              .getImageThumbnail();
          int imType = pendingShareEvent.getImType();
          // Text types 0 and 1 are sent as text, types 2, 3, 4 and 10 are duplicated and resent,
          // type 5 is rebuilt as a location item, and any other type is appended as a file.
          if (imType == 1 || imType == 0) {
            sendMessage(caption);
          } else if (imType == 2 || imType == 4 || imType == 3 || imType == 10) {
            NgnHistorySMSEvent forwardedEvent = chatSession.duplicateEvent(pendingShareEvent);
            resendMessage(forwardedEvent);
          } else if (imType == 5) {
            String location = String.format("%s<Location>%s", pendingShareEvent.getLocalPath(),
                pendingShareEvent.getInfo());
            ((ScreenChat) activityContext).appendMediaItem(location, pendingShareEvent.getContent(), (String) null,
                (String) null);
          } else {
            ((ScreenChat) activityContext).appendMediaItem(localPath, caption, fileMime, imageThumbnail);
          }
          ScreenChat.this.pendingShareEvent = null;
        }
      });
    }
    if (!TextUtils.isEmpty(this.pendingShareText)) {
      chatSession.runTask(new Runnable() {
        @Override
        public void run() {
          // A valid URL is treated like an attachment result with code 20; other text is placed in
          // the input field for the user to send.
          if (URLUtil.isValidUrl(pendingShareText)) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(pendingShareText));
            onActivityResult(20, Activity.RESULT_OK, intent);
          } else {
            messageInput.setText(pendingShareText);
          }
        }
      });
    }
  }

  /**
   * Events with imType other than 2 or 4 are always rebuilt; types 2 and 4 are rebuilt only when
   * both the remote URL and remote thumbnail are set. Example: an image with no remote thumbnail
   * is saved as it is.
   */
  private void resendMessage(final NgnHistorySMSEvent forwardEvent) {
    AsyncTaskUtil.executeParallel(new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        int imType = forwardEvent.getImType();
        if (imType != 2 && imType != 4 || !TextUtils.isEmpty(forwardEvent.getRemoteUrl())
            && !TextUtils.isEmpty(forwardEvent.getImageThumbnailRemote()) && (imType == 2 || imType == 4)) {
          chatSession.buildFileMessage(forwardEvent, forwardEvent.getRemoteUrl());
        }
        chatHistoryStore.saveMessage(forwardEvent);
        return true;
      }
    }, new Void[0]);
  }

  /**
   * A list under the partner extra means this user is creating a new group.
   */
  private boolean hasPartnerList(Bundle bundle) {
    return bundle.get(EXTRA_PARTNER_ID) instanceof ArrayList;
  }

  private boolean hasShareEvent(Bundle bundle) {
    return bundle.get(EXTRA_SHARE_MESSAGE) instanceof NgnHistorySMSEvent;
  }

  /**
   * Opens the chat without a share; see openChat.
   */
  public static final void startChat(Activity sender, Object partners) {
    openChat(sender, partners, null);
  }

  public static final void startChatWithShare(Activity sender, Object partners, Object event) {
    openChat(sender, partners, event);
  }

  /**
   * A String opens that room directly. An ArrayList first creates a group through ChatStartingTask
   * and then calls itself again with the new room JID. Other values add no partner extra.
   */
  private static final void openChat(final Activity activity, final Object partners, final Object event) {
    Bundle extras = new Bundle();
    boolean needCreateChat;
    if (partners instanceof String) {
      extras.putString(EXTRA_PARTNER_ID, (String) partners);
      needCreateChat = false;
    } else if (partners instanceof ArrayList) {
      extras.putStringArrayList(EXTRA_PARTNER_ID, (ArrayList<String>) partners);
      needCreateChat = true;
    } else {
      needCreateChat = false;
    }
    if (event != null) {
      if (event instanceof String) {
        extras.putString(EXTRA_SHARE_MESSAGE, (String) event);
      } else if (event instanceof NgnHistorySMSEvent) {
        extras.putSerializable(EXTRA_SHARE_MESSAGE, (NgnHistorySMSEvent) event);
      }
    }
    if (needCreateChat) {
      final ChatStartingTask task = new ChatStartingTask(activity,
          ChatUtils.toGroupJid(ChatUtils.createFileName()));
      Bundle taskBundle = new Bundle();
      taskBundle.putInt("code", 0);
      taskBundle.putBoolean("clear", true);
      taskBundle.putBoolean("owner", true);
      task.setExtras(taskBundle);
      task.setMembers((ArrayList<String>) partners);
      // The progress dialog is shown only when the starting activity is not finishing.
      task.setShowDialog(!activity.isFinishing());

      task.setListener(new ChatStartingTask.ChatCreateListener() {
        @Override
        public void onCreated(String chatJid, int chatStatus) {
          // On success a new group record is stored if none exists for chatJid, and its outgoing
          // event saved. The caller is finished if it is a ScreenChat, then the new room opens
          // with the same share.
          if (chatStatus != 0) {
            if (AppEngine.getInstance().getHistoryService().getGroupChat(chatJid) == null) {
              NgnGroupChat groupChat = new NgnGroupChat();
              groupChat.setCreatedTime(System.currentTimeMillis());
              groupChat.setCreatorId(ChatUtils.toUserJid(AppEngine.getInstance().getImpi()));
              groupChat.setId(chatJid);
              groupChat.setMembers(MeetingGroupHelper.normalizeMembers(TextUtils.join(",", task.getMembers())));
              AppEngine.getInstance().getHistoryService().addGroupChat(groupChat);
              MessageHistory.getInstance().saveMessage(task.buildOutgoingEvent());
            }
            if (activity instanceof ScreenChat) {
              activity.finish();
            }
            openChat(activity, chatJid, event);
          } else {
            Toast.makeText(AppConfig.getContext(), R.string.string_can_not_create_chat, Toast.LENGTH_SHORT).show();
          }
        }
      });
      task.execute();
    } else {
      Intent intent = new Intent(activity, ScreenChat.class);
      // The activity starts only when some extra was set.
      if (extras.keySet().size() > 0) {
        intent.putExtras(extras);
        activity.startActivity(intent);
      }
    }
  }

  /**
   * Codes added here are the positions handled in onMenuItemClick. Image, video, emoji and file
   * are always added, and location unless disabled. Capture, and then standup for groups or call
   * and add-contact for unknown partners, are added only when no call is active.
   */
  private void initActionMenu() {
    ChatMenuPopup.Builder menuBuilder = new ChatMenuPopup.Builder(this,
        (LinearLayout) findViewById(R.id.rootScreenChat));
    menuBuilder.addItem(12).addItem(13).addItem(15);
    if (!EsfpProject.isLocationDisabled()) {
      menuBuilder.addItem(16);
    }
    menuBuilder.addItem(17);
    if (!this.isInCall()) {
      menuBuilder.addItem(14);
      if (chatSession.isGroup()) {
        if (AppConfig.isStandupEnabled()) {
          menuBuilder.addItem(21);
        }
      } else {
        menuBuilder.addItem(18);
        if (!contactService.hasContact(StringParts.stripDomain(chatSession.getRoomJid()))) {
          menuBuilder.addItem(20);
        }
      }
    }
    inputPopup = menuBuilder.build();
  }

  /**
   * Builds the side panel and finds its views, saving the title field's background and key
   * listener before setTitleEditable makes the field read-only.
   */
  private void setupSettingsPanel() {
    slidingMenu = new SlidingMenu(this);
    slidingMenu.setMode(1);
    slidingMenu.setTouchModeAbove(1);
    slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
    slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    slidingMenu.setFadeDegree(0.35F);
    slidingMenu.attachToActivity(this, 0);
    slidingMenu.setMenu(R.layout.screen_chat_setting);
    slidingMenu.setSlidingEnabled(false);

    detailsScroll = (ScrollView) findViewById(R.id.scroll);
    avatarImage = (CircularImageView) detailsScroll.findViewById(R.id.contact_item_avatar);
    titleInput = (EditText) detailsScroll.findViewById(R.id.contact_item_name);
    jidText = (TextView) detailsScroll.findViewById(R.id.jid);
    titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    titleBackground = titleInput.getBackground();
    titleKeyListener = titleInput.getKeyListener();

    titleEditIcon = (ImageView) detailsScroll.findViewById(R.id.ivUpdate);
    titleCancelIcon = (ImageView) detailsScroll.findViewById(R.id.ivCancel);
    noticeText = (TextView) detailsScroll.findViewById(R.id.tvNotice);
    noticeRedDot = detailsScroll.findViewById(R.id.meeting_red_dot);
    memberCountText = (TextView) detailsScroll.findViewById(R.id.tvMemberNumber);
    clearMessageText = (TextView) detailsScroll.findViewById(R.id.tvClearMessage);
    clearAndLeaveText = (TextView) detailsScroll.findViewById(R.id.tvClearMessageAndLeave);
    searchMessageText = (TextView) detailsScroll.findViewById(R.id.tvSearchMessage);
    muteCheckBox = (CheckBox) detailsScroll.findViewById(R.id.cbMuteNotification);
    blockCheckBox = (CheckBox) detailsScroll.findViewById(R.id.cbBlockChatFriend);
    burnCheckBox = (CheckBox) detailsScroll.findViewById(R.id.cbBurnMessage);
    participantsGrid = (ExpandableGridView) findViewById(R.id.gvParticipants);

    setTitleEditable(editingTitle, null);
    // show only the settings that apply to contact or group chat
    updateSettingsVisibility();
    setupSettingsListeners();
  }

  /**
   * The panel slides only while open; closing it disables sliding, restores the up arrow outside
   * search and ends any title edit or empty title.
   */
  private void setupSettingsListeners() {
    slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
      @Override
      public void onOpened() {
        slidingMenu.setSlidingEnabled(true);
        scrollSettingsPanel(false);
      }
    });
    slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
      @Override
      public void onClosed() {
        slidingMenu.setSlidingEnabled(false);
        if (!searchMode) {
          actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Closing during an edit or with an empty field resets the field to the action bar title
        // and leaves edit mode.
        if (editingTitle || TextUtils.isEmpty(titleInput.getText().toString())) {
          setTitleEditable(!editingTitle, titleEditIcon);
          titleInput.setText(actionBar.getTitle());
          editingTitle = false;
        }
      }
    });

    // long press shows the JID
    titleInput.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (!editingTitle) {
          UiHelper.showToast(view.getContext(), chatSession.getRoomJid(), Toast.LENGTH_LONG);
        }
        return false;
      }
    });

    // The boxes are set before their listeners are attached, so this initial state is not written
    // back to ChatSettings.
    muteCheckBox.setChecked(chatSettings.isMuted(chatSession.getRoomJid()));
    blockCheckBox.setChecked(chatSettings.isBlocked(chatSession.getRoomJid()));
    burnCheckBox.setChecked(chatSettings.isBurn(chatSession.getRoomJid()));

    burnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
          // Checking the box adds burn for this room and unchecking removes it, both with false.
          chatSettings.addBurn(chatSession.getRoomJid(), false);
        } else {
          chatSettings.removeBurn(chatSession.getRoomJid(), false);
        }
      }
    });
    ((ViewGroup) burnCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the burn row, not the box, opens ScreenBurnMessageSettings for this room.
        Bundle extras = new Bundle();
        extras.putString("jid", chatSession.getRoomJid());
        launchScreenWithExtras(ScreenBurnMessageSettings.class, extras);
      }
    });

    // notice section
    ((ViewGroup) noticeText.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opening the notice clears both red dots and the room's flag in RoomInfoCache.
        noticeRedDot.setVisibility(View.GONE);
        unreadDot.setVisibility(View.GONE);
        RoomInfoCache.getInstance().setFlag(chatSession.getRoomJid(), false);
        Bundle extras = new Bundle();
        extras.putString("jid", chatSession.getRoomJid());
        launchScreenWithExtras(ScreenGroupNotice.class, extras);
      }
    });

    // clear section
    clearMessageText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        confirmClearMessages();
      }
    });

    clearAndLeaveText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leave works only for groups.
        if (chatSession.isGroup()) {
          leaveGroupChat();
        }
      }
    });

    // mute notification checkbox
    this.muteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!checked) {
          chatSettings.unmuteUser(chatSession.getRoomJid());
        } else {
          chatSettings.muteUser(chatSession.getRoomJid());
        }
      }
    });
    ((ViewGroup) muteCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the row toggles the box, which runs the box listener above.
        muteCheckBox.toggle();
      }
    });

    this.blockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (!checked) {
          chatSettings.unblockUser(chatSession.getRoomJid());
        } else {
          chatSettings.blockUser(chatSession.getRoomJid());
        }
      }
    });
    ((ViewGroup) blockCheckBox.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        blockCheckBox.toggle();
      }
    });

    // search section
    this.searchMessageText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Enters search mode, rebuilds the menu in search form and closes the panel.
        searchMode = true;
        invalidateOptionsMenu();
        if (slidingMenu != null) {
          slidingMenu.toggle();
          slidingMenu.setSlidingEnabled(false);
        }
      }
    });

    this.titleEditIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // an empty title cannot be saved
        if (TextUtils.isEmpty(titleInput.getText().toString())) {
          return;
        }

        // The order matters: editing is switched from the old flag, a save runs only when leaving
        // edit mode, and then the flag flips. Example: false turns on editing and becomes true;
        // the next tap saves and becomes false.
        setTitleEditable(!editingTitle, (ImageView) v);
        if (editingTitle && !TextUtils.isEmpty(titleInput.getText().toString())) {
          changeGroupTitle(titleInput.getText().toString());
        }
        titleInput.requestFocus();
        setSoftInputVisible(titleInput, editingTitle);
        editingTitle = !editingTitle;
      }
    });
    this.titleCancelIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel always leaves edit mode and restores the action bar title.
        setTitleEditable(!editingTitle, (ImageView) v);
        titleInput.setText(actionBar.getTitle());
        titleInput.requestFocus();
        setSoftInputVisible(titleInput, editingTitle);
        editingTitle = false;
      }
    });
  }

  /**
   * Each chat type shows its own rows. Groups hide the avatar, id and settings rows. Contact chats
   * show avatar, id, mute, block and burn. Pending groups show the edit icon, leave, mute and
   * notice.
   */
  private void updateSettingsVisibility() {
    if (isGroupChat()) {
      avatarImage.setVisibility(View.GONE);
      jidText.setVisibility(View.GONE);
      titleEditIcon.setVisibility(View.GONE);
      clearAndLeaveText.setVisibility(View.GONE);

      ((View) muteCheckBox.getParent()).setVisibility(View.GONE);
      ((View) blockCheckBox.getParent()).setVisibility(View.GONE);
      ((View) noticeText.getParent()).setVisibility(View.GONE);
      ((View) burnCheckBox.getParent()).setVisibility(View.GONE);
    } else if (isContactChat()) {
      avatarImage.setVisibility(View.VISIBLE);
      jidText.setVisibility(View.VISIBLE);
      titleEditIcon.setVisibility(View.GONE);
      clearAndLeaveText.setVisibility(View.GONE);

      ((View) muteCheckBox.getParent()).setVisibility(View.VISIBLE);
      ((View) blockCheckBox.getParent()).setVisibility(View.VISIBLE);
      ((View) noticeText.getParent()).setVisibility(View.GONE);
      ((View) burnCheckBox.getParent()).setVisibility(View.VISIBLE);
    } else if (isPendingChat()) {
      avatarImage.setVisibility(View.GONE);
      jidText.setVisibility(View.GONE);
      titleEditIcon.setVisibility(View.VISIBLE);
      clearAndLeaveText.setVisibility(View.VISIBLE);

      ((View) muteCheckBox.getParent()).setVisibility(View.VISIBLE);
      ((View) blockCheckBox.getParent()).setVisibility(View.GONE);
      ((View) noticeText.getParent()).setVisibility(View.VISIBLE);
      ((View) burnCheckBox.getParent()).setVisibility(View.GONE);
    }
  }

  /**
   * Adds the current user's contact to the list from ChatUtils.getGroupMembers before converting
   * every member to a participant.
   */
  private MCUMeetingParticipantList buildParticipantList(NgnGroupChat groupChat) {
    MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();

    List<NgnContact> members = ChatUtils.getGroupMembers(groupChat);
    // the current user is a participant too
    String currUser = AppEngine.getInstance().getImpi();
    members.add(AppEngine.getInstance().getContactService().getContactByNumber(currUser));
    for (NgnContact contact : members) {
      participantList.addParticipant(new MCUMeetingParticipant(contact));
    }
    return participantList;
  }

  /**
   * The list always holds the current user first and then the chat partner.
   */
  private MCUMeetingParticipantList buildContactParticipantList(NgnContact source) {
    MCUMeetingParticipantList participantList = new MCUMeetingParticipantList();

    // the current user is a participant too
    String currUser = AppEngine.getInstance().getImpi();
    participantList.addParticipant(new MCUMeetingParticipant(AppEngine.getInstance().getContactService()
        .getContactByNumber(currUser)));
    participantList.addParticipant(new MCUMeetingParticipant(source));
    return participantList;
  }

  /**
   * Tapping opens a contact's detail screen, except that in a non-group chat position 0 opens the
   * participant picker.
   */
  private void setupParticipantGrid(MCUMeetingParticipantList participantList) {
    participantAdapter = new ContactGridAdapter2(this, participantList, UiHelper.getGridColumnCount(this),
        !this.isGroupChat(), false);
    participantsGrid.setAdapter(participantAdapter);
    participantsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While an invite is in progress, taps do nothing.
        MeetingSession session = MeetingSession.findPendingSession();
        // disable all actions while inviting is active
        if (session != null && session.getState() == org.norlevan.ngn.sip.NgnInviteSession.InviteState.INPROGRESS) {
          return;
        }
        if (!isGroupChat() && position == 0) {
          // the first item adds participants
          pickParticipants(participantAdapter.getParticipants());
        } else {
          NgnContact contact = participantAdapter.getParticipant(position).getContact();
          Bundle bundle = new Bundle();
          bundle.putSerializable(NgnContact.class.getSimpleName(), contact);
          startScreen(ScreenChat.this, ScreenDetailContact.class, bundle);
        }
      }
    });
  }

  /**
   * Conference ids load the stored group record; SIP addresses are found as contacts and other ids
   * by their display number. Nothing is shown when no record or contact is found.
   */
  private void loadChatInfo(String partnerId) {
    if (ChatEngine.isConferenceId(partnerId)) {
      NgnGroupChat groupChat = AppEngine.getInstance().getHistoryService().getGroupChat(partnerId);
      if (groupChat != null) {
        showGroupInfo(groupChat);
      }
    } else {
      NgnContact chatContact;
      if (this.isSipAddress(partnerId)) {
        chatContact = AppEngine.getInstance().getContactService().findContact(partnerId);
      } else {
        chatContact = AppEngine.getInstance().getContactService().getContactByNumber(ChatUtils.toDisplayName(partnerId));
      }
      if (chatContact != null) {
        showContactInfo(chatContact);
      }
    }
  }

  private void showContactInfo(NgnContact contact) {
    showContactHeader(contact);
    updateContactPanel(contact);
  }

  private void showGroupInfo(NgnGroupChat groupChat) {
    showGroupHeader(groupChat);
    updateGroupPanel(groupChat);
  }

  private boolean isSipAddress(String jid) {
    return jid.startsWith("sip:");
  }

  /**
   * The title prefers the stored group name and falls back to the generated name. With member
   * counts on, the subtitle shows the count, or a loading text while it is 0.
   */
  private void showGroupHeader(NgnGroupChat groupChat) {
    String subTitle = "";
    if (this.showMemberCount) {
      int numberMember = ChatUtils.countGroupMembers(groupChat);
      subTitle = numberMember > 0 ? getString(R.string.string_group_chat_number_participants,
          Integer.valueOf(numberMember)) : getString(R.string.loading);
    }
    String groupName = getGroupName();
    String title = TextUtils.isEmpty(groupName) ? ChatUtils.getGroupChatName(groupChat) : groupName;
    actionBar.setTitle(title);
    if (this.showMemberCount) {
      actionBar.setSubtitle(subTitle);
    }
  }

  private void showContactHeader(NgnContact contact) {
    actionBar.setTitle(contact.getDisplayName());
  }

  /**
   * Only a non-empty list fills the grid, member count, title and notice, and marks details as
   * loaded. In edit mode an unnamed group keeps an empty title field.
   */
  private void updateGroupPanel(NgnGroupChat groupChat) {
    MCUMeetingParticipantList participantList = buildParticipantList(groupChat);
    if (participantList.size() > 0) {
      if (participantAdapter == null) {
        setupParticipantGrid(participantList);
      } else {
        participantAdapter.replaceParticipants(participantList);
      }
      int numberMember = ChatUtils.countGroupMembers(groupChat);
      String groupName = TextUtils.isEmpty(groupChat.getName()) ? ChatUtils.getGroupChatName(groupChat) : groupChat
          .getName();
      memberCountText.setText(getResources().getString(R.string.number_members, Integer.valueOf(numberMember)));
      titleInput.setText(editingTitle && TextUtils.isEmpty(groupChat.getName()) ? "" : groupName);
      String description = RoomInfoCache.getInstance().getNotice(groupChat.getId());
      noticeText.setText(TextUtils.isEmpty(description) ? getString(R.string.string_default_notice) : description);
      detailsLoaded = true;
      slidingMenu.setSlidingEnabled(false);
    }
  }

  private void updateContactPanel(NgnContact contact) {
    // the list holds the current user and the chatting contact
    MCUMeetingParticipantList participantList = buildContactParticipantList(contact);
    // Size above 1 means both the user and the partner were added.
    if (participantList.size() > 1) {
      if (participantAdapter == null) {
        setupParticipantGrid(participantList);
      } else {
        participantAdapter.replaceParticipants(buildContactParticipantList(contact));
      }
      UiHelper.loadContactAvatar(contact, avatarImage);
      titleInput.setText(contact.getDisplayName());
      jidText.setText(UiHelper.stripLeadingZero(contact.getUserId()));
      memberCountText.setText(getResources().getString(R.string.number_members, Integer.valueOf(2)));
      detailsLoaded = true;
      slidingMenu.setSlidingEnabled(false);
    }
  }

  /**
   * Scans from the newest row and returns the latest event with imType 7 or 9, or null.
   */
  private NgnHistorySMSEvent findLastSystemEvent() {
    List<NgnHistorySMSEvent> events = chatAdapter.getEvents();
    for (int i = events.size() - 1; i >= 0; i--) {
      NgnHistorySMSEvent event = events.get(i);
      if (event.getImType() == 7 || event.getImType() == 9) {
        return event;
      }
    }
    return null;
  }

  /**
   * The end time comes from the group record, or else from a history meeting as created time plus
   * duration in seconds. Example: created 1,000,000 ms and duration 60 give 1,060,000; a duration
   * of 0 adds no row.
   */
  private void showMeetingEvent() {
    NgnGroupChat gc = AppEngine.getInstance().getHistoryService().getGroupChat(chatSession.getRoomJid());
    long time;
    if (gc != null) {
      time = gc.getEndMeetingTime();
    } else {
      time = 0L;
    }
    NgnHistorySMSEvent event = null;
    if (time > 0L) {
      event = GroupChatSession.createDateEvent(chatSession.getRoomJid(), time);
    } else {
      MCUMeeting meeting = AppEngine.getInstance().getHistoryManager()
          .findMeetingById(ChatUtils.toDisplayName(chatSession.getRoomJid()));
      if (meeting != null && meeting.getStatus() == MCUMeeting.Status.History) {
        long endTime = meeting.getDuration() * 1000 + meeting.getCreatedTime();
        if (endTime != meeting.getCreatedTime()) {
          event = GroupChatSession.createDateEvent(chatSession.getRoomJid(), endTime);
        }
      }
    }
    if (event != null) {
      addMessageToList(event);
    }
  }

  /**
   * In a call the type is group. Otherwise a group record with mode 1 is a group, any other mode
   * pending, and no record a contact chat.
   */
  private void detectChatType() {
    if (isInCall()) {
      chatType = 0;
    } else {
      NgnGroupChat group = AppEngine.getInstance().getHistoryService().getGroupChat(chatSession.getRoomJid());
      if (group != null) {
        chatType = group.getMode() != 1 ? 2 : 0;
      } else {
        chatType = 1;
      }
    }
  }

  private boolean isGroupChat() {
    return chatType == 0;
  }

  private boolean isContactChat() {
    return chatType == 1;
  }

  private boolean isPendingChat() {
    return chatType == 2;
  }

  /**
   * True only for a group while no call is active; such chats hide the input bar and skip the
   * room-starting task.
   */
  private boolean isGroupNotInCall() {
    return isGroupChat() && !isInCall();
  }

  /**
   * Returns "" when the room has no group record.
   */
  private String getGroupName() {
    NgnGroupChat gc = AppEngine.getInstance().getHistoryService().getGroupChat(chatSession.getRoomJid());
    return gc != null ? gc.getName() : "";
  }

  /**
   * The result arrives in onGetReverseGeoCodeResult.
   */
  private void reverseGeocodeLocation(LatLng point) {
    geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(point));
  }

  public static void openSharedChat(String jid, NgnHistorySMSEvent event, Activity context) {
  }

  /**
   * Only reverse lookups are issued through the GeoCoder, so forward results need no handling.
   */
  @Override
  public void onGetGeoCodeResult(GeoCodeResult result) {
  }

  /**
   * When the partner's contact has no name beyond its id, MeetingApi is asked whether the id is
   * available. A false result shows an alert whose cancel button closes the screen, and a SIP room
   * whose sipUri.b() check fails also reports false.
   */
  private class ContactCheckTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      String partnerId = chatSession.getRoomJid();
      String displayId;
      if (isSipChat()) {
        SipUri sipUri = new SipUri(partnerId);
        if (!sipUri.b()) {
          return false;
        }
        displayId = sipUri.e();
      } else {
        displayId = StringParts.stripDomain(partnerId);
      }

      if (contactService.getContactByNumber(displayId).getDisplayName().equals(displayId)) {
        return MeetingApi.isContactAvailable(displayId);
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (!result) {
        DialogHelper.showTwoButtonDialog(activityContext, 0, activityContext.getString(R.string.string_alert),
            activityContext.getString(R.string.alert_contact_not_available),
            activityContext.getString(R.string.string_continue), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }, activityContext.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                finish();
              }
            });
      }
    }
  }

  /**
   * Preparing is entered just before a hold calls startRecording.
   */
  private enum AudioRecordingStep {
    Idle, Listening, Preparing, Recording
  }

  /**
   * Tries the platform Geocoder first and then the string from LocationService.buildGeocodeUrl,
   * read as JSON with the first result's formatted_address. Only a non-empty address sends a
   * location item.
   */
  private class GeocodeTask extends AsyncTask<String, Void, String> {
    String lat;
    String lng;

    public GeocodeTask(String lat, String lng) {
      this.lat = lat;
      this.lng = lng;
    }

    @Override
    protected String doInBackground(String... params) {
      String address = geocodeAddress(lat, lng);
      if (!TextUtils.isEmpty(address)) {
        return address;
      }
      String res = LocationService.buildGeocodeUrl(lat, lng);
      try {
        if (!TextUtils.isEmpty(res)) {
          return new JSONObject(res).getJSONArray("results").getJSONObject(0).getString("formatted_address");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return "";
    }

    @Override
    protected void onPostExecute(String address) {
      if (!TextUtils.isEmpty(address)) {
        // The content is the <Location> tag with "lat,lng" as given, and the address is the
        // caption.
        String imagePath = "<Location>" + lat + "," + lng;
        appendMediaItem(imagePath, address, (String) null, (String) null);
      }
    }
  }
}
