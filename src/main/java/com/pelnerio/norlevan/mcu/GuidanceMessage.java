/*
 * Holds one remote-guidance command as a set of string fields, built either locally by the static
 * factory methods or from incoming JSON by fromJson. Each command factory starts from
 * newBaseCommand, which stamps a message id, the "remoteguidance" module and the local IMPI as
 * sender, then sets the command name and only the fields that command uses. Fields a factory does
 * not set stay null, whereas fromJson turns every key it reads that is absent into an empty
 * string. The getters and setters store and return values unchanged.
 */
package com.pelnerio.norlevan.mcu;

import com.pelnerio.norlevan.AppEngine;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidanceMessage {
	public static final int[] DEFAULT_BOUNDS = new int[] { -100, -100, 100, 100 };
	private String msg;
	private String command;
	private String src;
	private String module;
	private String messageId;
	private String size;
	private String type;
	private String name;
	private String value;
	private String sender;
	private String code;
	private String latlng;
	private String resolution;
	private String zoomLevel;
	private String screenSize;
	private String color;
	private String width;
	private String action;
	private String position;
	private String state;
	private String extra;

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getLatlng() {
		return latlng;
	}

	public void setLatlng(String latlng) {
		this.latlng = latlng;
	}

	public String getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(String zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Commands without a payload carry only the base fields and the command name.
	 */
	public static GuidanceMessage requestLocation() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("request_location");
		return message;
	}

	public static GuidanceMessage zoom() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("zoom");
		return message;
	}

	public static GuidanceMessage zoomUpdate() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("zoom_update");
		return message;
	}

	/**
	 * The bounds travel in the resolution field and the xy point in value.
	 */
	public static GuidanceMessage focus(String xy, String bounds) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("focus");
		message.setValue(xy);
		message.setResolution(bounds);

		return message;
	}

	public static GuidanceMessage flashlight() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("flashlight");
		return message;
	}

	public static GuidanceMessage flashlightUpdate() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("flashlight_update");
		return message;
	}

	public static GuidanceMessage file(String value, String size, String name,
			String type) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("file");
		message.setName(value);
		message.setSize(size);
		message.setType(name);
		message.setSrc(type);
		return message;
	}

	public static GuidanceMessage switchCamera() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("switch_camera");
		return message;
	}

	/**
	 * The flag is sent as "1" for mute and "0" for unmute.
	 */
	public static GuidanceMessage muteMicrophone(boolean mute) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("mute_microphone");
		message.setValue(mute ? "1" : "0");
		return message;
	}

	public static GuidanceMessage shareFrame(String name, String size,
			String type, String src) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("share_frame");
		message.setName(name);
		message.setSize(size);
		message.setType(type);
		message.setSrc(src);
		return message;
	}

	/**
	 * The three freeze factories share the "freeze" command and differ by action: this one fixes
	 * it to "start" and puts the data in src, while the others take the action from the caller.
	 */
	public static GuidanceMessage startFreeze(String data) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("freeze");
		message.setAction("start");
		message.setSrc(data);

		return message;
	}

	public static GuidanceMessage freezeWithAction(String action) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("freeze");
		message.setAction(action);

		return message;
	}
	
	
	public static GuidanceMessage swapVideo() {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("swap_video");
		return message;
	}

	/**
	 * action must be non-null because it is compared below; value, width and color are set
	 * whatever the action.
	 */
	public static GuidanceMessage freezeWithStyle(String action, String value,
			String width, String color, String position) {
		GuidanceMessage message = newBaseCommand();
		message.setCommand("freeze");

		message.setAction(action);
		message.setValue(value);
		message.setWidth(width);
		message.setColor(color);

		// only text drawing carries a position
		if (action.equals("draw>text")) {
			message.setPosition(position);
		}

		return message;
	}

	/**
	 * Returns ChatUtils.getCurrentTime() as a string, which newBaseCommand stores as the message
	 * id.
	 */
	private static String currentUserId() {
		return String.valueOf(com.pelnerio.norlevan.messaging.Utils.ChatUtils.getCurrentTime());
	}

	/**
	 * The sender is the IMPI as read from AppEngine at the time the message is built.
	 */
	private static String currentUserAddress() {
		return AppEngine.getInstance().getImpi();
	}

	private static GuidanceMessage newBaseCommand() {
		GuidanceMessage message = new GuidanceMessage();
		String id = currentUserId();
		String sender = currentUserAddress();

		// The id and sender are read anew on every call, so each message gets the current time as
		// its id.
		message.setMessageId(id);
		message.setModule("remoteguidance");
		message.setSender(sender);
		return message;
	}

	/**
	 * Returns null when the text is not valid JSON or a value cannot be read; the module is set to
	 * "remoteguidance" whatever the JSON holds, and the extra field is never read.
	 */
	public static GuidanceMessage fromJson(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);

			GuidanceMessage message = new GuidanceMessage();
			// The JSON key "id" fills messageId; multi-word keys are in snake case, such as
			// "zoom_level" and "screen_size".
			message.setMessageId(jsonString(json, "id"));
			message.setModule("remoteguidance");
			message.setSender(jsonString(json, "sender"));

			message.setCommand(jsonString(json, "command"));
			message.setValue(jsonString(json, "value"));
			message.setName(jsonString(json, "name"));
			message.setSize(jsonString(json, "size"));
			message.setType(jsonString(json, "type"));
			message.setSrc(jsonString(json, "src"));
			message.setCode(jsonString(json, "code"));
			message.setMsg(jsonString(json, "msg"));
			message.setLatlng(jsonString(json, "latlng"));
			message.setZoomLevel(jsonString(json, "zoom_level"));
			message.setScreenSize(jsonString(json, "screen_size"));
			message.setColor(jsonString(json, "color"));
			message.setAction(jsonString(json, "action"));
			message.setWidth(jsonString(json, "width"));
			message.setPosition(jsonString(json, "position"));
			message.setState(jsonString(json, "state"));
			message.setResolution(jsonString(json, "resolution"));

			return message;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * An absent key yields an empty string rather than an exception, so fromJson can read optional
	 * keys in one pass.
	 */
	private static String jsonString(JSONObject json, String key)
			throws JSONException {
		return json.has(key) ? json.getString(key) : "";
	};

	public String getScreenSize() {
		return screenSize;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
