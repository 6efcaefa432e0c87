/*
 * Holds the views of one participant row and updates its camera and microphone indicators when an
 * observed participant reports a change. update may arrive on any thread, so the view work is
 * posted to the activity's UI thread. The data must be a Bundle holding a type string and the
 * participant serialized under the key data.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import org.norlevan.wifi.NgnLog;

import java.util.Observable;
import java.util.Observer;

public class MeetingParticipantViewHolder implements Observer {
	private String participantId;
	public ImageView handImage;
	public TextView nameText;
	public TextView numberText;
	public ImageView micImage;
	public ImageView camImage;
	public ViewGroup statusContainer;
	public ViewGroup cameraContainer;
	public ViewGroup micContainer;
	public ViewGroup banContainer;
	public ImageView avatarImage;
	public Button kickButton;
	public Activity activity;

	public MeetingParticipantViewHolder(Activity activity, String participantId) {
		super();
		this.activity = activity;
		this.participantId = participantId;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications from any other kind of Observable are logged and otherwise ignored.
		boolean isParticipant = observable instanceof MCUMeetingParticipant;
		NgnLog.logDataChannel("MeetingParticipantViewHolder @update MCUMeetingParticipant ? " + isParticipant);
		if (isParticipant) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A missing type becomes noaction, which matches no branch below and so
					// changes nothing.
					String type = ((Bundle)data).getString("type", "noaction");
					MCUMeetingParticipant participant = (MCUMeetingParticipant)((Bundle)data).getSerializable("data");
					if (null == participant) {
						NgnLog.logDataChannel("MeetingParticipantViewHolder @update participant == null");
						return;
					}
					NgnLog.logDataChannel("MeetingParticipantViewHolder @update type = " + type + " getCameraState =" + participant.getCameraState() + " getMicrophoneState = " + participant.getMicrophoneState());
					// The matching state icon takes its container's place: the image is shown and
					// the container is set to gone. The view fields must be assigned before a
					// camera or microphone update arrives. A ban type is accepted but changes no
					// view.
					if (type.equals("camera")) {
						camImage.setImageResource(participant.getCameraState() == MCUMeetingParticipant.CONTROL_ON ? R.drawable.state_cam_on : R.drawable.state_cam_off);
						camImage.setVisibility(View.VISIBLE);
						cameraContainer.setVisibility(View.GONE);
					} else if (type.equals("microphone")) {
						micImage.setImageResource(participant.getMicrophoneState() == MCUMeetingParticipant.CONTROL_ON ? R.drawable.state_mic_on : R.drawable.state_mic_off);
						micImage.setVisibility(View.VISIBLE);
						micContainer.setVisibility(View.GONE);
					} else if (type.equals("ban")) {
					}
				}
			});
		}
	}
}
