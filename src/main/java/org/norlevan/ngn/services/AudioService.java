package org.norlevan.ngn.services;

/**
 * Speaker, mute, audio mode and ringing controls.
 */
public interface AudioService extends ManagedService {
    void setSpeakerOn(boolean speakerOn);

    void setAudioMode(int mode);

    void setMuted(boolean b);

    void startRinging();

    void stopRinging();

    /**
     * True while the incoming-call ringtone plays (not the ringback).
     */
    boolean isRinging();

    void startRingback(boolean video);

    /**
     * releaseAudio is separate from stopRinging.
     */
    void releaseAudio();

    boolean isSpeakerOn();

    /**
     * Marks that a meeting was modified (push event).
     */
    void setMeetingChanged(boolean changed);
}
