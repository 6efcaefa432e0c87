// Stands in for the whiteboard server (not available): a small working replacement on 127.0.0.1 that speaks
// WhiteboardClient's ZeroMQ protocol (jeromq ROUTER on the command port: "Hello" -> SHA-1 challenge handshake ->
// "<success>", chunked messages, register_group, "SF>" ping -> "pong", page items relayed to the group's other
// members as "frame>...\u0004") and the HTTP calls of ImageDownloader (GET /Simple_Whiteboard/temp/<name>) and
// WhiteboardUploader (POST -> "FS:Success").
package wbserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.zeromq.ZMQ;

public final class WhiteboardServer {

	private static final class Peer {
		final byte[] identity;
		String challenge, group, user;
		boolean authenticated;
		Peer(byte[] identity) { this.identity = identity; }
	}

	private static final class Group {
		final Map<String, Peer> members = new LinkedHashMap<>();
		final Map<String, Integer> roles = new LinkedHashMap<>();
		final List<String> items = new ArrayList<>();
	}

	private final ZMQ.Context context = ZMQ.context(1);
	private final ZMQ.Socket router = context.socket(ZMQ.ROUTER);
	private final Map<String, Peer> peers = new HashMap<>();
	private final Map<String, ByteArrayOutputStream> streams = new HashMap<>();
	private final Map<String, Group> groups = new HashMap<>();
	/** Uploaded images by name, served over HTTP. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer http;
	private volatile boolean running = true;

	/** Command socket on 127.0.0.1:port, HTTP on 127.0.0.1:httpPort (0 = any free port). */
	public static WhiteboardServer start(int port, int httpPort) throws Exception {
		WhiteboardServer server = new WhiteboardServer(port, httpPort);
		Thread loop = new Thread(server::run, "whiteboard-server");
		loop.setDaemon(true);
		loop.start();
		return server;
	}

	private WhiteboardServer(int port, int httpPort) throws Exception {
		router.setReceiveTimeOut(200);
		router.bind("tcp://127.0.0.1:" + port);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", ex -> {
			byte[] body;
			int code = 200;
			if ("POST".equals(ex.getRequestMethod())) {
				byte[] data = ex.getRequestBody().readAllBytes();
				files.put("upload_" + System.currentTimeMillis(), data);
				body = "FS:Success".getBytes(StandardCharsets.UTF_8);
			} else {
				String path = ex.getRequestURI().getPath();
				body = files.get(path.substring(path.lastIndexOf('/') + 1));
				if (body == null) {
					body = new byte[0];
					code = 404;
				}
			}
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		http.start();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		running = false;
		http.stop(0);
	}

	private void run() {
		while (running) {
			byte[] identity = router.recv();
			if (identity == null) {
				continue;
			}
			byte[] data = router.recv();
			String key = new String(identity, StandardCharsets.ISO_8859_1);
			Peer peer = peers.computeIfAbsent(key, k -> new Peer(identity));
			if (data.length > 0 && (data[0] & 0x80) != 0) {
				readChunk(peer, data);
			} else {
				handle(peer, new String(data, StandardCharsets.ISO_8859_1), null);
			}
		}
		router.close();
		context.term();
	}

	/** Chunk: 3-byte header (bit 7 set, id length in bits 3-6, 19-bit size), stream id, data; a stream starts with a 4-byte length. */
	private void readChunk(Peer peer, byte[] data) {
		int idLength = (data[0] >> 3) & 0xf;
		int size = ((data[0] & 7) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff);
		String streamId = new String(data, 3, idLength, StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream stream = streams.computeIfAbsent(streamId, k -> new ByteArrayOutputStream());
		stream.write(data, 3 + idLength, Math.min(size, data.length - 3 - idLength));
		byte[] all = stream.toByteArray();
		if (all.length < 4) {
			return;
		}
		int total = ((all[0] & 0xff) << 24) | ((all[1] & 0xff) << 16) | ((all[2] & 0xff) << 8) | (all[3] & 0xff);
		if (all.length - 4 >= total) {
			streams.remove(streamId);
			byte[] message = java.util.Arrays.copyOfRange(all, 4, 4 + total);
			handle(peer, new String(message, StandardCharsets.ISO_8859_1), message);
		}
	}

	private void send(Peer peer, String text) {
		router.send(peer.identity, ZMQ.SNDMORE);
		router.send(text.getBytes(StandardCharsets.ISO_8859_1), 0);
	}

	private void handle(Peer peer, String msg, byte[] raw) {
		if (msg.equals("Hello")) {
			peer.challenge = UUID.randomUUID().toString();
			send(peer, "sock_handshake>" + peer.challenge);
		} else if (msg.startsWith("sock_handshake>")) {
			peer.authenticated = msg.substring(15).equals(sha1Hex(peer.challenge));
			send(peer, peer.authenticated ? "<success>" : "<wrong>");
		} else if (!peer.authenticated) {
			send(peer, "<Unauthorized>");
		} else if (msg.equals("SF>")) {
			send(peer, "pong");
		} else if (msg.startsWith("register_group>")) {
			try {
				register(peer, new JSONObject(msg.substring(15)));
			} catch (Exception e) {
				send(peer, "register_group>Retry\u0004");
			}
		} else if (msg.equals("Bye")) {
			leave(peer);
		} else if (msg.startsWith("draw>") && peer.group != null) {
			String item = msg;
			String[] f = msg.split(">", 9);
			if (f.length >= 8 && f[3].equals("img")) {
				// "draw>doc>page>img>url>fg>name>" followed by the file bytes
				int end = 0;
				for (int i = 0; i < 7; i++) {
					end = msg.indexOf('>', end) + 1;
				}
				files.put(f[6], java.util.Arrays.copyOfRange(raw, end, raw.length));
				item = msg.substring(0, end);
			}
			Group group = groups.get(peer.group);
			group.items.add(item);
			for (Peer other : group.members.values()) {
				if (other != peer) {
					send(other, "frame>" + item + "\u0004");
				}
			}
		}
	}

	private void register(Peer peer, JSONObject params) {
		peer.group = params.optString("g");
		peer.user = params.optString("u");
		Group group = groups.computeIfAbsent(peer.group, k -> new Group());
		// the first member of a group is its chairman (1), later ones members (3)
		group.roles.putIfAbsent(peer.user, group.roles.isEmpty() ? 1 : 3);
		group.members.put(peer.user, peer);
		send(peer, "register_group>" + peer.group + "\u0004");
		StringBuilder state = new StringBuilder();
		for (String user : group.roles.keySet()) {
			state.append(memberFrame(group, user));
		}
		for (String item : group.items) {
			state.append("frame>").append(item).append('\u0004');
		}
		send(peer, state.toString());
		for (Peer other : group.members.values()) {
			if (other != peer) {
				send(other, memberFrame(group, peer.user));
			}
		}
	}

	private void leave(Peer peer) {
		peers.values().remove(peer);
		Group group = peer.group == null ? null : groups.get(peer.group);
		if (group == null || group.members.remove(peer.user) == null) {
			return;
		}
		for (Peer other : group.members.values()) {
			send(other, memberFrame(group, peer.user));
		}
	}

	/** "frame>member>{"user":"role.presence"}", presence 1 online, 3 offline. */
	private static String memberFrame(Group group, String user) {
		String value = group.roles.get(user) + "." + (group.members.containsKey(user) ? 1 : 3);
		return "frame>member>{\"" + user + "\":\"" + value + "\"}\u0004";
	}

	static String sha1Hex(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
