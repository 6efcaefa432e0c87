/*
 * Tests remote-guidance commands that arrive on a video call's data channel. answerGuidanceCall
 * signs in, binds the photo editor and chat services the way Android would, and answers an
 * incoming video call that carries guidance headers. It also clears the record of sent messages,
 * so every test calls it first. sent and sentOk then search that record for a reply with given
 * fields. The test walks through one camera-side session: a refused and an answered location
 * request, a file uploaded through FileTransferManager and fetched on command, and a frozen frame
 * shown over the photo editor.
 */
package com.pelnerio.norlevan.mcu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.screen.ScreenAV;
import com.pelnerio.norlevan.service.PhotoEditorService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.twrap_media_type_t;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.sip.NgnInviteSession.InviteState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.webrtc.PeerConnectionFactory;

/** Remote guidance commands over the call's data channel (location, files through x.php). */
@RunWith(RobolectricTestRunner.class)
public class RemoteGuidanceTest {
	/**
	 * Set by answerGuidanceCall so that tests can ask whether the editor shows an overlay. Being
	 * static, it holds the service of the latest call.
	 */
	public static PhotoEditorService editor;

	/**
	 * Signs 01001 in, makes the photo editor bindable as Android would, and answers a remote-guidance video call
	 * from 01002; cameraSide: 01002 is the expert (X-Expert) and this side shows its camera.
	 */
	public static ScreenAV answerGuidanceCall(boolean cameraSide) {
		// the registrar names the file server (x.php) in its REGISTER 200 OK
		SipStack.setServerHeader("file_server", "http://127.0.0.1:" + TestApp.server().port() + "/m2/");
		// The file server header is set before sign-in, so it is in place when the REGISTER reply
		// arrives.
		TestApp.signIn("01001", "pass1001");
		// The service is created directly, so the test holds the same instance whose binder it
		// hands over below.
		editor = Robolectric.buildService(PhotoEditorService.class).create().get();
		// as Android does: binding a service hands over its binder (the call screen also opens a chat: IMService)
		shadowOf(TestApp.app()).setComponentNameAndServiceForBindService(new ComponentName(TestApp.app(), IMService.class),
				Robolectric.setupService(IMService.class).onBind(null));
		Intent bind = new Intent(TestApp.app(), PhotoEditorService.class);
		// Binding by intent returns this editor's own binder, so the call screen talks to the
		// instance kept in editor.
		shadowOf(TestApp.app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), editor.onBind(bind));
		// Overlay drawing is allowed so the editor can show the frozen frame over other screens.
		ShadowSettings.setCanDrawOverlays(true);
		// Cleared so that sent only finds messages of this call.
		PeerConnectionFactory.getPCFactory().sentDataChannelMessages.clear();
		Map<String, String> headers = new HashMap<>();
		headers.put("RemoteGuidance", "1");
		if (cameraSide) {
			headers.put("X-Expert", "1");
		}
		// The invite comes from 01002 to 01001 as audio and video, and its delivery must be
		// accepted.
		assertTrue(SipStack.deliverInvite("01001", "sip:01002@sip", twrap_media_type_t.twrap_media_audiovideo, headers));
		ScreenAV av = TestApp.waitFor(ScreenAV.class, 5000);
		TestApp.click(av, R.id.accept_call);
		MeetingSession call = CallManager.getActiveSession();
		// Answered means both in call and connected to the bound service.
		TestApp.waitUntil("answered", 5000, () -> call.getState() == InviteState.INCALL && av.isServiceConnected());
		return av;
	}

	/** The first message sent on the data channel that has all the given fields. */
	public static JSONObject sent(String... fields) throws Exception {
		// Iterates while holding the list's own lock, which keeps out any writer that takes the
		// same lock.
		synchronized (PeerConnectionFactory.getPCFactory().sentDataChannelMessages) {
			for (String m : PeerConnectionFactory.getPCFactory().sentDataChannelMessages) {
				JSONObject json = new JSONObject(m);
				boolean all = true;
				// fields come in name/value pairs, so the count must be even. A null value only
				// asks that the name be present, as with "latlng", null.
				for (int i = 0; i < fields.length; i += 2) {
					// optString gives an empty string for a missing name, so a non-empty expected
					// value cannot match an absent field.
					all &= fields[i + 1] == null ? json.has(fields[i]) : fields[i + 1].equals(json.optString(fields[i]));
				}
				if (all) {
					return json;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps sent for use in wait conditions, turning its checked exception into an assertion
	 * failure.
	 */
	public static boolean sentOk(String... fields) {
		try {
			return sent(fields) != null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void cameraSideAnswersTheLocationRequestAndFetchesASharedFile() throws Exception {
		ScreenAV av = answerGuidanceCall(true);
		PeerConnectionFactory channel = PeerConnectionFactory.getPCFactory();

		// location off on this device: refused with 503
		Settings.Secure.putInt(TestApp.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		channel.deliverDataChannelMessage("{\"id\":\"c0\",\"command\":\"request_location\"}");
		TestApp.waitUntil("refusal", 5000, () -> sentOk("id", "c0", "code", "503"));
		Settings.Secure.putInt(TestApp.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager lm = (LocationManager) TestApp.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// This request also names the remoteguidance category, unlike c0, and it is the one
		// expected to be answered with a position.
		channel.deliverDataChannelMessage("{\"id\":\"c1\",\"category\":\"remoteguidance\",\"command\":\"request_location\"}");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		fix.setTime(System.currentTimeMillis());
		// The app runs briefly, so the request is already being handled before the fix is
		// simulated.
		TestApp.runFor(200);
		shadowOf(lm).simulateLocation(fix);
		TestApp.waitUntil("location reply", 5000, () -> sentOk("id", "c1", "code", "1", "latlng", null));
		String[] latlng = sent("id", "c1").getString("latlng").split(",");
		// The reply's latitude and longitude must each lie within 0.01 degree of the fix. The
		// failure message shows the latitude received.
		assertTrue(latlng[0], Math.abs(Double.parseDouble(latlng[0]) - 31.23) < 0.01 && Math.abs(Double.parseDouble(latlng[1]) - 121.47) < 0.01);

		// the expert's app puts a file on the file server (x.php) and shares its address
		File file = File.createTempFile("plan", ".png");
		// A real 40x30 PNG is written, so the upload carries a valid image file.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
		// A one-element array lets the anonymous listener hand the URL back to the test.
		final String[] url = new String[1];
		FileTransferManager expert = new FileTransferManager();
		expert.setUploadListener(new FileTransferManager.UploadListener() {
			public void onProgress(File f, int percent) {
			}

			public void onUploadSuccess(String command, File f, String fileUrl) {
				url[0] = fileUrl;
			}

			public void onUploadComplete(String command, File f) {
			}
		});
		// The file is queued under the command name "file". Only onUploadSuccess matters here,
		// because it records the URL.
		expert.enqueueFile("file", file.getPath());
		TestApp.waitUntil("uploaded", 5000, () -> url[0] != null);
		// The returned URL must point at the local server and go through x.php with an f
		// parameter.
		assertTrue(url[0], url[0].startsWith("http://127.0.0.1:" + TestApp.server().port() + "/") && url[0].contains("x.php?f="));

		// The file command gives the name, size, type and the uploaded address as src. The
		// screen's file count reaching 1 shows that the file was fetched.
		channel.deliverDataChannelMessage(new JSONObject().put("id", "c2").put("command", "file").put("name", "plan.png")
				.put("size", "10").put("type", "image/png").put("src", url[0]).toString());
		TextView count = av.findViewById(R.id.tvFileCount);
		TestApp.waitUntil("file fetched", 5000, () -> "1".equals(count.getText().toString()));
		assertTrue(sent("id", "c2", "code", "1") != null);

		// the expert freezes a frame: it is fetched and shown in the photo editor overlay
		channel.deliverDataChannelMessage(new JSONObject().put("id", "c3").put("command", "freeze").put("action", "start").put("src", url[0]).toString());
		// The freeze succeeds once the editor shows an overlay and the reply to c3 carries code 1
		// with state 2.
		TestApp.waitUntil("frame shown", 5000, () -> editor.hasOverlay() && sentOk("id", "c3", "code", "1", "state", "2"));
	}
}
