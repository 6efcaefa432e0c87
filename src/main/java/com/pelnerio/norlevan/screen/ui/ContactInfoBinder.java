/*
 * Shows an account's name, avatar and id in three optional views, and refreshes them on demand.
 * setContact passes the previous account to onContactReleased, stores the new one and fills the
 * views at once. update, fired by an Observable, posts the same refresh to a shared Handler.
 */
package com.pelnerio.norlevan.screen.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.sip.NgnPresenceStatus;

public class ContactInfoBinder implements Observer {

    /**
     * Shared by all instances and created lazily. A no-argument Handler binds to the looper of the
     * thread that creates it, so the first setContact with a non-null account decides which thread
     * runs the posted refreshes.
     */
    private static Handler handler;

    public ImageView avatar;
    public TextView nameView;
    public TextView idView;

    private AccountInfo contact;

    @Override
    protected void finalize() throws Throwable {
        // Going through setContact(null) runs onContactReleased for the last bound account when
        // the binder is collected.
        setContact(null);
        super.finalize();
    }

    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }

        return handler;
    }

    /**
     * Each view is optional and is skipped when null; contact must already be set.
     */
    private void refreshViews() {
        if (nameView != null) {
            String displayName = contact.getName();
            nameView.setText(displayName);
        }
        if (avatar != null) {
            // The avatar loader takes an NgnContact, so a temporary one carries the account's
            // avatar URL and is marked online.
            NgnContact ngnContact = new NgnContact("", "");
            ngnContact.setAvatarRemoteUrl(contact.getAvatar());
            ngnContact.setType(NgnContact.Type.Norlevan);
            ngnContact.setPresence(NgnPresenceStatus.Online);
            UiHelper.loadContactAvatar(ngnContact, avatar);
        }
        if (idView != null) {
            // Take a formatted id of 123 and an account name of demo. The id reads "123 (demo)"
            // when the name is shown with the id, or "demo" when the name replaces the id; an
            // empty name leaves "123". stripLeadingZero is applied last.
            String accountId = contact.getFormattedUserId();
            if (EsfpProject.showsAccountNameWithId()) {
                String userName = contact.getAccountName();
                if (!TextUtils.isEmpty(userName)) {
                    accountId += " (" + userName + ")";
                }
            } else if (EsfpProject.showsAccountNameAsId()) {
                String userName = contact.getAccountName();
                if (!TextUtils.isEmpty(userName)) {
                    accountId = userName;
                }
            }
            idView.setText(UiHelper.stripLeadingZero(accountId));
        }
    }

    @Override
    public void update(Observable o, Object data) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    // Extensible: called with the previous contact before a new one is bound
    public void onContactReleased(AccountInfo contact) {
    }

    public void setContact(AccountInfo contact) {
        onContactReleased(this.contact);

        this.contact = contact;

        // A null account is stored without touching the views, which keep their last text.
        if (this.contact != null) {
            getHandler();
            refreshViews();
        }
    }


}
