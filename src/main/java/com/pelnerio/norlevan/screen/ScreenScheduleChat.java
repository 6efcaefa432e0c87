/*
 * Lets the user compose a text or a photo/video message for one contact and schedule it for a
 * chosen local date and time. onCreate wires the views and calls initFromIntent, which reads the
 * contact and seeds the hour, minute, year, month and day fields with the current time; the picker
 * listeners overwrite those fields. Attachments arrive through onActivityResult, which sets
 * filePath and mediaType, and sendReady tracks whether there is text or a file so the menu icon
 * can change. sendScheduledMessage checks the time and hands the text and path to
 * ScheduleUploadTask. That task either sends a ScheduleMessage at once, or uploads the file first
 * while a thread refreshes a progress notification that has a cancel broadcast.
 */
package com.pelnerio.norlevan.screen;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.image.ImageLoader;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.im.upload.UploadManager;
import com.pelnerio.norlevan.im.upload.UploadQueue;
import com.pelnerio.norlevan.messaging.AttachmentPicker;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.messaging.PushConfig;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.messaging.Utils.ScheduleMessage;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.NetworkUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ScreenScheduleChat extends BaseScreen {
    private static final String TAG = ScreenScheduleChat.class.getCanonicalName();

	ActionBar actionBar;
	Context context;
	AttachmentPicker attachmentHelper;
	EditText messageInput;
	View thumbnailWrapper;
	ImageView thumbnail;
	TextView timeView;
    TextView dayView;
    TextView yearMonthView;
	View videoIndicator;
    NgnContact contact;
	UploadManager chatManager;
	UploadQueue chatSession;
	String remoteParty;
    /**
     * Schedule moment as picked; month is zero-based, as used by Calendar.MONTH and
     * DatePickerDialog, so January is 0.
     */
    int hour, minute, year, month, day;

	/**
	 * An empty string means no attachment; mediaType is whatever ChatUtils.getMediaCategory
	 * returned for the last accepted file, and "photo" is the only value tested.
	 */
	String mediaType = "";
	String filePath = "";

	/**
	 * Changed only inside updateSendState, which also calls invalidateOptionsMenu so the menu icon
	 * is redrawn from this flag.
	 */
	boolean sendReady = false;

    /**
     * One listener shared by every clickable view on the screen; it dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.date:
                    new DatePickerDialog(context, dateSetListener, year, month, day).show();
                    break;
                case R.id.time:
                    new TimePickerDialog(context, timeSetListener, hour, minute, true).show();
                    break;

                case R.id.send:
                    sendScheduledMessage();
                    break;

                // Dropping the attachment can turn sending off when the text is also empty, so the
                // send state is recomputed right after clearing the path.
                case R.id.remove:
                    filePath = "";
                    thumbnailWrapper.setVisibility(View.GONE);
                    updateSendState(messageInput.getText().toString(), filePath);
                    break;

                // ATTACHMENT HANDLERS
                case R.id.attach_photo_gallery:
                    attachmentHelper.pickImage();
                    break;
                case R.id.attach_photo_camera:
                    attachmentHelper.captureImage();
                    break;
                case R.id.attach_video_gallery:
                    attachmentHelper.pickVideo();
                    break;
                case R.id.attach_video_camera:
                    attachmentHelper.recordVideo();
                    break;

                case R.id.view:
                    launchScreen(ScreenScheduledEventExplorer.class);
                    break;
            }
        }
    };
	
    public ScreenScheduleChat() {
        super(SCREEN_TYPE.SCHEDULE_MESSAGE, ScreenScheduleChat.TAG);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_schedule_chat);

		actionBar = getActionBar();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		chatManager = UploadManager.getInstance(this);
		// The uploader name includes the current time, so each opening of this screen asks for a
		// differently named uploader.
		chatSession = chatManager.getUploader("uploader" + System.currentTimeMillis());

		context = this;
		attachmentHelper =new AttachmentPicker(this);
		messageInput = (EditText) findViewById(R.id.content);
		thumbnailWrapper = findViewById(R.id.thumbnail_wrapper);
		thumbnail = (ImageView) thumbnailWrapper.findViewById(R.id.thumbnail);
        timeView = (TextView) findViewById(R.id.time);

        messageInput.addTextChangedListener(textWatcher);

        View dateView = findViewById(R.id.date);
        yearMonthView = (TextView) dateView.findViewById(R.id.year_month);
        dayView = (TextView) dateView.findViewById(R.id.day);
        dateView.setOnClickListener(clickListener);

		thumbnail.setOnClickListener(clickListener);
        timeView.setOnClickListener(clickListener);

		// ATTACHMENT HANDLERS
		findViewById(R.id.attach_photo_gallery).setOnClickListener(clickListener);
		findViewById(R.id.attach_photo_camera).setOnClickListener(clickListener);
		findViewById(R.id.attach_video_gallery).setOnClickListener(clickListener);
		findViewById(R.id.attach_video_camera).setOnClickListener(clickListener);
        findViewById(R.id.view).setOnClickListener(clickListener);

		// REMOVE ATTACHMENT HANDLER
		thumbnailWrapper.findViewById(R.id.remove).setOnClickListener(clickListener);

		videoIndicator = thumbnailWrapper.findViewById(R.id.video_indicator);
		// Must run after the views and actionBar are found, because it writes to the thumbnail
		// wrapper, the date and time views and the action bar.
		initFromIntent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.single_menu, menu);

		MenuItem item = menu.findItem(R.id.menu1);
		// invalidateOptionsMenu in updateSendState makes Android call this method again, so the
		// icon follows sendReady.
		if (sendReady)
			item.setIcon(R.drawable.ic_send_ready);
		else
			item.setIcon(R.drawable.ic_send_not_ready);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// While sendReady is false the click is still consumed but does nothing.
		if (itemId == R.id.menu1) {
			if (sendReady)
				sendScheduledMessage();
			return true;
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void initFromIntent() {

		// filePath is still empty on first creation, so the attachment preview starts hidden.
		if (TextUtils.isEmpty(filePath)) {
			thumbnailWrapper.setVisibility(View.GONE);
		} else {
			thumbnailWrapper.setVisibility(View.VISIBLE);
		}
		Bundle bundle = getIntent().getExtras();

        // Key written by start(); the contact lookup and action bar title below depend on it.
        remoteParty = bundle.getString("remote_party");
        contact = getCore().getContactService().findContact(remoteParty);

        // Pickers open on the current local time; the user then moves them forward, and
        // sendScheduledMessage rejects anything earlier than one minute from now.
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH);
        day = now.get(Calendar.DAY_OF_MONTH);
        hour = now.get(Calendar.HOUR_OF_DAY);
        minute = now.get(Calendar.MINUTE);

        updateDateTimeViews();

		actionBar.setTitle(contact.getDisplayName());
		// The subtitle repeats the SIP id only when it differs from the display name, so a contact
		// shown by its id gets no duplicate line.
		if (contact.getSipId().equals(contact.getDisplayName()))
			actionBar.setSubtitle("");
		else
			actionBar.setSubtitle(contact.getSipId());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// AttachmentPicker keeps the recorded-video path statically. When it is set, the result is
		// replayed as request code 19, and the video branch of onActivityResult clears the stored
		// path so the replay happens only once.
		if (!TextUtils.isEmpty(AttachmentPicker.getRecordedVideoPath())) {
			onActivityResult(19, RESULT_OK, new Intent());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		hideKeyboard();
	}

	protected void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
	}

	private TextWatcher textWatcher = new TextWatcher() {

		// The text is trimmed, so typing only spaces does not enable sending.
		public void afterTextChanged(Editable arg0) {
			updateSendState(arg0.toString().trim(), filePath);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Acts only on transitions, to avoid rebuilding the menu on every keystroke. From false,
	 * typing "h" sets true and refreshes the menu, and more typing changes nothing. From true, it
	 * goes back to false only when both the text and the path are empty.
	 */
	private void updateSendState(String message, String filePath) {

		if (message.length() == 0 && sendReady && TextUtils.isEmpty(filePath)) {
			sendReady = false;
			invalidateOptionsMenu();
		} else if (!sendReady && (message.length() != 0 || !TextUtils.isEmpty(filePath))) {
			sendReady = true;
			invalidateOptionsMenu();
		}
	}

    private TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                // Values are stored without checks; past or too-near times are caught when
                // sending.
                public void onTimeSet(TimePicker view, int h, int m) {
                    hour = h;
                    minute = m;
                    updateDateTimeViews();
                }
            };
    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int y, int m, int d) {
                    year = y;
                    month = m;
                    day = d;
                    updateDateTimeViews();
                }
            };

    /**
     * The calendar keeps the current seconds, which the formats ignore. "yyyy\nMMMM" puts the year
     * and the full month name on two lines, and the day is shown unpadded, so the 5th appears as
     * "5".
     */
    private void updateDateTimeViews() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        SimpleDateFormat yearMonth = new SimpleDateFormat("yyyy\nMMMM");
        yearMonth.setTimeZone(TimeZone.getDefault());
        timeFormat.setTimeZone(TimeZone.getDefault());

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);

        timeView.setText(timeFormat.format(calendar.getTime()));
        yearMonthView.setText(yearMonth.format(calendar.getTime()));
        dayView.setText(day + "");
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks are ignored, so any earlier attachment stays in place.
		if (resultCode == RESULT_OK) {

			// Converts the request code and result intent into a local file path; an empty path
			// only shows a toast and keeps the previous state.
			String path = attachmentHelper.getPathFromResult(requestCode, data);
			if (TextUtils.isEmpty(path))
				Toast.makeText(context, R.string.multimedia_process_can_not_get_file_path, Toast.LENGTH_SHORT).show();
			else {
				filePath = path;
				mediaType = ChatUtils.getMediaCategory(filePath);

				// video results are checked against the size limits
				if (requestCode == 15 || requestCode == 12 || requestCode == 19) {

					// Code 19 is the replay from onResume; clearing the static path stops the next
					// onResume from handling the same video again.
					if (requestCode == 19)
						AttachmentPicker.clearRecordedVideoPath();
					// Whole megabytes, using 1000-based units and integer truncation: 12,900,000
					// bytes gives 12. The checks below use strict "greater than", so a file of
					// exactly the limit passes.
					int size = (int) (new File(path).length() / 1000 / 1000);

					// Above maxSize the video is refused outright; the dialog only informs the
					// user, and its button does nothing beyond closing it.
					if (size > PushConfig.maxSize) {
						filePath = "";
						thumbnailWrapper.setVisibility(View.GONE);
						updateSendState(messageInput.getText().toString(), filePath);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(getString(R.string.string_send_very_large_video, PushConfig.maxSize)).setCancelable(false)
								.setPositiveButton(getString(R.string.string_back), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					} else if (size > PushConfig.batchSize) {
						filePath = "";
						thumbnailWrapper.setVisibility(View.GONE);
						updateSendState(messageInput.getText().toString(), filePath);
						DialogHelper.showTwoButtonDialog(context, 0, getString(R.string.confirm), getString(R.string.string_send_large_video, PushConfig.batchSize), getString(R.string.string_yes_dialog),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											filePath = path;
											updateSendState(messageInput.getText().toString(), filePath);
											showThumbnail(path);
										}
									}
								}, getString(R.string.string_no_dialog), null);
					} else {
						updateSendState(messageInput.getText().toString(), filePath);
						showThumbnail(path);
					}
				} else {
					updateSendState(messageInput.getText().toString(), filePath);
					showThumbnail(path);
				}
			}
		}
	}

	/**
	 * Photos load straight from their file. Videos use a cached JPEG in AppConfig.chatDir named
	 * after the last path segment, so a frame is extracted only the first time the same video is
	 * shown.
	 */
	private void showThumbnail(String path) {

		thumbnailWrapper.setVisibility(View.VISIBLE);

		if (mediaType.equals("photo")) {
			videoIndicator.setVisibility(View.INVISIBLE);
			File source = new File(path);
			ImageLoader.with(this).load(source).placeholder(R.drawable.thumb_image).into(thumbnail);
		} else {
			String url = ChatUtils.getLastSegment(path);
			File outFile = new File(AppConfig.chatDir + "/" + url + ".jpg");
			if (outFile.exists()) {
				File source = new File(outFile.getAbsolutePath());
				ImageLoader.with(this).load(source).placeholder(R.drawable.thumb_image).into(thumbnail);
			} else {
				// When no frame can be taken, the video placeholder is set and no file is saved,
				// so the load that follows points at a file that does not exist.
				Bitmap bmp = FileUtils.createVideoThumbnail(path);
				if (bmp != null)
					FileUtils.saveBitmap(bmp, outFile);
				else
					thumbnail.setImageResource(R.drawable.thumb_video);

                File source = new File(outFile.getAbsolutePath());
                ImageLoader.with(this).load(source).placeholder(R.drawable.thumb_image).into(thumbnail);
			}
			// Marks the preview as a video in both the cached and the newly generated cases.
			videoIndicator.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Entry point for other screens; the remote party travels in the extras under the key that
     * initFromIntent reads.
     */
    public static void start(Activity activity, String remoteParty) {

        Bundle b = new Bundle();
        b.putString("remote_party", remoteParty);

        BaseScreen.startScreen(activity, ScreenScheduleChat.class, b);
    }

	public void sendScheduledMessage() {

		final String content = messageInput.getText().toString();

		hideKeyboard();

		// Nothing to send: this check uses the untrimmed text, and the dialog is informational
		// only.
		if (TextUtils.isEmpty(content) && TextUtils.isEmpty(filePath)) {
			DialogHelper.showTwoButtonDialog(this, -1, null, getString(R.string.input_message_or_choose_file), getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			}, null, null);
		} else {
            Calendar scheduleTime = Calendar.getInstance();
            // Calendar.getInstance keeps the current millisecond, and the next line drops it; for
            // example 10:30:00.437 becomes 10:30:00.000.
            scheduleTime.set(year, month, day, hour, minute, 0);
            final long timeInMs = scheduleTime.getTimeInMillis() / 1000 * 1000;

            Calendar now = Calendar.getInstance();

            // The time must be in the future, measured against the device clock when Send is
            // pressed.
            if (now.getTimeInMillis() > timeInMs) {
                DialogHelper.showTwoButtonDialog(this, -1, null, getString(R.string.invalid_schedule_time), getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, null);

                return;
            }

            // Lead time in seconds; less than 60 is refused. Picking 10:31 when it is 10:30:20
            // gives 40 and shows the "too short" dialog.
            int diff = (int) ((timeInMs - now.getTimeInMillis()) / 1000);
            if (diff < 1 * 60) {
                DialogHelper.showTwoButtonDialog(this, -1, null, getString(R.string.short_schedule_time), getString(R.string.string_yes_dialog), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, null);

                return;
            }

			// The task gets the path as an argument, so clearing the field right after does not
			// affect the send that is already in progress.
			final String fPath = filePath;

            startUpload(timeInMs, content, fPath);

            filePath = "";
		}
	}

    private void startUpload(long newScheduleTime, String content, String fPath) {
        ScheduleUploadTask task = new ScheduleUploadTask(newScheduleTime, content, fPath);
        AsyncTaskUtil.executeParallel(task, new Void[0]);
    }

	/**
	 * Runs one scheduled send in the background. onPreExecute shows a blocking progress dialog,
	 * doInBackground takes the text path or the media path, and onPostExecute dismisses the
	 * dialog, resets the input and reports the result. For media, the work goes on through upload
	 * callbacks after the task itself has finished.
	 */
	private class ScheduleUploadTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Longest time, in milliseconds, that the background thread waits on a schedule request
		 * object.
		 */
		private final int TIMEOUT = 10 * 1000; // wait for maximum 10 seconds.
		private int notificationId;
		long scheduleTime;
		String mediaPath;
		String text;
		com.pelnerio.norlevan.service.remote.UploadManager messageSender;
		NgnHistorySMSEvent historyEvent;
		ProgressDialog progressDialog;
		/**
		 * Written by the cancel receiver, the upload failure callback and startFileUpload; read by
		 * the notification thread as its loop condition.
		 */
		boolean uploading = false;
		/**
		 * The same action string is used by the receiver's filter and by the notification's cancel
		 * PendingIntent.
		 */
		final String CANCEL_ACTION = "cancelupload";
		private int progress = 0;

		BroadcastReceiver cancelReceiver;

		public ScheduleUploadTask(long newScheduleTime, String txt, String fPath) {
			scheduleTime = newScheduleTime;
			text = txt;
			mediaPath = fPath;

			// On cancel, the upload of historyEvent is stopped and the polling loop is told to
			// end. After a one-second pause the notification is removed and this receiver
			// unregisters itself, and any exception is ignored.
			cancelReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (CANCEL_ACTION.equals(intent.getAction())) {
						messageSender.cancel(historyEvent);
						uploading = false;
						try {
							Thread.sleep(1000);
							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							notificationManager.cancel(getNotificationId());
							((Activity) ScreenScheduleChat.this.context).unregisterReceiver(cancelReceiver);
						} catch (Exception ex) {
						}
					}
				}
			};
			// Only media sends show a cancellable notification, so only they register the
			// receiver.
			if (!TextUtils.isEmpty(mediaPath)) {
				IntentFilter complete = new IntentFilter();
				complete.addAction(CANCEL_ACTION);
				UiHelper.registerAppReceiver(context, cancelReceiver, complete);
			}
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// The dialog cannot be cancelled; it goes away only in onPostExecute.
			progressDialog = new ProgressDialog(ScreenScheduleChat.this);
			progressDialog.setMessage(getString(R.string.string_buddy_waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {

            // A text send returns the real outcome. A media send returns true as soon as the
            // upload has started, because the message itself goes out later from the upload
            // success callback.
            if (TextUtils.isEmpty(mediaPath))
                return sendTextMessage(scheduleTime, text);
            else {
                startFileUpload(scheduleTime, mediaPath, text);
                return true;
            }
		}

		private boolean sendTextMessage(long scheduleTime, String text) {

			ScheduleMessage message = new ScheduleMessage();
			message.setRecipient(ChatUtils.toUserJid(remoteParty));
			message.setTimestamp("" + scheduleTime * 1000); //ms
			message.setBody(text);

			try {
                IMService.sendPacket(message);

				// The history entry is built before the reply arrives; it is kept with the stanza
				// id until a reply supplies the server id below.
				NgnHistorySMSEvent event = new NgnHistorySMSEvent(ChatUtils.toUserJid(remoteParty), NgnHistoryEvent.StatusType.Outgoing);
				event.setContent(text);
				event.setImType(1);
				event.setDisplayName(getCore().getContactService().findContact(remoteParty).getDisplayName());
				event.setSeen(true);
				event.setSender("service.sip");
				event.setStartTime(System.currentTimeMillis());
				event.setEndTime(scheduleTime);
                event.setUniqueId(message.getStanzaId());

				// The request is looked up by stanza id. The thread blocks on its monitor for at
				// most TIMEOUT, and the extras are read afterwards whether the wait ended by a
				// notify or by the timeout.
				ScheduleMessage.ScheduleRequest sdrequest = ScheduleMessage.getSetRequest(message.getStanzaId());
				sdrequest.setNote(message.getStanzaId());
				synchronized(sdrequest) {
					sdrequest.wait(TIMEOUT);
				}

				Bundle responseBundle = sdrequest.getExtras();

				// No extras after the wait counts as failure, so nothing is saved to history.
				if (responseBundle == null)
					return false;
				else {
					// Only a reply with code 1 and a non-empty id saves the event, and it is saved
					// under the server id.
					String id = extractUniqueId(responseBundle);
					if (!TextUtils.isEmpty(id)) {
						event.setUniqueId(id);
						MessageHistory.getInstance().saveMessage(event);
                        return true;
					}
					else {
						return false;
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		/**
		 * Called from the upload success callback with the remote media source. Unlike the text
		 * path, history is saved before the reply wait, and true is returned after the wait
		 * whatever the reply was. mediaType is read from the screen field when this runs.
		 */
		private boolean sendFileMessage(long scheduleTime, String filePath, String mediaSource, String text) {
			ScheduleMessage message = new ScheduleMessage();
			message.setRecipient(ChatUtils.toUserJid(remoteParty));
			message.setTimestamp("" + scheduleTime * 1000);
			message.setMediaType(mediaType);
			message.setMediaSource(mediaSource);
			message.setBody(text);

			try {
				// The message is registered with ChatUtils before the packet is sent.
				ChatUtils.putScheduleMessage(message);
                IMService.sendPacket(message);

				NgnHistorySMSEvent event = new NgnHistorySMSEvent(ChatUtils.toUserJid(remoteParty), NgnHistoryEvent.StatusType.Outgoing);
				event.setContent(text);
				event.setRemoteUrl(mediaSource);
				event.setLocalPath(filePath);
				event.setImType(ChatUtils.getMediaTypeCode(mediaPath));
				event.setDisplayName(getCore().getContactService().findContact(remoteParty).getDisplayName());
				event.setSeen(true);
				event.setSender("service.sip");
				event.setStartTime(System.currentTimeMillis());
				event.setEndTime(scheduleTime);
				event.setUniqueId(message.getStanzaId());

				MessageHistory.getInstance().saveMessage(event);

				ScheduleMessage.ScheduleRequest sdrequest = ScheduleMessage.getSetRequest(message.getStanzaId());
				sdrequest.setNote(message.getStanzaId());
				synchronized(sdrequest) {
					sdrequest.wait(TIMEOUT);
				}

                return true;
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		/**
		 * Returns the id only when the code is 1; a missing code defaults to -1, and any other
		 * code gives null.
		 */
		private String extractUniqueId(Bundle bundle) {
			if (bundle.getInt("code", -1) == 1)
				return bundle.getString("id");

			return null;
		}

		/**
		 * Both outcomes reset the form. setText("") triggers the TextWatcher, and because filePath
		 * was already cleared, sendReady goes back to false.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);
			progressDialog.dismiss();

            messageInput.setText("");
            thumbnailWrapper.setVisibility(View.GONE);

            // For media, true only means the upload has started, so the toast says that the photo
            // or video is uploading.
            if (result) {
                if (TextUtils.isEmpty(mediaPath))
                    Toast.makeText(getApplicationContext(), R.string.schedule_ok, Toast.LENGTH_SHORT).show();
                else {
                    String mediaStr = mediaType.equals("photo") ? getString(R.string.text_photo) : getString(R.string.text_video);
                    String str = getString(R.string.label_document_uploading_x, mediaStr);
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (NetworkUtils.isNetworkAvailable(context))
                Toast.makeText(getApplicationContext(), R.string.schedule_nok, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Creates a separate uploader and history event for each task. historyEvent is what the
		 * cancel receiver passes to cancel, and the progress listener stores the percentage that
		 * the notification thread polls.
		 */
		public void startFileUpload(final long scheduleTime, final String localPath, final String text) {

			messageSender = new com.pelnerio.norlevan.service.remote.UploadManager(context);
			historyEvent = new NgnHistorySMSEvent(remoteParty, NgnHistoryEvent.StatusType.Outgoing);
			historyEvent.setLocalPath(localPath);

			progress = 0;
			uploading = true;
			messageSender.upload(historyEvent, new com.pelnerio.norlevan.service.remote.UploadManager.UploadCallback() {
				@Override
				public void onSuccess(Context context, String mediaSource) {
                    sendFileMessage(scheduleTime, localPath, mediaSource, text);
				}

				@Override
				public void onFailure(Context context, String error) {
                    // Clearing uploading ends the notification loop, which then removes the
                    // notification; the user is told through AppEngine, using the contact's
                    // display name.
                    uploading = false;
                    AppEngine.getInstance().showScheduledMessage(String.format(getString(R.string.schedule_message_send_failed), contact.getDisplayName()));
				}
			});

			(messageSender).setProgressListener(new com.pelnerio.norlevan.service.remote.UploadManager.ProgressListener() {
				@Override
				public void onProgress(int progress, NgnHistorySMSEvent e) {
					setProgress(progress);
				}
			});

			showUploadNotification();
		}

		/**
		 * The notification id is random per upload, so several uploads can show separate
		 * notifications. The PendingIntent uses the fixed request code 12345 with
		 * FLAG_UPDATE_CURRENT, so the same PendingIntent is reused and updated for every upload.
		 */
		public void showUploadNotification() {

			setNotificationId(new Random().nextInt(Integer.MAX_VALUE));
			String mediaStr = mediaType.equals("photo") ? getString(R.string.text_photo) : getString(R.string.text_video);
			final String label = getString(R.string.label_document_uploading_x, mediaStr);

			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			final Notification notification = AppEngine.buildNotification(R.drawable.application_notification, label, label, label);
			final RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.uploading_notification);

			remoteViews.setTextViewText(R.id.uploadingnotif_tv, label + " ( " + 0 + "% )");
			// Indeterminate until the polling thread draws the first real percentage.
			remoteViews.setProgressBar(R.id.uploadingnotif_progress, 100, 0, true);

			Intent cancelActionIntent = new Intent(CANCEL_ACTION);
			PendingIntent ps = PendingIntent.getBroadcast(context, 12345, cancelActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.uploadingnotif_ivCancel, ps);

			notification.contentView = remoteViews;

			// Redraws the notification every 200 ms until progress reaches 100 or uploading
			// becomes false, then shows the final state.
			new Thread(new Runnable() {
				public void run() {
					while (getProgress() < 100 && uploading) {
						remoteViews.setTextViewText(R.id.uploadingnotif_tv, label + " ( " + getProgress() + "% )");
						remoteViews.setProgressBar(R.id.uploadingnotif_progress, 100, getProgress(), false);
						notificationManager.notify(getNotificationId(), notification);

						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}

					// The finished state is shown only when progress is exactly 100. Otherwise
					// (cancel or failure) the notification is removed and the receiver unregistered.
					if (getProgress() == 100) {
						remoteViews.setProgressBar(R.id.uploadingnotif_progress, 100, getProgress(), false);
						remoteViews.setTextViewText(R.id.uploadingnotif_tv, getString(R.string.uploading_ok));
						notificationManager.notify(getNotificationId(), notification);

						try {
							// Keeps the completed state visible for one second before the
							// notification is removed.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}

						notificationManager.cancel(getNotificationId());
						try {
							((Activity) context).unregisterReceiver(cancelReceiver);
						} catch (Exception ex) {
						}
					} else {
						notificationManager.cancel(getNotificationId());
						try {
							((Activity) context).unregisterReceiver(cancelReceiver);
						} catch (Exception ex) {
						}
					}
				}
			}).start();
		}

		/**
		 * Read by the polling thread and written through setProgress by the upload progress
		 * listener.
		 */
		public int getProgress() {
			return progress;
		}

		public void setProgress(int progress) {
			this.progress = progress;
		}

        /**
         * Set once per upload in showUploadNotification and used by both the polling thread and
         * the cancel receiver to update or remove the same notification.
         */
        public int getNotificationId() {
            return notificationId;
        }

        public void setNotificationId(int notificationId) {
            this.notificationId = notificationId;
        }
    }
}
