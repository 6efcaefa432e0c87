package org.norlevan.ngn.services;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnGroupChat;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.utils.ObservableList;
import org.norlevan.ngn.utils.ObservableMap;

/**
 * Stores history events, group chats and meeting groups together in one service.
 */
public interface HistoryService extends ManagedService {
    int renameDisplayName(String oldName, String newName);

    /**
     * Looks up a call by its date key together with its database id.
     */
    NgnHistoryEvent findCallEvent(String dateKey, long dbId);

    void addGroupChat(NgnGroupChat groupChat);

    boolean deleteChatHistory(String partyId);

    boolean deleteCallEvents(List<NgnHistoryEvent> list);

    boolean addEvent(NgnHistoryEvent event);

    /**
     * Adds the event in memory, and inserts it into the database when saveToDb is set.
     */
    boolean addEvent(NgnHistoryEvent event, boolean saveToDb);

    boolean addMeetingGroup(NgnMeetingGroup meetingGroup);

    NgnMeetingGroup deleteMeetingGroup(String groupId);

    void updateGroupChat(NgnGroupChat groupChat);

    boolean addMeetingGroups(List<NgnMeetingGroup> list);

    boolean addMissedCallIfNew(NgnHistoryEvent event);

    boolean updateMeetingGroup(NgnMeetingGroup meetingGroup);

    Map<String, String> saveGroups(List<NgnMeetingGroup> list);

    NgnMeetingGroup getMeetingGroupById(String groupId);

    boolean load();

    boolean isEventStored(NgnHistoryEvent event);

    boolean isLoading();

    boolean updateEvent(NgnHistoryEvent event);

    boolean deleteMeetingGroupsByStatus(String status);

    boolean isLoaded();

    boolean deleteEvent(NgnHistoryEvent event);

    void deleteGroupChat(String groupId);

    boolean clearCallHistory();

    boolean moveEventToTop(NgnHistoryEvent event);

    NgnGroupChat getGroupChat(String groupId);

    ObservableList<NgnMeetingGroup> getMeetingGroupsObservable();

    List<NgnMeetingGroup> getMeetingGroups();

    List<NgnGroupChat> getGroupChats();

    /**
     * Calls keyed by date; chats keyed by party. Each is an observable map of lists.
     */
    ObservableMap<String, List<NgnHistoryEvent>> getCallHistory();

    ObservableMap<String, List<NgnHistoryEvent>> getChatHistory();
}
