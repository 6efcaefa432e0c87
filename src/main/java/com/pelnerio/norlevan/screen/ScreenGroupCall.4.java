package com.pelnerio.norlevan.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.customview.ViewOverlay;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.util.SimpleGestureFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.sip.MeetingSession;
import org.webrtc.SurfaceViewRenderer;

@SuppressLint("InflateParams")
public class ScreenGroupCall extends BaseScreen implements SimpleGestureFilter.SwipeListener, Observer {
	public static final String TAG = ScreenGroupCall.class.getCanonicalName();
	
	// GUI
	private Activity activity = this;
	private MeetingSession session;
	private MCUMeeting meeting;
	// layout grid
	private int layoutMode = 0; // default grid layout
	private boolean fixedLayout = false;
	private int participantCount;
	private View.OnTouchListener touchListener;
	private Map<String, ViewOverlay> overlays; //overlay views 
	private List<String> pollingIds;
	private List<String> pollingIdsOnRunning;
	private ViewGroup mainContainer;
	private ViewGroup contentContainer;
	private ImageView pollingIcon;
	private boolean autoHandleDisabled;
	
	// video grid
	LinearLayout.LayoutParams cellParams;
	LinearLayout.LayoutParams remoteParams;
	LinearLayout.LayoutParams fullCellParams;
	LinearLayout.LayoutParams fullLayoutParams;
	private LinearLayout.LayoutParams firstCellParams;
	private String localId;
	class GridPosition {
		public int column;
		public int row;
		public GridPosition(int x, int y) {
			this.column = x;
			this.row = y;
		}
	}

	// draw grid video layout
	@SuppressWarnings("ResourceType")
	private void drawGridVideo(Collection<String> originals, int grid, int amountCell, boolean isPolling) {
		// Rebuilds the whole grid as grid rows of grid cells, with a video layer in mainContainer
		// and a matching name-overlay layer in contentContainer, so cell k of one layer lies under
		// cell k of the other. At most amountCell ids are taken from originals, in order. Working
		// on a copy lets ids be consumed without touching the caller's collection.
		List<String> userIds = new ArrayList<>(originals);
		if (!isPolling) {
			// Polling redraws leave participantCount as it was, so only a normal draw resets the
			// tally that addVideoView2Grid reads.
			participantCount = 0;
		}
		// clear all view before add new
		mainContainer.removeAllViews();
		contentContainer.removeAllViews();
		// create main container for video view
		LinearLayout parent = new LinearLayout(activity);
		parent.setLayoutParams(firstCellParams);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setWeightSum(grid);
		// create layout for display name view
		LinearLayout nameParent = new LinearLayout(activity);
		nameParent.setLayoutParams(firstCellParams);
		nameParent.setOrientation(LinearLayout.VERTICAL);
		nameParent.setWeightSum(grid);
		
		int column = 0;
		int count = 1;
		String debug = " ";
		LinearLayout childParent = null;
		LinearLayout nameChildParent = null;
		for (int i = 0; i < grid * grid; i++) {
			String userId;
			// In a free 2x2 layout with fewer than four cells, slot 1 never takes an id, so the
			// first video can stretch over the top row. Example: amountCell 3 gives A at 0, empty
			// at 1, B at 2 and C at 3. count starts at 1, so no more than amountCell ids are
			// placed.
			if (userIds.size() > 0 && count <= amountCell
					&& ((i != 1 && !fixedLayout) || grid != 2 || (grid == 2 && (fixedLayout || amountCell == 4)))) {
				userId = userIds.remove(0);
			} else {
				userId = null;
			}
			// A new row begins every grid cells. It is attached to parent only once it is full, at
			// the end of the loop body.
			if (column == 0) {
				childParent = new LinearLayout(activity);
				childParent.setLayoutParams(remoteParams);
				childParent.setOrientation(LinearLayout.HORIZONTAL);
				childParent.setWeightSum(grid);

				nameChildParent = new LinearLayout(activity);
				nameChildParent.setLayoutParams(remoteParams);
				nameChildParent.setOrientation(LinearLayout.HORIZONTAL);
				nameChildParent.setWeightSum(grid);
			}
			ViewOverlay overlay = null;
			if (!TextUtils.isEmpty(userId)) {
				overlay = overlays.get(userId);
				// A view can have only one parent, so a reused overlay is detached before it is
				// added to the new row; otherwise addView throws.
				if (overlay != null) {
					ViewParent view = overlay.getParent();
					if (view != null && view instanceof ViewGroup) {
						((ViewGroup) view).removeView(overlay);
					}
					overlay.setVisibility(View.VISIBLE);
				}
			}
			
			// Empty cells and first-time ids get a freshly inflated overlay, so both layers always
			// hold the same number of children.
			if(overlay == null) {
				overlay = (ViewOverlay)activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
				overlay.bindViews();
			}

			if (!TextUtils.isEmpty(userId)) {
				overlays.put(userId, overlay);
				overlay.setDisplayName(userId.equals(localId) ? getContact("me").getDisplayName() : getContact(userId).getDisplayName());
			}

			// The local user's renderer is targeted as "local" rather than by id.
			String targetId = localId.equals(userId) ? "local" : userId;
			
			View view;
			if (i == 0 && userId != null) {
				//add a fake view when there is no renderer
				view = getRendererById(userId, isPolling);
				if (view != null) {
					// An id is recorded as running at most once, and only on a polling draw that
					// finds a live renderer.
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					view.setTag(userId);
					((SurfaceViewRenderer) view).setTargetId(targetId);
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else {
					view = createPlaceholderView(userId);
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else if (i != 0 && userId != null) {
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else { //userId != null but the participant left, so add a fake view
					NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo ON DRAW VIDEO GRID VIEW " + userId + " left so we need to add a fake view");
					view = createPlaceholderView(userId);
					// On a normal draw the overlay of a participant who left is hidden; polling
					// draws keep it.
					if (!isPolling) {
						overlay.setVisibility(View.GONE);
					}
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else {
				view = createEmptyThumbnail();
				overlay.setVisibility(View.GONE);
				// Hides the skipped slot 1 so the first video takes its room. Polling draws leave
				// it visible.
				if(!fixedLayout && i == 1 && (grid == 2) && (!isPolling)) view.setVisibility(View.GONE);
				debug += " null ";
			}
			
			// set listener for view video
			view.setOnTouchListener(touchListener);
			
			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			// Renderer views are reused across redraws, so they are detached from their old row
			// first for the same reason as the overlays.
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);	
			}
			// The enlarged first cell uses firstCellParams and fullCellParams; every other cell
			// uses cellParams and fullLayoutParams.
			if (i == 0 && grid == 2 && amountCell <=3 && !fixedLayout) { //set bigger view for the first video
				NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo SET FULL YOURSEFT VIDEO");
				childParent.addView(view, firstCellParams);
				nameChildParent.addView(overlay, fullCellParams);
			} else {
				childParent.addView(view, cellParams);
				// add overlay view
				nameChildParent.addView(overlay, fullLayoutParams);
			}
			column++;
			if (column == grid) {
				NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo created linear =" + childParent.getChildCount() + " " + debug);
				parent.addView(childParent);
				nameParent.addView(nameChildParent);
				column = 0;
				debug = "";
			}
		}

		mainContainer.addView(parent);
		contentContainer.addView(nameParent);
		NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo on finish totalVideoView=" + participantCount);
		// Fixed layouts show the icon that matches the grid size. Sizes other than 2, 3 or 4 leave
		// the icon as it was. Camera-off flags are then reapplied from participant state, because
		// overlays may be fresh inflations.
		if (fixedLayout) {
			switch (grid) {
				case 2: {
					pollingIcon.setImageResource(R.drawable.layout_2x2);
					break;
				}
				case 3: {
					pollingIcon.setImageResource(R.drawable.layout_3x3);
					break;
				}
				case 4: {
					pollingIcon.setImageResource(R.drawable.layout_4x4);
					break;
				}
			}

			List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
			for (MCUMeetingParticipant participant: participants) {
				ViewOverlay overlay = overlays.get(participant.getContact().getUserId());
				if (overlay != null) {
					overlay.setCameraOff(participant.getCameraState() != 1);
				}
			}
		}
	}

	// draw video grid layout
	@SuppressWarnings("ResourceType")
	private void drawVertical3Layout(Collection<String> originals, int grid, int amountCell, boolean isPolling) {
		// Same filling rules as drawGridVideo, but the parent lays columns side by side and each
		// column stacks grid cells. Ids therefore fill top to bottom, then left to right. Example:
		// with grid 3, ids 0, 1 and 2 go down the first column. Here both the video and its
		// overlay use remoteParams.
		List<String> userIds = new ArrayList<>(originals);
		if (!isPolling) {
			participantCount = 0;
		}
		// clear all view before add new
		mainContainer.removeAllViews();
		contentContainer.removeAllViews();
		// create main container for video view
		LinearLayout parent = new LinearLayout(activity);
		parent.setLayoutParams(firstCellParams);
		parent.setOrientation(LinearLayout.HORIZONTAL);
		parent.setWeightSum(grid);
		// create layout for display name view
		LinearLayout nameParent = new LinearLayout(activity);
		nameParent.setLayoutParams(firstCellParams);
		nameParent.setOrientation(LinearLayout.HORIZONTAL);
		nameParent.setWeightSum(grid);

		int column = 0;
		int count = 1;
		String debug = " ";
		LinearLayout childParent = null;
		LinearLayout nameChildParent = null;
		for (int i = 0; i < grid * grid; i++) {
			String userId;
			if (userIds.size() > 0 && count <= amountCell
					&& ((i != 1 && !fixedLayout) || grid != 2 || (grid == 2 && (fixedLayout || amountCell == 4)))) {
				userId = userIds.remove(0);
			} else {
				userId = null;
			}
			if (column == 0) {
				childParent = new LinearLayout(activity);
				childParent.setLayoutParams(cellParams);
				childParent.setOrientation(LinearLayout.VERTICAL);
				childParent.setWeightSum(grid);

				nameChildParent = new LinearLayout(activity);
				nameChildParent.setLayoutParams(cellParams);
				nameChildParent.setOrientation(LinearLayout.VERTICAL);
				nameChildParent.setWeightSum(grid);
			}
			ViewOverlay overlay = null;
			if (!TextUtils.isEmpty(userId)) {
				overlay = overlays.get(userId);
				if (overlay != null) {
					ViewParent view = overlay.getParent();
					if (view != null && view instanceof ViewGroup) {
						((ViewGroup) view).removeView(overlay);
					}
					overlay.setVisibility(View.VISIBLE);
				}
			}

			if(overlay == null) {
				overlay = (ViewOverlay)activity.getLayoutInflater().inflate(R.layout.view_camera_off_mcu, null);
				overlay.bindViews();
			}

			if (!TextUtils.isEmpty(userId)) {
				overlays.put(userId, overlay);
				overlay.setDisplayName(userId.equals(localId) ? getContact("me").getDisplayName() : getContact(userId).getDisplayName());
			}

			String targetId = localId.equals(userId) ? "local" : userId;

			View view;
			if (i == 0 && userId != null) {
				//add a fake view when there is no renderer
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					view.setTag(userId);
					((SurfaceViewRenderer) view).setTargetId(targetId);
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else {
					view = createPlaceholderView(userId);
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else if (i != 0 && userId != null) {
				view = getRendererById(userId, isPolling);
				if (view != null) {
					if (isPolling && pollingIds.contains(userId) && !pollingIdsOnRunning.contains(userId)) {
						NgnLog.logMonitor(session.getMeetingLog(), "@drawVertical3Layout add " +userId+ " to pollingIdsOnRunning");
						pollingIdsOnRunning.add(userId);
					}
					if (localId.equals(userId)) removeRenderer((SurfaceViewRenderer) view);
					else  bindRenderer(userId, (SurfaceViewRenderer) view);
					((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
					view.setVisibility(View.VISIBLE);
				} else { //userId != null but the participant left, so add a fake view
					NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo ON DRAW VIDEO GRID VIEW " + userId + " left so we need to add a fake view");
					view = createPlaceholderView(userId);
					if (!isPolling) {
						overlay.setVisibility(View.GONE);
					}
				}
				count++;
				if (!isPolling) {
					participantCount++;
				}
				debug += " " + view.getTag() + " ";
			} else {
				view = createEmptyThumbnail();
				overlay.setVisibility(View.GONE);
				if(!fixedLayout && i == 1 && (grid == 2) && (!isPolling)) view.setVisibility(View.GONE);
				debug += " null ";
			}

			// set listener for view video
			view.setOnTouchListener(touchListener);

			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);
			}
			if (i == 0 && grid == 2 && amountCell <=3 && !fixedLayout) { //set bigger view for the first video
				NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo SET FULL YOURSEFT VIDEO");
				childParent.addView(view, firstCellParams);
				nameChildParent.addView(overlay, fullCellParams);
			} else {
				childParent.addView(view, remoteParams);
				// add overlay view
				nameChildParent.addView(overlay, remoteParams);
			}
			column++;
			if (column == grid) {
				NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo created linear =" + childParent.getChildCount() + " " + debug);
				parent.addView(childParent);
				nameParent.addView(nameChildParent);
				column = 0;
				debug = "";
			}
		}

		mainContainer.addView(parent);
		contentContainer.addView(nameParent);
		NgnLog.logMonitor(session.getMeetingLog(), "@drawGridVideo on finish totalVideoView=" + participantCount);
		if (fixedLayout) {
			switch (grid) {
				case 2: {
					pollingIcon.setImageResource(R.drawable.layout_2x2);
					break;
				}
				case 3: {
					pollingIcon.setImageResource(R.drawable.layout_3x3);
					break;
				}
				case 4: {
					pollingIcon.setImageResource(R.drawable.layout_4x4);
					break;
				}
			}

			List<MCUMeetingParticipant> participants = meeting.getParticipants().getData();
			for (MCUMeetingParticipant participant: participants) {
				ViewOverlay overlay = overlays.get(participant.getContact().getUserId());
				if (overlay != null) {
					overlay.setCameraOff(participant.getCameraState() != 1);
				}
			}
		}
	}

	/**
	 * Replaces the placeholder that findLocationView reports for tag with its renderer, and reuses
	 * the overlay at the same spot. Only the field participantCount is read; x and y are computed
	 * for the log.
	 */
	private void addVideoView2Grid(ViewGroup rootParent, ViewGroup nameParent, String tag, int participantCount) {
		int totalView = this.participantCount + 1;
		int index = totalView - 1;
		// Example: layoutMode 4 with two views placed gives totalView 3; index 2 moves to 3, which
		// yields x 1, y 1.
		if (totalView < 4 && layoutMode == 4 && !fixedLayout) { //the second cell is hidden in this layout, so skip it
			index++;
		}
		int rootCount = (int)Math.sqrt(layoutMode);
		int y = index / rootCount;
		int x = index % rootCount;

		NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid the position has calculated at x="+x+" y="+y);
		GridPosition g = findLocationView(rootParent, tag, false);
		// null means no slot was found. (-1,-1) means drawGridVideo already placed tag.
		if (g != null) {
			if (g.column == -1 && g.row == -1) {
				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid session already added to grid in drawGridVideo");
				return;
			}
			int position = g.column;
			int subPosition = g.row;
			NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid View join at position x="+position+" y="+subPosition+" currentLayout="+layoutMode);
			// This is the second name row, read before any rearrangement.
			final ViewGroup nameChildParent = (ViewGroup)nameParent.getChildAt(1);
			ViewGroup childParent;
			ViewGroup nameRow;
			// When a fourth participant arrives in a free 2x2 and targets the hidden slot (1,0),
			// the top row is shrunk back to two normal cells instead of the slot being filled
			// directly.
			if (totalView == 4 && layoutMode == 4 && !fixedLayout && position == 1 && subPosition == 0 && !autoHandleDisabled) {
				//change position (1,0) to position (0,1)
				//replace temporary view in position (1,0) to position (0,1)
				childParent = (ViewGroup)rootParent.getChildAt(0);
				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid AUTO before handle join linear="+childParent.getChildCount()+" must imageView ? "+(childParent.getChildAt(1) instanceof ImageView));
				// Drops the hidden placeholder, then gives the first video and its overlay normal
				// cell sizes.
				childParent.removeViewAt(1);
				View firstChild = childParent.getChildAt(0);
				firstChild.setLayoutParams(cellParams);
				nameRow = (ViewGroup)nameParent.getChildAt(0);
				firstChild = nameRow.getChildAt(0);
				firstChild.setLayoutParams(fullLayoutParams);
			} else {
				childParent = (ViewGroup)rootParent.getChildAt(subPosition);
				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid before handle join linear="+childParent.getChildCount());
				childParent.removeViewAt(position);
				nameRow = (ViewGroup)nameParent.getChildAt(subPosition);
			}

			NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid handle join, removed temporary view linear="+childParent.getChildCount());
			View view = getRendererById(tag, false);
			if (view != null) {
				if (!localId.equals(tag)) bindRenderer(tag, (SurfaceViewRenderer) view);
				else {
					((SurfaceViewRenderer) view).setTargetId("local");
					view.setTag(tag);
					removeRenderer((SurfaceViewRenderer) view);
				}
				((SurfaceViewRenderer) view).setZOrderMediaOverlay(false);
			} else {
				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid ON HANDLE JOIN " + tag + " not finish but it left ");
				view = createPlaceholderView(tag);
			}
			// set listener for view video
			view.setOnTouchListener(touchListener);

			// remove attach of  view to parent to add into rootParent view
			ViewParent viewParent =  view.getParent();
			if (viewParent != null && viewParent instanceof ViewGroup) {
				((ViewGroup) viewParent).removeView(view);
			}

			// Videos shift one cell forward: the first video of row 1 moves up into (1,0), and the
			// new view goes to the end of row 1. Example: A big over B, C becomes A, B over C, D.
			if (totalView == 4 && layoutMode == 4 && !fixedLayout && position == 1 && subPosition == 0 && !autoHandleDisabled) { //join second video from second 0 to position (0,1)
				final ViewGroup childParentOne = (ViewGroup)rootParent.getChildAt(1);
				View childAtIndex = childParentOne.getChildAt(0);
				childParentOne.removeViewAt(0);
				childParent.addView(childAtIndex, cellParams); //set second video to second view

				childParentOne.addView(view, cellParams); //the last view go to position (1,1)

				// Overlays stay where they are while the videos move, so the map entries and
				// camera-off flags are rekeyed to follow the videos. The top-right overlay now
				// labels the video that moved up.
				ViewOverlay lastOverLay = (ViewOverlay)nameRow.getChildAt(1);

				//map the first temporary view one into (1,0) position and remove second video in position (0,1)
				ViewOverlay secondVideoOverlay = overlays.remove(childAtIndex.getTag().toString());

				lastOverLay.setCameraOff(secondVideoOverlay.isCameraOff());
				overlays.put(childAtIndex.getTag().toString(), lastOverLay);

				if (childAtIndex.getTag() == null) {
					Crashlytics.a("Tag of view in position (1,0) null");
				}

				lastOverLay.setDisplayName(getContact(childAtIndex.getTag().toString()).getDisplayName());
				lastOverLay.setVisibility(View.VISIBLE);

				// Each old entry is removed and its camera state read before the overlay is put
				// under the next id, so no state is lost in the shift.
				final ViewOverlay mapVideoView = overlays.remove(childParentOne.getChildAt(0).getTag().toString());
				ViewOverlay firstView = (ViewOverlay)nameChildParent.getChildAt(0);
				secondVideoOverlay.setCameraOff(mapVideoView.isCameraOff());
				overlays.put(childParentOne.getChildAt(0).getTag().toString(), secondVideoOverlay);

				if (childParentOne.getChildAt(0).getTag() == null) {
					NgnLog.logMonitor(session.getMeetingLog(), "first linear: "+childParent.getChildAt(0).getTag().toString()+" "+childParent.getChildAt(1).getTag().toString());
					NgnLog.logMonitor(session.getMeetingLog(), "second linear size =" +childParentOne.getChildCount() +" videoView ? "+(childParentOne.getChildAt(0) instanceof SurfaceView));
					Crashlytics.a("Tag of view in position (0,1) null ");
				}

				firstView.setDisplayName(getContact(childParentOne.getChildAt(0).getTag().toString()).getDisplayName());
				firstView.setVisibility(View.VISIBLE);

				ViewOverlay lastView = (ViewOverlay)nameChildParent.getChildAt(1);
				if (view.getTag() == null) {
					Crashlytics.a("Tag of view in position (1,1) null");
				}

				lastView.setDisplayName(getContact(view.getTag().toString()).getDisplayName());
				lastView.setVisibility(View.VISIBLE);
				// The new video's overlay takes its camera state from the participant list when
				// the participant is found.
				overlays.put(view.getTag().toString(), lastView);

				MCUMeetingParticipant participant = findParticipantByUserId(view.getTag().toString());
				if (participant != null) {
					lastView.setCameraOff(participant.getCameraState() != 1);
				}


				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid finished AUTO handle join, linear has added view count="+childParent.getChildCount()+" nextLinear="+childParentOne.getChildCount() + " map = " + overlays.size() );

			} else {
				// Inserting at position keeps the cell index of the placeholder, so the video
				// still lines up with the overlay at that index in nameRow.
				childParent.addView(view, position, cellParams);
				ViewOverlay mapLastView = (ViewOverlay)nameRow.getChildAt(position);
				mapLastView.setVisibility(View.VISIBLE);
				mapLastView.setDisplayName(getContact(tag).getDisplayName());
				MCUMeetingParticipant participant = findParticipantByUserId(view.getTag().toString());
				if (participant != null) {
					mapLastView.setCameraOff(participant.getCameraState() != 1);
				}
				overlays.put(tag, mapLastView);
				NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid finished handle join, linear has added view count="+childParent.getChildCount() + " map = " + overlays.size() );
			}

			// While autoHandleDisabled is set, the tally is not advanced.
			if (!autoHandleDisabled) {
				this.participantCount++;
			}
		} else {
			NgnLog.logMonitor(session.getMeetingLog(), "@addVideoView2Grid WRONG SOMETHING (may be grid is added full but increase size)");
		}
	}
}
