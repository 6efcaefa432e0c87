/*
 * Base class for chat message row holders. bindViews finds the shared date, status, avatar and
 * sender views in a row and stores them in fields, and bindSender and bindDate then fill those
 * fields, so bindViews has to run first on each row. A sender's avatar and name are looked up in
 * order: the ChatAdapter's lists, which every holder of that adapter shares as a cache, then the
 * contact service, then a background lookup. Static helpers classify events as outgoing or
 * scheduled and search contact lists by user id.
 */
package com.pelnerio.norlevan.im.bubble;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ContactGroupManager;
import com.pelnerio.norlevan.messaging.ChatAdapter;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.util.DateTimeUtils;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.List;
import java.util.Observer;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.ContactService;

public abstract class MessageViewHolder implements Observer {

    public ViewGroup contentView;
    public TextView dateView;
    public ImageView statusView;
    public ImageView avatarView;
    public TextView senderView;
    /**
     * Shared adapter state whose contacts, contactNames and selectedContacts lists bindSender
     * reads and extends, also from background lookups that finish on the main thread.
     */
    protected ChatAdapter chatState;

    /**
     * Taken from the AppEngine singleton when the holder is built; bindSender looks here second
     * for a sender's contact.
     */
    private ContactService contactService = AppEngine.getInstance().getContactService();

    /**
     * Callbacks that receive a row's user actions, one per tappable attachment kind plus onOpened,
     * each given the message event involved.
     */
    public interface ChatItemListener {
        void onImageClick(NgnHistorySMSEvent event);

        void onAudioClick(NgnHistorySMSEvent event);

        void onLocationClick(NgnHistorySMSEvent event);

        void onContactClick(NgnHistorySMSEvent e);

        void onFileClick(NgnHistorySMSEvent e);

        void onOpened(NgnHistorySMSEvent e);
    }

    public MessageViewHolder(ChatAdapter chatAdapter) {
        this.chatState = chatAdapter;
    }

    /**
     * Looks up the common child views by id and returns the same view; an id the layout lacks
     * leaves its field null.
     */
    public View bindViews(View view, int position) {
        this.contentView = (ViewGroup) view.findViewById(R.id.chat_item_content);
        this.dateView = (TextView) view.findViewById(R.id.chat_item_tvDate);
        this.statusView = (ImageView) view.findViewById(R.id.chat_item_status0);
        this.avatarView = (ImageView) view.findViewById(R.id.chat_item_ivAvatar);
        this.senderView = (TextView) view.findViewById(R.id.chat_item_tvSender);
        return view;
    }

    /**
     * Fills the avatar and, for conference chats, the sender name. It does nothing for group
     * change events or when sameDay is true. position and centered are not read.
     */
    public void bindSender(final NgnHistorySMSEvent e, final int position, boolean sameDay, boolean centered) {
        // do not set sender for Group changes
        if (ChatUtils.isGroupEventType(e.getImType())) {
            return;
        }

        if (!sameDay) {
            final String sender = e.getSender();
            NgnContact contact = findContact(chatState.contacts, sender);
            // First source is the adapter cache: a cached contact with an avatar URL is shown
            // directly.
            if (contact != null && contact.getAvatarRemoteUrl() != null) {
                UiHelper.loadContactAvatar(contact, avatarView);
                avatarView.setVisibility(View.VISIBLE);
            } else {
                avatarView.setImageResource(R.drawable.call_user_contact);
                avatarView.setVisibility(View.VISIBLE);
                contact = contactService.getContactByNumber(e.getSender());
                // Second source is the contact service; a hit is shown and added to the cache
                // once, with user ids compared ignoring case.
                if (contact != null && !"".equals(contact.getAvatarRemoteUrl())) {
                    UiHelper.loadContactAvatar(contact, avatarView);
                    if (findContact(chatState.contacts, contact.getUserId()) == null)
                        chatState.contacts.add(contact);
                } else {
                    // Last resort: a placeholder contact built from the raw sender, bound through
                    // a ContactItemBinder to the avatar and sender views.
                    final NgnContact newContact = new NgnContact(sender, sender);
                    ContactItemBinder headerBinder = new ContactItemBinder();
                    headerBinder.avatarView = avatarView;
                    headerBinder.nameView = senderView;
                    headerBinder.setContact(newContact);
                    // load contact info in the background and update the view binder
                    if (!chatState.contactNames.contains(sender)) {
                        chatState.contactNames.add(sender);
                        AsyncTask contactTask = new AsyncTask() {

                            @Override
                            protected Object doInBackground(Object[] objects) {
                                // Runs off the main thread; objects holds the single sender string
                                // passed to execute.
                                return loadContact((String[]) objects);
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                // Runs on the main thread; a null result leaves the placeholder
                                // unchanged.
                                NgnContact contact = (NgnContact) o;
                                applyContact(contact);
                            }

                            protected NgnContact loadContact(String... strings) {
                                return ContactGroupManager.getInstance().getContactInfo(strings[0]);
                            }

                            // Caches the fresh contact if its id is not yet present, then copies
                            // its name and avatar URL into this row's placeholder and into every
                            // selectedContacts entry with the same user id, ignoring case.
                            protected void applyContact(NgnContact freshContact) {
                                if (freshContact != null) {
                                    if (findContact(chatState.contacts, freshContact.getUserId()) == null)
                                        chatState.contacts.add(freshContact);
                                    newContact.setDisplayName(freshContact.getDisplayName());
                                    newContact.setAvatarRemoteUrl(freshContact.getAvatarRemoteUrl());


                                    for (NgnContact oldC : chatState.selectedContacts) {
                                        if (oldC.getUserId().equalsIgnoreCase(freshContact.getUserId())) {
                                            oldC.setDisplayName(freshContact.getDisplayName());
                                            oldC.setAvatarRemoteUrl(freshContact.getAvatarRemoteUrl());
                                        }

                                    }

                                }
                            }
                        };
                        contactTask.execute(new String[]{sender});
                    } else {
                        // This sender is already being fetched, so the placeholder is parked where
                        // the pending task's applyContact will update it.
                        chatState.selectedContacts.add(newContact);
                    }
                }
            }
            if (ChatEngine.isConferenceId(e.getRemoteParty())) {
                senderView.setText(contact.getDisplayName());
                senderView.setVisibility(View.VISIBLE);
            } else {
                senderView.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Sets the date line's text, left icon and visibility from the event and the given status.
     * Scheduled messages get a clock icon and schedule wording. Other messages get the start time,
     * with a delivery icon only on the last row, plus a red " [Private]" suffix when
     * contentVisibility is 0.
     */
    public void bindDate(final NgnHistorySMSEvent e, Context context, NgnHistoryEvent.StatusType status, int contentVisibility, boolean isLast) {
        // A scheduled message whose status is not Cancelled, Delivered or Outgoing keeps whatever
        // text the view had before.
        if (isScheduled(e)) {
            dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_clock), null, null, null);
            dateView.setVisibility(View.VISIBLE);
            String firstTime = DateTimeUtils.formatTime(e.getStartTime(), false);
            String secondTime = DateTimeUtils.formatDateTime(e.getEndTime());
            if (e.getStatus() == NgnHistoryEvent.StatusType.Cancelled)
                dateView.setText(context.getString(R.string.schedule_cancel_at, firstTime));
            else if (e.getStatus() == NgnHistoryEvent.StatusType.Delivered)
                dateView.setText(context.getString(R.string.schedule_sent_at, secondTime));
            else if (e.getStatus() == NgnHistoryEvent.StatusType.Outgoing) {
                // Example: an end time of 1000 ms checked at 2000 ms makes the check below replace
                // this text with the sent wording.
                dateView.setText(context.getString(R.string.scheduled_at, firstTime, secondTime));
                // show the sent time for schedules already past
                if (e.getEndTime() <= System.currentTimeMillis()) {
                    dateView.setText(context.getString(R.string.schedule_sent_at, secondTime));
                }
            }
        } else {
            // For messages that are not scheduled, statusView marks burning: it is shown only when
            // the event needs burning.
            statusView.setVisibility(e.needBurning() ? View.VISIBLE : View.GONE);
            if (!isLast) {
                dateView.setVisibility(View.VISIBLE);
                String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                dateView.setText(time);
                // The red colour covers the whole label. A contentVisibility of 0 appends it; any
                // other value appends nothing.
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(" [Private]");
                sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                if (contentVisibility == 0) {

                    dateView.append(sb);
                } else {
                    dateView.append("");
                }
            } else {
                // Only the last row shows delivery state. Failed and Cancelled replace the time
                // with a word, and Sending, Waiting and other statuses show the time with no icon.
                if (status == NgnHistoryEvent.StatusType.Sent) {
                    dateView.setVisibility(View.VISIBLE);
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_sent), null, null, null);

                } else if (status == NgnHistoryEvent.StatusType.Delivered) {
                    dateView.setVisibility(View.VISIBLE);
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_delivered), null, null, null);

                } else if (status == NgnHistoryEvent.StatusType.Seen) {
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_seen), null, null, null);

                } else if (status == NgnHistoryEvent.StatusType.Sending) {
                    dateView.setVisibility(View.VISIBLE);
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else if (status == NgnHistoryEvent.StatusType.Failed) {
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(R.string.failed);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_failed), null, null, null);
                } else if (status == NgnHistoryEvent.StatusType.Cancelled) {
                    dateView.setVisibility(View.VISIBLE);
                    dateView.setText(R.string.cancelled);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_msg_cancelled), null, null, null);
                } else if (status == NgnHistoryEvent.StatusType.Waiting) {
                    dateView.setVisibility(View.VISIBLE);
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    dateView.setVisibility(View.VISIBLE);
                    String time = DateTimeUtils.formatTime(e.getStartTime(), true);
                    dateView.setText(time);
                    dateView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append(" [Private]");
                sb.setSpan(new ForegroundColorSpan(Color.RED), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (contentVisibility == 0) {
                    dateView.append(sb);
                } else {
                    dateView.append("");
                }
            }

        }
        // Applied after every branch, so every date line gets the same size.
        dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

    }


    /**
     * True when the attachment exists only on this device: a local path is set and no remote URL
     * is stored.
     */
    protected boolean isLocalOnly(final NgnHistorySMSEvent e) {
        return !TextUtils.isEmpty(e.getLocalPath()) && TextUtils.isEmpty(e.getRemoteUrl());
    }

    /**
     * Null and "" text both count as empty.
     */
    public boolean hasContent(NgnHistorySMSEvent e) {
        return ChatUtils.isChatMessage(e) && !TextUtils.isEmpty(e.getContent());
    }


    /**
     * Example: start 1000 and end 5000 with status Outgoing gives true, while equal times give
     * false.
     */
    public static boolean isScheduled(NgnHistorySMSEvent e) {
        return e.getEndTime() > e.getStartTime() && isOutgoing(e);
    }

    /**
     * Every status except Incoming and WaitingDownload counts as outgoing, including Failed,
     * Cancelled and Sending.
     */
    public static boolean isOutgoing(NgnHistorySMSEvent e) {
        return e.getStatus() != NgnHistoryEvent.StatusType.Incoming && e.getStatus() != NgnHistoryEvent.StatusType.WaitingDownload;
    }

    /**
     * Linear scan that returns the first contact whose user id matches ignoring case, or null when
     * none does.
     */
    public static NgnContact findContact(List<NgnContact> contacts, String id) {
        for (NgnContact contact : contacts) {
            if (contact.getUserId().equalsIgnoreCase(id)) {
                return contact;
            }
        }
        return null;
    }


    /**
     * Only contentVisibility decides: 2 to 6 and 10 give true; e and status are not read.
     */
    public boolean isStatusVisible(NgnHistorySMSEvent e, int contentVisibility, NgnHistoryEvent.StatusType status) {
        if (contentVisibility == 3 || contentVisibility == 2 || contentVisibility == 4 || contentVisibility == 5 || contentVisibility == 6 || contentVisibility == 10) {
            return true;
        }
        return false;
    }

}
