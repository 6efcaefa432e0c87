/*
 * Tests the whiteboard wire format on both the sending and the receiving side. MessageSender is
 * given a BytesWriter that records bytes instead of sending them, and the recorded chunks are
 * taken apart by the chunk helper. A ZeroMQ ROUTER socket plays the server for WhiteboardClient,
 * walking it through Hello, the challenge, success and registration, and then a refusal. Refusal
 * is seen through the connection-state broadcast.
 */
package com.pelnerio.norlevan.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnerio.norlevan.TestApp;
import com.pelnerio.norlevan.wb.net.BytesWriter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zeromq.ZMQ;

/** The wire rules the board rests on: chunked page items, text items, the challenge handshake and registration. */
@RunWith(RobolectricTestRunner.class)
public class WhiteboardRulesTest {

	/** One chunk: its 3-byte header (bit 7, stream id length, 19-bit size), the stream id, then the data. */
	private static String[] chunk(byte[] data) {
		// The header packs bit 7 as a marker, bits 3 to 6 as the stream id length (0 to 15), and
		// bits 0 to 2 plus the next two bytes as the size. For example, a size of 10240 (0x2800)
		// gives bytes of 1xxxx000, 0x28 and 0x00.
		int idLength = (data[0] >> 3) & 0xf;
		int size = ((data[0] & 7) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
		assertTrue((data[0] & 0x80) != 0);
		assertEquals(data.length - 3 - idLength, size);
		// ISO-8859-1 maps each byte to one char, so string lengths equal byte counts.
		return new String[] { new String(data, 3, idLength, StandardCharsets.ISO_8859_1),
				new String(data, 3 + idLength, size, StandardCharsets.ISO_8859_1) };
	}

	@Test
	public void longItemsGoInChunksOfOneStreamWithTheirLengthFirstAndTextItemsCarryJson() {
		// The writer runs on the sender's thread while waitUntil polls from the test thread, so
		// the list is synchronized.
		final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
		MessageSender sender = new MessageSender(new BytesWriter(null) {
			@Override
			public void write(byte[] data) {
				written.add(data);
			}
		});
		// The item is 18 + 10300 = 10318 chars. With a 4-byte length prefix that makes 10322,
		// which splits into chunks of 10240 and 82.
		char[] body = new char[10300];
		Arrays.fill(body, 'x');
		String item = "draw>board>0>path>" + new String(body);
		sender.sendChunked(item, true);
		TestApp.waitUntil("two chunks", 2000, () -> written.size() == 2);
		sender.stop();
		String[] first = chunk(written.get(0)), second = chunk(written.get(1));
		assertEquals(10240, first[1].length());
		assertEquals(first[0], second[0]);
		// Both chunks carry the same stream id, made of "SF" and digits.
		assertTrue(first[0].matches("SF\\d+"));
		String all = first[1] + second[1];
		// The payload starts with the item length as a big-endian 32-bit number.
		int length = (all.charAt(0) << 24) | (all.charAt(1) << 16) | (all.charAt(2) << 8) | all.charAt(3);
		assertEquals(item.length(), length);
		assertEquals(item, all.substring(4));

		final List<byte[]> slow = Collections.synchronizedList(new ArrayList<>());
		MessageSender queued = new MessageSender(new BytesWriter(null) {
			@Override
			public void write(byte[] data) {
				try {
					// The 100 ms sleep per write lets the three chunks arrive one by one.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				slow.add(data);
			}
		});
		queued.sendChunked(new String(new char[25000]).replace('\0', 'y'), false); // three chunks, one pending at a time
		TestApp.waitUntil("three chunks", 5000, () -> slow.size() == 3);
		queued.stop();
		// 25000 chars plus the 4-byte prefix is 25004, so the last chunk holds 25004 - 2 * 10240 =
		// 4524.
		assertEquals(25004 - 2 * 10240, chunk(slow.get(2))[1].length());

		DrawingContext page = new DrawingContext("board", 1);
		// A text item is given as [type, value, text]. The text is wrapped as JSON and the item
		// gets a "local:" prefix and a trailing ">".
		page.addTextItems(Arrays.asList("text", "0.5", "hi"));
		assertEquals("board_1", page.getContextId());
		assertEquals("local:text>0.5>{\"text\":\"hi\"}>", page.getItem(0));
	}

	@Test
	public void clientAnswersTheChallengeWithSha1RegistersItsGroupAndReportsRefusal() throws Exception {
		final List<String> states = Collections.synchronizedList(new ArrayList<>());
		TestApp.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast is recorded as the state name, a space, and the info string.
				states.add(Whiteboard.eConnectionStatus.values()[intent.getIntExtra("connstatus", 0)] + " " + intent.getStringExtra("info"));
			}
		}, new IntentFilter("ACTION_UPDATE_CONNECTION_STATE"), Context.RECEIVER_EXPORTED);
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket server = context.socket(ZMQ.ROUTER);
		// With a 5 s receive timeout, a client that stays silent fails the test instead of hanging
		// it.
		server.setReceiveTimeOut(5000);
		int port = server.bindToRandomPort("tcp://127.0.0.1");
		WhiteboardClient client = new WhiteboardClient(new Whiteboard("01001", "127.0.0.1", port, "g7", "secret"));
		assertTrue(client.initialize());

		// A ROUTER socket puts the sender's identity frame first. The test keeps that frame and
		// sends it ahead of each reply so the reply reaches this client.
		byte[] peer = server.recv();
		assertEquals("Hello", server.recvStr());
		server.send(peer, ZMQ.SNDMORE);
		server.send("sock_handshake>abc");
		server.recv();
		// The client answers the challenge "abc" with the hex SHA-1 of "abc".
		assertEquals("sock_handshake>a9993e364706816aba3e25717850c26c9cd0d89d", server.recvStr());
		server.send(peer, ZMQ.SNDMORE);
		server.send("<success>");
		// Drops the identity frame. The registration then arrives as one chunk: after the 4-byte
		// length and the "register_group>" prefix comes JSON with the group, the secret and the
		// user.
		server.recv();
		JSONObject registration = new JSONObject(chunk(server.recv())[1].substring(4).replace("register_group>", ""));
		assertEquals("g7", registration.getString("g"));
		assertEquals("secret", registration.getString("x"));
		assertEquals("01001", registration.getString("u"));

		server.send(peer, ZMQ.SNDMORE);
		// A reply other than "<success>" sent after registration is reported as ConnectFailed with
		// that reply as info, and the client stays unregistered.
		server.send("<Unauthorized>");
		TestApp.waitUntil("refusal", 5000, () -> states.contains("ConnectFailed <Unauthorized>"));
		assertTrue(!client.isRegistered());
		client.disconnect();
		server.close();
	}
}
