/*
 * Lets the user sort meeting participants into three groups (fixed, polling and hidden) and
 * returns a polling setup to the caller. onCreate reads the participant list from the launching
 * intent, builds the three grids through setupGrids, and then sizes the seek bar from the polling
 * grid's item count, so setupGrids must run first. Selecting in any grid takes the other two out
 * of selection mode and shows a two-button panel whose tags name the destination grids.
 * moveClickListener finds the source grid by which adapter is still in selection mode and moves
 * the chosen contacts. The Start menu item checks the choices and finishes with user ids, count
 * and period as result extras.
 */
package com.pelnerio.norlevan.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.DialogHelper;
import com.pelnerio.norlevan.customview.indicatorseekbar.IndicatorSeekBar;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipant;
import com.pelnerio.norlevan.mcu.MCUMeetingParticipantList;
import com.pelnerio.norlevan.screen.ui.ContactGridAdapter2;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.norlevan.wifi.NgnLog;
import org.norlevan.ngn.model.NgnContact;

public class ScreenPollingVideo extends BaseScreen {
    /**
     * Participants passed in under the "init_polling_video" extra. When a bundle exists but lacks
     * that extra, an empty list is used instead.
     */
    private MCUMeetingParticipantList participants;
    /**
     * Display labels, and the values sent back as "poll_period". An index chosen from the labels
     * is used directly into the values, so both arrays must keep the same order and length.
     */
    private String[] pollingLabels;
    private String[] pollingValues;
    /**
     * Index into both polling arrays. It starts at 1, the second entry, and only the polling-time
     * dialog changes it.
     */
    private int selectedPollingIndex;
    
    private TextView pollingDurationText;
    private TextView noPollingMembersText;
    private TextView noHiddenMembersText;
    private TextView editFixedMembersText;
    private TextView editPollingMembersText;
    private TextView editHiddenMembersText;
    
    private Button moveContactButton;
    private Button moveContactButton2;
    private View controlPanel;
    private IndicatorSeekBar pollingCountSeekBar;

    private GridView fixedGrid;
    private GridView pollingGrid;
    private GridView hiddenGrid;
    
    private ContactGridAdapter2 fixedAdapter;
    private ContactGridAdapter2 pollingAdapter;
    private ContactGridAdapter2 hiddenAdapter;
    /**
     * Tags put on the two move buttons. moveClickListener compares the clicked button's tag with
     * these to choose the grid that receives the moved contacts.
     */
    private final String hiddenTag = "move_hidden";
    private final String fixedTag = "move_fixed";
    private final String pollingTag = "move_polling";
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_mcu_polling_video);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	participants = (MCUMeetingParticipantList) bundle.getSerializable("init_polling_video");
        	if(participants==null)
        		participants = new MCUMeetingParticipantList();
    	}
        selectedPollingIndex = 1;
        
        pollingLabels = getResources().getStringArray(R.array.meeting_polling);
        pollingValues = getResources().getStringArray(R.array.meeting_polling_value);

        NgnLog.logDataChannel("ScreenPollingVideo list = " + participants.size());
        pollingCountSeekBar = (IndicatorSeekBar)findViewById(R.id.seekbar_polling_count);
        
        editFixedMembersText = (TextView)findViewById(R.id.tv_edit_fixed_members);
        editPollingMembersText = (TextView)findViewById(R.id.tv_edit_polling_members);
        editHiddenMembersText = (TextView)findViewById(R.id.tv_edit_hidden_members);
        
        noHiddenMembersText = (TextView)findViewById(R.id.tv_no_members_hidden);
        noPollingMembersText = (TextView)findViewById(R.id.tv_no_members_polling);
        pollingDurationText = (TextView)findViewById(R.id.tv_polling_duration);
        // Shows the default period label until the dialog changes it.
        pollingDurationText.setText(pollingLabels[selectedPollingIndex]);
        ((View)pollingDurationText.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog lists the same label array, so the chosen row index is stored and
                // later indexes pollingValues when Start is pressed.
                DialogHelper.showItemsDialog(ScreenPollingVideo.this, 0, "Polling time",
                        R.array.meeting_polling,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	selectedPollingIndex = which;
                                pollingDurationText.setText(pollingLabels[which]);
                            }
                        });
            }
        });
        
        fixedGrid=(GridView)findViewById(R.id.grid_view_fixed);
        pollingGrid = (GridView)findViewById(R.id.grid_view_polling);
        hiddenGrid = (GridView)findViewById(R.id.grid_view_hidden);
        
        controlPanel = findViewById(R.id.panelButtonControl);
        moveContactButton = (Button)findViewById(R.id.move_contact);
        moveContactButton.setOnClickListener(moveClickListener);
        
        moveContactButton2 = (Button)findViewById(R.id.move_contact_2);
        moveContactButton2.setOnClickListener(moveClickListener);
    	
    	// Must come before the seek bar setup below, which reads pollingGrid's count from the
    	// adapter attached here.
    	setupGrids();

    	// Ticks run up to the polling-grid size, capped at 16. Labels go at the first and last
    	// tick, plus a middle one when the size is above 5 and a multiple of 5. For example, 10
    	// members give positions 0, 9 and round(5.0)-1 = 4, while 16 or more give only 0 and 15.
    	int maxPollingCount = pollingGrid.getCount() <=16 ? pollingGrid.getCount() : 16;
        List<Integer> pollingPositions = new ArrayList<Integer>(Arrays.asList(0, maxPollingCount-1));
        if(maxPollingCount>5 && maxPollingCount%5==0)
        	pollingPositions.add(Math.round(maxPollingCount/2f)-1);
        
        // Tick count and maximum both take the capped size. The seek bar's progress later becomes
        // the "poll_count" extra.
        pollingCountSeekBar.getBuilder().setTickCount(maxPollingCount).setMax((float) maxPollingCount).apply();
        pollingCountSeekBar.setTextPosition(pollingPositions);
        
        editFixedMembersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fixed grid's count is reduced by one before comparing, so select-all happens
				// only while fewer than count minus one items are selected. For example, with 4
				// items and 3 selected, 3 is not above 3, so the click clears the selection.
				int count = fixedAdapter.getCount() - 1;
				int selected = fixedAdapter.getSelectedCount();
				if(count > selected) {//select all
					// Selecting all leaves the fixed grid as the only one in selection mode, which
					// is how moveClickListener later identifies the source. The buttons then offer
					// polling and hidden as destinations.
					fixedAdapter.selectAll();
					pollingAdapter.setSelectionMode(false);
					hiddenAdapter.setSelectionMode(false);
					editFixedMembersText.setText(R.string.deselect_all);
					editPollingMembersText.setVisibility(View.GONE);
					editHiddenMembersText.setVisibility(View.GONE);
					controlPanel.setVisibility(View.VISIBLE);
					moveContactButton.setText(R.string.make_polling);
					moveContactButton.setTag(pollingTag);
					moveContactButton2.setText(R.string.make_hidden);
					moveContactButton2.setTag(hiddenTag);
				} else {//clear selection
					// Clearing restores selection mode in the other grids. Each of their edit
					// links shows only when that grid has something to select.
					fixedAdapter.clearSelection();
					pollingAdapter.setSelectionMode(true);
					hiddenAdapter.setSelectionMode(true);
					controlPanel.setVisibility(View.GONE);
					editFixedMembersText.setText(R.string.select_all);
					editPollingMembersText.setVisibility(pollingAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
					editHiddenMembersText.setVisibility(hiddenAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				}
			}
		});
    	editPollingMembersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int count = pollingAdapter.getCount();
				int selected = pollingAdapter.getSelectedCount();
				// Same toggle for the polling grid, but using its full count: 5 items with 5
				// selected clears, and 5 with 3 selected selects all. The buttons then offer fixed
				// and hidden.
				if(count > selected) {//select all
					pollingAdapter.selectAll();
					fixedAdapter.setSelectionMode(false);
					hiddenAdapter.setSelectionMode(false);
					editPollingMembersText.setText(R.string.deselect_all);
					editFixedMembersText.setVisibility(View.GONE);
					editHiddenMembersText.setVisibility(View.GONE);
					controlPanel.setVisibility(View.VISIBLE);
					moveContactButton.setText(R.string.make_fixed);
					moveContactButton.setTag(fixedTag);
					moveContactButton2.setText(R.string.make_hidden);
					moveContactButton2.setTag(hiddenTag);
				} else {//clear selection
					pollingAdapter.clearSelection();
					fixedAdapter.setSelectionMode(true);
					hiddenAdapter.setSelectionMode(true);
					controlPanel.setVisibility(View.GONE);
					editPollingMembersText.setText(R.string.select_all);
					// The fixed grid's link depends on hasNonChairman rather than its count,
					// matching the test in setupGrids.
					editFixedMembersText.setVisibility(fixedAdapter.hasNonChairman() ? View.VISIBLE : View.GONE);
					editHiddenMembersText.setVisibility(hiddenAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				}
			}
		});
    	editHiddenMembersText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int count = hiddenAdapter.getCount();
				int selected = hiddenAdapter.getSelectedCount();
				// Same toggle for the hidden grid, with the buttons offering polling and fixed.
				if(count > selected) {//select all
					hiddenAdapter.selectAll();
					pollingAdapter.setSelectionMode(false);
					fixedAdapter.setSelectionMode(false);
					editHiddenMembersText.setText(R.string.deselect_all);
					editPollingMembersText.setVisibility(View.GONE);
					editFixedMembersText.setVisibility(View.GONE);
					controlPanel.setVisibility(View.VISIBLE);
					moveContactButton.setText(R.string.make_polling);
					moveContactButton.setTag(pollingTag);
					moveContactButton2.setText(R.string.make_fixed);
					moveContactButton2.setTag(fixedTag);
				} else {//clear selection
					hiddenAdapter.clearSelection();
					pollingAdapter.setSelectionMode(true);
					fixedAdapter.setSelectionMode(true);
					controlPanel.setVisibility(View.GONE);
					editHiddenMembersText.setText(R.string.select_all);
					editPollingMembersText.setVisibility(pollingAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
					editFixedMembersText.setVisibility(fixedAdapter.hasNonChairman() ? View.VISIBLE : View.GONE);
				}
			}
		});
    }
    
    // Splits the participants into fixed (chairmen) and polling lists and sets up the three grids
    private void setupGrids(){
        // One column count, from UiHelper, is shared by all three adapters.
        int gridColumnCount = UiHelper.getGridColumnCount(this);
        
        List<MCUMeetingParticipant> chairmans = new ArrayList<MCUMeetingParticipant>();
        List<MCUMeetingParticipant> others = new ArrayList<MCUMeetingParticipant>();
        // Participants whose role is Chairman start in the fixed grid and all others in the
        // polling grid. The hidden grid starts from a new empty list.
        for (MCUMeetingParticipant item : participants.getData()) {
        	if(item.getRole() == MCUMeetingParticipant.Role.Chairman)
        		chairmans.add(item);
        	else
        		others.add(item);
		}
        
        fixedAdapter = new ContactGridAdapter2(this, new MCUMeetingParticipantList(chairmans), gridColumnCount, false, false,true);
        fixedGrid.setAdapter(fixedAdapter);
        // Runs after each selection change in the fixed grid. While it has any selection, the
        // other two grids leave selection mode and hide their edit links, and the panel appears
        // with buttons aimed at polling and hidden. At zero selected, the other grids return to
        // selection mode and the panel hides.
        fixedAdapter.setOnSelectListener(new ContactGridAdapter2.OnContactSelectListener() {
			@Override
			public void onContactSelect(NgnContact contact, int rank) {
				int count = fixedAdapter.getSelectedCount();
				pollingAdapter.setSelectionMode(count==0);
				hiddenAdapter.setSelectionMode(count==0);
				editPollingMembersText.setVisibility(count==0 && pollingAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				editHiddenMembersText.setVisibility(count==0 && hiddenAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				controlPanel.setVisibility(count>0 ? View.VISIBLE : View.GONE);
            	moveContactButton.setText(R.string.make_polling);
            	moveContactButton.setTag(pollingTag);
            	moveContactButton2.setText(R.string.make_hidden);
            	moveContactButton2.setTag(hiddenTag);
            	fixedAdapter.notifyDataSetChanged();
			}
		});
        
        pollingAdapter = new ContactGridAdapter2(this, new MCUMeetingParticipantList(others), gridColumnCount, false, false,true);
        pollingGrid.setAdapter(pollingAdapter);
        // Mirror of the fixed handler for the polling grid, with buttons aimed at fixed and
        // hidden. The fixed link again follows hasNonChairman.
        pollingAdapter.setOnSelectListener(new ContactGridAdapter2.OnContactSelectListener() {
			@Override
			public void onContactSelect(NgnContact contact, int rank) {
				int count = pollingAdapter.getSelectedCount();
				fixedAdapter.setSelectionMode(count==0);
				hiddenAdapter.setSelectionMode(count==0);
				editFixedMembersText.setVisibility(count==0 && fixedAdapter.hasNonChairman() ? View.VISIBLE : View.GONE);
				editHiddenMembersText.setVisibility(count==0 && hiddenAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				controlPanel.setVisibility(count>0 ? View.VISIBLE : View.GONE);
            	moveContactButton.setText(R.string.make_fixed);
            	moveContactButton.setTag(fixedTag);
            	moveContactButton2.setText(R.string.make_hidden);
            	moveContactButton2.setTag(hiddenTag);
            	pollingAdapter.notifyDataSetChanged();
			}
		});
        
        hiddenAdapter = new ContactGridAdapter2(this, new MCUMeetingParticipantList(), gridColumnCount, false, false, true);
        hiddenGrid.setAdapter(hiddenAdapter);
        // Mirror handler for the hidden grid, with buttons aimed at polling and fixed.
        hiddenAdapter.setOnSelectListener(new ContactGridAdapter2.OnContactSelectListener() {
			@Override
			public void onContactSelect(NgnContact contact, int rank) {
				int count = hiddenAdapter.getSelectedCount();
				fixedAdapter.setSelectionMode(count==0);
				pollingAdapter.setSelectionMode(count==0);
				editPollingMembersText.setVisibility(count==0 && pollingAdapter.getCount()>0 ? View.VISIBLE : View.GONE);
				editFixedMembersText.setVisibility(count==0 && fixedAdapter.hasNonChairman() ? View.VISIBLE : View.GONE);
				controlPanel.setVisibility(count>0 ? View.VISIBLE : View.GONE);
            	moveContactButton.setText(R.string.make_polling);
            	moveContactButton.setTag(pollingTag);
            	moveContactButton2.setText(R.string.make_fixed);
            	moveContactButton2.setTag(fixedTag);
            	hiddenAdapter.notifyDataSetChanged();
			}
		});

        
        // The fixed grid's selection mode is toggled on only when hasNonChairman reports true, the
        // same test used for its edit link elsewhere.
        if(fixedAdapter.hasNonChairman()){
        	fixedAdapter.toggleSelectionMode();
        	editFixedMembersText.setVisibility(View.VISIBLE);
        } else{
        	editFixedMembersText.setVisibility(View.GONE);
        }
        	
        
        // An empty polling grid shows its placeholder text instead of an edit link.
        if(pollingAdapter.getCount()==0) {
        	noPollingMembersText.setVisibility(View.VISIBLE);
        	editPollingMembersText.setVisibility(View.GONE);
        } else {
	    	pollingAdapter.toggleSelectionMode();
	    	editPollingMembersText.setVisibility(View.VISIBLE);
	    }
        
        if(hiddenAdapter.getCount()==0) { 
        	noHiddenMembersText.setVisibility(View.VISIBLE);
        	editHiddenMembersText.setVisibility(View.GONE);
        } else {
	        	hiddenAdapter.toggleSelectionMode();
	        	editHiddenMembersText.setVisibility(View.VISIBLE);
	    }
    }
    
    /**
     * Shared by both move buttons. The source is the first adapter found in selection mode,
     * checked in the order fixed, hidden, polling. The selection handlers switch the other two off
     * while one has a selection, so only the source matches. Selected contacts are removed from
     * the source before being added to the grid named by the clicked button's tag.
     */
    private View.OnClickListener moveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			controlPanel.setVisibility(View.GONE);
			List<NgnContact> contacts = new ArrayList<>();
			if(fixedAdapter.isSelectionMode()) {
				contacts.addAll(fixedAdapter.getSelectedContacts());
				fixedAdapter.removeSelected();
			}
			else if(hiddenAdapter.isSelectionMode()) {
				contacts.addAll(hiddenAdapter.getSelectedContacts());
				hiddenAdapter.removeSelected();
				// An emptied hidden or polling grid is hidden and replaced by its placeholder. A
				// receiving grid is shown again below.
				if(hiddenAdapter.getCount()<=0) {
					noHiddenMembersText.setVisibility(View.VISIBLE);
					hiddenGrid.setVisibility(View.GONE);
				}
			}
			else if(pollingAdapter.isSelectionMode()) {
				contacts.addAll(pollingAdapter.getSelectedContacts());
				pollingAdapter.removeSelected();
				if(pollingAdapter.getCount()<=0) {
					noPollingMembersText.setVisibility(View.VISIBLE);
					pollingGrid.setVisibility(View.GONE);
				}
			}
			// The destination comes from the tag that the most recent selection handler put on the
			// clicked button.
			String target = view.getTag().toString();
			if(target.equals(fixedTag)) {
				fixedAdapter.addContacts(contacts);
			} else if (target.equals(hiddenTag)) {
				hiddenAdapter.addContacts(contacts);
				hiddenGrid.setVisibility(View.VISIBLE);
				noHiddenMembersText.setVisibility(View.GONE);
			} else if (target.equals(pollingTag)) {
				pollingAdapter.addContacts(contacts);
				pollingGrid.setVisibility(View.VISIBLE);
				noPollingMembersText.setVisibility(View.GONE);
			}
			
			// Afterward, every grid with content goes back into selection mode with its link reset
			// to select all, so a new selection can start in any grid. The fixed grid again uses
			// hasNonChairman rather than its count.
			if(fixedAdapter.hasNonChairman()) {
				if(!fixedAdapter.isSelectionMode())
					fixedAdapter.setSelectionMode(true);
				editFixedMembersText.setText(R.string.select_all);
				editFixedMembersText.setVisibility(View.VISIBLE);
			} else
				editFixedMembersText.setVisibility(View.GONE);
			
			if(pollingAdapter.getCount()>0) {
				if(!pollingAdapter.isSelectionMode())
					pollingAdapter.setSelectionMode(true);
				editPollingMembersText.setText(R.string.select_all);
				editPollingMembersText.setVisibility(View.VISIBLE);
			} else
				editPollingMembersText.setVisibility(View.GONE);
			
			if(hiddenAdapter.getCount()>0) {
				if(!hiddenAdapter.isSelectionMode())
					hiddenAdapter.setSelectionMode(true);
				editHiddenMembersText.setText(R.string.select_all);
				editHiddenMembersText.setVisibility(View.VISIBLE);
			} else
				editHiddenMembersText.setVisibility(View.GONE);
		}
	};
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses a one-item menu and retitles that item as Start, shown as text without an icon.
        MenuInflater mInflater = this.getMenuInflater();
        mInflater.inflate(R.menu.single_menu, menu);

        MenuItem hmi = menu.findItem(R.id.menu1);
        hmi.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        hmi.setIcon(null);
        hmi.setTitle(R.string.string_start);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Start must pass three checks: the polling grid must have participants, the seek bar's
        // progress must be nonzero, and progress may not exceed the number of polling users. Each
        // failure shows a warning whose OK button only closes it.
        if (item.getItemId() == R.id.menu1) {
            if (pollingAdapter.getParticipants().size() > 0) {
                int pollingCount = pollingCountSeekBar.getProgress();
                ArrayList<String> pollingUsers = new ArrayList<String>();
                for (MCUMeetingParticipant item2 : pollingAdapter.getParticipants()) {
                	pollingUsers.add(item2.getContact().getUserId());
				}
                ArrayList<String> fixedUsers = new ArrayList<String>();
                for (MCUMeetingParticipant item2 : fixedAdapter.getParticipants()) {
                	fixedUsers.add(item2.getContact().getUserId());
				}
                
                // For example, with 4 polling users, a progress of 0 or 5 warns and a progress of
                // 3 passes.
                if(pollingCount==0) {
                	DialogHelper.showTwoButtonDialog(context, 0, context.getString(R.string.string_warning), context.getString(R.string.warning_polling_count_zero), 
                			context.getString(R.string.string_ok),
                			new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							}
                			, null, null);
                } else if(pollingCount > pollingUsers.size()) {
	            	DialogHelper.showTwoButtonDialog(context, 0, context.getString(R.string.string_warning), context.getString(R.string.warning_polling_count), 
	            			context.getString(R.string.string_ok),
	            			new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							}
	            			, null, null);
	            } else {
	                        // The result carries the count, the period value at
	                        // selectedPollingIndex, and the user ids of the polling and fixed
	                        // grids in their current order. Hidden members are not sent.
	                        Intent i = new Intent();
	                        i.putExtra("poll_count", pollingCount);
	                        i.putExtra("poll_period", pollingValues[selectedPollingIndex]);
	                        i.putStringArrayListExtra("polling_videos", pollingUsers);
	                        i.putStringArrayListExtra("fixed_videos", fixedUsers);
	
	                        this.setResult(RESULT_OK, i);
	                        this.finish();
	            }
            } else {
            	DialogHelper.showTwoButtonDialog(context, 0, context.getString(R.string.string_warning), context.getString(R.string.warning_polling_list), 
            			context.getString(R.string.string_ok),
            			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						}
            			, null, null);
            }
        }

        // Every item, including Start after finish, falls through to the base class.
        return super.onOptionsItemSelected(item);
    }
}
