/*
 * Runs one ContactGroupManager contact or group change off the UI thread, chosen by the mode
 * number given to the constructor. Its inputs come from the extras Bundle rather than from
 * execute's parameters, so callers set extras and the callback before executing. A non-cancelable
 * progress dialog shows by default. The background step leaves a boolean outcome, plus the added
 * contact for mode 1, which onPostExecute hands to the callback.
 */
package com.pelnerio.norlevan.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.api.MeetingApi;
import com.pelnerio.norlevan.util.AsyncTaskUtil;

import org.norlevan.ngn.model.NgnContact;

public class GroupTask extends AsyncTask<String, Void, Boolean> {

	private Context context;
	private ProgressDialog progressDialog;
	private boolean showProgress = true;
	private Callback2 callback;
	private Bundle extras;
	/**
	 * Extra payload for onSuccess; only mode 1 sets it, so other modes pass null.
	 */
	private Object result;

	private int mode;

	public interface Callback2 {
		void onSuccess(Object result);
		
		void onFailure();
	}

	public GroupTask(Context context, int mode) {
		this.context = context;
		this.mode = mode;
	}

	public void setCallback(Callback2 callback) {
		this.callback = callback;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}
	
	public void setShowProgress(boolean show) {
		this.showProgress = show;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		if (showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.string_buddy_waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Mode 1 normalizes the id through MeetingApi before adding. Modes 2 to 8 run group and
	 * contact edits, 10 counts only a 0 alias status as success, and 11 adds an unknown contact.
	 * Any other mode returns false.
	 */
	protected Boolean doInBackground(String... params) {
		ContactGroupManager manager = ContactGroupManager.getInstance();
		if (mode == 1) {
			NgnContact contact = manager.addContact(MeetingApi.normalizeUserId(extras.getString("contact_id")), extras.getString("contact_group"));
			if (contact != null) {
				result = contact;
				return true;
			}
			return false;
		} else if (mode == 2) {
			return manager.addContactWithGroups(extras.getString("contact_id"), extras.getString("new_group"),
					extras.getStringArray("deleted_groups"));
		} else if (mode == 3) {
			return manager.changeGroup(extras.getString("contact_id"), extras.getString("new_group"));
		} else if (mode == 4) {
			return manager.renameGroup(extras.getString("old_group"), extras.getString("new_group"));
		} else if (mode == 5) {
			return manager.removeContact(extras.getString("contact_id"), extras.getStringArray("deleted_groups"));
		} else if (mode == 6) {
			return manager.removeContacts(extras.getStringArray("contact_ids"), extras.getStringArray("deleted_groups"));
		} else if (mode == 7) {
			return manager.addContacts(extras.getStringArray("contact_ids"), extras.getString("new_group"),
					extras.getStringArray("deleted_groups"));
		} else if (mode == 8) {
			return manager.removeContactsFromGroups(extras.getStringArray("contact_ids"), extras.getStringArray("deleted_groups"));
		} else if (mode == 10) {
			return (manager.setContactAlias(extras.getString("contact_id"), extras.getString("alias")) == 0);
		} else if (mode == 11) {
			return manager.addUnknownContact(extras.getString("contact_id"));
		}
		return false;
	}

	/**
	 * Dismisses the dialog only when one was shown. With no callback set, the result is dropped.
	 */
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);

		if (showProgress) {
			progressDialog.dismiss();
		}

		if (callback != null) {
			if (result) {
				callback.onSuccess(this.result);
			} else {
				callback.onFailure();
			}
		}
	}

	/**
	 * Runs through AsyncTaskUtil's parallel helper with no parameters, since the work reads
	 * extras.
	 */
	public void start() {
		AsyncTaskUtil.executeParallel(this, new String[0]);
	}
}
