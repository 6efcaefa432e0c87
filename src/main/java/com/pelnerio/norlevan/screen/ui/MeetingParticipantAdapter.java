/*
 * Lists a meeting's participants as rows showing presence, microphone and camera state. It offers
 * control actions only when the local user's id matches the meeting's chairman id. The adapter
 * reads straight from the shared MCUMeetingParticipantList, and every notifyDataSetChanged first
 * sorts that list in place with ParticipantComparator. Taps go through shared click listeners,
 * which find the row's view holder under tagKey and hand it to the ParticipantListener set with
 * setActionListener. Invites and removals run as AsyncTasks whose onPostExecute edits the
 * participant list on the main thread, then re-sorts and redraws it.
 */
package com.pelnerio.norlevan.screen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.util.AsyncTaskUtil;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.utils.PinyinUtils;

public class MeetingParticipantAdapter extends BaseAdapter {
    private Activity activity;
    private MCUMeetingParticipantList participantList;
    private boolean editMode;
    private MCUMeeting meeting;
    /**
     * Set by inviteParticipant and inviteParticipants just before a task starts and read by
     * InviteTask in the background. Overlapping invites use whichever value was written last.
     */
    private String meetingId;
    private MeetingParticipantPopup.ParticipantListener actionListener;
    /**
     * Compared in getView with the local user's id to decide whether control actions are offered.
     * Only the three-argument constructor sets it, and getView calls equals on it, so rows need
     * that constructor.
     */
    private String chairmanId;
    /**
     * Key under which each row's holder is stored on its clickable views, apart from the plain tag
     * that holds the participant.
     */
    public final int tagKey = R.id.view_action_1;
    /**
     * Shared by all rows. The tapped view carries its own holder under tagKey, so one listener
     * serves every position, and a microphone tap is reported as onParticipantClick.
     */
    private View.OnClickListener micClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingParticipantViewHolder holder = (MeetingParticipantViewHolder) view.getTag(tagKey);
            if (actionListener != null) {
                actionListener.onParticipantClick(holder);
            }
        }
    };
    /**
     * Camera taps are reported through onParticipantLongClick.
     */
    private View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingParticipantViewHolder holder = (MeetingParticipantViewHolder) view.getTag(tagKey);
            if (actionListener != null) {
                actionListener.onParticipantLongClick(holder);
            }

        }
    };

    /**
     * Reports through onParticipantMute, the same callback that the first option of the
     * status-area dialog uses.
     */
    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingParticipantViewHolder holder = (MeetingParticipantViewHolder) view.getTag(tagKey);
            if (actionListener != null) {
                actionListener.onParticipantMute(holder);
            }

        }
    };

    /**
     * Set on the kick button only for banned participants, where the button reads as unblock.
     * Reports through onParticipantBan.
     */
    private View.OnClickListener unblockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MeetingParticipantViewHolder holder = (MeetingParticipantViewHolder) view.getTag(tagKey);
            if (actionListener != null) {
                actionListener.onParticipantBan(holder);
            }
        }
    };

    /**
     * Constructor
     */

    public MeetingParticipantAdapter(Activity act, MCUMeetingParticipantList participants) {
        activity = act;
        participantList = participants;
        editMode = false;
    }

    public MeetingParticipantAdapter(Activity act, MCUMeetingParticipantList participants, MCUMeeting meeting) {
        activity = act;
        participantList = participants;
        editMode = false;
        this.meeting = meeting;
        this.chairmanId = this.meeting.getChairmanId();
    }

    @Override
    public int getCount() {
        return participantList.size();
    }

    @Override
    public Object getItem(int position) {
        return getParticipant(position);
    }

    public MCUMeetingParticipant getParticipant(int position) {
        return participantList.getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting in place before each redraw means positions seen by getView and getParticipant
        // follow the comparator order, not insertion order.
        Collections.sort(participantList.getData(), new ParticipantComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        MeetingParticipantViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.popup_meeting_participant_row, null);
            holder = new MeetingParticipantViewHolder(activity, chairmanId);
            holder.statusContainer = (ViewGroup) itemView.findViewById(R.id.participant_info_area);
            holder.nameText = (TextView) itemView.findViewById(R.id.contact_item_name);
            holder.numberText = (TextView) itemView.findViewById(R.id.contact_item_status_msg);
            holder.avatarImage = (ImageView) itemView.findViewById(R.id.contact_item_avatar);
            holder.handImage = (ImageView) itemView.findViewById(R.id.contact_item_role);
            holder.kickButton = (Button) itemView.findViewById(R.id.btn_control_member);
            holder.micImage = (ImageView) itemView.findViewById(R.id.control_microphone_remote);
            holder.camImage = (ImageView) itemView.findViewById(R.id.control_camera_remote);
            holder.micContainer = (ViewGroup) itemView.findViewById(R.id.loadingPanelMic);
            holder.cameraContainer =  (ViewGroup) itemView.findViewById(R.id.loadingPanelCam);
            holder.banContainer = (ViewGroup)itemView.findViewById(R.id.loadingPanelControlMember);
            // Child views are looked up once per inflated row and kept in the holder stored as the
            // row's tag. Recycled rows reuse them, so every view state below is set again for each
            // position.
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (MeetingParticipantViewHolder) itemView.getTag();
        }
        final MCUMeetingParticipant participant = getParticipant(position);
        NgnContact contact = participant.getContact();
        holder.nameText.setText(contact.getDisplayName());
        int state = participant.getStatus();
        // Status 0 shows a green dot and any other status a gray one. A banned participant shows
        // red whatever its status.
        int stateImg = state == 0 ? R.drawable.dot_green : R.drawable.dot_gray;
        if (participant.isBanned()) {
            stateImg = R.drawable.dot_red;
        }
        holder.numberText.setCompoundDrawablesWithIntrinsicBounds(
                activity.getResources().getDrawable(stateImg), null, null, null);
        holder.numberText.setText(statusText(participant));
        UiHelper.loadContactAvatar(contact, holder.avatarImage);
        holder.camImage.setImageResource(participant.isCameraOn() ? R.drawable.state_cam_on : R.drawable.state_cam_off);
        holder.micImage.setImageResource(participant.isMicrophoneOn() ? R.drawable.state_mic_on : R.drawable.state_mic_off);

        //update data
        holder.camImage.setTag(participant);
        holder.micImage.setTag(participant);
        holder.kickButton.setTag(participant);
        holder.statusContainer.setTag(participant);
        //update holder
        holder.camImage.setTag(tagKey, holder);
        holder.micImage.setTag(tagKey, holder);
        holder.kickButton.setTag(tagKey, holder);
        holder.statusContainer.setTag(tagKey, holder);

        //check state
        if (state != 0) {
            // Rows with a non-zero status hide the microphone and camera controls. Only the
            // chairman sees the kick area: a spinner while a kick request is pending, an unblock
            // button for a banned participant, and nothing otherwise.
            holder.micImage.setVisibility(View.GONE);
            holder.camImage.setVisibility(View.GONE);
            holder.micContainer.setVisibility(View.GONE);
            holder.cameraContainer.setVisibility(View.GONE);
            if (chairmanId.equals(AppEngine.getInstance().getImpi())) {
                if (participant.isSendingKickRequest()){
                    holder.kickButton.setVisibility(View.INVISIBLE);
                    holder.banContainer.setVisibility(View.VISIBLE);
                } else if (participant.isBanned()) {
                    holder.kickButton.setText(R.string.participant_unblock);
                    holder.kickButton.setVisibility(View.VISIBLE);
                    holder.banContainer.setVisibility(View.GONE);
                } else {
                    holder.kickButton.setVisibility(View.GONE);
                    holder.banContainer.setVisibility(View.GONE);
                }
            } else {
                holder.kickButton.setVisibility(View.GONE);
                holder.banContainer.setVisibility(View.GONE);
            }
        } else {
            holder.camImage.setVisibility(View.VISIBLE);
            holder.micImage.setVisibility(View.VISIBLE);
            holder.kickButton.setVisibility(View.GONE);
            holder.banContainer.setVisibility(View.GONE);
            // A pending microphone or camera request swaps that icon for its loading panel.
            // INVISIBLE keeps the icon's space so the row does not shift.
            if (participant.isSendingMicrophoneRequest()) {
                holder.micImage.setVisibility(View.INVISIBLE);
                holder.micContainer.setVisibility(View.VISIBLE);
            } else {
                holder.micContainer.setVisibility(View.GONE);
            }
            if (participant.isSendingCameraRequest()) {
                holder.camImage.setVisibility(View.INVISIBLE);
                holder.cameraContainer.setVisibility(View.VISIBLE);
            } else {
                holder.cameraContainer.setVisibility(View.GONE);
            }
        }
        holder.handImage.setVisibility(View.GONE);
        if (participant.getRole() == MCUMeetingParticipant.Role.Chairman) {
            holder.handImage.setVisibility(View.VISIBLE);
        }
        // Tap actions are bound only when the local user is the chairman. A control whose state is
        // CONTROL_OFF gets no click listener.
        if (chairmanId.equals(AppEngine.getInstance().getImpi())) {
            if (participant.getCameraState() != MCUMeetingParticipant.CONTROL_OFF) {
                holder.camImage.setOnClickListener(cameraClickListener);
            } else {
                holder.camImage.setOnClickListener(null);
            }
            if (participant.getMicrophoneState() != MCUMeetingParticipant.CONTROL_OFF) {
                holder.micImage.setOnClickListener(micClickListener);
            } else {
                holder.micImage.setOnClickListener(null);
            }
            holder.statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Taps on the chairman's own row, or on anyone not attending, do nothing.
                    if (participant.getContact().getUserId().equals(chairmanId) ||
                            participant.getStatus() != MCUMeetingParticipant.PRESENCE_ATTENDING) {
                        return;
                    }
                    DialogHelper.showItemsDialog(activity, 0, participant.getContact().getDisplayName(), R.array.meeting_control_more_option, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int item) {
                            // Only the first option of the dialog array is handled. It forwards a
                            // mute request with the holder tagged on the tapped view.
                            switch (item) {
                                case 0:
                                    if (actionListener != null) {
                                        actionListener.onParticipantMute((MeetingParticipantViewHolder) view.getTag(tagKey));
                                    }
                                    break;
                            }
                        }
                    });
                }
            });
            if (participant.isBanned()) {
                holder.kickButton.setOnClickListener(unblockClickListener);
            } else {
                holder.kickButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button hides itself at once. inviteParticipant passes addAsNew
                        // false, so on success the existing entry is marked invited rather than a
                        // new row being added.
                        view.setVisibility(View.INVISIBLE);
                        inviteParticipant(meeting.getId(), participant.getContact().getUserId());
                    }
                });
            }
        }
        try {
            // Observers are cleared before this row's holder is added, so a participant updates
            // only the row now bound to it and a recycled holder stops receiving its old
            // participant's changes. The finally block adds the holder even if clearing throws.
            participant.deleteObservers();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            participant.addObserver(holder);
        }
        return itemView;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void toggleEditMode() {
        // Flips editMode and re-sorts. getView itself does not read editMode.
        editMode = !editMode;
        notifyDataSetChanged();
    }

    private String statusText(MCUMeetingParticipant participant) {
        // Banned takes precedence over presence. Attending gets its own label, and every other
        // status, already-left included, is labelled as invited.
        if (participant.isBanned()) {
            return activity.getString(R.string.participant_blocked);
        } if (participant.getStatus() == MCUMeetingParticipant.PRESENCE_ATTENDING) {
                return activity.getString(R.string.participant_attending);
            } else if (participant.getStatus() == MCUMeetingParticipant.PRESENCE_ALREADY_LEFT) {
                return activity.getString(R.string.participant_invited);
            }
        return activity.getString(R.string.participant_invited);
    }

    public void removeParticipants(List<NgnContact> contacts) {
        // Runs on the parallel executor. Nothing is removed until the task's post-execute step on
        // the main thread.
        RemoveParticipantsTask task = new RemoveParticipantsTask(contacts);
        AsyncTaskUtil.executeParallel(task, new Void[0]);
    }

    private class RemoveParticipantsTask extends AsyncTask<Void, Void, Boolean> {
        List<NgnContact> contacts;

        public RemoveParticipantsTask(List<NgnContact> contacts) {
            this.contacts = contacts;
        }

        @Override
        protected Boolean doInBackground(Void[] objects) {
            //wait for 3 seconds
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Always true after three one-second sleeps, so onRemoveDone removes every contact
            // once the wait ends. An interrupted sleep only shortens that second.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRemoveDone(result);
        }

        protected void onRemoveDone(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                for (NgnContact contact : contacts) {
                    // Removal is keyed by each contact's getKey value. editMode is then cleared,
                    // and notifyDataSetChanged re-sorts what remains.
                    participantList.removeParticipantByNorlevanId(contact.getKey());
                }
                editMode =false;
                notifyDataSetChanged();
            }
        }
    }

    public void inviteParticipants(String meetingId, ArrayList<String> contacts) {
        this.meetingId = meetingId;
        // addAsNew is true here, so successfully invited contacts are appended as new participants
        // with invited status.
        InviteTask inviteTask = new InviteTask(contacts, null, true);
        AsyncTaskUtil.executeParallel(inviteTask, new String[0]);
    }

    public void inviteParticipant(String meetingId, String participant) {
        this.meetingId = meetingId;
        // Wraps the single id in a mutable list and passes addAsNew false, so on success the
        // existing entry's status becomes invited instead of a duplicate row being added.
        InviteTask inviteTask = new InviteTask(new ArrayList<>(Arrays.asList(participant)), null, false);
        AsyncTaskUtil.executeParallel(inviteTask, new String[0]);
    }

    private class InviteTask extends AsyncTask<String, Integer, Integer> {
        private ArrayList<String> contactIds;
        /**
         * Passed straight to MeetingApi.inviteParticipants; both callers pass null.
         */
        private String filter;
        private boolean addAsNew;

        public InviteTask(ArrayList<String> contactIds, String filter, boolean addAsNew) {
            this.contactIds = contactIds;
            this.filter = filter;
            this.addAsNew = addAsNew;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return requestInvite(strings);
        }

        // 0 on success, 1 on failure
        protected Integer requestInvite(String... strings) {
            // Turns the API's boolean into the result code, so this path yields only 0 or 1.
            return !MeetingApi.inviteParticipants(meetingId, contactIds, filter) ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onInviteResult(integer);
        }

        protected void onInviteResult(Integer responseCode) {
            super.onPostExecute(responseCode);
            if (responseCode == 0) {
                // Looks up contacts for the invited ids through the contact service. Only contacts
                // it returns are added or updated.
                List<NgnContact> contacts = AppEngine.getInstance().getContactService().findContacts(contactIds);
                List<MCUMeetingParticipant> addedParticipants = new ArrayList<>();
                for (NgnContact contact : contacts) {
                    if (addAsNew) {
                        MCUMeetingParticipant p = new MCUMeetingParticipant(contact);
                        p.setStatus(MCUMeetingParticipant.PRESENCE_INVITED);
                        addedParticipants.add(p);
                        participantList.addParticipant(p);
                    } else {
                        // Every entry with a matching user id is set to invited, not just the
                        // first.
                        for (MCUMeetingParticipant participant : participantList.getData()) {
                            if (participant.getContact().getUserId().equals(contact.getUserId())) {
                                participant.setStatus(MCUMeetingParticipant.PRESENCE_INVITED);
                            }
                        }
                    }
                }
                notifyDataSetChanged();
            } else if (responseCode == 6060) {
                UiHelper.showToastById(activity, R.string.user_can_not_invite_friends, Toast.LENGTH_SHORT);
            } else {
                UiHelper.showToastById(activity, R.string.mcu_meeting_error_request_failed, Toast.LENGTH_SHORT);
            }
        }

    }


    public void setActionListener(MeetingParticipantPopup.ParticipantListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Raw Comparator whose compare casts both arguments to MCUMeetingParticipant, so the sorted
     * list must hold only participants.
     */
    private class ParticipantComparator implements Comparator
    {
        public int compare(Object o1, Object o2) {
            MCUMeetingParticipant mcuPart1 = (MCUMeetingParticipant) o1;
            MCUMeetingParticipant mcuPart2 = (MCUMeetingParticipant) o2;
            return compareParticipants(mcuPart1, mcuPart2);
        }
        /**
         * Orders by status ascending first. Within one status, banned entries go first among
         * non-attending rows and last among attending ones, then the chairman goes first, then
         * display names compare ignoring case. For example, two invited rows with one banned put
         * the banned one first, while two attending rows put it after.
         */
        public int compareParticipants(MCUMeetingParticipant p1, MCUMeetingParticipant p2) {
            int statusCompare = compareInts(p1.getStatus(), p2.getStatus());
            if (statusCompare == 0) {
                if (p1.getStatus() != MCUMeetingParticipant.PRESENCE_ATTENDING) {
                    if (p1.isBanned() && !p2.isBanned()) {
                        return -1;
                    } else if (!p1.isBanned() && p2.isBanned()) {
                        return 1;
                    }
                } else if (p1.getStatus() == MCUMeetingParticipant.PRESENCE_ATTENDING) {
                    if (p1.isBanned() && !p2.isBanned()) {
                        return 1;
                    } else if (!p1.isBanned() && p2.isBanned()) {
                        return -1;
                    }
                }
            } else {
                return statusCompare;
            }
            // Reached only with equal statuses and equal banned flags, so this check always holds
            // here.
            if (statusCompare == 0) {
                if (p1.getRole() == MCUMeetingParticipant.Role.Chairman && p2.getRole() != MCUMeetingParticipant.Role.Chairman) {
                    return -1;
                } else if (p1.getRole() != MCUMeetingParticipant.Role.Chairman && p2.getRole() == MCUMeetingParticipant.Role.Chairman) {
                    return 1;
                } else {
                    String firstValue = p1.getContact().getDisplayName();
                    String secondValue = p2.getContact().getDisplayName();
                    // Names that start with Chinese characters are replaced by
                    // PinyinUtils.toPinyinFirst before comparing, so they sort among Latin names.
                    if (PinyinUtils.startsWithChinese(firstValue)) {
                        firstValue = PinyinUtils.toPinyinFirst(firstValue);
                    }
                    if (PinyinUtils.startsWithChinese(secondValue)) {
                        secondValue = PinyinUtils.toPinyinFirst(secondValue);
                    }
                    // Both display names must be non-null, since compareToIgnoreCase throws when
                    // either is null.
                    return firstValue.compareToIgnoreCase(secondValue);
                }
            } else {
                return statusCompare;
            }
        }

        /**
         * Plain three-way comparison, which avoids the overflow that subtracting two ints could
         * cause.
         */
        private int compareInts(int i1, int i2) {
            if (i1 < i2) {
                return -1;
            } else if (i1 == i2) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
