/*
 * Shows the whiteboard's members in a grid inside a title-less dialog. Each cell shows the
 * member's id, an online or invisible presence icon, and a role icon for a chairman or a viewer.
 * The dialog and its adapter are built on the first show and reused afterwards. The adapter
 * observes the whiteboard, and each notification rebuilds the adapter's lists from
 * whiteboard.getMembers() on the UI thread. members and contacts are built in the same order, so
 * one grid position indexes both.
 */
package com.pelnerio.norlevan.whiteboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.screen.ui.ContactItemBinder;
import com.pelnerio.norlevan.whiteboard.Whiteboard.Member;
import com.pelnerio.norlevan.whiteboard.Whiteboard.Member.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norlevan.ngn.model.NgnContact;

public class UserListDialog 
{
	private Context context;
	private Whiteboard whiteboard;
	private Dialog dialog;
	UserListAdapter adapter;

	public UserListDialog(Context context, Whiteboard whiteboard)
	{
		this.context = context;
		this.whiteboard = whiteboard;
	}
	
	/**
	 * Called only from show while dialog is null, so each UserListDialog builds one dialog and
	 * registers one adapter with the whiteboard.
	 */
	private void createDialog()
	{
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View layout = inflater.inflate(R.layout.wb_list_user_dialog,  null);

		GridView gridview = (GridView) layout.findViewById(R.id.listuser_gridview);	
		adapter = new UserListAdapter(whiteboard.getMembers());		
		gridview.setAdapter(adapter);			
		whiteboard.addObserver(adapter);		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);		
		dialog.addContentView(layout, params);
	}
	
	public void show()
	{
		if(dialog == null)
		{
			createDialog();
		}
		
		dialog.show();
	}
	
	/**
	 * The dialog is kept, so a later show reuses the same view and adapter.
	 */
	public void dismiss()
	{
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public class UserListAdapter extends BaseAdapter implements Observer
	{		
		private final LayoutInflater inflater;		
		List<Member> members;
		List<NgnContact> contacts;

		/**
		 * Builds one contact per member, in member order, so getView can pair contacts.get(i) with
		 * members.get(i).
		 */
		public UserListAdapter(List<Member> members)
		{
			inflater = LayoutInflater.from(context);
			this.members = members;
			contacts = new ArrayList<NgnContact>();
			for(Member m : members)
			{
				// Each contact is built with the member's id passed as both arguments.
				NgnContact cc = new NgnContact(m.getId(), m.getId());
				contacts.add(cc);				
			}			
		}
		
		/**
		 * Replaces both lists together before notifyDataSetChanged; it must run on the UI thread,
		 * which update ensures.
		 */
		public void updateMembers(List<Member> members)
		{
			this.members = members;
			contacts = new ArrayList<NgnContact>();
			for(Member m : members)
			{
				NgnContact cc = new NgnContact(m.getId(), m.getId());
				contacts.add(cc);				
			}		
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ContactViewHolder viewHolder;
			// A new cell is inflated only when there is no recycled view to reuse; a recycled view
			// carries its holder in its tag.
			if(convertView == null){
				convertView =  inflater.inflate(R.layout.wb_contact_item, null);			
				viewHolder = new ContactViewHolder();
				viewHolder.avatarView = (ImageView) convertView.findViewById(R.id.contact_item_avatar);
		        viewHolder.nameView = (TextView) convertView.findViewById(R.id.contact_item_displayname);
		        viewHolder.roleIcon = (ImageView) convertView.findViewById(R.id.contact_item_ivUserRole);
		        viewHolder.statusIconView = (ImageView)convertView.findViewById(R.id.contact_item_presence);
		        viewHolder.showNotification = false;
		        viewHolder.statusVisibility = View.VISIBLE;
		        convertView.setTag(viewHolder);		        
			} else {			
				viewHolder = (ContactViewHolder) convertView.getTag();
			}
			
			viewHolder.setContact((NgnContact) getItem(position));
			// Recycled cells keep earlier state, so visibility and icons are set again for every
			// position.
			viewHolder.statusIconView.setVisibility(View.VISIBLE);
			Member member = members.get(position);
			if(member.isOnline())
			{
				viewHolder.statusIconView.setImageResource(R.drawable.presence_online);
			}
			else
			{
				viewHolder.statusIconView.setImageResource(R.drawable.presence_invisible);
			}
			
			// Chairman and viewer codes get an icon; any other status hides it, which clears an
			// icon left over from a recycled cell.
			if(member.getStatus() == Role.Chairman.getCode())
			{
				viewHolder.roleIcon.setVisibility(View.VISIBLE);
				viewHolder.roleIcon.setImageResource(R.drawable.ic_chairman);				
			}
			else if(member.getStatus() == Role.Viewer.getCode())
			{
				viewHolder.roleIcon.setVisibility(View.VISIBLE);
				viewHolder.roleIcon.setImageResource(R.drawable.ic_view);
			}
			else
			{
				viewHolder.roleIcon.setVisibility(View.GONE);				
			}
			
		    return convertView;
		}

		@Override
		public void update(Observable observable, final Object object) {
			// The notification argument, not the observable, is cast to Whiteboard and replaces
			// the field, so the notifier must pass the Whiteboard itself. context must be an
			// Activity for runOnUiThread, since the notification may come from any thread.
			whiteboard = (Whiteboard)object;
			((Activity)context).runOnUiThread(new Runnable () {
		        public void run() {
		        	updateMembers(whiteboard.getMembers());
		        }
			});
		}
	}
	
	/**
	 * Adds the role icon view to the fields bound by ContactItemBinder.
	 */
	private class ContactViewHolder extends ContactItemBinder
	{
		ImageView roleIcon;
	}
}
