package org.norlevan.ngn.services;

import java.util.List;
import java.util.Map;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.ObservableList;
import org.norlevan.ngn.utils.ResultHandler;

/**
 * Contacts can be looked up by id, by number, or in bulk through a List or an array.
 */
public interface ContactService extends ManagedService {
    List<NgnContact> findContacts(List<String> phoneNumbers);

    /**
     * Takes contact ids as an array, while findContacts takes phone numbers as a List.
     */
    List<NgnContact> findContactsByArray(String[] contactIds);

    NgnContact findContact(String contactId);

    void addChangeListener(ResultHandler<ContactService> handler);

    boolean addContact(String number, String name);

    boolean updatePresence(String aor, NgnPresenceStatus status, String note);

    boolean saveContact(NgnContact contact);

    boolean setSyncEnabled(boolean enabled);

    boolean removeContact(String number);

    boolean updateContact(String number, String oldReason);

    boolean deleteContact(NgnContact contact);

    boolean removeContacts(String[] numbers);

    NgnContact getSelfContact();

    /**
     * Groups all contacts by String key, leaving out the exclude contact.
     */
    Map<String, List<NgnContact>> getContactGroups(NgnContact exclude);

    NgnContact getContactByNumber(String phone);

    boolean linkContact(String contactId1, String contactId2);

    /**
     * Observable views cover all, blocked and recent contacts; favorites and by-letter groupings
     * come back as plain Maps.
     */
    ObservableList<NgnContact> getContactsObservable();

    boolean hasContact(String contactId);

    Map<String, List<NgnContact>> getFavoriteContacts();

    ObservableList<NgnContact> getBlockedContacts();

    ObservableList<NgnContact> getRecentContacts();

    boolean isSyncing();

    Map<String, List<NgnContact>> getContactsByLetter();

    Map<String, NgnContact> getContactsById();

    List<String> getContactIds();
}
