package org.norlevan.ngn.services;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.ObservableList;
import org.norlevan.ngn.utils.ResultHandler;

/**
 * Contacts can be looked up by id or by number, or in bulk by ids as a List or an array.
 */
public interface ContactService extends ManagedService {
    List<NgnContact> findContacts(List<String> ids);

    List<NgnContact> findContactsByArray(String[] contactIds);

    NgnContact findContact(String contactId);

    void addChangeListener(ResultHandler<ContactService> handler);

    boolean moveContactToGroup(String contactId, String groupName);

    boolean updatePresence(String aor, NgnPresenceStatus status, String note);

    boolean saveContact(NgnContact contact);

    boolean loadContacts(boolean importPhoneContacts);

    boolean isUnknownContact(String sipId);

    boolean renameGroup(String groupNameFrom, String groupNameTo);

    boolean addPendingContact(NgnContact contact);

    boolean moveToPending(String[] ids);

    NgnContact getSelfContact();

    /**
     * Groups all contacts by String key, leaving out the exclude contact.
     */
    Map<String, List<NgnContact>> getContactGroups(NgnContact exclude);

    NgnContact getContactByNumber(String phone);

    boolean renameContact(String contactId, String name);

    /**
     * Observable lists cover the personal and the directory (CUG) contacts, plus a snapshot of all
     * contacts; phone contacts by letter and directory contacts by group come back as plain Maps.
     */
    ObservableList<NgnContact> getContactsObservable();

    boolean hasContact(String contactId);

    Map<String, List<NgnContact>> getPhoneContactsByLetter();

    ObservableList<NgnContact> getCugContacts();

    ObservableList<NgnContact> getAllContacts();

    boolean importPhoneContacts();

    Map<String, List<NgnContact>> getContactsByGroup();

    Map<String, NgnContact> getContactsById();

    List<String> getGroupIds();
}
