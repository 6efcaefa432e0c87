/*
 * Shows the app settings as a preference fragment inside an activity whose up button closes it. On
 * creation the fragment loads the XML preference tree, reads stored values from the core's config
 * service and gives each preference a change listener that writes the new value straight back.
 * Codec checkboxes are built at run time: setupCodecs keeps the codecs the SIP stack supports in
 * an audio list and a video list, setupCodecPreferences marks them from one shared bitmask and
 * adds a checkbox for each entry, and every toggle updates that mask, stores it and passes it to
 * the SIP service. Nested preference screens open as dialogs, which get side margins and an up
 * button that dismisses them.
 */
package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.util.UiHelper;

import java.util.ArrayList;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tmedia_codec_id_t;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.impl.NgnSipService;
import org.norlevan.ngn.utils.MediaConfig;
import org.webrtc.PeerConnectionFactory;

public class ScreenSetting extends PreferenceBaseScreen{
	/**
	 * Passed to the base class along with the screen type.
	 */
	final static String TAG = ScreenSetting.class.getCanonicalName();
	
	public ScreenSetting(){
		super(BaseScreen.SCREEN_TYPE.SETTINGS_T, TAG);
		
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// The up arrow's tap arrives in onMenuItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new SettingsFragment()).commit();
    }
	
	/**
	 * A home tap finishes the activity, but the item is still passed to the superclass and its
	 * result is returned.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int id = item.getItemId();
	    switch (id) {
            case android.R.id.home:
                finish();
                break;
                
        }
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	/**
	 * One codec row. The audio and video lists keep these in the order they were added, and that
	 * order is also the position of the matching checkbox in its category.
	 */
	static class CodecItem {
		/**
		 * The codec's swigValue, used as a bit flag against codecMask.
		 */
		public final int codecId;
		public final String name;
		public final String summary;
		/**
		 * The starting checked state, set in setupCodecPreferences and kept in step by the change
		 * listeners.
		 */
		public boolean checked;
		/**
		 * When false, the checkbox is shown disabled. The constructor makes every item enabled and
		 * unchecked, and the add methods then override enabled.
		 */
		public boolean enabled;

		public CodecItem(int codecId, String name, String summary) {
			this.codecId = codecId;
			this.name = name;
			this.summary = summary;
			this.enabled = true;
			this.checked = false;
		}
	}
	
    /**
     * Builds and wires every preference of the settings screen. Each change is written to settings
     * as soon as it is accepted.
     */
    public static class SettingsFragment extends PreferenceFragment {
    	private SettingsStore settings;
    	private SettingsStore engineSettings;
    	/**
    	 * Holds both audio and video codec bits in one int, so both codec listeners read and write
    	 * the same value.
    	 */
    	private int codecMask;
    	private final ArrayList<CodecItem> videoCodecs = new ArrayList<CodecItem>();
    	private final ArrayList<CodecItem> audioCodecs = new ArrayList<CodecItem>();
    	/**
    	 * The side margin in pixels for the main list and for nested screen dialogs.
    	 */
    	private int horizontalPadding= 0;
    	
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Must run before the setup methods, because they look up preferences declared in this
            // XML by key.
            addPreferencesFromResource(R.xml.prefs_settings);
            // 16 dp converted to pixels; fragment onCreate runs before onCreateView, which reads
            // this value.
            horizontalPadding = UiHelper.dpToPxOfActivity(getActivity(), 16);
            
            // The cast requires a host activity of type PreferenceBaseScreen.
            settings = ((PreferenceBaseScreen)getActivity()).getCore().getConfigService();
            engineSettings = org.norlevan.ngn.services.impl.ConfigServiceImpl.getInstance();
            // With no stored mask, the default capability mask from MediaConfig is used.
            this.codecMask = settings.getIntOrDefault("MEDIA_CODECS.V1", MediaConfig.mediaCapabilities);
            
            // setupCodecs fills the lists that setupCodecPreferences reads, and it needs codecMask
            // already loaded, so the order of these calls matters.
            setupCodecs();
            setupCodecPreferences();
            setupCheckBoxes();
            setupListPreferences();
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        	View v =  super.onCreateView(inflater, container, savedInstanceState);
        	if(v != null){
        		ListView lv = (ListView) v.findViewById(android.R.id.list);
        	    // The cast assumes the list's layout params are MarginLayoutParams; any other type
        	    // throws ClassCastException.
        	    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
        	    mlp.setMargins(horizontalPadding, 0, horizontalPadding, 0);
        	}
        	
            return v;
        }
        
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            super.onPreferenceTreeClick(preferenceScreen, preference);
           
            if(preference instanceof PreferenceScreen){
            	styleScreenDialog((PreferenceScreen) preference);
            }
            
            return false;
        }
        
        /**
         * Sets the clickable flag on v and then, depth first, on every descendant view.
         */
        private void setTreeClickable(View v, boolean clickable) {
            v.setClickable(clickable);

            if (v instanceof ViewGroup) {
                final ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    setTreeClickable(g.getChildAt(i), clickable);
                }
            }
        }
        
        /**
         * Styles the dialog that a nested PreferenceScreen opens. It does nothing if getDialog
         * returns null.
         */
        private void styleScreenDialog(PreferenceScreen preferenceScreen){
        	final Dialog dialog = preferenceScreen.getDialog();
			if(dialog != null){
                
	            // Add a home button on the Action Bar of the prefs dialog to close it.
	            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
	            View homeBtn = dialog.findViewById(android.R.id.home);
	            // Returning here also skips the list margins below, so they are applied only when
	            // a home view exists.
	            if (homeBtn == null) {
	                return;
	            }
	            
	            // One dismiss listener is shared by whichever view below ends up taking the tap.
	            final OnClickListener dismissDialogClickListener = new OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    dialog.dismiss();
	                }
	            };   // end of 'final OnClickListener'
	            

	            // Add margin to the listview inside the preference screen dialog
				ListView lv =  (ListView) dialog.findViewById(android.R.id.list);
				// Same side margins as the main list in onCreateView.
				if(lv != null){
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lv.getLayoutParams();
					mlp.setMargins(horizontalPadding, 0, horizontalPadding, 0);
					
				}
	
	            // Find the container of the home button
	            // - it appears that "homeAsUp" action bars consist of a
	            // FrameLayout containing a LinearLayout
	            // - the home button may have a parent container
	            ViewGroup homeBtnContainer = (ViewGroup) homeBtn.getParent();
	            // FrameLayout parent: the click target moves up to the grandparent. Any other
	            // parent: the home button itself gets the listener.
	            if (homeBtnContainer instanceof FrameLayout) {
	                // Use the parent of the home button's container
	                ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
	                containerParent.setClickable(true);
	                containerParent.setOnClickListener(dismissDialogClickListener);
	                
	                // When the grandparent is a LinearLayout with its own parent, that outer view
	                // becomes the only clickable view in its tree. Without an outer parent, the
	                // listener goes on the FrameLayout.
	                if(containerParent instanceof LinearLayout){
	                	if(containerParent.getParent() != null){
	                		ViewGroup homeBtnParent = (ViewGroup) containerParent.getParent();
	                		//set the whole tree not clickable and then has only the designated widget clickable 
	                		setTreeClickable(homeBtnParent, false);
	                		homeBtnParent.setClickable(true);
	                		homeBtnParent.setOnClickListener(dismissDialogClickListener);
	                	}else{
		                	homeBtnContainer.setOnClickListener(dismissDialogClickListener);
	                	}
	                }else{
	                	homeBtnContainer.setOnClickListener(dismissDialogClickListener);
	                }
	            } else {
	                // Otherwise the home button itself closes the dialog
	                homeBtn.setOnClickListener(dismissDialogClickListener);
	            }
	        }
        }
 
        
        /**
         * Computes each codec's starting checked state from codecMask, then adds a checkbox for
         * every list entry to the AUDIO_CODEC or VIDEO_CODEC category.
         */
        private void setupCodecPreferences() {
        	// Update the checked status of the audio codecs; opus is always checked
        	final int audioCodecCount = audioCodecs.size();
        	for(int i=0; i< audioCodecCount; i++){
        		final int codecId = audioCodecs.get(i).codecId;
        		// A codec counts as enabled only if all its bits are set. For example, with mask 6
        		// (binary 110) and id 4, 6 & 4 = 4, so it is checked; with id 1, 6 & 1 = 0, so it
        		// is not. Opus is forced on whatever the mask says.
        		if((codecMask&codecId) == codecId || codecId == tmedia_codec_id_t.tmedia_codec_id_opus.swigValue())
        			audioCodecs.get(i).checked = true;
        		
        	}
        	
        	final int videoCodecCount = videoCodecs.size();
        	// Video has no forced entry; only the mask decides.
        	for(int i=0; i< videoCodecCount; i++){
        		final int codecId = videoCodecs.get(i).codecId;
        		//Video codec checking status 
	    		if((codecMask&codecId) == codecId)
	    			videoCodecs.get(i).checked = true;
        	}
        	
        	// Both categories must be declared in prefs_settings; otherwise these are null and
        	// addCodecPreference throws.
        	final PreferenceCategory audioCategory = (PreferenceCategory) findPreference("AUDIO_CODEC");
        	final PreferenceCategory videoCategory = (PreferenceCategory) findPreference("VIDEO_CODEC");
            // getOrder() is used as an index into audioCodecs, so checkbox order must match list
            // order.
            OnPreferenceChangeListener audioCodecChangeListener = new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = (Boolean)newValue;
					
					// The order of a preference is its index within its category
					CodecItem item = audioCodecs.get(preference.getOrder());
					item.checked = checked;
					if(checked){
						// Setting ORs the id in and clearing ANDs its complement. For example,
						// mask 6 with id 4 unchecked gives 6 & ~4 = 2.
						codecMask |= item.codecId;
					}else{
						codecMask &= ~item.codecId;
					}
					
					// The whole mask is saved under the same key that onCreate reads, and then
					// pushed to the running SIP service so the change applies without a restart.
					settings.putInt("MEDIA_CODECS.V1", codecMask, true);
					((NgnSipService) AppEngine.getInstance().getSipService()).setCodecs(codecMask);
					
					return true;
				}
			};
            OnPreferenceChangeListener videoCodecChangeListener = new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean checked = (Boolean)newValue;
					
					CodecItem item = videoCodecs.get(preference.getOrder());
					item.checked = checked;
					if(checked){
						codecMask |= item.codecId;
					}else{
						codecMask &= ~item.codecId;
					}
					
					settings.putInt("MEDIA_CODECS.V1", codecMask, true);
					((NgnSipService) AppEngine.getInstance().getSipService()).setCodecs(codecMask);
					
					return true;
				}
			};
            
            // Each checkbox is keyed and titled by the codec name, with no on or off summaries.
            for (CodecItem item : audioCodecs){
            	 addCodecPreference(audioCategory, item.name, item.name, item.summary, null, null, item.checked, audioCodecChangeListener, item.enabled);
            }
            
            for (CodecItem item : videoCodecs){
            	 addCodecPreference(videoCategory, item.name, item.name, item.summary, null, null, item.checked, videoCodecChangeListener, item.enabled);
            }
		}
        
        /**
         * Creates a checkbox with the custom row layout, adds it to group and returns it. Its key
         * is used both as the preference key and to look up its stored boolean.
         */
        private CheckBoxPreference addCodecPreference(PreferenceGroup group, String key,
                String title, String summary, String summaryOn,
                String summaryOff, boolean defaultValue, OnPreferenceChangeListener listener, boolean checkBoxEnabled) {
        	CheckBoxPreference preference = new CheckBoxPreference(getActivity());
        	preference.setLayoutResource(R.layout.setting_checkbox);
            
        	if(key != null)
        		preference.setKey(key);
        	
            if (title != null) {
                preference.setTitle(title);
            } else {
            	// With a null title the key is shown instead.
            	preference.setTitle(key);
            }
            if (summary != null) {
            	preference.setSummary(summary);
            }
            if (summaryOn != null) {
            	preference.setSummaryOn(summaryOn);
            }
            if (summaryOff != null) {
            	preference.setSummaryOff(summaryOff);
            }
            // A boolean stored under the key, here the codec name, wins over defaultValue. Only
            // when none is stored does the computed CodecItem.checked show.
            preference.setChecked(this.settings.getBooleanOrDefault(key, defaultValue));
            group.addPreference(preference);
            if(listener != null){
            	preference.setOnPreferenceChangeListener(listener);
            }
            
            // A disabled checkbox shows its state but cannot be toggled.
            if(checkBoxEnabled == false)
            	preference.setEnabled(false);
            
            return preference;
        }

		/**
		 * Sets four checkboxes from stored booleans, with HIDE_NOTIFICATION_CONTENT defaulting to
		 * false and the rest to true. A shared listener saves each toggle under that preference's
		 * own key.
		 */
		private void setupCheckBoxes() {
			//HIDE_NOTIFICATION_CONTENT
			final OnPreferenceChangeListener boolChangeListener = new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean value = (Boolean)newValue;
					
					settings.putBoolean(preference.getKey(), value, true);
					
					return true;
				}
			};
			
			// Each key must exist in prefs_settings; findPreference returns null otherwise and the
			// next call throws.
			CheckBoxPreference hideNotiCB = (CheckBoxPreference) findPreference("HIDE_NOTIFICATION_CONTENT");
			hideNotiCB.setChecked(settings.getBooleanOrDefault("HIDE_NOTIFICATION_CONTENT", false));
			hideNotiCB.setOnPreferenceChangeListener(boolChangeListener);
			
			//CLICK_TO_SEND_MESSAGE
			CheckBoxPreference clickToSendMsgCB = (CheckBoxPreference) findPreference("CLICK_TO_SEND_MESSAGE");
			clickToSendMsgCB.setChecked(settings.getBooleanOrDefault("CLICK_TO_SEND_MESSAGE", true));
			clickToSendMsgCB.setOnPreferenceChangeListener(boolChangeListener);
			
			//PLAY_TONE
			CheckBoxPreference playToneCB = (CheckBoxPreference) findPreference("PLAY_TONE");
			playToneCB.setChecked(settings.getBooleanOrDefault("PLAY_TONE", true));
			playToneCB.setOnPreferenceChangeListener(boolChangeListener);
			
			//VIBRATE_DEVICE
			CheckBoxPreference vibrateCB = (CheckBoxPreference) findPreference("VIBRATE_DEVICE");
			vibrateCB.setChecked(settings.getBooleanOrDefault("VIBRATE_DEVICE", true));
			vibrateCB.setOnPreferenceChangeListener(boolChangeListener);
		}

		/**
		 * Wires the numeric list and text preferences and the log level list. Each one shows its
		 * stored value and saves changes under its own key.
		 */
		private void setupListPreferences() {
			//QOS_VIDEOSIZE_P2P
			final OnPreferenceChangeListener intChangeListener = new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// ListPreference values are strings, so every entry value of these lists must
					// parse as an int or this throws NumberFormatException.
					Integer value = Integer.parseInt((String) newValue);
					
					settings.putInt(preference.getKey(), value, true);
					
					return true;
				}
			};
			ListPreference qosVSizeLP = (ListPreference) findPreference("QOS_VIDEOSIZE_P2P");
			qosVSizeLP.setOnPreferenceChangeListener(intChangeListener);
			// The stored int goes back to a string, for example 2 to "2", and the list shows it as
			// selected only if "2" is one of its entry values.
			qosVSizeLP.setValue(String.valueOf(settings.getIntOrDefault("QOS_VIDEOSIZE_P2P", 2)));
			
			//QOS_CAMERA_FPS
			ListPreference cameraFpsLP = (ListPreference) findPreference("QOS_CAMERA_FPS");
			cameraFpsLP.setOnPreferenceChangeListener(intChangeListener);
			cameraFpsLP.setValue(String.valueOf(settings.getIntOrDefault("QOS_CAMERA_FPS", 25)));
			
			//MEETING_LAYOUT_STYLE
			ListPreference meetingStyleLP = (ListPreference) findPreference("MEETING_LAYOUT_STYLE");
			meetingStyleLP.setOnPreferenceChangeListener(intChangeListener);
			meetingStyleLP.setValue(String.valueOf(settings.getIntOrDefault("MEETING_LAYOUT_STYLE", 1)));
			
			//==================Text preferences==================
			final OnPreferenceChangeListener textChangeListener = new OnPreferenceChangeListener() {
				// Accepts only non-empty text that parses as an int. Returning false rejects the
				// edit, so the field keeps its previous value.
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if(!TextUtils.isEmpty((String)newValue)){
						try{
							// Input is digits only, but a value too large for an int, such as
							// "99999999999", still throws here, is caught and is rejected.
							Integer value = Integer.parseInt((String) newValue);
							
							settings.putInt(preference.getKey(), value, true);
						}catch(Exception ex){
							ex.printStackTrace();
							return false;
						}
						
						return true;
					}
					
					return false;
				}
			};
			
			//MISC_INCOMING_DATA_TIMEOUT
			EditTextPreference dataTimeoutText = (EditTextPreference) findPreference("MISC_INCOMING_DATA_TIMEOUT");
			dataTimeoutText.setOnPreferenceChangeListener(textChangeListener);
			dataTimeoutText.setText(String.valueOf(settings.getIntOrDefault("MISC_INCOMING_DATA_TIMEOUT", 7)));
			// Shows the stored number with an "s" suffix, for example the default 7 becomes "7s".
			// The listener does not update this summary.
			dataTimeoutText.setSummary(dataTimeoutText.getText()+"s");
			EditText editText = dataTimeoutText.getEditText();
			// Limits the keyboard and input to digits.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			UiHelper.moveCursorToEnd(editText);
			
			//MISC_UNREGISTER_AFTER_SCREEN_OFF
			EditTextPreference unregisterText = (EditTextPreference) findPreference("MISC_UNREGISTER_AFTER_SCREEN_OFF");
			unregisterText.setOnPreferenceChangeListener(textChangeListener);
			unregisterText.setText(String.valueOf(settings.getIntOrDefault("MISC_UNREGISTER_AFTER_SCREEN_OFF", 30)));
			editText = unregisterText.getEditText();
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			UiHelper.moveCursorToEnd(editText);
			
			
			//MISC_LOG_LEVEL
			final String[] logLevelStrings = getResources().getStringArray(R.array.misc_log_levels);
			final ListPreference logLevelLP = (ListPreference) findPreference("MISC_LOG_LEVEL");
			logLevelLP.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Unlike the other lists, the log level is stored and compared as a string.
					final String value = (String)newValue;

					// Turning logging on from level 0 requires the secret key
					if(settings.getStringOrDefault("MISC_LOG_LEVEL", "0").equals("0") && !value.equals("0")){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.input_password);
						
						final EditText text = new EditText(getActivity());
						text.setInputType(InputType.TYPE_CLASS_TEXT 
				                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						
						builder.setView( text);
										
					    builder.setPositiveButton(R.string.string_done, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	// Empty input returns without a change or a toast; the button
					        	// still closes the dialog.
					        	if (TextUtils.isEmpty(text.getText())) {
					        		return;
								}

					        	String encryptedText = text.getText().toString();
					        	// Only input equal to this fixed string applies the level; any
					        	// other input shows the wrong-key toast.
					        	if(encryptedText.equals("LOG_LEVEL_SECRET_KEY")){
					        		settings.putString(preference.getKey(), value, true);
									// Applies the level to the WebRTC library straight away, as
									// well as storing it.
									PeerConnectionFactory.setLogLevels(Integer.valueOf(value));
									
									((ListPreference) preference).setSummary(logLevelStrings[Integer.parseInt(value)]);
									((ListPreference) preference).setValue(value);
					        	}else{
					        		UiHelper.showToastById(getActivity(), R.string.wrong_secret_key, 0);
					        	}
					        }
					      });
					      builder.setNegativeButton(R.string.string_cancel, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.cancel();
					        }
					      });
					      builder.show();

						// False keeps the list at its old value for now. It moves only when the
						// dialog's positive handler calls setValue.
						return false;
					}else{
						settings.putString(preference.getKey(), value, true);
						PeerConnectionFactory.setLogLevels(Integer.valueOf(value));
						
						((ListPreference) preference).setSummary(logLevelStrings[Integer.parseInt(value)]);
						return true;
					}
				}
			});
			
			// Every time this screen is created, the stored level is applied to the WebRTC
			// library, so its logging matches the setting.
			String value = settings.getStringOrDefault("MISC_LOG_LEVEL", "0");
			PeerConnectionFactory.setLogLevels(Integer.valueOf(value));
			
			logLevelLP.setValue(value);
			logLevelLP.setSummary(logLevelStrings[Integer.parseInt(value)]);
		}
        
        /**
         * Order of addition fixes each codec's list index and checkbox position. OPUS and the vp9
         * id are added with disabled checkboxes and an uneditable summary; H265 and H264 stay
         * editable.
         */
        private void setupCodecs() {
        	addAudioCodec(tmedia_codec_id_t.tmedia_codec_id_opus, "OPUS", getString(R.string.option_uneditable), false);
        	addVideoCodec(tmedia_codec_id_t.tmedia_codec_id_h265_bp, "H265", null, true);
    		addVideoCodec(tmedia_codec_id_t.tmedia_codec_id_h264_bp, "H264", null, true);
    		addVideoCodec(tmedia_codec_id_t.tmedia_codec_id_vp9, "SFDVPro", getString(R.string.option_uneditable), false);
        }
        
        /**
         * Adds the codec only when the SIP stack reports it supported. Skipped codecs leave no
         * gap, so indices stay contiguous.
         */
        private void addVideoCodec(tmedia_codec_id_t codecIdEnum, final String codecName, String summary, boolean checkBoxEnabled) {
            if (SipStack.isCodecSupported(codecIdEnum)) {
                CodecItem cp = new CodecItem(codecIdEnum.swigValue(), codecName, summary);
                cp.enabled = checkBoxEnabled;
                this.videoCodecs.add(cp);
            }
        }

        private void addAudioCodec(tmedia_codec_id_t codecIdEnum, final String codecName, String summary, boolean checkBoxEnabled) {
        	Log.e("mycodec", "@addAudioCodec " + codecName +  ", codec="+codecIdEnum.name() + ", " + summary + ", " + checkBoxEnabled);
            // Opus is added even when the stack does not report it as supported.
            if (SipStack.isCodecSupported(codecIdEnum) || codecIdEnum == tmedia_codec_id_t.tmedia_codec_id_opus) {
                CodecItem cp = new CodecItem(codecIdEnum.swigValue(), codecName, summary);
                cp.enabled = checkBoxEnabled;
                
                this.audioCodecs.add(cp);
            }
        }
            
    }


}
