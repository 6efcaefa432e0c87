package com.pelnerio.norlevan.screen;

import com.pelnerio.norlevan.mcu.MCUMeeting;

/**
 * Base of the meeting creation screens. It holds the meeting being built, which
 * ScreenMCUMeetingConfigInformation edits in place.
 */
public abstract class ScreenMCUMeetingSelectContacts extends BaseScreen {

	public static MCUMeeting meeting;

	public ScreenMCUMeetingSelectContacts(SCREEN_TYPE type, String id) {
		super(type, id);
	}

}
