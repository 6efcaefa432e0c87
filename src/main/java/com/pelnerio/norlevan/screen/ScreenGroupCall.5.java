package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.im.mgroup.BookmarkManager;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.screen.ui.MeetingParticipantPopup;
import com.pelnerio.norlevan.service.HistoryManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import org.doubango.tinyWRAP.SipStack;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.events.NgnInviteEventTypes;
import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.services.ContactService;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.DebugLog;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {
    public static final String TAG = ScreenGroupCall.class.getCanonicalName();
    // UI containers
    private ViewGroup mainContainer;
    private ViewGroup contentContainer;
    private TextView statusText;
    // Session
    private MeetingSession sipSession;
    // Timers
    private Timer callTimer;
    private Timer hideControlsTimer;
    private String currentTag;
    private MCUMeeting meeting;
    private ViewGroup thumbnailContainer;

    // UI renderers
    private SurfaceViewRenderer localRenderer;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer focusRenderer;
    private Map<String, SurfaceViewRenderer> remoteRenderers;
    // Overlays
    private Map<String, ViewOverlay> overlays;
    private String localId;

    // MeetingParticipantViewHolder context menu
    MeetingParticipantPopup contextMenu;
    OrientationEventListener orientationListener;

    // UI views
    private LayoutInflater inflater;

    private View tryingView;

    Map<String, NgnContact> contacts = new LinkedHashMap<>();
    // Activity context
    private Activity activity = this;

    // State
    private int cellIndex = -1;
    private int layoutMode = 0;
    private int joinedIndex = -1;
    private boolean destroyed = false;
    private boolean fixedLayout = false;
    private int participantCount;
    private String focusId;
    private AtomicBoolean isBusy;
    private boolean isHost;
    AtomicBoolean hangupPending;
    private View.OnTouchListener touchListener;
    private boolean finishing;
    Runnable hideControlsRunnable;
    private List<String> pollingIdsOnRunning;
    private List<String> fixedParticipants;
    private boolean autoHandleDisabled;
    private int extraCount;
    // Clock task
    private final TimerTask clockTask;
    // Finish task
    private final TimerTask finishTask;
    // Layout
    private ViewType viewType;
    // Contact service
    private ContactService contactService;
    private final boolean isChairman;
    LinearLayout.LayoutParams cellParams;
    LinearLayout.LayoutParams remoteParams;
    LinearLayout.LayoutParams fullLayoutParams;
    LinearLayout.LayoutParams fullCellParams;
    private LinearLayout.LayoutParams firstCellParams;

    class GridPosition {
        public int column;
        public int row;

        public GridPosition(int x, int y) {
            this.column = x;
            this.row = y;
        }
    }

    private void removeViewInGrid(ViewGroup container, ViewGroup container2, int pos) {
        ViewGroup currentLinearLayout;
        ViewGroup nextLinearLayout = null;
        // The grid is square with layoutMode cells, so the width is its square root: 4 gives a 2x2
        // grid and 9 gives a 3x3 grid.
        int width = (int) Math.sqrt(layoutMode);
        final int x, y;

        if (!autoHandleDisabled) {
            // In an unfixed 2x2 grid with auto handling, an index below 3 is moved forward by one
            // cell before the row and column are worked out.
            if ((pos + 1 < 4 && layoutMode == 4) && !fixedLayout) {
                cellIndex++;
            }
            // Row is the index divided by the width and column is the remainder. With width 2,
            // cellIndex 3 gives row 1, column 1.
            int indexX = cellIndex / width;
            int indexY = cellIndex % width;

            View mFocusedView = null;

            try {
                currentLinearLayout = (ViewGroup) container.getChildAt(indexX);
                mFocusedView = currentLinearLayout.getChildAt(indexY);
            } catch (Exception e) {
                // the computed cell may not exist; the view is then looked up by its tag
            }

            // Use the computed cell only when it holds a SurfaceView tagged with the leaving user.
            // Otherwise search the grid by tag, and leave the grid untouched if the tag is not
            // there.
            if (mFocusedView == null || !(mFocusedView instanceof SurfaceView) || !mFocusedView.getTag().toString().equals(currentTag)) {
                GridPosition pos1 = findLocationView(container, currentTag, true);
                if (pos1 != null) {
                    x = pos1.column;
                    y = pos1.row;
                } else {
                    NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid return: SurfaceView not found");
                    return;
                }
            } else {
                x = indexY;
                y = indexX;
            }
        } else {
            GridPosition pos1 = findLocationView(container, currentTag, true);
            if (pos1 != null) {
                x = pos1.column;
                y = pos1.row;
            } else {
                NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid return: SurfaceView not found");
                return;
            }
        }

        NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid LEFT pos=" + cellIndex + " width=" + width + " x=" + x + " y=" + y);
        // The leaving user's overlay is taken out of the map here. The 2x2 branches below either
        // hide it or reuse it for a tile that moves.
        ViewOverlay removedOverlay = overlays.remove(currentTag);
        currentLinearLayout = (ViewGroup) container.getChildAt(y);
        ViewGroup currentLinearLayout2 = (ViewGroup) container2.getChildAt(y);

        // This check uses the count from before the decrement at the end of the method, so it
        // matches when a full 2x2 grid loses one tile.
        final boolean isFourGrid = participantCount == 4 && layoutMode == 4 && !fixedLayout;
        if (isFourGrid && !autoHandleDisabled) {
            // Two-by-two grid: move the remaining tiles so that the empty cell ends up last
            View leftView = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
            leftView.setLayoutParams(firstCellParams);
            View rightView = ((ViewGroup) container2.getChildAt(0)).getChildAt(0);
            rightView.setLayoutParams(fullCellParams);
            View hiddenView = createEmptyThumbnail();
            hiddenView.setOnTouchListener(this.touchListener);

            // The top-right tile left, so a placeholder takes its place and nothing else moves.
            if (y == 0 && x == 1) {
                currentLinearLayout.removeViewAt(x);
                currentLinearLayout.addView(hiddenView, cellParams);
                removedOverlay.setVisibility(View.GONE);
                removedOverlay.clear();
            } else if (y == 1 && x == 0) {
                currentLinearLayout.removeViewAt(x);
                ViewGroup firstLinearLayout = (ViewGroup) container.getChildAt(0);
                View leftOView = firstLinearLayout.getChildAt(1);
                firstLinearLayout.removeViewAt(1);
                firstLinearLayout.addView(hiddenView, cellParams);

                currentLinearLayout.addView(leftOView, x, cellParams);
                NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid AUTO after handleLeft firstLinear count=" + firstLinearLayout.getChildCount());

                ViewOverlay removedLeftOverlay = overlays.remove(leftOView.getTag().toString());
                removedLeftOverlay.setVisibility(View.GONE);
                removedOverlay.setDisplayName(removedLeftOverlay.getDisplayName());
                removedOverlay.setCameraOff(removedLeftOverlay.isCameraOff());

                removedLeftOverlay.clear();
                overlays.put(leftOView.getTag().toString(), removedOverlay);
            } else if (y == 1 && x == 1) {
                currentLinearLayout.removeViewAt(x);
                ViewGroup firstLinearLayout = (ViewGroup) container.getChildAt(0);
                View rightOView = firstLinearLayout.getChildAt(1);
                firstLinearLayout.removeViewAt(1);
                firstLinearLayout.addView(hiddenView, cellParams);

                currentLinearLayout.addView(rightOView, 0, cellParams);
                NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid AUTO after handleLeft firstLinear count=" + firstLinearLayout.getChildCount());

                ViewOverlay removedRightOverlay = overlays.remove(rightOView.getTag().toString());
                ViewOverlay leftOverlay = overlays.remove(currentLinearLayout.getChildAt(1).getTag().toString());

                removedRightOverlay.setVisibility(View.GONE);
                removedOverlay.setDisplayName(leftOverlay.getDisplayName());
                removedOverlay.setCameraOff(leftOverlay.isCameraOff());
                overlays.put(currentLinearLayout.getChildAt(1).getTag().toString(), removedOverlay);
                leftOverlay.setDisplayName(removedRightOverlay.getDisplayName());
                leftOverlay.setCameraOff(removedRightOverlay.isCameraOff());
                removedRightOverlay.clear();
                overlays.put(rightOView.getTag().toString(), leftOverlay);
            }
            NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid finished handle remove AUTO after handleLeft" + " currentLinea count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);
        } else {
            // Outside the 2x2 case both containers are edited in step, so their cells keep the
            // same order.
            currentLinearLayout.removeViewAt(x);
            currentLinearLayout2.removeViewAt(x);
            View newView = createEmptyThumbnail();

            // This hidden overlay plays the part in the full-size container that the empty
            // thumbnail plays in the grid.
            View currentEmptyView = activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
            ((ViewOverlay) currentEmptyView).bindViews();
            currentEmptyView.setVisibility(View.GONE);

            newView.setOnTouchListener(touchListener);

            if (y < container.getChildCount() - 1) {
                ViewGroup nextLinearLayout2 = null;
                // The first tile of each later row moves to the end of the row above. This closes
                // the gap and leaves the placeholder at the end of the last row. In a 3x3 grid,
                // removing from row 0 shifts one tile out of row 1 and one out of row 2.
                for (int i = y; i < container.getChildCount() - 1; i++) {
                    nextLinearLayout2 = (ViewGroup) container.getChildAt(i + 1);
                    View eView = nextLinearLayout2.getChildAt(0);
                    nextLinearLayout2.removeViewAt(0);
                    currentLinearLayout.addView(eView, cellParams);
                    currentLinearLayout = nextLinearLayout2;
                }

                nextLinearLayout2.addView(newView, cellParams);

                NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid after handleLeft nextLinear count=" + nextLinearLayout2.getChildCount() + " currentLinear count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);

                // The same shift in the full-size container, so that tile order matches the grid.
                for (int j = y; j < container2.getChildCount() - 1; j++) {
                    nextLinearLayout = (ViewGroup) container2.getChildAt(j + 1);
                    View eView2 = nextLinearLayout.getChildAt(0);
                    nextLinearLayout.removeViewAt(0);
                    currentLinearLayout2.addView(eView2, fullLayoutParams);
                    currentLinearLayout2 = nextLinearLayout;
                }
                nextLinearLayout.addView(currentEmptyView, fullLayoutParams);
            } else {
                // The leaving tile was in the last row, so nothing shifts and the placeholder goes
                // at its end.
                currentLinearLayout.addView(newView, cellParams);
                currentLinearLayout2.addView(currentEmptyView, fullLayoutParams);
                NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid after handleLeft currentLinear count=" + currentLinearLayout.getChildCount() + " currentLayout=" + layoutMode);
            }

            NgnLog.logMonitor(sipSession.getId(), "@removeViewInGrid finished handle remove");
        }

        // Resetting cellIndex to -1 stops a later call from reusing this call's index.
        participantCount--;
        cellIndex = -1;
    }

    /**
     * With isVideo the user's tile is swapped for a placeholder. Without it, the user's renderer
     * is put into the empty cell that findLocationView picks.
     */
    private void replaceViewOnPolling(ViewGroup container, String mFocusingId, boolean isVideo) {
        GridPosition position = findLocationView(container, mFocusingId, isVideo);
        if (position != null) {
            int x = position.column;
            int y = position.row;
            NgnLog.logMonitor(sipSession.getId(), "@handleReplaceViewOnPolling x=" + x + " y=" + y + " isVideo = " + isVideo + " mFocusingId = " + mFocusingId);
            ViewGroup linearLayout = (ViewGroup) container.getChildAt(y);
            linearLayout.removeViewAt(x);
            View view;
            if (isVideo) {
                view = createPlaceholderView(mFocusingId);
                view.setOnTouchListener(this.touchListener);
                linearLayout.addView(view, x, cellParams);
            } else {
                SurfaceViewRenderer renderer = getRendererById(mFocusingId, true);
                // A View can have only one parent; addView throws if the renderer is still
                // attached elsewhere.
                ViewParent parent = renderer.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(renderer);
                }
                renderer.setOnTouchListener(this.touchListener);
                // In a 2x2 grid, the top-left cell takes firstCellParams when extraCount plus the
                // fixed participants is 3.
                linearLayout.addView(renderer, x, layoutMode == 4 && x == 0 && y == 0 && extraCount + fixedParticipants.size() == 3 ? (firstCellParams) : cellParams);
                bindRenderer(mFocusingId, renderer);
            }
        } else {
            NgnLog.logMonitor(sipSession.getId(), "@handleReplaceViewOnPolling return: SurfaceView not found " + mFocusingId);
        }
    }

    /**
     * Returns a position whose column is the child index and whose row is the child index within
     * the container, or null.
     */
    private GridPosition findLocationView(ViewGroup container, String tag, boolean isVideo) {
        ViewGroup linearLayout;
        GridPosition position = null;
        GridPosition tmpPosition = null;
        for (int y = 0; y < container.getChildCount(); y++) {
            linearLayout = (ViewGroup) container.getChildAt(y);
            for (int x = 0; x < linearLayout.getChildCount(); x++) {
                View view = linearLayout.getChildAt(x);
                Log.e("mon", "@findLocationView x = " + x + " y = " + y + " tag ? " + (view.getTag() != null ? view.getTag().toString() : "null"));
                // In video mode the first view whose tag matches is returned.
                if (isVideo && (view.getTag() != null && view.getTag().toString().equals(tag))) {
                    return new GridPosition(x, y);
                }

                // When the user already has a tile and auto handling is on, the result is (-1, -1)
                // instead of the real cell.
                if (!isVideo && (view.getTag() != null && view.getTag().toString().equals(tag))) {
                    if (!this.autoHandleDisabled) {
                        return new GridPosition(-1, -1);
                    }
                    Log.e("mon", "@findLocationView #1");
                    return new GridPosition(x, y);
                }

                if (!isVideo) {
                    // An ImageView without a tag is an empty cell that can take a renderer.
                    if ((view instanceof ImageView && view.getTag() == null)) {
                        if ((layoutMode == 4 && !this.autoHandleDisabled)
                                || (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 3)) {
                            if (this.autoHandleDisabled && fixedParticipants.size() == 1 && y == 1) {
                                Log.e("mon", "@findLocationView #3");
                                return new GridPosition(x, y);
                            } else if (this.autoHandleDisabled && fixedParticipants.size() == 2) {
                                Log.e("mon", "@findLocationView #4");
                                return new GridPosition(1, 1);
                            }

                            // A 3-participant grid keeps the first empty cell. A 2-participant
                            // grid keeps the last one through tmpPosition.
                            if ((participantCount == 3 || participantCount == 2) && position == null) {
                                position = new GridPosition(x, y);
                            } else if (participantCount == 2) {
                                tmpPosition = new GridPosition(x, y);
                            }
                        } else if (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 4
                                && extraCount == 1) {
                            Log.e("mon", "@findLocationView #5");
                            return new GridPosition(1, 1);
                        } else if (layoutMode == 4 && this.autoHandleDisabled && extraCount + fixedParticipants.size() == 2
                                && extraCount == 1) {
                            Log.e("mon", "@findLocationView #6");
                            return new GridPosition(0, 1);
                        } else if (layoutMode == 4 && !this.autoHandleDisabled) {
                            // keep searching
                        } else if (this.autoHandleDisabled && fixedParticipants.size() > 1) {
                            // Cell index is fixed plus polling participants minus one; its column
                            // is the remainder by the width and its row the quotient. With width
                            // 3, two fixed and two polling participants give index 3, so column 0,
                            // row 1.
                            Log.e("mon", "@findLocationView #7");
                            int width = (int) Math.sqrt(layoutMode);
                            int columnIndex = (fixedParticipants.size() + pollingIdsOnRunning.size() - 1) / width;
                            int rowIndex = (fixedParticipants.size() + pollingIdsOnRunning.size() - 1) % width;
                            return new GridPosition(rowIndex, columnIndex);
                        } else {
                            return new GridPosition(x, y);
                        }
                    }
                }
            }
        }

        // In a 2x2 grid the choice is made only after the whole scan, because it may use the last
        // empty cell instead of the first.
        if (layoutMode == 4 && participantCount == 3) {
            return position;
        } else if (layoutMode == 4 && participantCount == 2 && !fixedLayout) {
            if (tmpPosition != null) {
                return tmpPosition;
            }
        } else if (layoutMode == 4 && participantCount == 2 && fixedLayout) {
            return position;
        }
        return null;
    }

    /**
     * Synchronized with handleJoinedUser, so leave and join updates cannot interleave on the grid
     * fields.
     */
    private synchronized void handleLeftUser(String userId, int index, int total, String extra) {
        NgnLog.logMonitor(sipSession.getId(), "@handleLeftUser EXTRA = " + userId);
        // An index of -1 or the local user's own id is ignored.
        if (index == -1 || userId.equals(localId)) {
            return;
        }

        // Non-chairman view: the tile is removed through placeView, and the thumbnail strip is
        // hidden once it holds at most one child.
        if (!isChairman) {
            placeView(null, userId, total);
            if (thumbnailContainer.getChildCount() <= 1) {
                thumbnailContainer.setVisibility(View.GONE);
            }
        } else {
            // These are the fields removeViewInGrid reads to find the leaving tile.
            cellIndex = index;
            currentTag = userId;
            // If the focused user left while the focus surface is shown, that surface is dropped
            // from the main container and the grid is shown again.
            if (destroyed && focusId.equals(userId) && layoutMode >= 4) {
                for (int i = 0; i < mainContainer.getChildCount(); i++) {
                    View child = mainContainer.getChildAt(i);
                    if (child instanceof SurfaceView) {
                        mainContainer.removeView(child);
                        break;
                    }
                }

                destroyed = false;
                statusText.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
            }

            // The new layout is told about one more participant than the total reported by the
            // event.
            handleSwitchViewNewLayout(null, false, total + 1, 0, extra);
        }
    }

    // Places the tile of a user who joined the meeting.
    private synchronized void handleJoinedUser(String focus, int index, int total, String extra) {
        NgnLog.logMonitor(sipSession.getId(), "@handleJoinedUser focus = " + focus + ", index=" + index + ", total=" + total);
        View newView = null;
        // A user who already has a remote renderer gets it bound. Otherwise only the chairman gets
        // a placeholder, and only when the index is above 2.
        SurfaceViewRenderer mFocusRenderer = findRemoteRenderer(focus);

        if (mFocusRenderer != null) {
            int prevJoinedIndex = joinedIndex;
            bindRenderer(focus, mFocusRenderer);
            newView = mFocusRenderer;
        } else {
            if (this.isChairman && index > 2) {
                newView = createPlaceholderView(focus);
            }
        }

        if (!isChairman) {
            placeView(newView, null, total);
            // With two thumbnails the new tile takes the focus.
            if (thumbnailContainer.getChildCount() == 2) {
                switchFocusView(newView);
            }
        } else {
            if (newView != null) {
                newView.setOnTouchListener(this.touchListener);
            }
            handleSwitchViewNewLayout(newView, true, total + 1, 0, extra);
        }
    }

    private NgnContact getContact(String number) {
        NgnContact contact;
        // An empty number or "me" resolves to the local profile and is not cached.
        if (TextUtils.isEmpty(number) || number.equals("me")) {
            AccountInfo mAccountInfo = ProfileManager.getInstance().getProfile();
            contact = new NgnContact(mAccountInfo.getUserId(), mAccountInfo.getName());
        } else {
            // Lookups are cached by number. A lookup that returns null is stored as null, so it is
            // looked up again on the next call.
            contact = contacts.get(number);
            if (contact == null) {
                contact = contactService.getContactByNumber(number);
                contacts.put(number, contact);
            }
        }
        return contact;
    }


    /**
     * Runs once per screen: isBusy blocks any later call, and finishing marks the screen as
     * closing.
     */
    private void onTerminated(boolean error) {
        NgnLog.logMonitor(sipSession.getId(), "@onTerminated **************************** active=" + error);

        if (this.isBusy.get()) {
            return;
        }
        this.isBusy.set(true);
        this.finishing = true;
        CallManager.pendingNumber = null;

        // Renderers lose their touch listeners and are released before the session ends, so no
        // touch event reaches a released surface.
        if (this.localRenderer != null) {
            this.localRenderer.setOnTouchListener(null);
            this.localRenderer.release();
            this.localRenderer = null;
        }

        if (this.remoteRenderers != null) {
            for (Map.Entry<String, SurfaceViewRenderer> statusEntry : this.remoteRenderers.entrySet()) {
                if (statusEntry.getValue() != null) {
                    statusEntry.getValue().setOnTouchListener(null);
                    statusEntry.getValue().release();
                }
            }
            this.remoteRenderers.clear();
        }

        if (this.remoteRenderer != null) {
            this.remoteRenderer.setOnTouchListener(null);
            this.remoteRenderer.release();
            this.remoteRenderer = null;
        }

        if (this.focusRenderer != null) {
            this.focusRenderer.setOnTouchListener(null);
            this.focusRenderer.release();
            this.focusRenderer = null;
        }

        // While waiting for termination the renderers are released, but the session, timers and
        // meeting records are left as they are.
        if (this.viewType == ViewType.ViewTermwait) {
            return;
        }

        this.sipSession.terminate("onTerminated");
        this.sipSession.setActive(false);

        SipStack.b("speaker_on", 0);
        try {
            // The screen finishes one second after the session ends. Timer.schedule throws if
            // finishTask was already scheduled or cancelled, and the catch lets the rest of
            // teardown run.
            this.hideControlsTimer = new Timer();
            this.hideControlsTimer.schedule(finishTask, 1000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.callTimer != null) {
                this.clockTask.cancel();
                this.callTimer.cancel();
                this.callTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (error) {
            this.showTryingState(getString(R.string.string_call_terminated));
        }

        HistoryManager historyManager = getCore().getHistoryManager();
        historyManager.refresh();
        if (this.meeting == null) {
            return;
        }

        // The meeting is moved to history when the local user is chairman or is not host.
        if (this.localId.equals(meeting.getChairmanId()) || !this.isHost) {
            meeting.setStatus(MCUMeeting.Status.History);
            historyManager.update(meeting, "modify");
        }

        // Anything from '#' onward is dropped before the URI is used as the meeting key, so
        // "room#2" becomes "room".
        String entered = sipSession.getRemotePartyUri();
        int posHash = entered.indexOf("#");
        if (posHash > -1) {
            entered = entered.substring(0, posHash);
        }
        getCore().endMeeting(entered);

        // These values are read here on the calling thread, and the background task uses the
        // copies.
        final String groupJid = ChatUtils.toGroupJid(entered);
        final String chairmanId = meeting.getChairmanId();
        final boolean firstJoined = sipSession.isFirstJoined();
        AsyncTaskUtil.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // In this build the group chat is left only if the room exists and the local user
                // is chairman. Otherwise the chat is always left, and its bookmark is also deleted
                // when this session joined first.
                if (EsfpProject.isEsfpBuild()) {
                    if (!hasChatRoom(groupJid)) {
                        return true;
                    }
                    if (chairmanId.equals(AppEngine.getInstance().getImpi())) {
                        new GroupChatSession(groupJid).leaveChat();
                    }
                } else {
                    new GroupChatSession(groupJid).leaveChat();
                    DebugLog.logGroupChat("SCREENGROUPCALL @onTerminated isFirstJoined?" + firstJoined);
                    if (firstJoined) {
                        BookmarkManager.getInstance().deleteBookmark(groupJid, false);
                    }
                }

                return true;

            }
        }, new Void[0]);
    }


    /**
     * Early, in-progress, ringing and incoming states show the trying view; in-call loads the call
     * view; any other state resets the views.
     */
    private void handleInviteState() {
        switch (sipSession.getInviteState()) {
            case EARLY_MEDIA:
            case INPROGRESS:
            case REMOTE_RINGING:
            case INCOMING: {
                this.showTryingView((NgnInviteEventTypes) null);
                break;
            }
            case INCALL: {
                this.loadCallView();
                break;
            }
            default: {
                this.resetCallViews();
                break;
            }
        }
    }

    // Shows the trying view and, while the call is in progress, schedules the leave timeout.
    private void showTryingView(NgnInviteEventTypes types) {
        boolean showHangup = false;

        // The trying view is inflated only from ViewNone, so repeated calls just update the action
        // code.
        if (this.viewType == ViewType.ViewNone) {
            this.tryingView = this.inflater.inflate(R.layout.view_trying_groupcall, null);

            ((TextView) (tryingView.findViewById(R.id.title))).setText(meeting.getTitle());
            ((TextView) (tryingView.findViewById(R.id.sub_title))).setText(sipSession.getRemotePartyUri());

            // hangup event handler
            tryingView.findViewById(R.id.hangup_call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isBusy.get()) {
                        return;
                    }
                    // The button disables itself so a second tap cannot leave the meeting twice.
                    v.setClickable(false);
                    leaveMeeting();
                }
            });

            this.setContentView2(this.tryingView, ViewType.ViewTrying);
        }

        // Action codes: 1 incoming, 2 in progress, 3 ringing, 0 anything else.
        // Without an event the state comes from the ordinal of the session's invite state.
        int actionType;
        if (types != null) {
            switch (types) {
                case INCOMING:
                    actionType = 1;
                    break;
                case INPROGRESS:
                    actionType = 2;
                    break;
                case RINGING:
                    actionType = 3;
                    break;
                default:
                    actionType = 0;
                    break;
            }
        } else {
            // This mapping uses the declaration order of the invite-state enum, so reordering that
            // enum changes which states count as incoming, in progress or ringing.
            switch (sipSession.getInviteState().ordinal()) {
                case 1:
                    actionType = 1;
                    break;
                case 2:
                    actionType = 2;
                    showHangup = true;
                    break;
                case 3:
                    actionType = 3;
                    break;
                default:
                    actionType = 0;
                    break;
            }
        }

        // The leave timeout is scheduled only when no event was passed and the session's invite
        // state is at ordinal 2. hangupPending makes sure it is scheduled once.
        if (actionType != 1 && actionType == 2 && showHangup && !this.hangupPending.get()) {
            this.hangupPending.set(true);
            this.scheduleLeaveTimeout();
        }
    }

    /**
     * ViewTermwait makes onTerminated stop right after releasing the renderers.
     */
    private enum ViewType {
        ViewNone,
        ViewTrying,
        ViewInCall,
        ViewTermwait, ViewReconnecting
    }

}
