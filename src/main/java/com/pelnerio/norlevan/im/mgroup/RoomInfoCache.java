/*
 * Process-wide cache of room subjects, room notices and a boolean flag per room, each kept in a
 * plain HashMap keyed by room id string. Notices come either from setNotice or from fetchRoomInfo,
 * which queries XMPP service discovery and caches its results. getNoticeOrFetch uses the cached
 * value and falls back to a query on request.
 */
package com.pelnerio.norlevan.im.mgroup;

import android.text.TextUtils;

import com.pelnerio.norlevan.messaging.IMService;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.PacketUtil;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.norlevan.ngn.utils.DebugLog;

public class RoomInfoCache {

	private static RoomInfoCache instance;
	private static final Object instanceLock = new Object();
	
	/**
	 * Written only by fetchRoomInfo and never read in this class.
	 */
	private Map<String, String> subjects = new HashMap<>(); // key: roomId, value: server room name
	private Map<String, String> notices = new HashMap<>();   // key: roomId, value: room description
	private Map<String, Boolean> booleanFlags = new HashMap<> ();
																				 
	public static RoomInfoCache getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new RoomInfoCache();
				}
			}
		}
		
		return instance;
	}
	
	private RoomInfoCache () {
		
	}
	
	public boolean getFlag(String roomId) {
		// A missing flag is stored as false, so the first read also creates the entry.
		if (booleanFlags.get(roomId) == null)
			booleanFlags.put(roomId, false);
		return booleanFlags.get(roomId).booleanValue();
	}
	
	public void setFlag(String roomId, boolean flag) {
		booleanFlags.put(roomId, flag);
	}
	
	public String getNoticeOrFetch(String roomId, boolean fetch) {
		// try to load notice for this room
		String note = notices.get(roomId);
		// A query runs only when fetch is true and the cached notice is null or empty.
		// fetchRoomInfo caches under jid.toString(), so the lookup below finds it only if that
		// string equals roomId.
		if (fetch && TextUtils.isEmpty(note)) {
			try {
				fetchRoomInfo(JidCreate.from(roomId));
			} catch (XmppStringprepException e) {
				// An unparsable room id is logged, and the cached value, possibly null, is
				// returned.
				e.printStackTrace();
			}
		}
		
		return notices.get(roomId);
	}
	
	public String getNotice(String roomId) {
		return getNoticeOrFetch(roomId, false);
	}
	
	public void setNotice(String roomId, String notice) {		
		notices.put(roomId, notice);
	}
	
	public Map<String, String> fetchRoomInfo(Jid jid) {
		// The map always has both keys, defaulting to "". Without an authenticated connection it
		// is returned with no query.
		Map<String, String> result = new HashMap<>();
		result.put("subject", "");
		result.put("notice", "");
		
		if (IMService.getConnection() == null) {
			DebugLog.logGroupChat("RIM @getNoticeAndSubject connection is NULL when get room info");
		    return result;
		}

		if (!IMService.getConnection().isAuthenticated())
			return result;

		ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager
				.getInstanceFor(IMService.getConnection());
		try {
			DiscoverInfo discoverInfo = serviceDiscoveryManager.discoverInfo(jid);
			
			// When there are several identities or description values, the last non-empty one
			// wins.
			for (DiscoverInfo.Identity identity : discoverInfo.getIdentities("conference", "text")) {
				// Multi User Chat
				if (!TextUtils.isEmpty(identity.getName())) {
					result.put("subject", identity.getName());
				}
			}
			
			DataForm form = (DataForm) PacketUtil.extensionElementFrom(discoverInfo.getExtensions(), "x",
					"jabber:x:data");
			if (form != null) {
				FormField formField = form.getField("muc#roominfo_description");
				if (formField != null) {
					for (String s : formField.getValues()) {
						if (!TextUtils.isEmpty(s)) {
							result.put("notice", s);
						}
					}
				}
			}
			
			// A room with no description caches "", so getNoticeOrFetch will query it again next
			// time.
			subjects.put(jid.toString(), result.get("subject")); 
			notices.put(jid.toString(), result.get("notice"));
			
		} catch (Exception e) {
			// A failed query leaves both caches unchanged. result may still hold a subject found
			// before the failure.
			e.printStackTrace();
		}

		return result;
	}
	
}
