/*
 * Launcher entry activity that decides which screen opens first. It routes to the splash screen
 * while the engine or SIP registration is not ready, and otherwise to the home screen or to a
 * screen chosen by the numeric "action" extra in handleAction. onCreate and onNewIntent both turn
 * ACTION_CALL intents into action 17 with a "uri" extra. Both also pass each intent to
 * handleSendIntent and handleFileShare, which store shared text or file URIs in preference files.
 * The shared text is kept in shareMessage so onActivityResult can attach it to the chat it opens,
 * and onResume and onPause set the app-wide foreground flag that handleAction checks for call
 * sessions.
 */
package com.pelnerio.norlevan;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.messaging.ChatEngine;
import com.pelnerio.norlevan.messaging.IMFloatingService;
import com.pelnerio.norlevan.screen.BaseScreen;
import com.pelnerio.norlevan.screen.ScreenChat;
import com.pelnerio.norlevan.screen.ScreenGroupInfo;
import com.pelnerio.norlevan.screen.ScreenHome;
import com.pelnerio.norlevan.screen.ScreenSplash;
import com.pelnerio.norlevan.call.CallManager;
import com.pelnerio.norlevan.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.norlevan.ngn.model.NgnMeetingGroup;
import org.norlevan.ngn.sip.MeetingSession;
import org.norlevan.ngn.utils.DebugLog;
import org.norlevan.ngn.utils.secure.PreferenceBuilder;

public class Main extends Activity {

	/**
	 * Read once, when the activity instance is constructed.
	 */
	private AppEngine engine = AppEngine.getInstance();
	/**
	 * Changed only by text/plain ACTION_SEND intents, and set to null when such an intent has no
	 * EXTRA_TEXT; otherwise it carries over to later intents.
	 */
	private String shareMessage;
    
    /**
     * Set to true once onCreate gets past the early returns for a non-root launch, and never reset
     * here.
     */
    public static boolean started; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
		LogUtils.logError("MAIN onCreate");
		DebugLog.logSip("MAIN onCreate isTaskRoot() ? " + isTaskRoot());
		
		// launched again from the launcher while the task already exists
		if (!isTaskRoot()) {
			Intent intent = getIntent();
			String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				
				// Action 4 goes straight to handleAction, which starts the home screen, and
				// onCreate returns before the layout is set or shared content is stored.
				if (intent.getIntExtra("action", 0) == 4) {
					Bundle extras = intent.getExtras();
					handleAction(extras);
					return;
				}

				handleSendIntent(intent);
				handleFileShare(intent);
	
					
				// A pending call session takes priority: its screen is reopened and onCreate
				// returns without setting started or the layout.
				MeetingSession session = MeetingSession.findPendingSession();
				if (session != null) {
					CallManager.openSessionScreen(this, session.getId(), session.hasRemoteUri());
					return;
				} else {
					DebugLog.logSip("MAIN onCreate in checking launcher signal!");
				}
			}
		}		

		
		started = true;
		
		setContentView(R.layout.main);

		// A shortcut is created only when the feature is enabled and hasShortcut finds neither the
		// stored marker nor a launcher entry.
		if (AppConfig.isFeatureEnabled() && !this.hasShortcut()) {
			this.createShortcut();
		}

		LogUtils.logError(
				"MAIN onCreate with action = " + getIntent().getAction());
        Intent intent = getIntent();
        // When a saved-state bundle is present it is used instead of the intent's extras.
        Bundle extras = savedInstanceState;
        if (extras == null) {
        	extras = intent.getExtras();
        }

        if (Intent.ACTION_CALL.equals(getIntent().getAction())) {
        	if (extras == null) {
        		extras = new Bundle();
        	}
        	// Action 17 has no case in handleAction, so it reaches the default branch, which opens
        	// the splash screen with this bundle and its "uri".
        	extras.putInt("action", 17);
        	
        	String data1 = intent.getDataString();
        	
        	String data2 = intent.getData().toString();
        	LogUtils.logError("MAIN onCreate data1 = " + data1 + ", data2=" + data2);
        	
        	
            // getDataString gives the full data URI as text, and that text is what is stored under
            // "uri".
            extras.putString("uri", data1);
            LogUtils.logError("MAIN onCreate with ACTION_CALL, uri="+intent.getStringExtra("uri"));
        } 
        
        handleSendIntent(intent);
		
		handleFileShare(intent);
	
		// Both conditions must hold before an action or the home screen is opened; otherwise the
		// splash screen is started with the same extras.
		if (AppEngine.getInstance().isStarted() && AppEngine.getInstance().getSipService().isRegistered()) {
			if (extras != null) {
				
				int action = extras.getInt("action", 0);
				
				// A missing or zero action means a plain launch, which goes home with the extras
				// attached.
				if (action != 0) {

					LogUtils.logError(
							"MAIN #2 has EXTRA, need to handle now");
					handleAction(extras);

					return;
				}

				LogUtils.logError(
						"MAIN #3 no special action, go home now");
				startScreen(extras, ScreenHome.class);

				return;
			}

			LogUtils.logError(
					"MAIN #4 no extra data, go home now");

			extras = getIntent().getExtras();
			startScreen(extras, ScreenHome.class);

			return;
		}

		LogUtils.logError(
				"MAIN #1 engine/sip not ready, go splash now");
		startScreen(extras, ScreenSplash.class);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.logError("MAIN SCREEN onNewIntent...");
		DebugLog.logSip("MAIN SCREEN onNewIntent...");
		
		Bundle extras = intent.getExtras();
		
		if (extras != null) {
			// The extras are copied into a new Bundle, so adding action and uri leaves the
			// incoming intent's extras unchanged. Every intent with extras reaches handleAction,
			// and one whose action is absent or 0 hits the default branch and reopens the splash
			// screen.
			Bundle bundle = new Bundle(extras);
			
			if (Intent.ACTION_CALL.equals(intent.getAction())) {
				
				bundle.putInt("action", 17);
	            
	            String data1 = intent.getDataString();
	        	String data2 = intent.getData().toString();
	        	
	            bundle.putString("uri", data1);
	        	LogUtils.logError("MAIN onCreate data1 = " + data1 + ", data2=" + data2);
	            LogUtils.logError("MAIN onNewIntent with ACTION_CALL, uri="+intent.getStringExtra("uri"));
	        } 
			
			handleAction(bundle);
		}
        
		handleSendIntent(intent);
		
		handleFileShare(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every result, not only for request 13.
		engine.cancelAllNotifications();

		// For request 13, a chat id with no selected contacts only sets the group flag from
		// ChatEngine.isConferenceId. One contact is sent as a single partner id string, and two or
		// more as a string list under the same key.
		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<String> selectedContacts = data.getExtras().getStringArrayList("selected_contacts");
				String groupId = data.getExtras().getString("chatId", null);
				
				Intent chatIntent = new Intent(this, ScreenChat.class);
				if (groupId != null && (selectedContacts == null || selectedContacts.size() == 0)) {
					
					chatIntent.putExtra("chat.isgroupchat", ChatEngine.isConferenceId(groupId));
					
				} else if (selectedContacts != null && selectedContacts.size() == 1) {
					chatIntent.putExtra("chat.partnerid", selectedContacts.get(0));
				} else if (selectedContacts != null && selectedContacts.size() > 1) {
					chatIntent.putExtra("chat.partnerid", selectedContacts);
				}
				// This is null when this instance has not received a text share.
				chatIntent.putExtra("chat.sharemessage", shareMessage);
				startActivity(chatIntent);
			}
		}
	}
	
	@Override
	protected void onPause() {
		// The flag that handleAction case 2 reads follows only this activity's pause and resume.
		NorleVan.markBackground();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		NorleVan.markForeground();
		LogUtils.logError("MAIN onResume");
		// A running floating chat service is stopped whenever this activity comes back to the
		// front.
		if (AppEngine.isServiceRunning(IMFloatingService.class)) {
			IMFloatingService.stop();
		}
    }

	private void handleAction(Bundle extras) {
		LogUtils.logError(
				"MAIN SCREEN handleAction: " + extras.getInt("action"));
		DebugLog.logSip(
				"MAIN SCREEN handleAction: " + extras.getInt("action"));
		
		// true when the action already opened its own screen, so home is not started
		boolean staySplash = false;

		// A missing action reads as 0, which has no case and ends on the splash screen.
		int action = extras.getInt("action", 0);
		
		switch (action) {
			// For a call session, the id is looked up, falling back to the active session. In the
			// foreground it is opened directly; in the background, home is started in a new task
			// carrying the resolved id, and staySplash then blocks a second home start. With no
			// session, the notification is refreshed and home still starts; an id of 0 skips all
			// of this and goes home too.
			case 2: {
                long id = extras.getLong("session-id", 0);
                if (id > 0) {
                    MeetingSession simSession = MeetingSession.findSession(id);
                    if (simSession == null) {
                        simSession = CallManager.getActiveSession();
                    }
                    if (simSession != null) {
                        if (NorleVan.isForeground()) {
                            CallManager.openSession(this, simSession.getId());
                        } else {
                            extras.putLong("session-id", simSession.getId());
                            BaseScreen.startScreenNewTask(this.getBaseContext(), ScreenHome.class, extras);
                        }
                        staySplash = true;
                    } else {
                        engine.refreshCallNotification();
                    }
                }
                break;
			}
			// Opens the chat with remote_party, then starts home without extras, and returns so
			// the shared home start below does not run again.
			case 5: {
				String remoteParty = extras.getString("remote_party");
				Intent intent = new Intent(this, ScreenChat.class);
				intent.putExtra("chat.partnerid", remoteParty);
				startActivity(intent);
				
				startScreen(null, ScreenHome.class);
				return;
			}
			case 4:
			case 8:
			case 9:
			case 11:
			case 12:
			case 14:
			  {
				staySplash = false;
				
				// will call startScreen(ScreenHome)
				break;
			}
			
			// staySplash is set before the lookup, so when no group matches jid nothing is started
			// at all.
			case 15: {
				staySplash = true;
				String jid = extras.getString("jid");
				NgnMeetingGroup meeting = AppEngine.getInstance().getHistoryManager().findGroup(jid);
				if (meeting != null) {
					Intent intent = new Intent(this, ScreenGroupInfo.class);
					intent.putExtra("meeting", meeting);
					startActivity(intent);
				}
				break;
			}
			
			// Any unlisted action, including 0 and the 17 set for ACTION_CALL, restarts the splash
			// screen with the extras.
			default:
				startScreen(extras, ScreenSplash.class);
				return;
		}
		
		if (!staySplash) {
			startScreen(extras, ScreenHome.class);
		}
	}
    
	/**
	 * Only text/plain ACTION_SEND is kept. A non-empty subject is prefixed, e.g. subject "News"
	 * and text "link" give "News - link". The result goes to "norlevan.webshare" under "content" and
	 * stays in shareMessage for onActivityResult.
	 */
	private void handleSendIntent(Intent intent) {
		String action = intent.getAction();
	    String type = intent.getType();
	    if (Intent.ACTION_SEND.equals(action) && type != null) {
	        if ("text/plain".equals(type)) {
	        	this.shareMessage = intent.getStringExtra(Intent.EXTRA_TEXT);
	            if (this.shareMessage != null) {
	            	String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
	            	if (!TextUtils.isEmpty(subject)) {
	            		shareMessage = subject + " - " + shareMessage;
	            	}
	            	PreferenceBuilder.PreferenceEditor editor = new PreferenceBuilder(this, "norlevan.webshare").edit();
	            	editor.putString("content", shareMessage);
	               	editor.commit();
	            }
	        } 
	    } 
	}
	
	/**
	 * For any ACTION_SEND, the string form of the EXTRA_STREAM value is saved to
	 * "norlevan.fileshare" under "content". Nothing is written when that extra is absent or its
	 * string is empty.
	 */
	private void handleFileShare(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
		    Bundle extras = intent.getExtras();
		    if (extras == null) {
		    	return;
		    }
		    Set<String> keys = extras.keySet();
		    Iterator<String> iterator = keys.iterator();
		    String shareFileUri = "";
		    while(iterator.hasNext()) {
		    	String key = iterator.next();
		    	if (key.equals("android.intent.extra.STREAM")) {
		    		// The stored value's toString is what gets saved, so a missing value would
		    		// throw here rather than be skipped.
		    		shareFileUri = extras.get(key).toString();
		    	}
		    }
		    
		    if (!TextUtils.isEmpty(shareFileUri)) {
		    	PreferenceBuilder.PreferenceEditor editor = new PreferenceBuilder(this, "norlevan.fileshare").edit();
           		editor.putString("content", shareFileUri);
           		editor.commit();
		    }
		}
	}

	private void startScreen(Bundle bundle, Class<?> cls) {
		Intent intent = null;
		
	    if (bundle == null) {
	        intent = new Intent(this, cls);
	    }
	    else {
	        intent = new Intent(this, cls);
	        // Exceptions from putExtras are swallowed, so the screen still starts, just without
	        // the extras.
	        try {
	            intent.putExtras(bundle);
	        } catch (Exception e) { }
	    }
	    
	    // setFlags replaces any flags already on the intent; CLEAR_TOP finishes the activities
	    // above an existing instance of cls instead of stacking a new one.
	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    startActivity(intent);
	}
	
	private void createShortcut() {
		Intent launchIntent = new Intent(this, getClass());
		launchIntent.setAction("android.intent.action.MAIN");
	    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	    // duplicate=false asks the launcher not to add a second icon with the same name.
	    intent.putExtra("duplicate", false); 
	    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name)); 
	    Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
	    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
	    sendBroadcast(intent);
	    
	    // The stored marker lets later hasShortcut calls return at once, without scanning
	    // processes or querying the launcher.
	    AppEngine.getDefaultConfigService().putBoolean("GENERAL_SHORTCUT", true, true);
	}
	
	private boolean hasShortcut() {
		boolean isInstalled = false;
		if (AppEngine.getDefaultConfigService().getBooleanOrDefault("GENERAL_SHORTCUT", false)) {
			isInstalled = true;
			return isInstalled;
		}
		
		String AUTHORITY = null;

		// find the launcher's package in the process list to build its settings authority
		Process process = null;
		BufferedReader in = null;
		try {

			// Only the first process line containing "launcher" is used, and its last
			// space-separated token becomes the package. For example, a line ending in "
			// com.example.launcher" gives the authority "com.example.launcher.settings".
			process = Runtime.getRuntime().exec("ps");
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;

			while ((line = in.readLine()) != null) {

				if (line.indexOf("launcher") == -1) {
					continue;
				}

				int index = line.lastIndexOf(' ');
				if (index >= 0) {
					AUTHORITY = line.substring(index + 1) + ".settings";
				}
				break;
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			if (process != null) {
				process.destroy();
			}
		}

		// When no launcher process is found, a default authority is chosen by SDK level.
		if (AUTHORITY == null) {
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				AUTHORITY = "com.android.launcher2.settings";
			} else {
				AUTHORITY = "com.android.launcher.settings";
			}
		}

		Uri uri = Uri.parse("content://" + AUTHORITY + "/favorites?notify=true");

		try {
			// Any row whose title equals the app name counts as installed. A failing query is
			// caught and leaves the result false.
			Cursor cursor = getContentResolver().query(uri, new String[] { "title", "iconResource" }, "title=?", new String[] { getString(R.string.app_name) }, null);
			if (cursor != null && cursor.getCount() > 0) {
				isInstalled = true;
			} else {
				isInstalled = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isInstalled;
	}

	
    public static String lastSavedValue = "";
    public static int lastSavedCode;
    
    /**
     * Both static fields are overwritten on each call, so only the latest state and code are kept.
     */
    public static void saveState(String stateValue, int retCode) {
    	lastSavedValue = stateValue;
    	lastSavedCode = retCode;
    	Log.e("myscreen", "SAVE: "+stateValue + ", " + retCode);
    }
	
}
