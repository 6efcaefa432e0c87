/*
 * Tests the expert's edit-and-return path on a captured frame. It answers a guidance call,
 * captures a 320x480 frame and waits for the editor overlay. It then picks a colour, draws a
 * stroke, adds text, undoes the text and draws again, checking the edit history at each step.
 * Finally it saves and checks that the share_frame command is sent and the file count reads 1.
 */
package com.pelnerio.norlevan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.mcu.RemoteGuidanceTest;
import com.pelnerio.norlevan.screen.ScreenAV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

/** The expert captures the peer's frame, draws and writes on it in a picked colour and sends it back. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorServiceTest {

	/**
	 * Both down time and event time are 0 and the meta state is 0, so the events carry only the
	 * action and the position.
	 */
	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void capturedFrameIsDrawnOnInAPickedColourWrittenOnAndSentBack() {
		// Answers a guidance call and returns its screen; editor on the next line is that call's
		// photo editor.
		ScreenAV av = RemoteGuidanceTest.answerGuidanceCall(false);
		PhotoEditorService editor = RemoteGuidanceTest.editor;
		// The capture button only arms the capture; the editor appears after the remote renderer
		// delivers a frame, which is why the test waits for the overlay.
		TestApp.click(av, R.id.fabCapture);
		((SurfaceViewRenderer) av.findViewById(R.id.remote_renderer)).deliverFrame(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// Polls for up to 5000 ms until the editor has its overlay.
		TestApp.waitUntil("editor shown", 5000, editor::hasOverlay);
		assertEquals(View.VISIBLE, editor.gestureView.getVisibility());

		// the pen tool opens the colours; the third one is picked
		editor.mainMenu.getPentool().performClick();
		// Robolectric's shadow keeps the popup shown most recently, here the colour list the pen
		// tool opened.
		PopupWindow colours = shadowOf(TestApp.app()).getLatestPopupWindow();
		AdapterView<?> swatches = colours.getContentView().findViewById(R.id.hlvColor);
		// The view is null, the position is 2 and the id is 2, so this picks the third swatch.
		swatches.performItemClick(null, 2, 2);
		// Masking with 0xffffff drops the alpha byte, so the hex string can be compared with the
		// colour that history entries record.
		String picked = Integer.toHexString(editor.colorPicker.getSelectedColor() & 0xffffff);
		assertTrue(!picked.equals("ff0000")); // not the starting red

		// A single down, two moves and an up make one stroke, so history grows by exactly one
		// "draw>line" entry in the picked colour.
		touch(editor.gestureView, MotionEvent.ACTION_DOWN, 20, 20);
		touch(editor.gestureView, MotionEvent.ACTION_MOVE, 80, 90);
		touch(editor.gestureView, MotionEvent.ACTION_MOVE, 160, 200);
		touch(editor.gestureView, MotionEvent.ACTION_UP, 200, 240);
		// Runs pending work so that the finished stroke has reached history before it is checked.
		TestApp.pump();
		assertEquals(1, editor.history.size());
		assertEquals("draw>line", editor.history.get(0).action);
		assertEquals(picked, editor.history.get(0).color);

		// text where the user taps
		editor.mainMenu.getInsertText().performClick();
		// In text mode, tapping the text layer at (30, 40) opens a popup that asks for the text.
		touch(editor.addTextLayout, MotionEvent.ACTION_DOWN, 30, 40);
		PopupWindow ask = shadowOf(TestApp.app()).getLatestPopupWindow();
		((EditText) ask.getContentView().findViewById(R.id.edt)).setText("Valve here");
		ask.getContentView().findViewById(R.id.btAdd).performClick();
		assertEquals(2, editor.history.size());
		assertEquals("draw>text", editor.history.get(1).action);
		assertEquals("Valve here", editor.history.get(1).value);

		// undo the text, then draw: the undone step is gone for good
		editor.overlayView.findViewById(R.id.vUndo).performClick();
		touch(editor.gestureView, MotionEvent.ACTION_DOWN, 20, 20);
		touch(editor.gestureView, MotionEvent.ACTION_MOVE, 100, 120);
		touch(editor.gestureView, MotionEvent.ACTION_UP, 120, 140);
		TestApp.pump();
		assertEquals(2, editor.history.size());
		assertEquals("draw>line", editor.history.get(1).action);

		// save: the picture goes to the file server and its address to the peer
		editor.overlayView.findViewById(R.id.vSave).performClick();
		// Waits up to 10 s for the peer command share_frame with its src field.
		TestApp.waitUntil("picture sent back", 10000, () -> RemoteGuidanceTest.sentOk("command", "share_frame", "src", null));
		assertTrue(!editor.hasOverlay());
		TextView count = av.findViewById(R.id.tvFileCount);
		// The save also counts one file on the call screen.
		assertEquals("1", count.getText().toString());
	}
}
