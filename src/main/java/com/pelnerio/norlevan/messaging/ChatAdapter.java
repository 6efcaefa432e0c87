/*
 * Backs a chat ListView with an in-memory list of history events and builds one row per event.
 * Each row's layout and holder depend on the event's IM type and direction, covering text, date
 * lines, group notices, images, type 5 rows, voice notes, videos, contact cards and files.
 * Outgoing media without a remote URL is queued for upload and incoming media without a local file
 * is queued for download, on queues looked up by the session's room JID. Transfer callbacks update
 * fields on the event and persist it through replaceEvent into MessageHistory. One shared
 * MediaPlayer plays voice notes, and a Handler updates the countdown once a second. Taps are
 * routed to a ChatItemListener through view tags, and callers that change rows through getEvents,
 * updateOrAddEvent or replaceEvent must call notifyDataSetChanged themselves.
 */
package com.pelnerio.norlevan.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.image.ImageLoader;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.customview.gif.GIFView;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.im.download.DownloadManager;
import com.pelnerio.norlevan.im.download.DownloadQueue;
import com.pelnerio.norlevan.im.download.DownloadTask;
import com.pelnerio.norlevan.im.bubble.AudioMessageItem;
import com.pelnerio.norlevan.im.bubble.FileMessageItem;
import com.pelnerio.norlevan.im.bubble.ImageMessageItem;
import com.pelnerio.norlevan.im.bubble.MessageItem;
import com.pelnerio.norlevan.im.bubble.MessageViewHolder;
import com.pelnerio.norlevan.im.bubble.SystemMessageItem;
import com.pelnerio.norlevan.im.bubble.VCardMessageItem;
import com.pelnerio.norlevan.im.bubble.VideoMessageItem;
import com.pelnerio.norlevan.im.upload.UploadQueue;
import com.pelnerio.norlevan.im.upload.UploadTask;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.service.remote.UploadManager;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.FileUtils;
import com.pelnerio.norlevan.util.UiHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;

public class ChatAdapter extends BaseAdapter {
    /**
     * The shared MessageHistory singleton. replaceEvent, addEvent, removeEvent, removeAllEvents
     * and resendEvent write their changes through it.
     */
    final MessageHistory historyStore;

    /**
     * Supplies the room JID that keys the shared upload manager and both queues, and builds file
     * messages once uploads finish. It can be swapped through setAccountSource.
     */
    public GroupChatSession accountSource;
    private LayoutInflater inflater;
    /**
     * Rows in display order, so the list index equals the ListView position. addEvents prepends,
     * while addEvent and updateOrAddEvent append.
     */
    ArrayList<NgnHistorySMSEvent> events;
    private Activity activity;
    /**
     * A per-room UploadManager shared through ChatUtils. removeEvent cancels outgoing chat
     * messages on it.
     */
    UploadManager mediaCache;
    /**
     * The per-room upload queue from the im.upload UploadManager singleton. uploadEvent enqueues
     * on it, and cancelUpload, clearHistory and removeEvent cancel on it.
     */
    UploadQueue uploadManager;
    /**
     * The per-room download queue. downloadEvent enqueues on it and cancelDownload cancels on it.
     */
    DownloadQueue downloadManager;

    public List<NgnContact> contacts = new ArrayList<>();
    public List<NgnContact> selectedContacts = new ArrayList<>();
    public List<String> contactNames = new ArrayList<>();

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    /**
     * Keys for View.setTag(int, Object), which Android requires to be resource ids, so three view
     * ids are borrowed. actionTagKey carries the event, positionTagKey the row index and
     * holderTagKey the holder, and the click listeners read them back.
     */
    private final int actionTagKey = R.id.view_action_1;
    private final int positionTagKey = R.id.view_action_2;
    private final int holderTagKey = R.id.view_action_3;

    public final int screenWidth;
    private MessageViewHolder.ChatItemListener itemActionListener;
    /**
     * bindHolder shows the waiting label on pending-upload rows only while this is true. An upload
     * completion or cancel resets it to false.
     */
    public boolean uploading;
    /**
     * When set, getView renders this instance for the row whose unique id matches, in place of the
     * list entry.
     */
    private NgnHistorySMSEvent uploadingEvent = null;
    /**
     * One player for every voice note, created on the first tap and reused afterwards.
     */
    MediaPlayer mediaPlayer;
    /**
     * Row index of the note that is playing, or -1 when none is. getView compares it with the row
     * position to pick the animated speaker icon.
     */
    private int playingPosition = -1;

    /**
     * Replaced by a main-looper Handler each time a playable audio row binds. That handler turns
     * what 0 messages into countdown text and what 1 messages into a stop.
     */
    Handler progressHandler = new Handler();
    /**
     * Posted once a second while a note plays. stopPlayback and release remove it.
     */
    Runnable progressUpdater;
    /**
     * The holder that shows the countdown. It is set only through bindPlayingHolder and cleared by
     * stopPlayback.
     */
    private AudioMessageItem playingHolder;
    /**
     * The playing note's full length, kept so stopPlayback can put it back in the duration label.
     */
    private String durationText;
    /**
     * Compared with the tapped note's path to decide whether a tap restarts playback or stops it.
     */
    String playingPath;

    /**
     * Reads the name and phone fields that contact-card rows display.
     */
    private VCardParser vcardParser;

    /**
     * The session's room JID must be available here, because the shared upload manager and both
     * queues are looked up by it. The default display's width is also measured in pixels and
     * stored in screenWidth.
     */
    public ChatAdapter(Activity activity, GroupChatSession source) {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        vcardParser = new VCardParser(activity);


        this.accountSource = source;
        this.historyStore = MessageHistory.getInstance();

        events = new ArrayList<>();

        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);

        screenWidth = screen.widthPixels;

        // Reuses the UploadManager registered for this room and creates and registers one on first
        // use, so every adapter for the same room shares one instance.
        if (ChatUtils.hasChatTarget(accountSource.getRoomJid())) {
            mediaCache = ChatUtils.getChatTarget(accountSource.getRoomJid());
        } else {
            mediaCache = new UploadManager(activity);
            ChatUtils.putChatTarget(accountSource.getRoomJid(), mediaCache);
        }
        // Points the shared instance at this activity, including when an earlier adapter created
        // it.
        mediaCache.context = activity;
        // Both queues come from singleton managers looked up by room JID, so adapters for the same
        // room get whatever queue the singleton holds for that JID.
        this.uploadManager = com.pelnerio.norlevan.im.upload.UploadManager.getInstance(activity).getUploader(accountSource.getRoomJid());
        this.downloadManager = DownloadManager.getInstance(activity).getDownloader(accountSource.getRoomJid());

    }

    /**
     * Swaps only the session. The upload manager and both queues stay the ones looked up for the
     * room passed to the constructor.
     */
    public void setAccountSource(GroupChatSession session) {
        this.accountSource = session;
    }

    /**
     * Returns the live list, not a copy, so changes made through it need notifyDataSetChanged from
     * the caller.
     */
    public ArrayList<NgnHistorySMSEvent> getEvents() {
        return events;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    public NgnHistorySMSEvent getEvent(int index) {
        return events.get(index);
    }

    /**
     * Must exceed the largest value getItemViewType returns, which is 18, so 19 slots cover 0 to
     * 18.
     */
    @Override
    public int getViewTypeCount() {
        return 19;
    }

    /**
     * Keeps incoming rows apart from outgoing ones, so ListView only recycles a view into a row of
     * the same type and direction. That lets getView reuse convertView's holder and layout without
     * checking them. Outgoing rows keep their IM type. Incoming types 0 to 6 and 10 map to 11 to
     * 18; for example, incoming 1 gives 11 and incoming 10 gives 18. Types 7, 8 and 9 return the
     * same value in both directions, and their layouts do not depend on direction.
     */
    @Override
    public int getItemViewType(int position) {
        int index = events.get(position).getImType();
        if (!MessageViewHolder.isOutgoing(events.get(position))) {//incoming
            if (index == 10) {
                return 18;
            }
            switch (index) {
                case 0:
                    return 12;
                case 1:
                    return 11;
                case 2:
                    return 13;
                case 3:
                    return 14;
                case 4:
                    return 15;
                case 5:
                    return 16;
                case 6:
                    return 17;
            }
        }
        return index;
    }

    public int getItemImType(int position) {
        return events.get(position).getImType();
    }

    /**
     * Prepends a batch, such as older history, ahead of the existing rows while keeping the
     * batch's own order. Null or empty input changes nothing and skips notifyDataSetChanged.
     */
    public void addEvents(List<NgnHistorySMSEvent> list) {
        if (list != null && list.size() > 0) {
            events.addAll(0, list);
            for (NgnHistorySMSEvent event : list) {
                // Automatic transfer covers chat messages except type 5, incoming type 10 and
                // incoming type 4. For example, an incoming type 2 with a remote URL and no local
                // file starts downloading at once, while an incoming type 10 waits for a tap.
                if (ChatUtils.isChatMessage(event)
                        && 5 != event.getImType()
                        && (10 != event.getImType() ||
                        (10 == event.getImType() && MessageViewHolder.isOutgoing(event)))
                        && (4 != event.getImType() ||
                        (4 == event.getImType() && MessageViewHolder.isOutgoing(event)))
                        ) {
                    autoFetchMedia(event);
                }

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Scans from the end and copies the given status into every row with the same unique id,
     * without stopping at the first match. With no match the event is appended. The result is true
     * either way, because ArrayList.add returns true. No notifyDataSetChanged is made here.
     */
    public boolean updateOrAddEvent(NgnHistorySMSEvent event) {
        boolean found = false;
        for (int i = events.size() - 1; i >= 0; i--) {
            String firstId = events.get(i).getUniqueId();
            NgnHistorySMSEvent eventCurrent = events.get(i);
            if (firstId.equals(event.getUniqueId())) {
                found = true;
                eventCurrent.setStatus(event.getStatus());

            }
        }
        return !found ? events.add(event) : found;
    }

    private NgnHistorySMSEvent pendingEvent;

    /**
     * Appends only when events.contains finds no equal entry. It then applies the same
     * automatic-transfer rule as addEvents and refreshes the list.
     */
    public void addEvent(final NgnHistorySMSEvent event) {
        if (!events.contains(event)) {
            events.add(event);
        }
        boolean isOutgoing = MessageViewHolder.isOutgoing(event);
        if (ChatUtils.isChatMessage(event) &&
                5 != event.getImType() &&
                (10 != event.getImType() ||
                        (10 == event.getImType() && isOutgoing)) &&
                        (4 != event.getImType() ||
                                (4 == event.getImType() && MessageViewHolder.isOutgoing(event)))
               ) {
            autoFetchMedia(event);
        }

        // Type 5 rows that are not Failed or Cancelled are stored at once. An Outgoing one first
        // has buildFileMessage called with an empty URL, and takes the returned stanza id as its
        // unique id when a message comes back.
        if (5 == event.getImType()) {
            if (event.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                    event.getStatus() != NgnHistoryEvent.StatusType.Cancelled) {
                if (event.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
                    Message message = accountSource.buildFileMessage(event, "");
                    if (message != null) {
                        //update information
                        event.setUniqueId(message.getStanzaId());
                    }
                }
                // replaceEvent also calls historyStore.updateMessage, so the store is written
                // twice for these rows.
                replaceEvent(event);
                historyStore.updateMessage(event);
            }
        }

        notifyDataSetChanged();

    }

    /**
     * True only when the remote URL equals NgnHistorySMSEvent.REMOTE_GUIDANCE_URL. autoFetchMedia
     * starts no transfer for such events.
     */
    private boolean isRemoteGuidance(NgnHistorySMSEvent event) {
        return !TextUtils.isEmpty(event.getRemoteUrl()) && event.getRemoteUrl().equals(NgnHistorySMSEvent.REMOTE_GUIDANCE_URL);
    }

    /**
     * Picks upload or download by direction. An outgoing event uploads when it has no remote URL
     * yet, or when it is type 2 or 4 without a remote thumbnail, unless it is Failed or Cancelled.
     * An incoming event downloads when it has a remote URL and its local path is empty or names a
     * missing file.
     */
    private void autoFetchMedia(NgnHistorySMSEvent event) {
        if (isRemoteGuidance(event)) return;
        if (MessageViewHolder.isOutgoing(event)) {
            if (TextUtils.isEmpty(event.getRemoteUrl()) || (event.getImType() == 2 || event.getImType() == 4) && TextUtils.isEmpty(event.getImageThumbnailRemote())) {
                if (event.getStatus() != NgnHistoryEvent.StatusType.Failed && event.getStatus() != NgnHistoryEvent.StatusType.Cancelled) {
                    // outgoing
                    uploadEvent(event);
                }
            }

        } else {
            //download incoming files
            if (!TextUtils.isEmpty(event.getRemoteUrl()) && (TextUtils.isEmpty(event.getLocalPath()) ||
                    !new File(event.getLocalPath()).exists())) {
                downloadEvent(event);
            }
        }

    }

    /**
     * Queues the event on this room's upload queue. On completion the event gets upload percent
     * 101, which hasTransferProgress treats as finished, and replaceEvent stores it. No list
     * refresh is made in these callbacks.
     */
    public void uploadEvent(final NgnHistorySMSEvent event) {
        uploadManager.enqueue(event, new UploadTask.UploadCallback() {
            @Override
            public void onFailed(NgnHistorySMSEvent item) {
                uploading = true;
                uploadingEvent = item;
            }

            @Override
            public void onProgress(final int uploaded, final NgnHistorySMSEvent item) {
                // Progress may arrive off the main thread, so the percent is applied on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setUploadPercent(uploaded);
                    }
                });
            }

            // Builds the file message for the uploaded URL. When a message is returned, its stanza
            // id becomes the event's unique id, and the remote URL is stored before the UI-thread
            // update.
            @Override
            public void onCompleteWithUrl(Context mContext, final NgnHistorySMSEvent event, String url) {
                Log.e("mon", "upload success " + url);
                Message message = accountSource.buildFileMessage(event, url);
                if (message != null) {
                    //update information
                    event.setUniqueId(message.getStanzaId());
                }
                event.setRemoteUrl(url);

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 101 lies above the 1 to 99 band that hasTransferProgress treats as
                        // running.
                        event.setUploadPercent(101);
                        replaceEvent(event);

                    }
                });
                // These flags are cleared right away on the callback's thread, while the event
                // update waits for the UI thread.
                uploading = false;
                uploadingEvent = null;
            }

            @Override
            public void onComplete(Context mContext, final NgnHistorySMSEvent item) {
                // The callback that carries no URL marks the item Failed, stores it with percent
                // 101 and clears the upload state.
                item.setStatus(NgnHistoryEvent.StatusType.Failed);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setUploadPercent(101);
                        replaceEvent(item);
                    }
                });
                uploading = false;
                uploadingEvent = null;
            }
        });


    }

    /**
     * Set true by any download progress and set false on completion, failure or cancel. bindHolder
     * shows the waiting label and blocks clicks on pending-download rows only while it is true.
     */
    public boolean downloading;

    /**
     * Marks the event WaitingDownload and persists that before enqueuing, so isImagePending,
     * isAudioPending and hasTransferProgress see it at once. The direction is captured first, so
     * completion and failure can restore Incoming or Outgoing.
     */
    public void downloadEvent(final NgnHistorySMSEvent event) {
        final boolean isOutgoing = MessageViewHolder.isOutgoing(event);
        event.setStatus(NgnHistoryEvent.StatusType.WaitingDownload);
        replaceEvent(event);
        downloadManager.enqueue(event, new DownloadTask.DownloadCallback() {
            @Override
            public void onProgress(final int downloaded, final NgnHistorySMSEvent item) {
                downloading = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setDownloadPercent(downloaded);
                    }
                });
            }

            @Override
            public void onCompleteWithPath(Context mContext, final NgnHistorySMSEvent item, String path) {
                downloading = false;
                // The path is stored even if no file exists there. Name, size and a guessed MIME
                // type are filled in only when the file exists, and an existing MIME type is kept.
                item.setLocalPath(path);
                File file = new File(path);
                if (file.exists()) {
                    item.setFileName(file.getName());
                    item.setFileSize(file.length());
                    if (TextUtils.isEmpty(item.getFileMime()))
                        item.setFileMime(UiHelper.getMimeType(mContext, file.getAbsolutePath()));
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setDownloadPercent(101);
                        if (!isOutgoing) {
                            item.setStatus(NgnHistoryEvent.StatusType.Incoming);
                        } else {
                            item.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                        }
                        replaceEvent(item);
                        // An image that still has no thumbnail needs a full refresh, so getView
                        // starts a ThumbnailTask from the new local path.
                        if (item.getImType() == 2 &&
                                TextUtils.isEmpty(item.getImageThumbnail())) {
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFailed(Context mContext, NgnHistorySMSEvent item) {
                downloading = false;
                // On failure only the direction status is restored. No percent is set, and
                // replaceEvent runs on the callback's thread rather than through runOnUiThread.
                if (!isOutgoing) {
                    item.setStatus(NgnHistoryEvent.StatusType.Incoming);
                } else {
                    item.setStatus(NgnHistoryEvent.StatusType.Outgoing);
                }
                replaceEvent(item);
            }
        });
    }

    /**
     * Cancels this room's uploads and refreshes. Rows stay in events and downloads are left
     * running.
     */
    public void clearHistory() {
        uploadManager.cancelAll();

        notifyDataSetChanged();
    }

    /**
     * Clears the shared upload flags regardless of which event was uploading.
     */
    public void cancelUpload(NgnHistorySMSEvent item) {
        uploadManager.cancel(item);
        uploadingEvent = null;
        uploading = false;
    }

    public void cancelDownload(NgnHistorySMSEvent item) {
        downloadManager.cancel(item);
        downloading = false;
    }

    /**
     * Removes one row, and the date line above it when that line is left empty. It cancels the
     * row's upload and, for chat messages, deletes local media: any local file of an incoming
     * message, and for an outgoing image both its file and its thumbnail. Other outgoing files
     * stay on disk.
     */
    public void removeEvent(NgnHistorySMSEvent event) {
        int removedEventIndex = events.indexOf(event);
        uploadManager.cancel(event);
        boolean removed = events.remove(event);
        if (removed) {
            // Example: with rows [date, A, date, B], removing A at index 1 leaves a date at 0
            // directly followed by a date at 1, so the first date goes and [date, B] remains.
            // Removing B from [date, B] empties the list, because index 1 now equals size.
            if (removedEventIndex >= 1) {
                NgnHistorySMSEvent prevEvent = events.get(removedEventIndex - 1);
                // drop a date line that no longer has messages under it
                if (prevEvent.getImType() == 8 &&
                        (events.size() == removedEventIndex ||
                                events.get(removedEventIndex).getImType() == 8)) {
                    events.remove(prevEvent);
                    historyStore.deleteMessage(prevEvent);
                }
            }
            notifyDataSetChanged();
            // Only outgoing chat messages are cancelled on the shared upload manager, and only
            // when the row was actually in the list.
            if (event.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
                if (ChatUtils.isChatMessage(event)) {
                    mediaCache.cancel(event);

                }
            }

        }

        // The file cleanup below runs even when the event was not in the list.
        if(!ChatUtils.isChatMessage(event)) return;

        boolean isOutgoing = MessageViewHolder.isOutgoing(event);
        if (event != null &&
                (!isOutgoing ||
                        (isOutgoing && event.getImType() == 2))
                && !TextUtils.isEmpty(event.getLocalPath())) {
            deleteLocalFile(event.getLocalPath());
            if (isOutgoing && event.getImType() == 2)
                deleteLocalFile(event.getImageThumbnail());
        }
    }

    /**
     * Walks down from the last index because removeEvent can also drop the date line above.
     * Example: with [date, A, date, B], removing B at 3 also drops the date at 2 and leaves size
     * 2. id then becomes 2, equal to size, so that step is skipped. Removing A at 1 drops the
     * first date and ends the loop.
     */
    public void removeAllEvents() {
        int id = events.size() - 1;
        while (events.size() > 0 && id >= 0) {
            if (id != events.size() || id == 0) {
                removeEvent(events.get(id));
            }
            id--;

        }
        notifyDataSetChanged();
        // The room's stored history is cleared after the in-memory rows are gone.
        historyStore.clearHistory(accountSource.getRoomJid());
    }

    /**
     * Drops Picasso's cached copy before deleting, so a new file at the same path is not served
     * from that cache. A missing file is ignored and any exception is swallowed.
     */
    public void deleteLocalFile(String path) {
        final File med = new File(path);
        if (med.exists()) {
            try {
                Picasso.with(activity).invalidate(med);

                med.delete();
            } catch (Exception ex) {
            }


        }
    }

    /**
     * Finds the last row whose non-null unique id equals the event's and puts the given object
     * into that slot. The event is written to the store whether or not a row matched, and the
     * result reports which happened. No notifyDataSetChanged is made, so callers refresh when they
     * need to.
     */
    public boolean replaceEvent(NgnHistorySMSEvent event) {
        boolean found = false;
        for (int i = events.size() - 1; i >= 0; i--) {
            String firstId = events.get(i).getUniqueId();
            if (firstId != null) {
               if (firstId.equals(event.getUniqueId())) {
                    found = true;
                    events.remove(i);
                    events.add(i, event);
                    break;
                }
            }

        }
        historyStore.updateMessage(event);
        return found;

    }

    /**
     * The stored copy is deleted first. Text types 0 and 1 are sent again as new text through
     * ScreenChat.sendMessage, which needs the activity to be a ScreenChat, and any failure there
     * is ignored. Media events are reset to Outgoing with percent 0, the current time and a fresh
     * random id. They then go through addEvent, which uploads them when autoFetchMedia's
     * conditions hold, and are saved.
     */
    public void resendEvent(NgnHistorySMSEvent event) {
        MessageHistory.getInstance().deleteMessage(event);
        if (event.getImType() == 0 || event.getImType() == 1) {
            try {
                ((ScreenChat) activity).sendMessage(event.getContent());
            } catch (Exception ignored) {
            }
        } else {
            event.setStatus(NgnHistoryEvent.StatusType.Outgoing);
            event.setUploadPercent(0);
            event.setStartTime(System.currentTimeMillis());
            event.setUniqueId(ChatUtils.generateRandomId());
            addEvent(event);
            MessageHistory.getInstance().saveMessage(event);
        }
    }

    /**
     * Removes every observer from every event, including the holders that bindHolder attached, so
     * the events stop referring to row views.
     */
    public void detachObservers() {
        for (int i = 0; i < events.size(); i++) {
            events.get(i).deleteObservers();
        }
    }

    public NgnHistorySMSEvent getUploadingEvent() {
        return this.uploadingEvent;
    }

    /**
     * Reads the event from actionTagKey and does nothing when no listener is set.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemActionListener != null) {
                final NgnHistorySMSEvent event = (NgnHistorySMSEvent) v.getTag(actionTagKey);
                // The image view also serves location rows (5). Images call onImageClick; every
                // other type calls onLocationClick.
                if (event.getImType() == 2) {
                    itemActionListener.onImageClick(event);
                } else {
                    itemActionListener.onLocationClick(event);
                }
            }
        }
    };

    private View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) v.getTag(actionTagKey);
            File file = new File(event.getLocalPath() != null ? event.getLocalPath() :
                    AppConfig.chatDir + "/" + event.getFileName());

            // The decision rests on getLocalPath alone. An empty path or a missing file starts a
            // download; otherwise the listener's onFileClick opens it.
            if (TextUtils.isEmpty(event.getLocalPath()) || !file.exists()) {
                downloadEvent(event);
            } else {
                if (itemActionListener != null) {
                    itemActionListener.onFileClick((NgnHistorySMSEvent) v.getTag(actionTagKey));
                }
            }
        }
    };

    /**
     * Needs a local file and no active call. A tap on a note that is not playing, or on a
     * different note, stops the current note and plays this one from the start. A tap on the note
     * already playing stops it. prepare() runs synchronously on the UI thread; an IOException is
     * printed and nothing plays.
     */
    private View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) v.getTag(actionTagKey);
            final AudioMessageItem holder = (AudioMessageItem) v.getTag(holderTagKey);
            final Integer position = (Integer) v.getTag(positionTagKey);
            final String path = event.getLocalPath();
            if (!TextUtils.isEmpty(path)) {
                if (CallManager.getActiveSession() != null) {
                    Toast.makeText(activity, activity.getString(R.string.can_not_play_audio_when_having_call), Toast.LENGTH_SHORT).show();
                } else {
                    itemActionListener.onOpened(event);

                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }
                    if (!mediaPlayer.isPlaying() || playingPath == null || !path.equals(playingPath)) {

                        try {
                            stopPlayback();

                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(path);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            playingPosition = position;
                            playingPath = event.getLocalPath();
                            AudioManager audioManager = NgnApplication.getAudioManager();
                            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            // At volume 0, ADJUST_SAME with FLAG_SHOW_UI leaves the level
                            // unchanged but shows the system volume panel.
                            if (volume == 0) {
                                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                            }
                            holder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.speaker_icon_with_sound_waves));
                            // Starts the once-a-second countdown for this holder.
                            bindPlayingHolder(holder);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Reached when the tapped note is the one already playing.
                        stopPlayback();
                    }
                }
            } else {
                Toast.makeText(activity, "Please wait util file download completed.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener vcardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemActionListener != null) {
                // Taps on a contact card call the listener's onContactClick.
                itemActionListener.onContactClick((NgnHistorySMSEvent) v.getTag(actionTagKey));
            }
        }
    };

    private View.OnClickListener fileOpenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final NgnHistorySMSEvent event = (NgnHistorySMSEvent) v.getTag(actionTagKey);
            File file = new File(event.getLocalPath() != null ? event.getLocalPath() :
                    AppConfig.chatDir + "/" + event.getFileName());

            // Same check as fileClickListener; an existing file also goes to onFileClick.
            if (TextUtils.isEmpty(event.getLocalPath()) || !file.exists()) {
                downloadEvent(event);
            } else {
                if (itemActionListener != null) {
                    itemActionListener.onFileClick((NgnHistorySMSEvent) v.getTag(actionTagKey));
                }
            }
        }
    };

    /**
     * Builds or reuses the row for the event's IM type, binds the type-specific content, then the
     * shared parts through bindHolder, and finally reports seen and burn state. convertView's
     * holder is cast without a check, which relies on getItemViewType handing back only views of
     * the same type and direction.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final NgnHistorySMSEvent event = events.get(position);
        final NgnHistorySMSEvent eventP = (pendingEvent != null && pendingEvent.getUniqueId().equals(event.getUniqueId()))
                ? pendingEvent : event;
        // Resolution order: uploadingEvent when its id matches, otherwise pendingEvent when its id
        // matches, otherwise the list entry.
        final NgnHistorySMSEvent whichEvent = uploadingEvent != null && uploadingEvent.getUniqueId().equals(eventP.getUniqueId())
                ? uploadingEvent: eventP;

        // Branching uses the raw IM type, while recycling is keyed by getItemViewType.
        final int index = getItemImType(position);
        View footerView = null;
        final boolean isOutgoing = MessageViewHolder.isOutgoing(whichEvent);

        // The outer bubble is chosen by direction, and each type inflates its own content into
        // R.id.message_content.
        int newLayoutResId = isOutgoing ? R.layout.chat_outgoing_item_main
                :
                R.layout.chat_incoming_item_main;

        if (index == 0 || index == 1) {
            // text
            SystemMessageItem holder;
            if (convertView == null) {
                holder = new SystemMessageItem(this);
                int layoutId = isOutgoing ? R.layout.chat_item_text
                        :
                        R.layout.chat_incoming_item_text;
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(layoutId, contentRoot, false));
                footerView = holder.bindViews(footerView, index);
                footerView.setTag(holder);
            } else {
                footerView = convertView;
                holder = (SystemMessageItem) footerView.getTag();
            }

            bindHolder(holder, whichEvent, index, false, false, position);

        } else if (index == 8) {
            // date line
            SystemMessageItem holder;
            if (convertView == null) {
                holder = new SystemMessageItem(this);
                footerView = inflater.inflate(R.layout.chat_item_date, parent, false);
                footerView = holder.bindViews(footerView, index);
                footerView.setTag(holder);
            } else {
                footerView = convertView;
                holder = (SystemMessageItem) footerView.getTag();
            }

            bindHolder(holder, whichEvent, index, false, false, position);

        } else if (index == 9 || index == 7) {
            // group event
            SystemMessageItem holder;
            if (convertView == null) {
                holder = new SystemMessageItem(this);
                footerView = inflater.inflate(R.layout.chat_item_group, parent, false);
                footerView = holder.bindViews(footerView, index);
                footerView.setTag(holder);
            } else {
                footerView = convertView;
                holder = (SystemMessageItem) footerView.getTag();
            }

            bindHolder(holder, whichEvent, index, false, false, position);

        } else if (index == 2 || index == 5) {
            // image or location
            ImageMessageItem holder;
            if (convertView == null) {
                holder = new ImageMessageItem(this, whichEvent);
                int layoutId = index == 2 ? R.layout.chat_item_image
                        :
                        (isOutgoing ? R.layout.chat_item_location : R.layout.chat_incoming_item_location);
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(layoutId, contentRoot, false));
                footerView = holder.bindViews(footerView, index);
                footerView.setTag(holder);
            } else {
                footerView = convertView;
                holder = (ImageMessageItem) footerView.getTag();
            }


            //file check
            boolean pendingUpload = false;
            boolean pendingDownload = false;
            // The same test appears in every media branch. A missing local file means a pending
            // download. With a file present, a pending upload means no remote URL yet and a status
            // that is neither Failed nor Cancelled.
            if (TextUtils.isEmpty(whichEvent.getLocalPath()) || !new File(whichEvent.getLocalPath()).exists()) {
                pendingDownload = true;
            } else {
                pendingUpload = TextUtils.isEmpty(whichEvent.getRemoteUrl()) &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Cancelled;
            }

            if (index == 2) {
                int newWidth;
                int newHeight;
                int actualWidth, actualHeight;
                String dimensions = whichEvent.getImageDimension();
                // The longer side of the box becomes 180dp and the other side is scaled by the
                // aspect ratio. Real dimensions are used only when a dimension string exists and
                // the event is not an unopened incoming needBurning one.
                int maxSize = UiHelper.dpToPx(activity, 180.0F);
                if (!TextUtils.isEmpty(dimensions)
                        &&
                        ((whichEvent.needBurning()
                                && !isOutgoing && whichEvent.hasOpened()
                        ) || !whichEvent.needBurning() || isOutgoing)) {
                    // Example with a maxSize of 540 px: a 1200x800 image gets width 540 and height
                    // 800*540/1200 = 360, and an 800x1200 image gets height 540 and width 360. A
                    // width or height of 0 falls back to 276 or 171.
                    actualWidth = 276;
                    actualHeight = 171;
                    if (whichEvent.getImageWidth() > 0) {
                        actualWidth = whichEvent.getImageWidth();
                    }
                    if (whichEvent.getImageHeight() > 0) {
                        actualHeight = whichEvent.getImageHeight();
                    }

                    if (actualWidth > actualHeight) {
                        newWidth = maxSize;
                        newHeight = (int) (actualHeight * ((float) newWidth / actualWidth));
                        holder.imageView.getLayoutParams().width = newWidth;
                        holder.imageView.getLayoutParams().height = newHeight;
                        holder.captionView.setMaxWidth(newWidth);
                    } else {
                        newHeight = maxSize;
                        newWidth = (int) (actualWidth * ((float) newHeight / actualHeight));
                        holder.imageView.getLayoutParams().width = newWidth;
                        holder.imageView.getLayoutParams().height = newHeight;
                        holder.captionView.setMaxWidth(newWidth);
                    }
                } else {
                    // Default box with the 276 by 171 ratio. At a maxSize of 540 the height is
                    // (int)(171*540/276) = 334, and the caption may widen to 190dp.
                    actualWidth = 276;
                    actualHeight = 171;
                    newWidth = maxSize;
                    newHeight = (int) (actualHeight * ((float) newWidth / actualWidth));
                    holder.imageView.getLayoutParams().width = newWidth;
                    holder.imageView.getLayoutParams().height = newHeight;
                    holder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190.0F));
                }

                // Thumbnail choice. An empty value shows the placeholder and starts a
                // ThumbnailTask when a local path exists. The marker "ignore", set when thumbnail
                // creation fails, or an unopened incoming needBurning event shows the placeholder.
                // An http prefix loads remotely, and anything else is read as a local file path.
                if (TextUtils.isEmpty(whichEvent.getImageThumbnail())) {
                    ImageLoader.with(activity).load(R.drawable.ic_placeholder_landscape).into(holder.imageView);
                    if (!TextUtils.isEmpty(whichEvent.getLocalPath())) {
                        AsyncTaskUtil.executeParallel(new ThumbnailTask(whichEvent, holder.imageView, false), new Void[0]);
                    }
                } else {
                    if ((whichEvent.needBurning()
                            && !isOutgoing && !whichEvent.hasOpened()) || whichEvent.getImageThumbnail().equals("ignore")) {
                        ImageLoader.with(activity).load(R.drawable.ic_placeholder_landscape).into(holder.imageView);
                    } else {
                        if (whichEvent.getImageThumbnail().startsWith("http")) {
                            ImageLoader.with(activity).load(whichEvent.getImageThumbnail()).placeholder(actualWidth > actualHeight
                                    ? R.drawable.ic_placeholder_landscape
                                    : R.drawable.ic_placeholder
                            ).into(holder.imageView);
                        } else if (!whichEvent.getImageThumbnail().equals("ignore")) {
                            if (isOutgoing || (!isOutgoing && !whichEvent.getImageThumbnail().startsWith("http")))
                                ImageLoader.with(activity).load(new File(whichEvent.getImageThumbnail())).placeholder(actualWidth > actualHeight
                                        ? R.drawable.ic_placeholder_landscape
                                        : R.drawable.ic_placeholder
                                ).into(holder.imageView);
                        }
                    }
                }
            }
            // Long click is bound on the image only. The tap listener is also set on the image's
            // parent, so a tap anywhere on the bubble reaches it.
            bindLongClick(holder.imageView, whichEvent);

            holder.imageView.setTag(actionTagKey, whichEvent);
            holder.imageView.setOnClickListener(actionClickListener);

            ((View) holder.imageView.getParent()).setTag(actionTagKey, whichEvent);
            ((View) holder.imageView.getParent()).setOnClickListener(actionClickListener);
            bindHolder(holder, whichEvent, index, pendingUpload, pendingDownload, position);

        } else if (index == 3) {
            // audio
            AudioMessageItem audioHolder;
            if (convertView == null) {
                audioHolder = new AudioMessageItem(this, whichEvent);
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(R.layout.chat_item_audio, contentRoot, false));
                footerView = audioHolder.bindViews(footerView, index);
                footerView.setTag(audioHolder);
            } else {
                footerView = convertView;
                audioHolder = (AudioMessageItem) footerView.getTag();
            }

            // The icon comes from playingPosition rather than the holder, because a recycled
            // holder can end up under a different row.
            if (playingPosition == position) {
                audioHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.speaker_icon_with_sound_waves));
            } else {
                audioHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
            }

            // Reset first so a recycled row never shows another note's length. The placeholder
            // stays when the length cannot be read.
            audioHolder.durationView.setText("--:--");

            boolean pendingUpload = false;
            boolean pendingDownload = false;
            // Without a local file the play area takes no taps.
            if (TextUtils.isEmpty(whichEvent.getLocalPath()) || !new File(whichEvent.getLocalPath()).exists()) {
                pendingDownload = true;
                audioHolder.playButton.setOnClickListener(null);
                ((View) audioHolder.playButton.getParent()).setOnClickListener(null);
            } else {
                pendingUpload = TextUtils.isEmpty(whichEvent.getRemoteUrl()) &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Cancelled;
                GIFView playButton = audioHolder.playButton;
                final TextView durationView = audioHolder.durationView;
                try {
                    // Reads the length by preparing a throwaway player on every bind and then
                    // releasing it. MediaPlayer.create returns null when it cannot prepare the
                    // file; the resulting exception is caught and "--:--" stays.
                    final MediaPlayer player = MediaPlayer.create(activity, Uri.parse(whichEvent.getLocalPath()));
                    durationView.setText(DateTimeUtils.formatDurationMs(player.getDuration()));
                    player.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
                // Recreated on every playable audio bind. progressUpdater reads the field each
                // time it runs, so it posts to the newest instance. The messages only touch
                // playingHolder, the row where playback started.
                progressHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(final android.os.Message msg) {
                        String message = String.valueOf(msg.obj);
                        if (playingHolder == null || playingHolder.durationView == null)
                            return;
                        playingHolder.durationView.setText(message);
                        // what 0 carries the remaining time. what 1 arrives once playback has
                        // stopped, and resets the icon and the playing state.
                        switch (msg.what) {
                            case 0:
                                break;
                            case 1:
                                playingHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
                                stopPlayback();
                                break;
                            default:
                                super.handleMessage(msg);
                        }
                    }
                };

                ((View) playButton.getParent()).setTag(actionTagKey, whichEvent);
                ((View) playButton.getParent()).setTag(positionTagKey, position);
                ((View) playButton.getParent()).setTag(holderTagKey, audioHolder);
                ((View) playButton.getParent()).setOnClickListener(audioClickListener);

            }

            bindHolder(audioHolder, whichEvent, index, pendingUpload, pendingDownload, position);

        } else if (index == 4) {
            // video
            VideoMessageItem videoHolder;
            if (convertView == null) {
                videoHolder = new VideoMessageItem(this, whichEvent);
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(R.layout.chat_item_video, contentRoot, false));
                footerView = videoHolder.bindViews(footerView, index);
                footerView.setTag(videoHolder);
            } else {
                footerView = convertView;
                videoHolder = (VideoMessageItem) footerView.getTag();
            }

            boolean pendingUpload = false;
            boolean pendingDownload = false;
            if (TextUtils.isEmpty(whichEvent.getLocalPath()) || !new File(whichEvent.getLocalPath()).exists()) {
                pendingDownload = true;
            } else {
                pendingUpload = TextUtils.isEmpty(whichEvent.getRemoteUrl()) &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Cancelled;


            }
            // With the file present, a tap on the content goes to fileClickListener, which opens
            // it through onFileClick. Without the file, an incoming video, or an outgoing one with
            // complete image info, shows the state label, and a tap starts the download. Other
            // outgoing videos hide the label and get no new listener.
            if (!pendingDownload) {
                videoHolder.stateView.setVisibility(View.GONE);
                videoHolder.contentView.setTag(actionTagKey, whichEvent);
                videoHolder.contentView.setOnClickListener(fileClickListener);
                videoHolder.playView.setImageResource(R.drawable.ic_media_play);
            } else {
                if (!isOutgoing) {
                    videoHolder.stateView.setVisibility(View.VISIBLE);
                    videoHolder.stateView.setText("");
                    videoHolder.contentView.setTag(actionTagKey, whichEvent);
                    videoHolder.contentView.setTag(holderTagKey, videoHolder);
                    videoHolder.contentView.setOnClickListener(fileClickListener);
                } else if (hasImageInfo(whichEvent)) {
                    videoHolder.stateView.setVisibility(View.VISIBLE);
                    videoHolder.stateView.setText("");
                    videoHolder.stateView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_downloading), null, null, null);
                    videoHolder.contentView.setTag(actionTagKey, whichEvent);
                    videoHolder.contentView.setTag(holderTagKey, videoHolder);
                    videoHolder.contentView.setOnClickListener(fileClickListener);
                } else {
                    videoHolder.stateView.setVisibility(View.GONE);
                }
                videoHolder.playView.setImageResource(R.drawable.ic_download_circle);
            }

            {//video thumbnail
                // Uses the same box sizing and thumbnail rules as images, except that
                // ThumbnailTask gets fromLocal true and takes its bitmap from
                // FileUtils.loadBitmap.
                String dimensions = whichEvent.getImageDimension();
                int maxSize = UiHelper.dpToPx(activity, 180.0F);
                int newWidth, newHeight;
                int actualWidth, actualHeight;

                if (!TextUtils.isEmpty(dimensions)
                        &&
                        ((whichEvent.needBurning()
                                && !isOutgoing && whichEvent.hasOpened()
                        ) || !whichEvent.needBurning() || isOutgoing)) {
                    actualWidth = 276;
                    actualHeight = 171;
                    if (whichEvent.getImageWidth() > 0) {
                        actualWidth = whichEvent.getImageWidth();
                    }
                    if (whichEvent.getImageHeight() > 0) {
                        actualHeight = whichEvent.getImageHeight();
                    }

                    if (actualWidth > actualHeight) {
                        newWidth = maxSize;
                        newHeight = (int) (actualHeight * ((float) newWidth / actualWidth));
                        videoHolder.thumbnailView.getLayoutParams().width = newWidth;
                        videoHolder.thumbnailView.getLayoutParams().height = newHeight;
                        videoHolder.captionView.setMaxWidth(newWidth);
                    } else {
                        newHeight = maxSize;
                        newWidth = (int) (actualWidth * ((float) newHeight / actualHeight));
                        videoHolder.thumbnailView.getLayoutParams().width = newWidth;
                        videoHolder.thumbnailView.getLayoutParams().height = newHeight;
                        videoHolder.captionView.setMaxWidth(newWidth);
                    }

                } else {
                    actualWidth = 276;
                    actualHeight = 171;
                    newWidth = maxSize;
                    newHeight = (int) (actualHeight * ((float) newWidth / actualWidth));
                    videoHolder.thumbnailView.getLayoutParams().width = newWidth;
                    videoHolder.thumbnailView.getLayoutParams().height = newHeight;
                    videoHolder.captionView.setMaxWidth(UiHelper.dpToPx(activity, 190.0F));
                }

                if (TextUtils.isEmpty(whichEvent.getImageThumbnail())) {
                    ImageLoader.with(activity).load(R.drawable.ic_placeholder_landscape).into(videoHolder.thumbnailView);
                    if (!TextUtils.isEmpty(whichEvent.getLocalPath())) {
                        AsyncTaskUtil.executeParallel(new ThumbnailTask(whichEvent, videoHolder.thumbnailView, true), new Void[0]);
                    }
                } else {
                    if ((whichEvent.needBurning()
                            && !isOutgoing && !whichEvent.hasOpened()) || whichEvent.getImageThumbnail().equals("ignore")) {
                        ImageLoader.with(activity).load(R.drawable.ic_placeholder_landscape).into(videoHolder.thumbnailView);
                    } else {
                        if (whichEvent.getImageThumbnail().startsWith("http")) {
                            ImageLoader.with(activity).load(whichEvent.getImageThumbnail()).placeholder(actualWidth > actualHeight
                                    ? R.drawable.ic_placeholder_landscape
                                    : R.drawable.ic_placeholder
                            ).into(videoHolder.thumbnailView);
                        } else if (!whichEvent.getImageThumbnail().equals("ignore")) {
                            if (isOutgoing || (!isOutgoing && !whichEvent.getImageThumbnail().startsWith("http")))
                                ImageLoader.with(activity).load(new File(whichEvent.getImageThumbnail())).placeholder(actualWidth > actualHeight
                                        ? R.drawable.ic_placeholder_landscape
                                        : R.drawable.ic_placeholder
                                ).into(videoHolder.thumbnailView);
                        }
                    }
                }
            }

            bindHolder(videoHolder, whichEvent, index, pendingUpload, pendingDownload, position);
        } else if (index == 6) {
            // contact card
            VCardMessageItem vCardHolder;
            if (convertView == null) {
                vCardHolder = new VCardMessageItem(this, whichEvent);
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(R.layout.chat_item_vcard, (ViewGroup) footerView, false));
                footerView = vCardHolder.bindViews(footerView, index);
                footerView.setTag(vCardHolder);
            } else {
                footerView = convertView;
                vCardHolder = (VCardMessageItem) footerView.getTag();
            }
            if (!isOutgoing) {
                vCardHolder.avatarView2.setImageResource(R.drawable.thumb_vcard_others);
            } else {
                vCardHolder.avatarView2.setImageResource(R.drawable.thumb_vcard);
            }

            boolean pendingUpload = false;
            boolean pendingDownload = false;
            if (TextUtils.isEmpty(whichEvent.getLocalPath()) || !new File(whichEvent.getLocalPath()).exists()) {
                pendingDownload = true;
                vCardHolder.mNameView.setText("");
            } else {
                pendingUpload = TextUtils.isEmpty(whichEvent.getRemoteUrl()) &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Cancelled;
                // Parsed from the local vcard file on every bind. A parse error leaves the empty
                // map, and missing name or phone keys show as empty strings around the line break.
                HashMap<String, String> info = new HashMap<>();
                try {
                    info = vcardParser.parseVcardFile(whichEvent.getLocalPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String name = "", phone = "";
                if (info.containsKey("name")) {
                    name = info.get("name");
                }
                if (info.containsKey("phone")) {
                    phone = info.get("phone");
                }
                vCardHolder.mNameView.setText(name + "\n" + phone);
                ((View) vCardHolder.avatarView2.getParent()).setTag(actionTagKey, whichEvent);
                ((View) vCardHolder.avatarView2.getParent()).setOnClickListener(vcardClickListener);
            }

            bindHolder(vCardHolder, whichEvent, index, pendingUpload, pendingDownload, position);

        } else if (index == 10) {
            // file
            FileMessageItem fileHolder;
            if (convertView == null) {
                fileHolder = new FileMessageItem(this, whichEvent);
                footerView = inflater.inflate(newLayoutResId, parent, false);
                LinearLayout contentRoot = (LinearLayout) footerView.findViewById(R.id.message_content);
                contentRoot.addView(inflater.inflate(R.layout.chat_item_file, contentRoot, false));
                footerView = fileHolder.bindViews(footerView, index);
                footerView.setTag(fileHolder);
            } else {
                footerView = convertView;
                fileHolder = (FileMessageItem) footerView.getTag();
            }

            boolean pendingUpload = false;
            boolean pendingDownload = false;
            if (TextUtils.isEmpty(whichEvent.getLocalPath()) || !new File(whichEvent.getLocalPath()).exists()) {
                pendingDownload = true;
            } else {

                pendingUpload = TextUtils.isEmpty(whichEvent.getRemoteUrl()) &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Failed &&
                        whichEvent.getStatus() != NgnHistoryEvent.StatusType.Cancelled;
            }

            // A present file shows its size, name and MIME icon and opens on tap. A missing file
            // on an incoming row shows what is known, with a no-name fallback, and starts a
            // download on tap. An outgoing row needs hasFileInfo to show its details and the
            // downloading icon.
            if (!pendingDownload) {
                String size = UiHelper.formatFileSize(activity, whichEvent.getFileSize());
                fileHolder.sizeView.setText(size);
                fileHolder.nameView.setText(whichEvent.getFileName());
                fileHolder.iconView.setImageResource(UiHelper.getFileIconForMime(whichEvent.getFileMime()));
                fileHolder.stateView.setVisibility(View.GONE);
                fileHolder.contentView.setTag(actionTagKey, whichEvent);
                fileHolder.contentView.setOnClickListener(fileOpenListener);
            } else {
                if (!isOutgoing) {
                    fileHolder.stateView.setVisibility(View.VISIBLE);
                    fileHolder.stateView.setText("");
                    fileHolder.contentView.setTag(actionTagKey, whichEvent);
                    fileHolder.contentView.setTag(holderTagKey, fileHolder);
                    fileHolder.contentView.setOnClickListener(fileOpenListener);

                    String size = UiHelper.formatFileSize(activity, whichEvent.getFileSize());
                    fileHolder.sizeView.setText(size);
                    fileHolder.nameView.setText(TextUtils.isEmpty(whichEvent.getFileName()) ?
                            activity.getString(R.string.string_no_name)
                            :
                            whichEvent.getFileName());
                    if (!TextUtils.isEmpty(whichEvent.getFileMime()))
                        fileHolder.iconView.setImageResource(UiHelper.getFileIconForMime(whichEvent.getFileMime()));
                } else if (hasFileInfo(whichEvent)) {
                    fileHolder.nameView.setText(whichEvent.getFileName());
                    String size = UiHelper.formatFileSize(activity, whichEvent.getFileSize());
                    fileHolder.sizeView.setText(size);
                    fileHolder.iconView.setImageResource(UiHelper.getFileIconForMime(whichEvent.getFileMime()));
                    fileHolder.stateView.setVisibility(View.VISIBLE);
                    fileHolder.stateView.setCompoundDrawablesWithIntrinsicBounds(getActivity().getResources().getDrawable(R.drawable.ic_downloading), null, null, null);
                    fileHolder.contentView.setTag(actionTagKey, whichEvent);
                    fileHolder.contentView.setTag(holderTagKey, fileHolder);
                    fileHolder.contentView.setOnClickListener(fileOpenListener);
                } else {
                    fileHolder.stateView.setVisibility(View.GONE);
                }
            }

            bindHolder(fileHolder, whichEvent, index, pendingUpload, pendingDownload, position);

        } else {
            // No layout is built for other types, and convertView is returned as given.
            footerView = convertView;
        }

        NgnHistoryEvent.StatusType status = whichEvent.getStatus();

        // Runs for incoming type 1 rows and for any Seen row. Binding an unseen incoming type 1
        // row reports it seen to ChatEngine. For needBurning events, including Seen rows,
        // BurnManager is asked to prepare the burn.
        if ((status == NgnHistoryEvent.StatusType.Incoming && whichEvent.getImType() == 1)
                || status == NgnHistoryEvent.StatusType.Seen) {
            if (whichEvent.getStatus() == NgnHistoryEvent.StatusType.Incoming) {
                if (!whichEvent.isSeen()) {
                    ChatEngine.getInstance().markEventSeen(accountSource.getRoomJid(), whichEvent);
                }
            }
            if (whichEvent.needBurning()) {
                BurnManager.getInstance().prepareToBurnFriendMessage(whichEvent);
            }
        }

        return footerView;

    }

    /**
     * Shared binding after the type-specific work: sender, caption, event text, date, pending
     * labels, click state and observer. Group event types stop right after their event text.
     */
    private void bindHolder(
            MessageViewHolder holder,
            NgnHistorySMSEvent event,
            int index,
            boolean pendingUpload,
            boolean pendingDownload,
            int position) {
        NgnHistoryEvent.StatusType status = event.getStatus();
        View contentView = holder.contentView;
        // Status is forced visible for outgoing rows and for rows waiting on a download whose file
        // or image info is complete.
        final boolean forceShowStatus = MessageViewHolder.isOutgoing(event) || isAudioPending(event) || isImagePending(event);
        {//sender
            holder.bindSender(event, position, forceShowStatus, false);

        }
        {//caption
            // An unopened incoming needBurning row of type 2, 4 or 5 shows the notice instead of
            // its content. Otherwise the caption shows the content when hasContent allows it, and
            // chat messages without content hide the caption.
            if (event.needBurning() && !MessageViewHolder.isOutgoing(event) &&
                    (2 == event.getImType() ||
                            4 == event.getImType() ||
                            5 == event.getImType()
                    ) && !event.hasOpened()) {
                ((MessageItem) holder).captionView.setVisibility(View.VISIBLE);
                ((MessageItem) holder).captionView.setText(R.string.string_notice_burn_message);
            } else if (holder.hasContent(event)) {
                ((MessageItem) holder).captionView.setVisibility(View.VISIBLE);
                ((MessageItem) holder).captionView.setText(event.getContent());
            } else {
                if (ChatUtils.isChatMessage(event)) {
                    ((MessageItem) holder).captionView.setVisibility(View.GONE);
                    ((MessageItem) holder).captionView.setText("");
                }
            }
        }

        if (index == 1 || index == 0 || ChatUtils.isGroupEventType(index)) {
            ((SystemMessageItem) holder).bindEventText(event, activity, index, forceShowStatus);
        }

        if (ChatUtils.isGroupEventType(index)) return;
        // The pending-upload waiting label is set before bindDate runs on the same dateView. The
        // pending-download label below is set after bindDate, so it stays.
        if (pendingUpload) {
            if (status != NgnHistoryEvent.StatusType.Failed && status != NgnHistoryEvent.StatusType.Cancelled) {
                if (uploading) {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.dateView.setText(R.string.waiting);
                }

            }
        }
        holder.bindDate(event, activity, status, index, forceShowStatus);

        // chattable ends up true only for a pending download while downloading is set. In that
        // case the bubble ignores taps and long presses.
        boolean chattable = false;
        if (pendingDownload) {

            if (downloading) {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(R.string.waiting);
                chattable = true;
            }
        }

        if (chattable) {
            contentView.setClickable(false);
            contentView.setLongClickable(false);
        } else {
            contentView.setClickable(true);
            contentView.setLongClickable(true);
        }
        // Clearing first leaves this holder as the event's only observer, so a holder that showed
        // this event earlier stops receiving its updates. addObserver sits in finally so it runs
        // even if the clear throws.
        try {
            event.deleteObservers();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            event.addObserver(holder);
        }
    }

    /**
     * True when file name, a positive size and a MIME type are known and the status is
     * WaitingDownload. The check does not look at the IM type.
     */
    private boolean isAudioPending(NgnHistorySMSEvent event) {
        return hasFileInfo(event)
                && event.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload;
    }

    private boolean isImagePending(NgnHistorySMSEvent event) {
        return hasImageInfo(event)
                && event.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload;
    }

    private boolean hasFileInfo(NgnHistorySMSEvent event) {
        return !TextUtils.isEmpty(event.getFileName())
                && event.getFileSize() > 0
                && !TextUtils.isEmpty(event.getFileMime());
    }

    /**
     * All six fields are required: dimension, local thumbnail, remote thumbnail, remote URL, file
     * name and a positive size.
     */
    private boolean hasImageInfo(NgnHistorySMSEvent event) {
        return !TextUtils.isEmpty(event.getImageDimension())
                && !TextUtils.isEmpty(event.getImageThumbnail())
                && !TextUtils.isEmpty(event.getImageThumbnailRemote())
                && !TextUtils.isEmpty(event.getRemoteUrl())
                && !TextUtils.isEmpty(event.getFileName())
                && event.getFileSize() > 0;
    }

    private void bindLongClick(View view, final NgnHistorySMSEvent event) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ScreenChat.selectedEvent = event;

                if (!hasTransferProgress(ScreenChat.selectedEvent)) {
                    activity.registerForContextMenu(v);
                }
                // Returning false lets the view carry on with its own long-click handling. The
                // context menu is registered only when no transfer is running. The pressed event
                // is kept in ScreenChat.selectedEvent for the menu.
                return false;
            }

        });
    }

    /**
     * A transfer counts as running when the status is WaitingDownload, or when the download or
     * upload percent is between 1 and 99. 0 means not started and 101 is set on completion, so
     * both count as idle, and so does a null item.
     */
    private boolean hasTransferProgress(NgnHistorySMSEvent item) {
        if (item != null) {
            boolean shouldCheckDownloading = item.getStatus() == NgnHistoryEvent.StatusType.WaitingDownload
                    || item.getDownloadPercent() > 0 && item.getDownloadPercent() < 100;
            boolean shouldCheckUploading = item.getUploadPercent() > 0 && item.getUploadPercent() < 100;
            return false
                    || shouldCheckDownloading
                    || shouldCheckUploading;
        } else {
            return false;
        }
    }

    /**
     * Creates a local thumbnail off the UI thread and records its path and size on the event. Back
     * on the UI thread it resizes the target view, loads the image and persists the event. A
     * failed decode leaves the marker "ignore" in memory, so getView does not start the task again
     * for that event.
     */
    private class ThumbnailTask extends AsyncTask<Void, Void, Boolean> {
        private NgnHistorySMSEvent event;
        private boolean fromLocal;
        ImageView thumbnailView;

        public ThumbnailTask(NgnHistorySMSEvent event, ImageView thumbView, boolean fromLocal) {
            this.event = event;
            this.fromLocal = fromLocal;
            this.thumbnailView = thumbView;
        }

        protected Boolean createThumbnail(final Void... params) {
            Bitmap bitmap = null;
            String path = event.getLocalPath();
            // Creates the AppConfig.noMediaFile file when it is absent. A creation error is
            // printed and ignored.
            File noMediaFile = new File(AppConfig.noMediaFile);
            if (!noMediaFile.exists()) {
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fromLocal) {
                bitmap = FileUtils.loadBitmap(path);
            } else {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(path);
                    Bitmap decoded = BitmapFactory.decodeStream(stream);
                    final int w = decoded.getWidth();
                    final int h = decoded.getHeight();
                    final int wh = Math.max(w, h);
                    // Caps the longer side at 512. For example, 2000x1000 gives r = 0.256 and a
                    // 512x256 bitmap, while 400x300 is kept as is. A null decode throws, the
                    // exception is ignored, and the event gets "ignore".
                    if (wh > 512) {
                        final float r = 512f / wh;
                        decoded = Bitmap.createScaledBitmap(decoded, Math.round(w * r), Math.round(r * h), true);
                    }
                    bitmap = decoded;
                    stream.close();
                } catch (Exception ignored) {
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Names the output file. If the last path segment contains a dot after its first
                // character, as in "IMG 1.png", it is replaced by a random UUID plus
                // _thumbnail.jpg. A segment without such a dot keeps its name with spaces turned
                // into underscores, and a path with no separator gets a UUID.
                int n = path.lastIndexOf(System.getProperty("path_separator", File.separator));
                String fileName = "";
                if (n >= 0) {
                    fileName = path.substring(n + 1).trim().replace(" ", "_");
                } else {
                    fileName = String.valueOf(UUID.randomUUID().toString());
                }
                String name = fileName;
                if (name.lastIndexOf(".") > 0) {
                    name = UUID.randomUUID() + "_thumbnail" + ".jpg";
                }
                File output = new File(AppConfig.chatDir + "/" + name);
                String localThumb = output.getAbsolutePath();
                FileUtils.saveBitmap(bitmap, output);
                event.setImageThumbnail(localThumb);
                // The dimension is that of the saved thumbnail, for example 512x256, not of the
                // source file. getView uses it for the box's aspect ratio.
                event.setImageDimension(w + "x" + h);
            } else {
                event.setImageThumbnail("ignore");
                return false;
            }
            return true;
        }

        /**
         * Called from onPostExecute on the UI thread. There runOnUiThread runs the resize and load
         * at once, before replaceEvent persists the event.
         */
        protected void onThumbnailReady(Boolean succeeded) {
            super.onPostExecute(succeeded);
            if (!succeeded) return;
            activity.runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           String[] dimensions = event.getImageDimension().split("x");
                                           int actualWidth = Integer.parseInt(dimensions[0]);
                                           int actualHeight = Integer.parseInt(dimensions[1]);
                                           int maxSize = UiHelper.dpToPx(activity, 180.0F);
                                           if (actualWidth > actualHeight) {
                                               thumbnailView.getLayoutParams().width = maxSize;
                                               thumbnailView.getLayoutParams()
                                                       .height = (int) (actualHeight * ((float) maxSize / actualWidth));
                                           } else {
                                               thumbnailView.getLayoutParams()
                                                       .width = (int) (actualWidth * ((float) maxSize / actualHeight));
                                               thumbnailView.getLayoutParams().height = maxSize;
                                           }
                                           ImageLoader.with(activity).load(new File(event.getImageThumbnail())).placeholder(actualWidth > actualHeight
                                                   ? R.drawable.ic_placeholder_landscape
                                                   : R.drawable.ic_placeholder
                                           ).into(thumbnailView);
                                       }
                                   }
            );
            // Persists the new thumbnail path and dimension. A failure returns earlier, so nothing
            // is persisted here in that case.
            replaceEvent(event);
        }


        @Override
        protected Boolean doInBackground(final Void... params) {
            return createThumbnail(params);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onThumbnailReady(success);
        }
    }

    /**
     * Keeps an existing playingHolder. The click path calls stopPlayback first, which clears it,
     * so the tapped holder is taken. durationText is captured here so the full length can be
     * restored after a stop.
     */
    private void bindPlayingHolder(AudioMessageItem holder) {
        if (playingHolder == null) {
            playingHolder = holder;
        }
        durationText = DateTimeUtils.formatDurationMs(mediaPlayer.getDuration());

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer.isPlaying()) {
                    int pos = mediaPlayer.getCurrentPosition();
                    progressHandler.postDelayed(this, 1000);
                    // Reschedules itself while playing and sends the remaining time. For example,
                    // a 65000 ms note at position 20000 ms sends 45000 ms, formatted by
                    // DateTimeUtils.
                    progressHandler.obtainMessage(0, DateTimeUtils.formatDurationMs(mediaPlayer.getDuration() - pos)).sendToTarget();
                } else {
                    // Once playback has stopped, it sends a single what 1 message with the full
                    // length and does not reschedule.
                    progressHandler.obtainMessage(1, durationText).sendToTarget();

                }
            }
        };
        progressHandler.postDelayed(progressUpdater, 1000);
    }

    /**
     * Stops the playback progress updates while the chat screen is paused.
     */
    public void release() {
        // Removes only the pending updater from the current handler. The player keeps its state.
        progressHandler.removeCallbacks(progressUpdater);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * stop() sits in a try block, so a null or unstarted player does not throw. Holder, path and
     * position are cleared only when a holder is bound.
     */
    public void stopPlayback() {
        try {
            mediaPlayer.stop();
        } catch (Exception e) {
        }
        if (playingHolder != null) {
            progressHandler.removeCallbacks(progressUpdater);
            playingHolder.playButton.setGifResource(activity.getResources().openRawResource(R.raw.animated_loudspeaker_image));
            playingHolder.durationView.setText(durationText);
            playingHolder = null;
            playingPath = null;
            playingPosition = -1;
        }

    }

    public void setItemActionListener(MessageViewHolder.ChatItemListener actionListener) {
        this.itemActionListener = actionListener;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Uses the position as the id, so ids shift whenever addEvents prepends rows.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
