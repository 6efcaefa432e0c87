/*
 * Binds one NgnContact to whichever optional views a caller has assigned to the public fields, and
 * re-renders them whenever that contact notifies its observers. setContact detaches from the
 * previous contact, attaches to the new one and renders at once, so the view fields and flags such
 * as filterQuery must be set before it is called. Change notifications go through update, which
 * posts updateViews to a static Handler shared by all binders.
 */
package com.pelnerio.norlevan.screen.ui;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.EsfpProject;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.model.NgnContact;
import org.norlevan.ngn.model.NgnContact.Type;
import org.norlevan.ngn.sip.NgnPresenceStatus;
import org.norlevan.ngn.utils.StringUtils2;

public class ContactItemBinder implements Observer {
	public TextView nameView;
	public ImageView avatarView;
	public ImageView statusIconView;
	public ImageView notificationIconView;
	public TextView statusView;
	public TextView subtitleView;
	public TextView detailView;
	public CheckBox checkBox;
	public String filterQuery;
	public boolean showNotification;
	public boolean collapsed = false;
	public int statusVisibility = View.VISIBLE;
	
	/**
	 * Created lazily by the first binder given a contact, on that thread's Looper; later updates
	 * from every binder run on that thread.
	 */
	private static Handler handler;
	private NgnContact contact;
	
	@Override
	protected void finalize() throws Throwable {
		// Detaches from the contact so a collected binder is removed from the contact's observer
		// list.
		setContact(null);
		super.finalize();
	}
	
	public void setContact(NgnContact contact){
		unobserveContact(this.contact);		
		this.contact = contact;
		if(this.contact != null){
			// makes sure the shared handler exists on the calling thread
			getHandler();
			this.contact.addObserver(this);
			updateViews();
		}
	}
	
	public void unobserveContact(NgnContact contact){
		if(contact != null){
			contact.deleteObserver(this);
		}
	}
	
	private Handler getHandler(){
		if(handler == null){
			handler = new Handler();
		}
		return handler;
	}
	
	/**
	 * Each view is null-checked, so a layout may supply any subset of the fields.
	 */
	private void updateViews(){
		final NgnContact.Type type = this.contact.getType();
		final NgnPresenceStatus presence = this.contact.getPresence();
		
		if(checkBox != null){
			checkBox.setChecked(contact.isSelected());
		}
		if(nameView != null){
			final String displayName = this.contact.getDisplayName();
			if(StringUtils2.isEmpty(filterQuery)){
				nameView.setText(displayName);
			}
			else{
				nameView.setText(UiHelper.highlightMatch(displayName, filterQuery, null));
			}
		}
		if(avatarView != null){
			UiHelper.loadContactAvatar(contact, avatarView);
		}
		if(statusIconView != null){
			// INVISIBLE or GONE forces the icon hidden; VISIBLE shows the presence icon, except
			// for phone contacts or presence None, which get an invisible placeholder.
			switch(statusVisibility){
				case View.INVISIBLE:
				case View.GONE:
					statusIconView.setVisibility(statusVisibility);
					break;
				case View.VISIBLE:
					if(type == Type.Phone || presence == NgnPresenceStatus.None){
						statusIconView.setVisibility(View.INVISIBLE);
					}
					else{
						statusIconView.setVisibility(View.VISIBLE);
						statusIconView.setImageResource(UiHelper.getPresenceIconRes(presence));
					}
					break;
			}
		}	
		
		if(statusView != null){
			final String statusMsg =this.contact.getStatusMessage();
			if(StringUtils2.isEmpty(statusMsg)){
				statusView.setText(UiHelper.getPresenceLabelRes(presence));
			}
			
			else{
				statusView.setText(statusMsg);
			}
			// With no separate status icon view, the presence icon is drawn at the left of the
			// status text with 6 dip padding, and it is cleared for presence None so a reused view
			// does not keep an old icon.
			if(statusIconView == null && presence != NgnPresenceStatus.None){
				statusView.setCompoundDrawablesWithIntrinsicBounds(UiHelper.getPresenceIconRes(presence), 0, 0, 0);
				statusView.setCompoundDrawablePadding(UiHelper.dpToPx(statusView.getContext(), 
						6/* 6 dip */));
			}
			else if(statusIconView == null){
				statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		
		if(subtitleView != null){
			// The subtitle defaults to the user id without its leading zero; phone contacts use
			// their primary number when it is set, while other contacts get the account name
			// appended in the custom edition or substituted in the China edition.
			String subtitle = UiHelper.stripLeadingZero(this.contact.getUserId());
			String pstnNum;
			if(type == Type.Phone){
				if(!TextUtils.isEmpty((pstnNum = this.contact.getPrimaryNumber()))){
					subtitle = pstnNum;
				}
			}
			else{

				if(EsfpProject.isCustomEdition()){

					String accountName = this.contact.getAccountName();
					if(!TextUtils.isEmpty(accountName)){
						subtitle += " ("+accountName+")";
					}
				}
				else if(EsfpProject.isChinaEdition()){
					String accountName = this.contact.getAccountName();
					if(!TextUtils.isEmpty(accountName)){
						subtitle = accountName;
					}
				}
				
			}
			
			if(StringUtils2.isEmpty(filterQuery)){
				subtitleView.setText(subtitle);
			}
			else{
				subtitleView.setText(UiHelper.highlightMatch(subtitle, filterQuery, null));
			}
		}
		
		if(notificationIconView != null){
			// Only contacts of the two listed types show the notification icon, and only when
			// showNotification is set.
			if(showNotification){
				if (contact.getType() == Type.Facebook) {
					notificationIconView.setVisibility(View.VISIBLE);
					notificationIconView.setImageResource(R.drawable.application_notification);
					
				} else if (contact.getType() == Type.Norlevan) {
					notificationIconView.setVisibility(View.VISIBLE);
					notificationIconView.setImageResource(R.drawable.application_notification);
				} else {
					notificationIconView.setVisibility(View.INVISIBLE);
				}
			}
			else{
				notificationIconView.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications may arrive on any thread, so the redraw is posted to the handler's thread
		// rather than run here.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				updateViews();
			}
		});
		
	}
}
