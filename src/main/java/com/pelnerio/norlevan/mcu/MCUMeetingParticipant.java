/*
 * Observable, serializable participant wrapping a contact with a role, a user type, a presence
 * status and three control states for camera, microphone and ban. Each control-state setter stores
 * the new value and then notifies observers with a Bundle whose "type" names the control and whose
 * "data" is this participant. The three request flags only record and log whether a request is in
 * flight. Observable itself is not Serializable, so a deserialized participant starts with no
 * observers.
 */
package com.pelnerio.norlevan.mcu;

import android.os.Bundle;

import com.pelnerio.norlevan.util.WebServiceClient;

import java.io.Serializable;
import java.util.Observable;

import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.NgnContact;

/**
 * Participant of the conference
 * 
 */

public class MCUMeetingParticipant extends Observable implements Serializable {
	
	/**
	 * Callers set these while a request is pending, and nothing in this class reads them except
	 * the getters.
	 */
	private boolean isSendingCameraRequest = false;
	private boolean isSendingMicrophoneRequest = false;
	private boolean isSendingKickRequest = false;
	
	private static final long serialVersionUID = 1L;
	private boolean selected;
	/**
	 * Presence values for status; a new participant starts as PRESENCE_INVITED.
	 */
	public static final int PRESENCE_ATTENDING = 0;
	public static final int PRESENCE_ALREADY_LEFT = 1;
	public static final int PRESENCE_INVITED = 2;
	private int status = PRESENCE_INVITED;

	/**
	 * isCameraOn and isMicrophoneOn are true only for CONTROL_ON, so CONTROL_OFF_BY_CHAIRMAN reads
	 * as off, just like CONTROL_OFF.
	 */
	public static final int CONTROL_OFF = 0;
	public static final int CONTROL_ON = 1;
	public static final int CONTROL_OFF_BY_CHAIRMAN = 2;

	/**
	 * Camera and microphone start on, and the ban state starts off.
	 */
	private int microphoneState = CONTROL_ON;
	private int cameraState = CONTROL_ON;
	private int bannedState = CONTROL_OFF;

	public enum UserType {
		Vmeet(0), Email(1), Sip_H323(2), Norlevan(3);
		
		private int type;;
		
		UserType(int type) {
			this.type = type;
		}
		
		public int getTypeId(){
			return type;
		}
		/**
		 * Codes other than 0–2 map to Norlevan.
		 */
		public static UserType getTypeByCode(int code) {
			switch (code) {
			case 0:return Vmeet;
			case 1:return Email;
			case 2:return Sip_H323;
			case 3:default:return  Norlevan;
			}
		}
	};

	/**
	 * Normal and NewViewer share id 0, and the chairman ids differ between the two sets.
	 * getRoleFromCode must therefore know which web-service mode is active to resolve a code.
	 */
	public enum Role {
		/* group meeting roles*/
		Normal(0), Auditor(10), Presenter(6), Chairman(1), 
		
		/* new ws group meeting roles */ 
		NewChairman(15),NewAdmin(7),NewMember(3),NewViewer(0),	;
		
		private int id;;
		
		Role(int id){
			this.id = id;
		}
		
		public int getRoleId(){
			return id;
		}
		
		/**
		 * For example, code 7 gives NewAdmin when the new web service is enabled but Normal
		 * otherwise. Unmatched codes fall back to NewMember or Normal respectively.
		 */
		public static Role getRoleFromCode(int code){
			if(WebServiceClient.isNewWsEnabled()){
				if(code == 15) return Role.NewChairman;
				if(code == 7) return Role.NewAdmin;
				if(code == 3) return Role.NewMember;
				if(code == 0) return Role.NewViewer;
				return Role.NewMember;
			}else {
				if(code ==1) return Role.Chairman;
				if(code ==6) return Role.Presenter;
				if(code ==10) return Role.Auditor;
				return Role.Normal;
			}
		}
	};

	// the corresponding contact
	private NgnContact contact;

	// role
	private Role role;

	// type
	private UserType type;

	/**
	 * Defaults are type Norlevan, role Normal and not selected. The request setters log
	 * contact.getUserId(), so the contact must be non-null before they are called.
	 */
	public MCUMeetingParticipant(NgnContact contact) {
		this.contact = contact;
		this.type = UserType.Norlevan;
		this.role = Role.Normal;
		this.selected = false;

	}

	public boolean isSendingCameraRequest() {
		return isSendingCameraRequest;
	}

	public void setSendingCameraRequest(boolean isSendingCameraRequest) {
		NgnLog.logDataChannel("MCUParticipant @setSendingCameraRequest user id = " + contact.getUserId() + " sendingCameraRequest ? " + isSendingCameraRequest);
		this.isSendingCameraRequest = isSendingCameraRequest;
	}

	public boolean isSendingMicrophoneRequest() {
		return isSendingMicrophoneRequest;
	}

	public void setSendingMicrophoneRequest(boolean isSendingMicrophoneRequest) {
		NgnLog.logDataChannel("MCUParticipant @setSendingCameraRequest user id = " + contact.getUserId() + " sendingMicrophoneRequest ? " + isSendingMicrophoneRequest);
		this.isSendingMicrophoneRequest = isSendingMicrophoneRequest;
	}

	public boolean isSendingKickRequest() {
		return isSendingKickRequest;
	}

	public void setSendingKickRequest(boolean isSendingKickRequest) {
		NgnLog.logDataChannel("MCUParticipant @setSendingCameraRequest user id = " + contact.getUserId() + " sendingKickRequest ? " + isSendingKickRequest);
		this.isSendingKickRequest = isSendingKickRequest;
	}

	/**
	 * Applies the single-argument defaults first, then replaces only the role.
	 */
	public MCUMeetingParticipant(NgnContact contact, Role role) {
		this(contact);
		this.role = role;

	}

	public MCUMeetingParticipant(NgnContact contact, UserType type) {
		this(contact);
		this.type = type;
	}

	public NgnContact getContact() {
		return contact;
	}

	public void setContact(NgnContact contact) {
		this.contact = contact;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public UserType getType() {
		return type;
	}

	public void setType(UserType type) {
		this.type = type;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getStatus() {
		return this.status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isCameraOn() {
		return this.cameraState == CONTROL_ON;
	}

	public boolean isMicrophoneOn() {
		return this.microphoneState == CONTROL_ON;
	}

	/**
	 * True only when bannedState is CONTROL_ON, so CONTROL_ON here means the ban is in force.
	 */
	public boolean isBanned() {
		return this.bannedState == CONTROL_ON;
	}

	public int getCameraState() {
		return this.cameraState;
	}

	public int getMicrophoneState() {
		return this.microphoneState;
	}

	public int getBannedState() {
		return this.bannedState;
	}

	/**
	 * Stores the state and notifies observers. Observable.notifyObservers does nothing unless
	 * setChanged was called first, and observers see the already updated state.
	 */
	public void setCameraState(int cameraState) {
		
		NgnLog.logDataChannel("setCameraState state = " + cameraState);
		this.cameraState = cameraState;
		 Bundle b = new Bundle();
		 b.putString("type", "camera");
		 // The participant itself is the payload, so observers read its already updated camera,
		 // microphone and ban states from it.
		 b.putSerializable("data", this);
		 setChanged();
		 notifyObservers(b);

	}

	public void setMicrophoneState(int microphoneState) {
		
		NgnLog.logDataChannel("setMicrophoneState state = " + microphoneState);
		// Same store-then-notify sequence as setCameraState, with type "microphone".
		this.microphoneState = microphoneState;
		 Bundle b = new Bundle();
		 b.putString("type", "microphone");
		 b.putSerializable("data", this);
		 setChanged();
		 notifyObservers(b);
		

	}

	public void setBanned(int banState) {
		
		NgnLog.logDataChannel("setBanned state = " + banState);
		// Same sequence again with type "ban". banState should be one of the CONTROL_ constants
		// for isBanned to read it.
		this.bannedState = banState;
		
		 Bundle b = new Bundle();
		 b.putString("type", "ban");
		 b.putSerializable("data", this);
		 setChanged();
		 notifyObservers(b);
		

	}

}
