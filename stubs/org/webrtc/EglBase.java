// Stand-in for the customised WebRTC Android API (org.webrtc fork, not served): no media.
package org.webrtc;

public abstract class EglBase {
	public interface Context {
	}

	public static EglBase create() {
		return new EglBase() {
			private final Context context = new Context() {
			};

			@Override
			public Context getEglBaseContext() {
				return context;
			}
		};
	}

	public abstract Context getEglBaseContext();
}
