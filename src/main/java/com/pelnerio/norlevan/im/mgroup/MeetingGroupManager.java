/*
 * Process-wide coordinator that keeps meeting groups in step between the local history store
 * (groupStore) and server vCard storage (vCardManager). setConnection must run first. Until then
 * isConnected is false, so saveGroup, getGroup, updateGroup and updateFromMessage return false or
 * null and syncGroups does nothing. Creation and re-creation start a silent group chat, then run a
 * GroupTask, and invite members only after that task succeeds. A failed start is stored locally
 * with status created_nok. The status later chooses how deleteGroup removes a group: created_nok
 * groups are removed only locally. Sequences that check and then modify a local group lock on
 * groupStore.
 */
package com.pelnerio.norlevan.im.mgroup;

import static com.pelnerio.norlevan.messaging.Utils.ChatUtils.logGroupError;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.ChatStartingTask;
import com.pelnerio.norlevan.messaging.GroupChatSession;
import com.pelnerio.norlevan.messaging.IMService;
import com.pelnerio.norlevan.messaging.Utils.ChatTarget;
import com.pelnerio.norlevan.messaging.Utils.ChatUtils;
import com.pelnerio.norlevan.mcu.MCUMeeting;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.services.HistoryService;

public class MeetingGroupManager {
    /**
     * Built lazily by getInstance and cleared by release.
     */
    private static MeetingGroupManager instance;
    private static final Object instanceLock = new Object();
    /**
     * Null until setConnection runs, and isConnected tests only this field.
     */
    GroupVCardManager vCardManager;
    //local resources
    HistoryService groupStore = AppEngine.getInstance().getHistoryService();

    /**
     * Double-checked creation under instanceLock, so concurrent first calls build only one
     * manager.
     */
    public static MeetingGroupManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new MeetingGroupManager();
                }
            }
        }
        return instance;
    }

    private MeetingGroupManager() {
    }

    public void setConnection (XMPPConnection connection) {
        // Each call replaces the manager with the one GroupVCardManager returns for this
        // connection.
        vCardManager = GroupVCardManager.getInstance(connection);
    }

    public void createMeetingGroup(final MCUMeeting meeting) {
        // Skips creation when a stored group already has this meeting's name and members.
        if (MeetingGroupHelper.matchesExistingGroup(meeting)) {
            return;
        }
        logGroupError("------------- START CREATE MEETING GROUP-------------");
		// The current time is appended to the meeting id, so creating again for the same meeting
		// gives a distinct room id.
		String subjId = meeting.getId() + "_" + System.currentTimeMillis();
		String groupChatId = ChatUtils.toGroupJid(subjId);
        final ChatStartingTask startTask = new ChatStartingTask(null, groupChatId);
        startTask.silence();
        // Auto-invite is off, and members are invited in onSuccess below only after GroupTask
        // succeeds.
        startTask.setAutoInvite(false);
        List<NgnContact> members = new ArrayList<>();
        for (MCUMeetingParticipant participant : meeting.getParticipants().getData()) {
            members.add(participant.getContact());
        }
        startTask.setMembers(ChatUtils.toUserIds(members));
        startTask.setShowDialog(false);
        Bundle bundle = new Bundle();
        bundle.putBoolean("owner", true);
        startTask.setExtras(bundle);
        startTask.setListener(new ChatStartingTask.ChatCreateListener() {
            @Override
            public void onCreated(String chatId, int code) {
                final NgnMeetingGroup mgroup =  MeetingGroupHelper.fromMeeting(meeting); //create from meeting
                // fromMeeting set the id from the bare meeting id, so it is replaced with the chat
                // id the task reports.
                mgroup.setId(chatId);
                // Here a non-zero code means the chat was created. Code 0 goes to
                // markCreationFailed.
                if (code != 0) {
					final ChatTarget chatTarget= ChatEngine.getInstance().getChatSession(chatId);
                    if (chatTarget != null) {
                        chatTarget.setRoomName(meeting.getMeetingGroupName());
                        logGroupError("CREATED chat ok, now send group VCARD: subj= "
                                + meeting.getMeetingGroupName() + ", group-info: " + mgroup.getInfo());
                        GroupTask task = new GroupTask(0, mgroup);
                        task.setCallback(new GroupTask.Callback2() {
                            @Override
                            public void onSuccess() {
                                logGroupError("MEETING GROUP is created successfully!");
                                ChatStartingTask.inviteMembers(((MultiUserChat) chatTarget.getChat()), startTask.getMembers()); //invite after create
                            }
                            @Override
                            public void onFailure() {
                                logGroupError("MEETING GROUP not created, failed in bookmark/vcard pass");
                            }
                        });
                        task.execute();
                    } else {
                        logGroupError("CREATED chat fail!!!");
                        markCreationFailed(mgroup);
                    }
                } else {
                    logGroupError("CREATED chat fail!!! Code =" + code);
                    markCreationFailed(mgroup);
                }
                logGroupError("------------- END CREATE MEETING GROUP-------------");
            }
        });
        startTask.execute();
    }

    /**
     * Returns false and changes nothing when not connected. Otherwise the group is stored on the
     * server with an added_members entry built from the member list and the own JID. The local
     * copy is kept whatever the outcome, with status created_ok on success or created_nok on
     * failure, so deleteGroup can later remove a failed group locally.
     */
    public boolean saveGroup(NgnMeetingGroup mgroup) {
        if (isConnected()) {
            mgroup.setStatus("created_ok");
            String myId = AppEngine.getInstance().getImpi();
            String myJId = ChatUtils.toUserJid(myId);
            String memberList = ChatUtils.computeNewMemberList(mgroup.getMembers(), myJId, true);
            Map<String, String> info = new HashMap<>();
            info.put("added_members", memberList);

            boolean success = vCardManager.storeVCard(mgroup, info);
            if (success) {
                mgroup.setStatus("created_ok");
            } else {
                mgroup.setStatus("created_nok");
            }

            //create locally
            synchronized(groupStore) {
                // Delete-then-add under the groupStore lock replaces any existing local copy
                // atomically with respect to the other blocks that lock groupStore.
                if (groupStore.getMeetingGroupById(mgroup.getId()) != null) {
                    groupStore.deleteMeetingGroup(mgroup.getId());
                }
                groupStore.addMeetingGroup(mgroup);
            }
            return success;
        }
        return false;
    }

    public boolean deleteGroup(NgnMeetingGroup mgroup) {
        logGroupError("------------- START DELETE MEETING GROUP-------------");
		// a group whose creation failed is only removed locally
        boolean success = true;
        // A created_nok group is removed locally even without a connection. A created_ok group
        // also needs a connection and a successful leave before its bookmark and local record are
        // removed. Any other status returns false and leaves local data as it was.
        if (mgroup.getStatus().equals("created_nok")) {
            groupStore.deleteMeetingGroup(mgroup.getId());
            logGroupError("DELETE MEETING GROUP " + mgroup.getId() + " successful!");
        } else if (isConnected() && mgroup.getStatus().equals("created_ok") && isDeleted(mgroup.getId())) {
            BookmarkManager.getInstance().deleteBookmark(mgroup.getId(), false);
            //delete locally
            groupStore.deleteMeetingGroup(mgroup.getId());
            logGroupError("DELETE MEETING GROUP " + mgroup.getId() + " successful!");
        } else {
            success = false;
        }
        if (!success) {
            logGroupError("DELETE MEETING GROUP " + mgroup.getId() + " FAILED...");
        }
        logGroupError("------------- END DELETE MEETING GROUP-------------");
        return success;
    }

    /**
     * Replaces every local created_ok group with the server list, while created_nok groups
     * survive. An empty server list just clears the created_ok groups. The method locks both this
     * manager and groupStore.
     */
    public synchronized void syncGroups(List<NgnMeetingGroup> mgroups) {
        if (isConnected()) {
            // first remove all local groups with status created_ok
            List<NgnMeetingGroup> beforeSync = new ArrayList<>();
            // Snapshot taken only for the size log after the sync.
            beforeSync.addAll(groupStore.getMeetingGroups());
            int serverGroupSize = mgroups.size();
            synchronized (groupStore) {
                groupStore.deleteMeetingGroupsByStatus("created_ok");
                if (serverGroupSize > 0) {
                    groupStore.addMeetingGroups(mgroups);
                }
            }
            logSyncSizes(mgroups, beforeSync);
        }
    }

    public NgnMeetingGroup getGroup(String groupId) {
        // Builds a Bookmark from the id and loads the group through it. Returns null when not
        // connected.
        return isConnected() ? vCardManager.loadGroup(new Bookmark(groupId)) : null;
    }

    public boolean updateFromMessage(NgnMeetingGroup mgroup) {
        logGroupError("------------- START UPDATE MEETING GROUP FROM MESSAGE-------------");
        boolean success = false;
        if (isConnected()) {
            success = true;
            // Invalid means incomplete, deleted, or not listing the own id. Such a group is
            // removed locally, and the result stays true.
            if (MeetingGroupHelper.isInvalid(mgroup)) {
                NgnMeetingGroup removedGroup = groupStore.deleteMeetingGroup(mgroup.getId());
                // The && means leaving the chat is tried only when a local copy existed, and the
                // broadcast is sent only when the leave also succeeds.
                if (removedGroup != null && isDeleted(mgroup.getId())) {
                    IMService.broadcastGroupInfo(removedGroup);
                    logGroupError("RECEIVE DELETE MEETING GROUP " + mgroup.getId() + " successful!");
                }
            } else {
                synchronized(groupStore) {
                    // Upsert: an existing local copy is updated, otherwise the group is added.
                    if (groupStore.getMeetingGroupById(mgroup.getId()) != null) {
                        groupStore.updateMeetingGroup(mgroup);
                        logGroupError("RECEIVE UPDATE MEETING GROUP " + mgroup.getId() + " successful!");
                    } else {
                        groupStore.addMeetingGroup(mgroup);
                        logGroupError("RECEIVE ADD NEW MEETING GROUP " + mgroup.getId() + " successful!");
                    }
                }
            }
        }
        if (!success) {
            logGroupError("RECEIVE MEETING GROUP " + mgroup.getId() + " FAILED!");
        }
        logGroupError("------------- END UPDATE MEETING GROUP FROM MESSAGE-------------");
        return success;
    }

    public boolean updateGroup(NgnMeetingGroup mgroup) {
        logGroupError("------------- START UPDATE MEETING GROUP-------------");
        // A stored group with the same id is needed, because it is dereferenced below. The diff is
        // taken before anything changes.
        NgnMeetingGroup oldGroup = groupStore.getMeetingGroupById(mgroup.getId());

        Map<String, String> info = MeetingGroupHelper.diffGroups(oldGroup, mgroup); //get changes

        boolean success = false;
        if (isConnected()) {
            String oldMembers = oldGroup.getMembers();
            // The stored group is sent with only its members taken from mgroup. The name change
            // travels in the info map as changed_title. If the store fails, the members are
            // restored.
            oldGroup.setMembers(mgroup.getMembers());
            success = vCardManager.storeVCard(oldGroup, info);
            if (success) {
                if (info.containsKey("added_members")) {
                    String addedList = info.get("added_members");
                    // A false return means no MultiUserChat was found for the room, so the room is
                    // created again with the updated members.
                    if (!inviteMembers(mgroup.getId(), new ArrayList<>(Arrays.asList(addedList.split(","))))) {
                        recreateGroup(mgroup);
                    }
                }
                // The local record is replaced with mgroup only after the server store succeeds.
                groupStore.updateMeetingGroup(mgroup);
                logGroupError("UPDATE MEETING GROUP " + mgroup.getId() + " successful!");
            } else {
                oldGroup.setMembers(oldMembers);
                logGroupError("UPDATE MEETING GROUP " + mgroup.getId() + " FAILED...");
            }
        }
        logGroupError("------------- END UPDATE MEETING GROUP-------------");
        return success;
    }

    public List<NgnMeetingGroup> getGroups() {
        return groupStore.getMeetingGroups();
    }

    //----------------------------- cycle

    public void release() {
        // Resets the vCard manager when one is set, then drops the singleton. The next getInstance
        // then builds a new manager whose vCardManager stays null until setConnection.
        if (instance != null) {
            if (isConnected()) {
                vCardManager.reset();
            }
            instance = null;
        }
    }

    //----------------------------- private
    private void logSyncSizes(List<NgnMeetingGroup> mgroups, List<NgnMeetingGroup> beforeSync) {
        logGroupError("SIZE bookmark on server before sync= " + BookmarkManager.getInstance().getBookmarks().size());
        logGroupError("SIZE groups = " + mgroups.size());
        logGroupError("SIZE local data = " + beforeSync.size() + " before sync");
        logGroupError("SIZE local data = " + groupStore.getMeetingGroups().size() + " after sync");
    }

    /**
     * Follows createMeetingGroup but keeps the group's existing id. Members are converted with
     * toDisplayName, and empty results are dropped.
     */
    private void recreateGroup(NgnMeetingGroup mgroup) {
        logGroupError("------------- START RE-CREATE MEETING GROUP-------------");

        String subjId = ChatUtils.toGroupJid(mgroup.getId());

        final ChatStartingTask startTask = new ChatStartingTask(null, subjId);
        startTask.silence();
        startTask.setAutoInvite(false);

        String[] members = mgroup.getMembers().split(",");
        List<String> groupMembers = new ArrayList<>();
        for (int i = 0; i < members.length; i++) {
            String impi = ChatUtils.toDisplayName(members[i]);
            if (!TextUtils.isEmpty(impi)) {
                groupMembers.add(impi);
            }
        }
        startTask.setMembers(groupMembers);
        startTask.setShowDialog(false);

        Bundle bundle = new Bundle();
        bundle.putBoolean("owner", true);
        startTask.setExtras(bundle);

        startTask.setListener(new ChatStartingTask.ChatCreateListener() {
            @Override
            public void onCreated(String chatId, int code) {
                if (code != 0) {
                    // The session is looked up by the stored group id in JID form, not by the
                    // chatId argument.
                    String groupChatId = ChatUtils.toGroupJid(mgroup.getId());
					final ChatTarget chatTarget= ChatEngine.getInstance().getChatSession(groupChatId);

                    if (chatTarget != null) {
                        chatTarget.setRoomName(mgroup.getName());
                        logGroupError("RECREATED chat ok, now send group VCARD: subj= "
                                + mgroup.getName() + ", group-info: " + mgroup.getInfo());
                        GroupTask task = new GroupTask(0, mgroup);
                        task.setCallback(new GroupTask.Callback2() {
                            @Override
                            public void onSuccess() {
                                logGroupError("MEETING GROUP is re-created successfully!");
                                ChatStartingTask.inviteMembers(((MultiUserChat) chatTarget.getChat()), startTask.getMembers()); //invite after create
                            }
                            @Override
                            public void onFailure() {
                                logGroupError("MEETING GROUP not re-created, failed in bookmark/vcard pass");
                            }
                        });
                        task.execute();
                    } else {
                        logGroupError("RECREATED chat fail!!!");
                        markCreationFailed(mgroup);
                    }
                } else {
                    logGroupError("CREATED chat fail!!! Code =" + code);
                    markCreationFailed(mgroup);
                }
                logGroupError("------------- END RE-CREATE MEETING GROUP-------------");
            }
        });
        startTask.execute();
    }

    private boolean isConnected() {
        // Only shows that setConnection has run. The connection's actual state is not checked.
        if (vCardManager == null) {
            logGroupError("COULD NOT CONNECT, mVCARD still not initial...");
            return false;
        }
        return true;
    }

    /**
     * Marks the group created_nok and replaces any local copy with it.
     */
    private void markCreationFailed(NgnMeetingGroup mgroup) {
        mgroup.setStatus("created_nok");
        groupStore.deleteMeetingGroup(mgroup.getId());
        groupStore.addMeetingGroup(mgroup);
    }

    /**
     * Returns false only when no MultiUserChat is found. An empty list returns true without
     * sending invitations.
     */
    private boolean inviteMembers(String mgroupId, List<String> addeds) {
        MultiUserChat mUserChat = ChatUtils.findMultiUserChat(mgroupId);
        if (mUserChat != null) {
            if (addeds.size() > 0) {
                ChatStartingTask.inviteMembers(mUserChat, addeds);
            }
            return true;
        }
        return false;
    }

    /**
     * Leaving the chat counts as deletion here, so this call has the side effect of leaving the
     * room.
     */
    private boolean isDeleted(String mgroupId) {
        return new GroupChatSession(mgroupId).leaveChat();
    }
}
