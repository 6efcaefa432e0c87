/*
 * Tests the engine services as they work together for one account. The account helper switches the
 * active settings profile and writes the identity, and the history, settings and SIP services then
 * act on that account. The tests cover history that is stored and read back for each account
 * separately, settings that are kept apart between accounts, and registration events that are
 * broadcast and survive a parcel round trip.
 */
package org.norlevan.ngn.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norlevan.ngn.events.NgnEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventArgs;
import org.norlevan.ngn.events.NgnRegistrationEventTypes;
import org.norlevan.ngn.media.NgnMediaType;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.services.HistoryService;
import org.norlevan.ngn.services.SettingsStore;
import org.norlevan.ngn.services.SipService;
import org.norlevan.wifi.NgnApplication;
import org.norlevan.wifi.NgnEngine;
import org.robolectric.RobolectricTestRunner;

/** The engine's services as the app joins them: history store, per-account settings, SIP registration events. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	/**
	 * Makes impi@sip the active profile, writes the identity and realm, and commits the values
	 * before returning the store.
	 */
	private static SettingsStore account(String impi) {
		SettingsStore s = NgnEngine.getInstance().setConfigProfile(impi + "@sip");
		s.putString("IDENTITY_IMPI", impi);
		s.putString("NETWORK_REALM", "sip");
		s.commit();
		return s;
	}

	@Test
	public void historyEventsAreStoredAndLoadedBackPerAccount() {
		account("2001");
		HistoryService history = NgnEngine.getInstance().getHistoryService();
		history.load(); // loads this account's store, as the engine start does
		NgnHistoryEvent call = new NgnHistoryEvent(NgnMediaType.AudioVideo, "2002");
		call.setDisplayName("Bob");
		call.setStatus(NgnHistoryEvent.StatusType.Missed);
		NgnHistorySMSEvent chat = new NgnHistorySMSEvent("2003", NgnHistoryEvent.StatusType.Sent);
		chat.setContent("hello");
		chat.setUniqueId("m1");
		chat.setSender("2001");
		// addEvent returns true once the event is stored.
		assertTrue(history.addEvent(call));
		assertTrue(history.addEvent(chat));

		history.stop(); // drops what is in memory
		assertTrue(history.load()); // and reads it back from SQLite
		List<NgnHistoryEvent> calls = HistoryServiceImpl.flattenEvents(history.getCallHistory());
		assertEquals(1, calls.size());
		assertEquals("2002", calls.get(0).getRemoteParty());
		assertEquals("Bob", calls.get(0).getDisplayName());
		assertEquals(NgnMediaType.AudioVideo, calls.get(0).getMediaType());
		assertEquals(NgnHistoryEvent.StatusType.Missed, calls.get(0).getStatus());
		// The start time comes back unchanged from SQLite.
		assertEquals(call.getStartTime(), calls.get(0).getStartTime());
		List<NgnHistoryEvent> chats = history.getChatHistory().get("2003");
		NgnHistorySMSEvent back = (NgnHistorySMSEvent) chats.get(chats.size() - 1); // after the date placeholder
		assertEquals("hello", back.getContent());
		assertEquals(NgnHistoryEvent.StatusType.Sent, back.getStatus());

		// Switching to another account and loading gives an empty call history, because each
		// account has its own store.
		account("2009"); // another account: its own store
		assertTrue(history.load());
		assertEquals(0, history.getCallHistory().size());
	}

	@Test
	public void settingsAreKeptPerAccount() {
		SettingsStore a = account("3001");
		a.putString("CHAT_SERVER", "chat.a", true);
		// The account key is impi@realm.
		assertEquals("3001@sip", a.getAccountKey());
		SettingsStore b = account("3002");
		// Account b does not see the value that was written for a.
		assertEquals("", b.getStringOrDefault("CHAT_SERVER", ""));
		// The config service follows the profile that was set last.
		assertEquals("3002@sip", NgnEngine.getInstance().getConfigService().getAccountKey());
		account("3001");
		assertEquals("chat.a", NgnEngine.getInstance().getConfigService().getStringOrDefault("CHAT_SERVER", ""));
		assertEquals("", NgnEngine.getDefaultConfigService().getStringOrDefault("CHAT_SERVER", "")); // not global
		assertEquals("3001@sip", new ConfigServiceImpl(null).getAccountKey()); // a new process opens the profile used last
	}

	@Test
	public void sipRegistrationEventReachesAReceiverWithItsArgs() {
		account("4001");
		final List<Intent> got = new ArrayList<>();
		NgnApplication.getContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT));
		SipService sip = NgnEngine.getInstance().getSipService();
		sip.register();
		long end = System.currentTimeMillis() + 5000;
		// Broadcasts are delivered on the main looper, so the loop runs it until two intents
		// arrive or 5 s pass.
		while (got.size() < 2 && System.currentTimeMillis() < end) { // in progress, then the stack's answer
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(sip.isRegistered());
		Intent last = got.get(got.size() - 1);
		// the args travel under EXTRA_EMBEDDED and survive a parcel (intents leave the process that way)
		Parcel p = Parcel.obtain();
		last.writeToParcel(p, 0);
		// Rewinds the parcel so the intent is read back from its start.
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		// Without this class loader the custom Parcelable inside the extras cannot be rebuilt.
		copy.setExtrasClassLoader(NgnRegistrationEventArgs.class.getClassLoader());
		NgnRegistrationEventArgs args = copy.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
		assertEquals(NgnRegistrationEventTypes.REGISTRATION_OK, args.getEventType());
		// SIP answers a successful registration with 200 OK.
		assertEquals(200, args.getSipCode());
		assertEquals("OK", args.getPhrase());
		NgnRegistrationEventArgs first = got.get(0).getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
		assertEquals(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, first.getEventType());
		// Stops the stack that register() started.
		sip.stopStack();
	}
}
