package org.norlevan.ngn.media;

/**
 * Media of a session or history entry. The ordinal is stored in SQLite (media_type), and the
 * v13 migration writes 0 for chat rows, so Chat stays first and new constants go at the end.
 */
public enum NgnMediaType {
	Chat,
	Audio,
	Video,
	AudioVideo;

	public static boolean isChat(NgnMediaType type){
		return type == Chat;
	}

	public static boolean isAudioType(NgnMediaType type){
		return type == Audio || type == AudioVideo;
	}

	public static boolean isVideoType(NgnMediaType type){
		return type == Video || type == AudioVideo;
	}

	public static boolean isAudioVideoType(NgnMediaType type){
		return type == Audio || type == Video || type == AudioVideo;
	}
}
