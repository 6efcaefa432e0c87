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
    int countEvents(String number, String event);

    /**
     * Looks up an event by its event string together with a numeric id.
     */
    NgnHistoryEvent getEvent(String event, long id);

    void addGroupChat(NgnGroupChat groupChat);

    boolean hasGroup(String groupId);

    boolean addEvents(List<NgnHistoryEvent> list);

    boolean addEvent(NgnHistoryEvent event);

    /**
     * eventComplete is passed separately from the event being updated.
     */
    boolean updateEvent(NgnHistoryEvent event, boolean eventComplete);

    boolean addMeetingGroup(NgnMeetingGroup meetingGroup);

    NgnMeetingGroup getMeetingGroup(String groupId);

    void removeGroupChat(NgnGroupChat groupChat);

    boolean removeMeetingGroups(List<NgnMeetingGroup> list);

    boolean removeEvent(NgnHistoryEvent event);

    boolean removeMeetingGroup(NgnMeetingGroup meetingGroup);

    Map<String, String> getGroupNames(List<NgnMeetingGroup> list);

    /**
     * Both getMeetingGroup and getMeetingGroupById take a String group id.
     */
    NgnMeetingGroup getMeetingGroupById(String groupId);

    boolean isHistoryEmpty();

    boolean isEventStored(NgnHistoryEvent event);

    boolean clearHistory();

    boolean markEventRead(NgnHistoryEvent event);

    boolean deleteEventsFor(String contactId);

    boolean hasUnreadEvents();

    boolean markEventSent(NgnHistoryEvent event);

    void deleteGroup(String groupId);

    boolean isGroupListEmpty();

    boolean markEventFailed(NgnHistoryEvent event);

    /**
     * Looks a group chat up by an inReplyTo value rather than by a group id.
     */
    NgnGroupChat getGroupChat(String inReplyTo);

    ObservableList<NgnMeetingGroup> getMeetingGroupsObservable();

    List<NgnMeetingGroup> getMeetingGroups();

    List<NgnGroupChat> getGroupChats();

    /**
     * Events are exposed grouped two ways, by contact and by group, each as an observable map of
     * lists.
     */
    ObservableMap<String, List<NgnHistoryEvent>> getEventsByContact();

    ObservableMap<String, List<NgnHistoryEvent>> getEventsByGroup();
}
