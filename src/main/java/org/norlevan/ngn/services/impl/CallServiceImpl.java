/*
 * Drives the device's call audio through Android's AudioManager, Ringtone and ToneGenerator.
 * startRinging plays the default ringtone for an incoming call, while startRingback plays a
 * ringback tone for an outgoing one. stopRinging ends both, and stop() also resets the audio mode
 * and unmutes. The ringing methods are synchronized on this object because they share the ringtone
 * and ringback fields.
 */
package org.norlevan.ngn.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

import org.norlevan.ngn.services.AudioService;
import org.norlevan.wifi.NgnApplication;

/**
 * Ringtone for incoming calls, ringback tone for outgoing ones, and the speaker, microphone and
 * mode of the device's audio.
 */
public class CallServiceImpl implements AudioService {
	/**
	 * Created once from the default ringtone and reused for every incoming call.
	 */
	private Ringtone ringtone;
	/**
	 * Non-null only while a ringback tone is playing; stopRinging releases it and sets it back to
	 * null.
	 */
	private ToneGenerator ringback;
	private boolean meetingChanged;

	private AudioManager getAudioManager() {
		return (AudioManager) NgnApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		stopRinging();
		releaseAudio();
		return true;
	}

	@Override
	public void setSpeakerOn(boolean speakerOn) {
		getAudioManager().setSpeakerphoneOn(speakerOn);
	}

	@Override
	public boolean isSpeakerOn() {
		return getAudioManager().isSpeakerphoneOn();
	}

	@Override
	public void setAudioMode(int mode) {
		getAudioManager().setMode(mode);
	}

	@Override
	public void setMuted(boolean muted) {
		getAudioManager().setMicrophoneMute(muted);
	}

	@Override
	public synchronized void startRinging() {
		if (ringtone == null) {
			ringtone = RingtoneManager.getRingtone(NgnApplication.getContext(),
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		}
		// The null check covers the case where no default ringtone could be loaded. Checking
		// isPlaying keeps a second startRinging call from restarting the tone.
		if (ringtone != null && !ringtone.isPlaying()) {
			ringtone.play();
		}
	}

	@Override
	public synchronized boolean isRinging() {
		return ringtone != null && ringtone.isPlaying();
	}

	/** A video call rings back on the loudspeaker stream, an audio call on the earpiece. */
	@Override
	public synchronized void startRingback(boolean video) {
		// Only one ringback plays at a time, so a call while one is active is ignored, even with a
		// different video flag.
		if (ringback == null) {
			ringback = new ToneGenerator(video ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL,
					ToneGenerator.MAX_VOLUME / 2);
			ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		}
	}

	@Override
	public synchronized void stopRinging() {
		// The ringtone is stopped but kept, so the next startRinging reuses it.
		if (ringtone != null) {
			ringtone.stop();
		}
		if (ringback != null) {
			ringback.stopTone();
			// A released ToneGenerator cannot be restarted, so the field is cleared to let the
			// next startRingback build a fresh one.
			ringback.release();
			ringback = null;
		}
	}

	@Override
	public void releaseAudio() {
		// Puts the mode back to normal and unmutes the microphone; the speakerphone setting is
		// left as it was.
		getAudioManager().setMode(AudioManager.MODE_NORMAL);
		getAudioManager().setMicrophoneMute(false);
	}

	@Override
	public void setMeetingChanged(boolean changed) {
		meetingChanged = changed;
	}
}
