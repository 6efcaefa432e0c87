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
     * releaseAudio is separate from stopRinging.
     */
    void releaseAudio();

    boolean isSpeakerOn();
}
