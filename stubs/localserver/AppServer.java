// Stands in for the app's own HTTP server: a small working replacement on 127.0.0.1 (JDK com.sun.net.httpserver)
// that keeps its state in Store (seeded from seed.json) and answers syncx.php, oauth/x.php, account, the new
// web service (/meeting/...), the file server (x.php) and AndroidLatency calls.
package localserver;

import static localserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

public final class AppServer {
	private static final Pattern NAME = Pattern.compile("(?i)(?<![a-z])name=\"([^\"]*)\"");
	private static final Pattern FILE = Pattern.compile("(?i)filename=\"([^\"]*)\"");
	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;

	private record Blob(String type, byte[] data) { }

	private static final class Req {
		String method, path, base, cookie = "";
		final Map<String, String> p = new LinkedHashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> names = new HashMap<>();
	}

	private AppServer(HttpServer http, ExecutorService pool, Store store) {
		this.http = http; this.pool = pool; this.store = store;
	}

	/** Starts on 127.0.0.1:port (0 = any free port), seeded from -Dlocalserver.seed, the class path or stubs/localserver/seed.json. */
	public static AppServer start(int port) {
		try {
			Store store = new Store(Json.parseObj(loadSeed()));
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "localserver"); t.setDaemon(true); return t; });
			AppServer s = new AppServer(http, pool, store);
			http.createContext("/", s::handle);
			http.setExecutor(pool);
			http.start();
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() { return http.getAddress().getPort(); }

	public void stop() { http.stop(0); pool.shutdownNow(); }

	/** Sets a value of the seed's "config" (e.g. chat_server) that the sign-in reply hands to the app. */
	public void config(String key, String value) { synchronized (store) { store.config.put(key, value); } }

	/** Puts a release file (the seed's "version" file) where its download URL (…/<name>) finds it, as its publisher does. */
	public void publish(String name, byte[] data) { synchronized (store) { store.files.put(name, data); } }

	/** Texts (SMS codes, new passwords) the server "sent" to a user, oldest first. */
	public List<String> messagesTo(String user) {
		List<String> out = new ArrayList<>();
		synchronized (store) { for (String[] m : store.outbox) if (m[0].equals(Store.uid(user))) out.add(m[1]); }
		return out;
	}

	private static String loadSeed() throws IOException {
		String prop = System.getProperty("localserver.seed");
		if (prop != null) return Files.readString(Path.of(prop));
		try (InputStream in = AppServer.class.getResourceAsStream("seed.json")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		for (String f : new String[] {"stubs/localserver/seed.json", "seed.json"})
			if (Files.exists(Path.of(f))) return Files.readString(Path.of(f));
		throw new FileNotFoundException("localserver: seed.json not found (set -Dlocalserver.seed=PATH)");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req r = read(ex);
			Object out;
			synchronized (store) { out = route(r, ex); }
			if (out == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (out instanceof Blob) send(ex, 200, ((Blob) out).type(), ((Blob) out).data());
			else if (out instanceof String) send(ex, 200, ((String) out).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8",
					((String) out).getBytes(StandardCharsets.UTF_8));
			else {
				byte[] js = Json.str(out).getBytes(StandardCharsets.UTF_8);
				if (r.path.endsWith("/syncx.php") && "3500".equals(r.p.get("x"))) { // the app inflates this reply
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					try (DeflaterOutputStream d = new DeflaterOutputStream(bo)) { d.write(js); }
					js = bo.toByteArray();
				}
				send(ex, 200, "application/json; charset=utf-8", js);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	private Object route(Req r, HttpExchange ex) throws IOException {
		String path = r.path;
		boolean get = r.method.equals("GET");
		if (path.endsWith("/oauth/x.php")) return get ? captcha(ex) : oauth(r);
		if (path.endsWith("/syncx.php")) return store.sync(r.p.getOrDefault("x", ""), r.p, r.files, r.base);
		if (path.endsWith("/account/reg.php")) return store.register(r.p);
		if (path.endsWith("/account/pwd.php")) return store.resetPassword(r.p);
		if (path.endsWith("/AndroidLatency/postService.php")) return store.echoPost(r.p);
		if (path.endsWith("/AndroidLatency/getService.php")) return store.echoGet(r.p);
		int k = path.lastIndexOf("/meeting/");
		if (k >= 0) return store.ws(path.substring(k + 9), r.p);
		if (path.endsWith("/x.php")) {
			if (!get) return store.upload(r.p, r.files, r.names);
			byte[] data = store.files.get(r.p.getOrDefault("f", ""));
			return data == null ? null : new Blob(type(r.p.get("f")), data);
		}
		byte[] release = get ? store.files.get(path.substring(path.lastIndexOf('/') + 1)) : null; // a published file by its name
		return release == null ? null : new Blob(type(path), release);
	}

	private static String type(String f) {
		String e = f.substring(f.lastIndexOf('.') + 1).toLowerCase();
		switch (e) {
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": case "gif": return "image/" + e;
			case "mp4": case "3gp": return "video/" + e;
			case "amr": case "mp3": case "m4a": return "audio/" + (e.equals("mp3") ? "mpeg" : e);
			case "pdf": return "application/pdf";
			case "apk": return "application/vnd.android.package-archive";
			case "txt": return "text/plain";
			default: return "application/octet-stream";
		}
	}

	/** GET oauth/x.php?<time>: a new captcha image, remembered under the CapchaSession cookie. */
	private Object captcha(HttpExchange ex) throws IOException {
		String text = store.random(4, "abcdefghjkmnpqrstuvwxyz23456789"), sid = store.random(24, "abcdef0123456789");
		if (store.captchas.size() >= 100) store.captchas.remove(store.captchas.keySet().iterator().next());
		store.captchas.put(sid, text);
		ex.getResponseHeaders().add("Set-Cookie", "CapchaSession=" + sid + "; Path=/");
		BufferedImage img = new BufferedImage(96, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 96, 36);
		try {
			g.setColor(Color.DARK_GRAY);
			g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
			g.drawString(text, 14, 27);
		} catch (Throwable noFonts) { // a plain image when the host has no fonts
		}
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return new Blob("image/png", o.toByteArray());
	}

	/**
	 * POST oauth/x.php x=<DES payload>. The app keys it with "sfx"+captcha (the typed captcha, cut to 4 when longer
	 * than 5, or its fixed OAUTH_FIX_CAPTCHA); the reply's x is sealed with the same key.
	 */
	private Object oauth(Req r) {
		String x = r.p.get("x");
		if (x == null) return obj("c", 1);
		List<String> caps = new ArrayList<>();
		if (store.captchas.containsKey(r.cookie)) caps.add(store.captchas.get(r.cookie));
		caps.add(store.cfg("fix_captcha").toLowerCase());
		caps.addAll(store.captchas.values());
		for (String c : caps) {
			for (String seed : c.length() > 5 ? new String[] {"sfx" + c, "sfx" + c.substring(0, 4)} : new String[] {"sfx" + c}) {
				String text = Store.open(seed, x);
				if (text == null) continue;
				store.captchas.values().remove(c);
				Map<String, Object> res = store.oauth(Json.parseObj(text));
				return res.containsKey("c") ? res : obj("c", 0, "x", Store.seal(seed, Json.str(res)));
			}
		}
		return obj("c", 100);
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod().toUpperCase();
		r.path = ex.getRequestURI().getPath();
		r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher cm = Pattern.compile("CapchaSession=([^;\\s]+)").matcher(cookie == null ? "" : cookie);
		if (cm.find()) r.cookie = cm.group(1);
		form(r.p, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.toLowerCase().startsWith("multipart/")) multipart(r, body, ct);
		else if (body.length > 0) form(r.p, new String(body, StandardCharsets.UTF_8));
		return r;
	}

	private static void form(Map<String, String> m, String q) {
		if (q == null) return;
		for (String kv : q.split("&")) {
			if (kv.isEmpty()) continue;
			int e = kv.indexOf('=');
			m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
		}
	}

	private static String dec(String s) {
		try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
	}

	/** multipart/form-data: text fields into p, files (parts with a filename) into files/names. */
	private static void multipart(Req r, byte[] body, String ct) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) return;
		String all = new String(body, StandardCharsets.ISO_8859_1), sep = "--" + bm.group(1).trim();
		int pos = all.indexOf(sep);
		while (pos >= 0) {
			int start = pos + sep.length(), next = all.indexOf(sep, start);
			if (all.startsWith("--", start) || next < 0) break;
			String part = all.substring(start, next);
			int h = part.indexOf("\r\n\r\n");
			if (h >= 0) {
				String head = part.substring(0, h), data = part.substring(h + 4);
				if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
				byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
				Matcher n = NAME.matcher(head), f = FILE.matcher(head);
				if (n.find()) {
					if (f.find()) { r.files.put(n.group(1), bytes); r.names.put(n.group(1), f.group(1)); }
					else r.p.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}
}
