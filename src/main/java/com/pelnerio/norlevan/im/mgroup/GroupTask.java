/*
 * Runs one meeting-group save, delete or update through MeetingGroupManager on a background
 * thread. The outcome is reported on the UI thread through an optional callback, which must be set
 * before execute for the result to be delivered.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.os.AsyncTask;

import com.pelnerio.norlevan.util.AsyncTaskUtil;

import org.norlevan.ngn.model.NgnMeetingGroup;

public class GroupTask extends AsyncTask<Void, Void, Boolean>{
	
	private int type;
	private NgnMeetingGroup group;
	private Callback2 callback;
	
	public GroupTask(int type, NgnMeetingGroup group){
		this.type = type;
		this.group = group;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		
		return runTask(params);
		
	}
	
	// type: 0 = save, 1 = delete, 2 = update
	protected Boolean runTask(Void... params){
		
		// Any type other than 0, 1 or 2 does nothing and reports failure.
		if(type == 0){
			return MeetingGroupManager.getInstance().saveGroup(group);
		}else if(type == 1){
			return MeetingGroupManager.getInstance().deleteGroup(group);
		}else if(type == 2){
			return MeetingGroupManager.getInstance().updateGroup(group);
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
        onResult(result);
	}
	
    protected void onResult(Boolean result){
    	// With no callback set, the result is dropped.
    	if(callback != null){
    		if(result){
        		callback.onSuccess();
        	}else{
        		callback.onFailure();
        	}
    	}
    }
    
    public void setCallback(Callback2 callback) {
		this.callback = callback;
	}
    
    public void execute(){
    	// Starts the task through AsyncTaskUtil.executeParallel with an empty parameter array.
    	AsyncTaskUtil.<Void>executeParallel(this, new Void[0]);
    }
    
	public interface Callback2{
		void onSuccess();
		void onFailure();
	}
}
