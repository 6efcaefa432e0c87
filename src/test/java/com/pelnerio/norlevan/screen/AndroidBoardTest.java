package com.pelnerio.norlevan.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.whiteboard.Whiteboard;
import com.pelnerio.norlevan.whiteboard.WhiteboardClient;
import com.pelnerio.norlevan.whiteboard.WhiteboardItemUploader;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.doubango.tinyWRAP.SipStack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import wbserver.WhiteboardServer;

/** A board opened by a SIP MESSAGE, drawn on with a pen, text and an image, a new page, another member. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBoardTest.SandboxBuild.class, instrumentedPackages = "com.pelnerio.norlevan.AppConfig")
public class AndroidBoardTest {
	/** Only sandbox builds open boards from a SIP MESSAGE (NativeService); this runs as one. */
	@Implements(AppConfig.class)
	public static class SandboxBuild {
		@Implementation
		public static boolean isSandbox() {
			return true;
		}
	}

	private final List<String> frames = Collections.synchronizedList(new ArrayList<>());

	private boolean seen(String prefix) {
		synchronized (frames) {
			for (String f : frames) {
				for (String frame : f.split("\u0004")) {
					if (frame.startsWith(prefix)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void boardFromMessageDrawsTextImagePagesAndShowsTheOtherMember() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		WhiteboardServer server = WhiteboardServer.start(port, 0);
		TestApp.signIn("01001", "pass1001");
		TestApp.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				frames.add(intent.getStringExtra("mgsframe"));
			}
		}, new IntentFilter("ACTION_NEW_FRAME_MESSAGE"), Context.RECEIVER_EXPORTED);

		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><conference id=\"g1\" server=\"127.0.0.1\" port=\"" + port
				+ "\" key=\"k1\" http=\"127.0.0.1:" + server.getHttpPort() + "\"/>";
		assertTrue(SipStack.deliverMessage("01001", "sip:01002@sip", "application/presentation+xml", xml.getBytes()));
		AndroidBoard board = TestApp.waitFor(AndroidBoard.class, 5000);
		TextView status = board.findViewById(R.id.board_status);
		TestApp.waitUntil("registered", 10000, () -> status.getText().toString().equals("Connected"));

		// the other member, on its own connection
		WhiteboardClient other = new WhiteboardClient(new Whiteboard("01002", "127.0.0.1", port, "g1", "k1"));
		assertTrue(other.initialize());
		TestApp.waitUntil("other registered", 10000, other::isRegistered);
		other.setReady(true);

		// a pen stroke reaches the other member
		View canvas = ((ViewGroup) board.findViewById(R.id.board_container)).getChildAt(0);
		touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
		touch(canvas, MotionEvent.ACTION_MOVE, 50, 60);
		touch(canvas, MotionEvent.ACTION_UP, 90, 90);
		TestApp.waitUntil("stroke relayed", 10000, () -> seen("frame>draw>board>0>path>"));

		// text
		TestApp.click(board, R.id.board_text);
		touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
		touch(canvas, MotionEvent.ACTION_UP, 20, 20);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Hello");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.waitUntil("text relayed", 10000, () -> seen("frame>draw>board>0>text>") && String.valueOf(frames).contains("{\"text\":\"Hello\"}"));

		// an image picked by the user is uploaded with the item
		File png = File.createTempFile("pick", ".png");
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		Files.write(png.toPath(), bytes);
		TestApp.click(board, R.id.board_image);
		Intent pick = shadowOf(board).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(board).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		TestApp.waitUntil("image relayed", 10000, () -> seen("frame>draw>board>0>img>url>fg>01001_"));
		String name = null;
		for (String key : server.files.keySet()) {
			name = key.startsWith("01001_") ? key : name;
		}
		assertArrayEquals(bytes, server.files.get(name));

		// a new page through the Goto popup, then a stroke on it
		TestApp.click(board, R.id.board_goto);
		PopupWindow popup = shadowOf(TestApp.app()).getLatestPopupWindow();
		GridView pages = popup.getContentView().findViewById(R.id.gridPage);
		assertEquals(2, pages.getAdapter().getCount()); // page 1 and the new-page tile
		pages.performItemClick(null, 1, 1);
		TestApp.click(board, R.id.board_pen);
		touch(canvas, MotionEvent.ACTION_DOWN, 30, 30);
		touch(canvas, MotionEvent.ACTION_UP, 40, 40);
		TestApp.waitUntil("stroke on page 2 relayed", 10000, () -> seen("frame>draw>board>1>path>"));

		// the other member's image arrives and is fetched over HTTP
		File theirs = new File(png.getParent(), "theirs.png");
		Files.write(theirs.toPath(), bytes);
		other.sendItem(Arrays.asList("img", "url", "fg", "theirs.png"), theirs.getPath(), WhiteboardItemUploader.WItemType.image, "board", 0);
		File fetched = new File(Environment.getExternalStorageDirectory(), "wb/g1/images/theirs.png");
		TestApp.waitUntil("their image fetched", 10000, () -> fetched.length() == bytes.length);

		// the member list shows both
		TestApp.click(board, R.id.board_users);
		String shown = TestApp.describe(board);
		assertTrue(shown, shown.contains("[01001]") && shown.contains("[01002]"));
		ShadowDialog.getLatestDialog().dismiss();
		other.disconnect();
		server.stop();
	}
}
