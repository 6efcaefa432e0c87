/*
 * Leaves a group chat off the UI thread behind a progress dialog the user cannot cancel.
 * onPreExecute shows the dialog. doInBackground asks the chat session to leave and, only on
 * success, deletes the stored group chat, clears its MessageHistory entry and hangs up the meeting
 * session if the listener asks. onPostExecute dismisses the dialog and then closes the chat screen
 * or shows a failure toast.
 */
package com.pelnerio.norlevan.screen;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.messaging.MessageHistory;
import com.pelnerio.norlevan.util.UiHelper;

class LeaveGroupTask extends AsyncTask<String, Void, Boolean> {

    final LeaveGroupListener listener;
    private ProgressDialog progressDialog;

    LeaveGroupTask(LeaveGroupListener leaveGroupDialog) {
        this.listener = leaveGroupDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(listener.chat);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(listener.chat.getString(R.string.processing));
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return leaveGroup(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onLeaveResult(result);
    }

    protected Boolean leaveGroup(String... params) {
        // A failed leave skips all cleanup, so the stored chat and history remain and the session
        // is not hung up.
        boolean success = listener.chat.chatSession.leaveChat();
        if (success) {
            AppEngine.getInstance().getHistoryService().deleteGroupChat(listener.chat.chatSession.getRoomJid());
            MessageHistory.getInstance().clearHistory(listener.chat.chatSession.getRoomJid());
            if (listener.hangupOnLeave) {
                listener.session.hangup();
            }
        }
        return Boolean.valueOf(success);
    }

    protected void onLeaveResult(Boolean result) {
        progressDialog.dismiss();
        if (result) {
            listener.chat.finish();
        } else {
            UiHelper.showToastById(AppConfig.getAppContext(), R.string.can_not_leave_group, Toast.LENGTH_SHORT);
        }
    }
}
