/*
 * Persists and shares per-device echo tail settings. reportEchoTail copies the list that
 * MediaSessionMgr exposes into the "echotail" preferences and uploads a JSON report over HTTP.
 * restoreEchoTail pushes the saved list back into MediaSessionMgr and asks the server for entries
 * matching this device. Network work runs in EchoTailTask, an AsyncTask whose background request
 * feeds handleResult on the main thread. A "Found: " reply is parsed as a JSON array, and each
 * entry whose AudioMode equals audioMode is handed to MediaSessionMgr.
 */
package org.norlevan.ngn.media;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.doubango.tinyWRAP.MediaSessionMgr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.utils.HttpUtil;
import org.norlevan.ngn.utils.HttpUtil.GetBuilder;
import org.norlevan.ngn.utils.HttpUtil.PostBuilder;
import org.webrtc.voiceengine.WebRtcAudioManager;

public class EchoTailReporter {
	private static String logTag = "TAGTA";
	private static EchoTailReporter instance = new EchoTailReporter();
	/**
	 * 1 on Gingerbread or later, otherwise 0. It is sent in each uploaded entry and compared with
	 * the server's AudioMode, so only entries recorded in the same mode are applied.
	 */
	private final static int audioMode = NgnApplication
			.isSdkGingerbreadOrLater() ? 1 : 0;

	public static EchoTailReporter getInstance() {
		return instance;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Release plus incremental build, space separated; sent as the model query value and inside
	 * each report entry.
	 */
	public static String getOsVersion() {
		return "Android " + Build.VERSION.RELEASE + " "
				+ Build.VERSION.INCREMENTAL;
	}

	/**
	 * Output buffer size reported by the WebRTC audio manager, or 0 when not
	 * available.
	 */
	private static int getOutputBufferSize() {
		return NgnApplication.isSdkGingerbreadOrLater() ? new WebRtcAudioManager()
				.GetOutputBufferSize() : 0;
	}

	/**
	 * Device sample rate reported by the WebRTC audio manager, or 0 when not
	 * available.
	 */
	private static int getDeviceSampleRate() {
		return NgnApplication.isSdkGingerbreadOrLater() ? new WebRtcAudioManager()
				.GetDeviceSampleRate() : 0;
	}

	public void reportEchoTail() {
		// Mode 0 is Context.MODE_PRIVATE; restoreEchoTail reads back the same file name.
		SharedPreferences settings = NgnApplication.getContext()
				.getSharedPreferences("echotail", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing first drops indexed keys left from an earlier, longer list, so only indices
		// below num_elements remain.
		editor.clear();

		// Get echoTail value from jni and save to prefs
		int size = MediaSessionMgr.b();
		// Each index below the count returned by MediaSessionMgr.b() is stored as three keys
		// suffixed with that index.
		for (int i = 0; i < size; i++) {
			int playbackRate = MediaSessionMgr.c(i);
			int speakerCondition = MediaSessionMgr.d(i);
			int echoTail = MediaSessionMgr.e(i);
			// Save result to sharePrefs
			editor.putInt("playback_rate_" + i, playbackRate);
			editor.putInt("speaker_" + i, speakerCondition);
			editor.putInt("echotail_" + i, echoTail);
		}
		// restoreEchoTail treats a missing num_elements as nothing saved.
		editor.putInt("num_elements", size);
		// commit() writes synchronously, so the prefs are on disk before the network report is
		// built.
		editor.commit();

		// Send report to server
		int reportSize = MediaSessionMgr.c();
		// The count from MediaSessionMgr.c() bounds the report loop; zero or less sends nothing.
		if (reportSize > 0) {
			int deviceBuffersize = getOutputBufferSize();
			int deviceSamplerate = getDeviceSampleRate();
			boolean hasValidEchoTail = false;
			String value = "{";
			// Builds an object keyed by index, e.g. {"0":{...},"1":{...}}; a skipped index leaves
			// a gap in the keys.
			for (int j = 0; j < reportSize; j++) {
				int playbackRate = MediaSessionMgr.g(j);
				int speakerCondition = MediaSessionMgr.h(j);
				int echoTail = MediaSessionMgr.i(j);
				// Entries with a non-positive playback rate are logged and left out of the report.
				if (playbackRate <= 0) {
					Log.e(logTag, "The echo tail value is invalid playbackRate " + playbackRate);
					continue;
				}
				value += "\"" + j + "\":{\"name\":\"" + getDeviceName()
						+ "\",\"version\":\"" + getOsVersion()
						+ "\",\"echoTail\":" + echoTail + ",\"playbackRate\":"
						+ playbackRate + ",\"deviceBuffersize\":"
						+ deviceBuffersize + ",\"deviceSamplerate\":"
						+ deviceSamplerate + ",\"audioMode\":" + audioMode
						+ ",\"speakerCondition\":" + speakerCondition + "}";
				// A comma follows every entry but the last index. If the last index is skipped,
				// the previous entry's comma is left dangling and is removed below.
				if (j != reportSize - 1) {
					value += ",";
				}
				hasValidEchoTail = true;
			}
			if (value.endsWith(",")) {
				value = value.substring(0, value.length() - 1);
			}
			value += "}";
			// If every entry was skipped, the string is just {} and no task starts.
			if (hasValidEchoTail) {
				// Posted as the single form field named value.
				new EchoTailTask(true).execute(new String[] { "value", value });
			}
		}
	}

	public void restoreEchoTail() {
		SharedPreferences settings = NgnApplication.getContext()
				.getSharedPreferences("echotail", 0);
		// -1 means nothing saved. A stored 0 still passes 0 to MediaSessionMgr.b(int) and restores
		// no entries.
		int size = settings.getInt("num_elements", -1);
		if (size >= 0) {
			MediaSessionMgr.b(size);
			for (int i = 0; i < size; i++) {
				int playbackRate = settings.getInt("playback_rate_" + i, -1);
				int speakerCondition = settings.getInt("speaker_" + i, -1);
				// Missing keys fall back to -1, -1 and -1000.
				int echoTail = settings.getInt("echotail_" + i, -1000);
				MediaSessionMgr.a(i, playbackRate, speakerCondition,
						echoTail);
			}
		}

		// The OS version goes in the model parameter; only spaces are percent-encoded.
		String urlQuery = "name=" + getDeviceName() + "&model="
				+ getOsVersion();
		urlQuery = urlQuery.replaceAll(" ", "%20");
		// Runs after the local restore, so server entries are applied later on the main thread, on
		// top of the saved ones.
		new EchoTailTask(false).execute(new String[] { urlQuery });
	}

	/**
	 * uploading selects a POST of the report (true) or a GET lookup (false). The raw AsyncTask
	 * passes String[] params and a String result.
	 */
	private static class EchoTailTask extends AsyncTask {
		boolean uploading = false;

		@Override
		protected Object doInBackground(Object[] params) {
			return request((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		public EchoTailTask(final boolean uploading) {
			super();
			this.uploading = uploading;
		}

		protected String request(final String... params) {
			String ret = null;

			// Only the POST call is wrapped in try/catch.
			if (uploading) {
				String url = "/AndroidLatency/postService.php?";
				PostBuilder postBuilder = new PostBuilder(url);
				postBuilder.addParam(params[0], params[1]);
				try {
					// On failure the result stays null, and handleResult then does nothing.
					ret = HttpUtil.post(postBuilder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				String urlQuery = params[0];
				String url = "/AndroidLatency/getService.php?" + urlQuery;
				ret = HttpUtil.fetch(new GetBuilder(url));
			}
			return ret;
		}

		/**
		 * Null or empty results are ignored.
		 */
		protected void handleResult(String result) {
			if (!TextUtils.isEmpty(result)) {
				if (result.contains("Found: ")) {
					// Drops the first seven characters, so the prefix is expected at the very
					// start of the reply.
					String resultStr = result.substring("Found: ".length());
					JSONArray jsonArray = null;
					try {
						jsonArray = new JSONArray(resultStr);
						// A JSONException, including a missing key, stops the loop; entries
						// applied before it stay applied.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							int localAudioMode = jsonObject.getInt("AudioMode");
							if (localAudioMode == audioMode) {
								int echoTail = jsonObject.getInt("echoTail");
								int playbackRate = jsonObject
										.getInt("SampleRate");
								int speakerCondition = jsonObject
										.getInt("SpeakerCondition");
								MediaSessionMgr.a(playbackRate,
										speakerCondition, echoTail);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (result.contains("Sucessfull")) {
					Log.i(logTag, "JaneDoe: Upload successfully");
				} else {
					Log.i(logTag, "EchoTail(" + uploading + ") result = "
							+ result);
				}
			}
		}
	}
}
