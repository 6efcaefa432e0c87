/*
 * Shows a photo from a file path in a full-screen overlay window and lets the local user draw
 * freehand lines and place text on it, keeping an undo/redo history of draw events. A bound client
 * talks to the service through a Messenger, and the `what` code of each message drives layout,
 * pause and resume, remote drawing, undo, redo, clear and stop. The first incoming message that
 * carries a replyTo fixes the messenger used for every outgoing event. Local strokes and text are
 * scaled from screen coordinates to image pixels, appended to history, forwarded to the client
 * when the live board is on, and drawn onto a mutable copy of the displayed bitmap. Views and
 * originalBitmap are assigned only in initLayout, so message 0 has to arrive before drawing or
 * replay can touch them.
 */
package com.pelnerio.norlevan.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.photoeditor.ColorPickerPopup;
import com.pelnerio.norlevan.photoeditor.PhotoEditorAddTextOverlayLayout;
import com.pelnerio.norlevan.photoeditor.PhotoEditorMainMenu;
import com.pelnerio.norlevan.screen.ui.ScreenSize;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.List;

import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.IdentityUtils;

/**
 * Holds one overlay session at a time: the current view tree, the decoded photo and the shared
 * history list that local and remote edits both modify.
 */
public class PhotoEditorService extends Service {

  private LayoutInflater layoutInflater;
  private WindowManager windowManager;
  private WindowManager.LayoutParams layoutParams;

  /**
   * View references are looked up again on every initLayout call from the freshly inflated
   * overlay.
   */
  PhotoEditorMainMenu mainMenu;
  GestureOverlayView gestureView;
  PhotoEditorAddTextOverlayLayout addTextLayout;
  ColorPickerPopup colorPicker;

  ImageView backgroundView;
  View overlayView;
  ImageView startChatView;

  ImageView hangupView;

  TextView unseenMessageView;

  private final int modeIdle = 1;
  private final int modeActive = 2;
  private final int modeStopped = 3;
  private int mode = 0;

  /**
   * The handler for messages from the client; onBind returns its binder.
   */
  Messenger serviceMessenger = new Messenger(new IncomingHandler());
  /**
   * Set from the first message that has a replyTo; all send helpers use it.
   */
  Messenger replyMessenger;

  /**
   * Set by message 4; after that, init messages are ignored.
   */
  private boolean serviceStopped = false;
  /**
   * Cleared when a layout is built and set again by message 7; resume uses it to decide whether
   * there is anything to show.
   */
  private boolean needsLayout = true;
  /**
   * Set by message 10 and cleared on resume; while set, initLayout adds the window even if paused,
   * and the chat button hides the overlay instead of requesting a chat.
   */
  private boolean chatStarted = false;
  private boolean paused = false;
  /**
   * True when nothing has been drawn since the last clear or init, so a clear request is skipped
   * instead of adding an empty clear event.
   */
  private boolean isClean = true;

  /**
   * Decoded photo size, which computeScale compares against the screen size.
   */
  private int imageWidth, imageHeight;
  private float scaleX, scaleY;
  /**
   * Shared by both draw methods, which rebind it to their target bitmap on each call.
   */
  private Canvas drawCanvas = new Canvas();
  private Bitmap originalBitmap;
  private String photoPath;

  /**
   * A raw touch position in screen coordinates, before scaling.
   */
  class TouchPoint {
    float x, y;

    public TouchPoint(float x, float y) {
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Points of the finished stroke, serialized and emptied at the end of each gesture.
   */
  List<TouchPoint> pendingPoints = new ArrayList<TouchPoint>();

  /**
   * One history entry: action is "draw>line", "draw>text" or "clear"; value holds '>'-joined "x,y"
   * points or the text; color is hex without '#'; width is stroke width or text size; position is
   * "x,y" for text.
   */
  class DrawEvent {
    String action, value, color, width, position;

    public DrawEvent(String action) {
      this.action = action;
      value = "";
      width = "";
      color = "";
      position = "";
    }

    public DrawEvent(String action, String value, String width, String color) {
      this.action = action;
      this.value = value;
      this.width = width;
      this.color = color;
      this.position = "";
    }

    public DrawEvent(String action, String value, String width, String color, String position) {
      this.action = action;
      this.value = value;
      this.width = width;
      this.color = color;
      this.position = position;
    }
  }

  /**
   * Index of the last history entry currently applied; -1 means nothing is applied and the plain
   * photo is shown.
   */
  private int historyIndex = -1;
  List<DrawEvent> history = new ArrayList<DrawEvent>();

  /**
   * Prepares full-screen translucent TYPE_PHONE window parameters that are reused for every
   * addView.
   */
  @Override public void onCreate() {
    super.onCreate();
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    layoutInflater = LayoutInflater.from(this);
    layoutParams =
        new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
    // Keeps the window from resizing when the soft keyboard opens.
    layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
    // This assignment replaces the flags value passed to the constructor.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
  }

  /**
   * Converted to window pixels in initLayout for both the gesture stroke and the color picker.
   */
  int strokeSizeDp = 3;

  /**
   * Expects the background drawable to be a BitmapDrawable, which setImageBitmap provides.
   */
  private Bitmap currentBitmap() {
    BitmapDrawable drawable = (BitmapDrawable) backgroundView.getDrawable();
    return drawable.getBitmap();
  }

  /**
   * Draws a segment between each pair of consecutive points. For example, "10,20>30,40>50,60"
   * gives two segments, and a single point gives none. An unparsable color falls back to black,
   * and an unparsable width keeps Paint's default.
   */
  private void drawLineToBitmap(Bitmap bitmap, String points, String strokeWidth, String color, boolean updateView) {
    drawCanvas.setBitmap(bitmap);

    Paint paint = new Paint();
    try {
      paint.setColor(Color.parseColor("#" + color));
    } catch (Exception e) {
      paint.setColor(Color.BLACK);
    }
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    try {
      paint.setStrokeWidth(Float.parseFloat(strokeWidth));
    } catch (Exception e) {
      // keep the default stroke width
    }

    // points are "x,y" pairs joined by '>'
    String[] points_arr = points != null ? points.split(">") : new String[0];
    // Stops one short of the end because each step pairs point i with point i+1.
    for (int i = 0; i < points_arr.length - 1; i++) {
      String p0 = points_arr[i];
      String p1 = points_arr[i + 1];
      String[] p0_xy = p0.split(",");
      String[] p1_xy = p1.split(",");

      float x0, y0, x1, y1;
      try {
        x0 = Float.valueOf(p0_xy[0]);
        y0 = Float.valueOf(p0_xy[1]);
        x1 = Float.valueOf(p1_xy[0]);
        y1 = Float.valueOf(p1_xy[1]);
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
        // Skips only this segment; later pairs are still drawn.
        continue;
      }
      drawCanvas.drawLine(x0, y0, x1, y1, paint);
    }
    // Replay passes false so the view is updated once, after every event has been drawn.
    if (updateView) {
      backgroundView.setImageBitmap(bitmap);
    }
  }

  /**
   * Draws the text as filled glyphs, using strokeWidth as the text size (12 if it cannot be
   * parsed) and position as the top-left of the first line.
   */
  private void drawTextToBitmap(Bitmap bitmap, String text, String position, String strokeWidth, String color, boolean updateView) {
    drawCanvas.setBitmap(bitmap);

    Paint paint = new Paint();
    try {
      paint.setColor(Color.parseColor("#" + color));
    } catch (Exception e) {
      paint.setColor(Color.BLACK);
    }
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    try {
    paint.setTextSize(Float.parseFloat(strokeWidth));
    } catch (Exception e) {
      paint.setTextSize(12);
    }
    paint.setTextAlign(Paint.Align.LEFT);
    Rect bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);

    float x = 0;
    float y = 0;

    try {
      String[] xy = position.split(",");
      x = Float.parseFloat(xy[0]);
      y = Float.parseFloat(xy[1]);
      // Moves from the top edge to the first baseline: position "100,50" with size 40 puts the
      // first baseline at y=90. If parsing fails before this line, y stays 0.
      y += paint.getTextSize();
    } catch (Exception e) {
    }

    for(String line : text.split("\n")) {
      drawCanvas.drawText(line, x, y, paint);
      // Each line of text advances by the font's full height (descent minus ascent).
      y += paint.descent() - paint.ascent();
    }

    if (updateView) {
      backgroundView.setImageBitmap(bitmap);
    }
  }

  /**
   * Rebuilds the overlay from the bundle's "path", "receiver" (default true) and "liveboard"
   * (default false). A receiver only shows the photo, remote drawing and a hangup button, and
   * returns before any editing listeners are registered.
   */
  public void initLayout(Bundle data) {
    photoPath = data.getString("path");
    boolean isReceiver = data.getBoolean("receiver", true);
    boolean hasLiveBoard = data.getBoolean("liveboard", false);

    // Any earlier overlay window is removed first so only one is ever attached.
    if (overlayView != null) {
      try {
        windowManager.removeViewImmediate(overlayView);
      } catch (Exception e) {
        e.printStackTrace();
      }
      overlayView = null;
    }

    overlayView = layoutInflater.inflate(R.layout.photo_editor_service_layout, null);

    backgroundView = (ImageView) overlayView.findViewById(R.id.background);
    mainMenu = (PhotoEditorMainMenu) overlayView.findViewById(R.id.lnMainControl);
    gestureView = (GestureOverlayView) overlayView.findViewById(R.id.gov);
    addTextLayout = (PhotoEditorAddTextOverlayLayout) overlayView.findViewById(R.id.flAddText);

    float strokeSize = UiHelper.dpToPxOfWindow(windowManager, strokeSizeDp);

    ((View) mainMenu.getParent()).setVisibility(isReceiver ? View.GONE : View.VISIBLE);
    mainMenu.getPentool().setSelected(!isReceiver);
    gestureView.setVisibility(isReceiver ? View.GONE : View.VISIBLE);
    gestureView.setGestureColor(Color.RED);
    gestureView.setUncertainGestureColor(Color.RED);
    gestureView.setGestureStrokeWidth(strokeSize);

    originalBitmap = BitmapFactory.decodeFile(photoPath);
    imageWidth = originalBitmap.getWidth();
    imageHeight = originalBitmap.getHeight();
    // Locks orientation to the photo's shape; a square photo leaves the previous setting in place.
    if(originalBitmap.getWidth() < originalBitmap.getHeight()) {
      layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    } else if(originalBitmap.getWidth() >  originalBitmap.getHeight()) {
      layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    backgroundView.setImageBitmap(originalBitmap);
    // While paused, the window is added only if a chat has started; otherwise message 6 shows it
    // later.
    if (!paused || chatStarted) {
      try {
        windowManager.addView(overlayView, layoutParams);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The chat button toggles: with a chat running it hides the overlay, otherwise it asks the
    // client to start one (event 10).
    if (hasLiveBoard) {
      startChatView = (ImageView) overlayView.findViewById(R.id.start_chat);
      unseenMessageView = (TextView) overlayView.findViewById(R.id.incall_tv_unseen_message);
      startChatView.setVisibility(View.VISIBLE);
      startChatView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (chatStarted) {
            hideOverlay();
          } else {
            sendEvent(10); // start chat
          }
        }
      });
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) startChatView.getLayoutParams();
      int heightStatusBar = UiHelper.getScreenInfo(AppConfig.getAppContext()).statusBarHeight;
      int m10 = UiHelper.dpToPx(AppConfig.getAppContext(), 12);
      // Places the button below the status bar plus a 12dp gap.
      params.topMargin = heightStatusBar + m10;
    }

    if (isReceiver) {
      hangupView = (ImageView) overlayView.findViewById(R.id.hangup_call);
      hangupView.setVisibility(View.VISIBLE);
      hangupView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          sendEvent(4); // end private editor
        }
      });
      Log.e("mongusture", "initLayout " + history.size());
      return;
    }
    // Every toolbar tap first updates the selected tool, then runs the action for that button.
    mainMenu.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mainMenu.selectTool(v.getId());
        switch (v.getId()) {
          case R.id.vUndo: {
            if (historyIndex == -1) return;
            // The client is told before the local index changes; the client does not echo it back
            // here.
            if (hasLiveBoard) sendEvent(13); // undo
            historyIndex--;
            if (historyIndex < 0) {
              historyIndex = -1;
            }
            redrawHistory();
            // The board counts as clean when nothing is applied or the entry now on top is a
            // clear.
            isClean = historyIndex == -1 || history.get(historyIndex).action.equals("clear");
            break;
          }
          case R.id.vRedo: {
            // Nothing to redo when the index is already at the last entry.
            if (historyIndex == history.size() - 1) return;
            if (hasLiveBoard) sendEvent(14); // redo
            historyIndex++;
            if (historyIndex >= history.size()) {
              historyIndex = history.size() - 1;
            }
            redrawHistory();
            isClean = history.get(historyIndex).action.equals("clear");
            break;
          }

          case R.id.vInsertText: {
            showAddText();
            colorPicker.showAtAnchor(v);
            break;
          }
          case R.id.vPentool: {
            showPentool();
            colorPicker.showAtAnchor(v);
            break;
          }

          case R.id.vClear: {
            if (isClean) return;
            // Drops the redo tail after the current entry and then appends the clear. For example,
            // history [A,B,C] at index 0 becomes [A,clear] at index 1.
            historyIndex++;
            history.subList(historyIndex, history.size()).clear();
            isClean = true;
            history.add(new DrawEvent("clear"));
            if (hasLiveBoard) sendEvent(12); // clear drawing
            resetBackground();
            break;
          }

          // On failure, history and the overlay stay as they are so the user can retry or cancel.
          case R.id.vSave: {
            // History is dropped once the save succeeds. The displayed bitmap overwrites the file at
            // photoPath.
            if (saveBitmap()) {
              historyIndex = -1;
              history.clear();
              sendSaveEvent(photoPath);
              if (hasLiveBoard) sendCloseEvent();
              removeOverlay();
            } else
              UiHelper.showToast(v.getContext(), "save failed...", Toast.LENGTH_SHORT);
            break;
          }
          // Leaves without writing the file; removeOverlay also notifies the client with event 7.
          case R.id.vCancel: {
            if (hasLiveBoard) sendCloseEvent();
            history.clear();
            historyIndex = -1;
            colorPicker.dismiss();
            removeOverlay();
            break;
          }
          default:
            break;
        }
      }
    });

    final boolean hasLiveBoard2 = hasLiveBoard;

    // Collects the points of one stroke, then on release turns them into a "draw>line" event in
    // image coordinates.
    gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
      List<TouchPoint> points = new ArrayList<TouchPoint>();

      @Override public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        points.add(new TouchPoint(event.getX(), event.getY()));
      }

      @Override public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        fadeOutToolbar();
        // Each stroke starts with an empty point list.
        points.clear();
      }

      @Override public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        fadeInToolbar();
        pendingPoints.addAll(points);

        // Advances the index and deletes every entry after it, so a new stroke discards the redo
        // tail.
        historyIndex++;
        if ((historyIndex) < history.size()) {
          for (int i = history.size() - 1; i >= historyIndex; --i) {
            history.remove(i);
          }
        }
        computeScale();
        String namePoint = "";
        for (int i = 0; i < pendingPoints.size(); ++i) {
          TouchPoint p = pendingPoints.get(i);
          // Each point is scaled separately per axis; with scale 2,2 the screen point (200,300)
          // becomes "400.0,600.0".
          namePoint += (p.x * scaleX) + "," + (p.y * scaleY);
          if (i < pendingPoints.size() - 1) {
            namePoint += ">";
          }
          Log.e("mongusture", "sendDrawLineFreezeEvent ori = " + p.x + "," + p.y + " scale = " + p.x * scaleX + "," + p.y * scaleY);
        }
        pendingPoints.clear();
        isClean = false;
        // Drops the alpha byte, so 0xffff0000 becomes "ff0000".
        String color = Integer.toHexString(colorPicker.getSelectedColor() & 0x00FFFFFF);
        // Width is scaled by the horizontal factor only.
        String strokeWidth = String.valueOf(gestureView.getGestureStrokeWidth() * scaleX);
        // After truncation, historyIndex equals the list size, so this appends.
        history.add(historyIndex, new DrawEvent("draw>line", namePoint, strokeWidth, color));
        if (hasLiveBoard2) sendLineDrawEvent(namePoint, color, strokeWidth);
        drawLineOnBitmap(namePoint, color, strokeWidth);
        gestureView.setDrawingCacheEnabled(false);
      }

      @Override public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {

      }
    });
    gestureView.addOnGesturingListener(new GestureOverlayView.OnGesturingListener() {
      @Override public void onGesturingStarted(GestureOverlayView overlay) {
      }

      @Override public void onGesturingEnded(GestureOverlayView overlay) {
      }
    });
    gestureView.addOnGesturePerformedListener(new GestureOverlayView.OnGesturePerformedListener() {
      @Override public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
      }
    });
    // The picker starts on opaque red and, while open, recolors whichever tool is visible.
    colorPicker = new ColorPickerPopup(PhotoEditorService.this);
    colorPicker.setSelectedColor(0xffff0000, strokeSize);
    colorPicker.setOnColorSelectedListener(new ColorPickerPopup.ColorSelectedListener() {
      @Override public void onColorSelected(int color) {
        if (isTextEditing()) {
          addTextLayout.setTextStyle(color, 0);
        }

        if (isGestureVisible()) {
          gestureView.setGestureColor(color);
          gestureView.setUncertainGestureColor(color);
        }
      }
    });
    colorPicker.setDismissListener(new ColorPickerPopup.DismissListener() {
    });
    // Saves typed text as a "draw>text" event, using the same truncate-and-append step as strokes
    // and the same scaling for position and size.
    addTextLayout.setOnSaveTextListener(new PhotoEditorAddTextOverlayLayout.OnSaveTextListener() {
      @Override public void onSave(String text, float x, float y, int color, float strokeWidth) {
        if (!isTextEditing()) return;
        fadeInToolbar();
        addTextLayout.finishEditing();
        historyIndex++;
        if ((historyIndex) < history.size()) {
          for (int i = history.size() - 1; i >= historyIndex; --i) {
            history.remove(i);
          }
        }

        computeScale();

        pendingPoints.clear();
        String xy = x * scaleX + "," + y * scaleY;
        String col = Integer.toHexString(color & 0x00FFFFFF);
        String strokeW = String.valueOf(strokeWidth * scaleX);
        history.add(historyIndex, new DrawEvent("draw>text", text, strokeW, col, xy));
        if (hasLiveBoard2) sendTextDrawEvent(text, strokeW, col, xy);

        // Draws onto a copy so originalBitmap is never modified, which undo and clear depend on.
        Bitmap bitmap = currentBitmap().copy(Bitmap.Config.ARGB_8888, true);
        drawTextToBitmap(bitmap, text, xy, strokeW, col, true);

        addTextLayout.destroyDrawingCache();
        addTextLayout.removeAllViews();
        addTextLayout.setVisibility(View.GONE);

        mainMenu.getInsertText().setSelected(false);
      }
    });
    // Hides the toolbar while the text popup is shown and restores it on dismiss.
    addTextLayout.setOnPopupShowListener(new PhotoEditorAddTextOverlayLayout.OnPopupShowListener() {
      @Override public void onShow() {
        if (isTextEditing()) fadeOutToolbar();
      }

      @Override public void onDismiss() {
        if (isTextEditing()) fadeInToolbar();
      }
    });
  }

  /**
   * Rebuilds the image from a fresh copy of the original photo by replaying history up to
   * historyIndex. For example, [L1, clear, L2, T1] at index 3 starts after the clear and replays
   * L2 and T1.
   */
  private void redrawHistory() {
    Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
    if (historyIndex == -1) {
      resetBackground();
      return;
    }

    // replay only the events after the most recent "clear"
    int start = 0;
    // Looks backward from the current entry only, so a clear that sits in the redo tail is
    // ignored.
    for (int i = historyIndex; i >= 0; --i) {
      if (history.get(i).action.equals("clear")) {
        start = i + 1;
        break;
      }
    }

    for (int i = start; i <= historyIndex; ++i) {
      DrawEvent event = history.get(i);

      // Clear events match no case here; they only mark where replay starts.
      switch (event.action) {
        case "draw>line": {
          drawLineToBitmap(bitmap, event.value, event.width, event.color, false);
          break;
        }
        case "draw>text": {
          drawTextToBitmap(bitmap, event.value, event.position, event.width, event.color, false);
          break;
        }
      }
    }

    backgroundView.setImageBitmap(bitmap);
  }

  /**
   * Runs a one-second alpha fade on the toolbar container, then marks it GONE.
   */
  private void fadeOutToolbar() {
    Animation fade = new AlphaAnimation(1.0f, 0.0f);
    fade.setAnimationListener(new Animation.AnimationListener() {

      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
      }
    });
    fade.setDuration(1000);
    ((View) mainMenu.getParent()).setAnimation(fade);
    fade.start();
    ((View) mainMenu.getParent()).setVisibility(View.GONE);
  }

  /**
   * Mirror of fadeOutToolbar, fading the container in and making it VISIBLE.
   */
  private void fadeInToolbar() {
    Animation fade = new AlphaAnimation(0.0f, 1.0f);
    fade.setAnimationListener(new Animation.AnimationListener() {

      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
      }
    });
    fade.setDuration(1000);
    ((View) mainMenu.getParent()).setAnimation(fade);
    fade.start();
    ((View) mainMenu.getParent()).setVisibility(View.VISIBLE);
  }

  /**
   * Writes the bitmap currently shown over the file at photoPath and reports FileUtils' result.
   */
  private boolean saveBitmap() {
    Bitmap bitmap = ((BitmapDrawable) backgroundView.getDrawable()).getBitmap();
    return FileUtils.writeBitmap(bitmap, photoPath);
  }

  /**
   * The text layer being visible is what marks text mode.
   */
  private boolean isTextEditing() {
    return addTextLayout.getVisibility() == View.VISIBLE;
  }

  /**
   * Takes color before width but passes width before color to drawLineToBitmap, and draws onto a
   * copy of the displayed bitmap.
   */
  private void drawLineOnBitmap(String namePoint, String color, String width) {
    Bitmap bitmap = currentBitmap().copy(Bitmap.Config.ARGB_8888, true);
    drawLineToBitmap(bitmap, namePoint, width, color, true);
  }

  private boolean isGestureVisible() {
    return gestureView.getVisibility() == View.VISIBLE;
  }

  /**
   * Switches to the pen: shows the gesture layer in the picker's color and hides the text layer,
   * so only one tool is active.
   */
  private void showPentool() {
    gestureView.setVisibility(View.VISIBLE);
    int color = colorPicker.getSelectedColor();
    gestureView.setGestureColor(color);
    gestureView.setUncertainGestureColor(color);
    addTextLayout.setVisibility(View.GONE);
  }

  /**
   * Switches to text mode, the reverse of showPentool.
   */
  private void showAddText() {
    addTextLayout.setVisibility(View.VISIBLE);
    int color = colorPicker.getSelectedColor();
    addTextLayout.setTextStyle(color, 0);
    gestureView.setVisibility(View.GONE);
  }

  /**
   * Shows the unseen message count for the pending session's remote party, capped at "5+", and
   * hides the badge when the count is zero or there is no session. Does nothing unless the live
   * board view was set up.
   */
  private void updateChatBadge() {
    if (unseenMessageView == null) {
      return;
    }
    int unseenCount = 0;
    MeetingSession session = MeetingSession.findPendingSession();
    if (session != null) {
      unseenCount = MessageHistory.getInstance().getUnseenCount(ChatUtils.toUserJid(IdentityUtils.getUserPart(session.getRemoteParty())));
    }

    if (unseenCount > 0) {
      unseenMessageView.setVisibility(View.VISIBLE);
      if (unseenCount > 5) {
        unseenMessageView.setText("5+");
      } else {
        unseenMessageView.setText(String.valueOf(unseenCount));
      }
    } else {
      unseenMessageView.setVisibility(View.GONE);
    }
  }

  /**
   * Sends a what=2 message whose bundle keys match DrawEvent, so the peer can rebuild the same
   * entry.
   */
  private void sendLineDrawEvent(String actionValue, String color, String strokeWidth) {
    Message msg = new Message();
    msg.what = 2; // draw event
    Bundle bundle = new Bundle();
    bundle.putString("action", "draw>line");
    bundle.putString("value", actionValue);
    bundle.putString("color", color);
    bundle.putString("width", strokeWidth);
    msg.setData(bundle);
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as the line event, plus a "position" key.
   */
  private void sendTextDrawEvent(String text, String strokeWidth, String color, String position) {
    Message msg = new Message();
    msg.what = 2; // draw event
    Bundle bundle = new Bundle();
    bundle.putString("action", "draw>text");
    bundle.putString("value", text);
    bundle.putString("color", color);
    bundle.putString("width", strokeWidth);
    bundle.putString("position", position);
    msg.setData(bundle);
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  // Scale factors from screen coordinates to image pixels
  private void computeScale() {
    ScreenSize info = UiHelper.getScreenInfo(AppConfig.getAppContext());
    int screenWidth = info.width;
    int screenHeight = info.height;

    // A portrait photo pairs its width with the screen width; any other photo pairs it with the
    // screen height. For example, a 1080x1920 photo on 540x960 gives 2,2, and a 1920x1080 photo
    // with the same screen info also gives 2,2.
    if (imageWidth < imageHeight) {
      scaleX = (float) imageWidth / (float) screenWidth;
      scaleY = (float) imageHeight / (float) screenHeight;
    } else {
      scaleX = (float) imageWidth / (float) screenHeight;
      scaleY = (float) imageHeight / (float) screenWidth;
    }
  }

  /**
   * Sends what=3 carrying the saved file path.
   */
  private void sendSaveEvent(String path) {
    Message msg = new Message();
    msg.what = 3; // save event
    Bundle bundle = new Bundle();
    bundle.putString("path", path);
    msg.setData(bundle);
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a bare what=8, with no bundle.
   */
  private void sendCloseEvent() {
    Message msg = new Message();
    msg.what = 8;
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends a bare code. Codes used here: 0 acknowledges init, 4 is hangup, 7 stops the live board,
   * 10 starts chat, and 12, 13 and 14 are clear, undo and redo.
   */
  private void sendEvent(int what) {
    Message msg = new Message();
    msg.what = what;
    try {
      replyMessenger.send(msg);
    } catch (RemoteException e) {
      e.printStackTrace();
    }
  }

  /**
   * Tears the overlay down for good: notifies the client with 7, closes the picker and detaches
   * the window. Nulling overlayView makes hasOverlay false, so later show requests do nothing.
   */
  private void removeOverlay() {
    if (!hasOverlay()) {
      return;
    }
    try {
      sendEvent(7); // stop liveboard
      if (colorPicker != null) {
        colorPicker.dismiss();
      }
      windowManager.removeViewImmediate(overlayView);
    } catch (Exception e) {
      e.printStackTrace();
    }
    overlayView = null;
  }

  /**
   * Detaches the window but keeps overlayView, so showOverlay can reattach the same view with its
   * drawing intact.
   */
  private void hideOverlay() {
    if (!hasOverlay()) {
      return;
    }
    try {
      if (colorPicker != null) {
        colorPicker.dismiss();
      }
      windowManager.removeViewImmediate(overlayView);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reattaches the retained view after a hide.
   */
  private void showOverlay() {
    if (!hasOverlay()) return;
    try {
      windowManager.addView(overlayView, layoutParams);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows the untouched photo; drawing always targets copies, so originalBitmap still holds the
   * file as it was loaded.
   */
  private void resetBackground() {
    backgroundView.setImageBitmap(originalBitmap);
  }

  public boolean hasOverlay() {
    return overlayView != null;
  }

  @Override public IBinder onBind(Intent arg0) {
    return serviceMessenger.getBinder();
  }

  /**
   * Handles client messages one at a time and mutates the same history and index as the local UI
   * listeners.
   */
  class IncomingHandler extends Handler {

    @Override public void handleMessage(Message msg) {
      // Only the first replyTo is kept; later ones are ignored.
      if (replyMessenger == null && msg.replyTo != null) {
        replyMessenger = msg.replyTo;
      }
      Bundle bundle = msg.getData();
      String action = bundle.getString("action");
      String value = bundle.getString("value");
      String width = bundle.getString("width");
      String color = bundle.getString("color");

      switch (msg.what) {
        // History is updated even without an overlay, so a later replay still includes remote
        // text.
        case 9: { // remote text drawn
          historyIndex++;
          if ((historyIndex) < history.size()) {
            for (int i = history.size() - 1; i >= historyIndex; --i) {
              history.remove(i);
            }
          }
          isClean = false;
          String position = bundle.getString("position");
          history.add(new DrawEvent(action, value, width, color, position));
          Log.e("mongusture", "handleMessage add draw text event " + history.size());

          // Without a window there is nothing to draw on; the event is still kept in history.
          if (!hasOverlay()) {
            return;
          }

          drawTextToBitmap(currentBitmap().copy(Bitmap.Config.ARGB_8888, true), value, position, width, color, true);
          break;
        }
        // Same steps as local undo, without sending anything back.
        case 13: { // undo
          if (historyIndex == -1) return;
          historyIndex--;
          if (historyIndex < 0) {
            historyIndex = -1;
          }
          redrawHistory();
          isClean = historyIndex == -1 || history.get(historyIndex).action.equals("clear");
          break;
        }
        case 14: { // redo
          if (historyIndex == history.size() - 1) return;
          historyIndex++;
          if (historyIndex >= history.size()) {
            historyIndex = history.size() - 1;
          }
          redrawHistory();
          isClean = history.get(historyIndex).action.equals("clear");
          break;
        }
        case 12: { // clear drawing
          // Matches local clear: skipped when already clean, otherwise truncates the redo tail and
          // appends the clear.
          if (isClean) return;
          historyIndex++;
          history.subList(historyIndex, history.size()).clear();
          isClean = true;
          Log.e("mongusture", "handleMessage MSG_CLEAR_EVENT");
          history.add(new DrawEvent(action));
          resetBackground();
          break;
        }
        case 1: { // remote line drawn
          historyIndex++;
          if ((historyIndex) < history.size()) {
            for (int i = history.size() - 1; i >= historyIndex; --i) {
              history.remove(i);
            }
          }
          isClean = false;
          history.add(new DrawEvent(action, value, width, color));
          Log.e("mongusture", "handleMessage add draw line event " + history.size());
          if (!hasOverlay()) {
            return;
          }
          drawLineToBitmap(currentBitmap().copy(Bitmap.Config.ARGB_8888, true), value, width, color, true);
          break;
        }
        case 0: {
          // Once the service has been stopped by message 4, init requests are ignored.
          if (serviceStopped) {
            Log.e("mongusture", "handleMessage serviceStop");
            return;
          }
          isClean = true;
          needsLayout = false;
          Log.e("mongusture", "handleMessage MSG_INIT_LAYOUT");
          initLayout(msg.getData());
          // Replies with 0 after the layout is built.
          sendEvent(0);
          break;
        }
        case 4: {
          Log.e("mongusture", "handleMessage MSG_DESTROY_SERVICE");
          serviceStopped = true;
          removeOverlay();
          break;
        }
        // Detaches the window but keeps the state for message 6.
        case 5: {
          Log.e("mongusture", "handleMessage MSG_PAUSE_SERVICE");
          paused = true;
          hideOverlay();
          break;
        }
        case 6: {
          Log.e("mongusture", "handleMessage MSG_RESUME_SERVICE");
          chatStarted = false;
          paused = false;
          // Nothing has been laid out since the last init or stop, so the client is asked to stop
          // (7) instead of showing anything.
          if (needsLayout) {
            sendEvent(7);
            overlayView = null;
            return;
          }
          showOverlay();
          break;
        }

        // Only records the flag; initLayout and the chat button read it.
        case 10: {
          Log.e("mongusture", "handleMessage MSG_START_CHAT ");
          chatStarted = true;
          break;
        }

        case 11: {
          Log.e("mongusture", "handleMessage MSG_CHAT_EVENT ");
          updateChatBadge();
          break;
        }

        // Writes the current image to the photo file, drops history and removes the overlay.
        // needsLayout makes a later resume send 7 instead of showing the window.
        case 7: {
          Log.e("mongusture", "handleMessage MSG_STOP_LIVEBOARD");
          needsLayout = true;
          saveBitmap();
          history.clear();
          historyIndex = -1;
          removeOverlay();
          break;
        }
        default: {
          super.handleMessage(msg);
        }
      }
    }
  }
}
