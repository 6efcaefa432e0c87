/*
 * Chat-message history entry built on NgnHistoryEvent with media type Chat, adding message text,
 * sender, attachment details, image thumbnail and size, and a burn-after-reading delay. Most
 * members are plain accessors. The derived values are the display name, taken from the remote
 * party on first request; the image width and height, parsed from a WxH dimension string; and
 * needBurning, computed from the delay. getMessageInDetails builds the debug text that
 * setBurningDelay logs.
 */
package org.norlevan.ngn.model;

import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.norlevan.ngn.media.NgnMediaType;

public class NgnHistorySMSEvent extends NgnHistoryEvent implements
		Serializable {
	/**
	 * Fixed serialization version, so serialized instances stay readable while the field layout
	 * remains compatible.
	 */
	private static final long serialVersionUID = 3330262307124055277L;
	public final static String REMOTE_GUIDANCE_URL = "http://service.example";
	
	private String uniqueId;
	private String sender;
	private int imType;
	private String content;
	private String localPath;
	private String info; // information to track
	private boolean isSeen;
	private String remoteUrl;

	private String fileName;
    private long fileSize = 0;
    private String fileMime;

	private String imageThumbnail, imageDimension;
	private int imageWidth = 0, imageHeight = 0;
	private String imageThumbnailRemote;
	// burning message after X seconds; -1 means no burning
	private int burningDelay = -1; // default
	private boolean hasOpened = false; // whether a burn message has been opened

	private boolean isOfflineMessage = false;

	/**
	 * Package-private default for creation without arguments: no remote party and status Failed
	 * until set.
	 */
	NgnHistorySMSEvent() {
		this(null, StatusType.Failed);
	}

	public NgnHistorySMSEvent(String remoteParty, StatusType status) {
		super(NgnMediaType.Chat, remoteParty);
		super.setStatus(status);
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Never returns null: a missing body reads as an empty string.
	 */
	public String getContent() {
		return (this.content == null ? "" : this.content);
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getInfo() {
		return this.info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getUniqueId() {
		return this.uniqueId;
	}

	public void setUniqueId(String id) {
		this.uniqueId = id;
	}

	public boolean isSeen() {
		return isSeen;
	}

	public void setSeen(boolean isSeen) {
		this.isSeen = isSeen;
	}

	public String getRemoteUrl() {
		return this.remoteUrl;
	}

	public void setRemoteUrl(String remoteUrl) {
		this.remoteUrl = remoteUrl;
	}

	public int getImType() {
		return imType;
	}

	public void setImType(int type) {
		this.imType = type;
	}

	public boolean isOfflineMessage() {
		return isOfflineMessage;
	}

	public void setOfflineMessage(boolean isOfflineMessage) {
		this.isOfflineMessage = isOfflineMessage;
	}

	@Override
	public String getDisplayName() {
		// Computed once: the first call copies the remote party into the inherited mDisplayName,
		// and later calls return that value even if the remote party changes.
		if (this.mDisplayName == null) {
			this.mDisplayName = this.getRemoteParty();
		}
		return mDisplayName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileMime() {
		return fileMime;
	}

	public void setFileMime(String fileMime) {
		this.fileMime = fileMime;
	}

	public String getMessageInDetails() {
		return "{" + getDBId() + ", " + getUniqueId() + ", " + getRemoteParty()
				+ ", start-time=" + getStartTime() + ", end-time="
				+ getEndTime() + ", @" + getSender() + ", " + getStatus()
				+ ", type=" + getImType() + ", info="
				+ getInfo() + ", local=" + getLocalPath() + ", burning-delay ? "
				+ burningDelay + "}";
	}

	public String getImageThumbnail() {
		return imageThumbnail;
	}

	public void setImageThumbnail(String imageThumbLocal) {
		this.imageThumbnail = imageThumbLocal;
	}

	public String getImageDimension() {
		return imageDimension;
	}

	public void setImageDimension(String imageDimension) {
		this.imageDimension = imageDimension;
		// Empty or null is stored but leaves width and height at their previous values.
		if (TextUtils.isEmpty(imageDimension)) {
			return;
		}
		// Expects width x height, e.g. "640x480" gives width 640 and height 480; input without two
		// integer parts throws NumberFormatException or ArrayIndexOutOfBoundsException after the
		// string has already been stored.
		String[] items = imageDimension.split("x");
		setImageWidth(Integer.parseInt(items[0]));
		setImageHeight(Integer.parseInt(items[1]));
	}

	public String getImageThumbnailRemote() {
		return imageThumbnailRemote;
	}

	public void setImageThumbnailRemote(String imageThumbRemote) {
		this.imageThumbnailRemote = imageThumbRemote;
	}

	public void setBurningDelay(int burningDelay) {
		this.burningDelay = burningDelay;
		// Logs at error level with the full message details on every change of the delay.
		Log.e("burnmsg", "@setBurnAfterRead at " + getMessageInDetails());
	}

	public int getBurningDelay() {
		return burningDelay;
	}

	/**
	 * Any delay of 0 or more counts as burning; the default -1 disables it.
	 */
	public boolean needBurning() {
		return burningDelay > -1;
	}

	public boolean hasOpened() {
		return hasOpened;
	}

	public void setOpened(boolean hasOpened) {
		this.hasOpened = hasOpened;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}
}
