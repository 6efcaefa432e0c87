// Stands in for the app's own HTTP server (localserver): the state it keeps (users, profiles, contacts and
// groups, the organisation tree, meetings, files, echo values, versions) and the answer to each call.
package localserver;

import static localserver.Json.obj;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Store {
	static final class User { String id, password = "", name = "", account = "", email = "", phone = "", title = "", avatar = "",
			dob = "", country = "", state = "", city = "", token; int gender, priority; }
	static final class Group { final String id; final Map<String, String> members = new LinkedHashMap<>(); Group(String id) { this.id = id; } }
	static final class Org { String id, name; int priority; final List<String> users = new ArrayList<>(); final List<Org> subs = new ArrayList<>(); }
	static final class Part { String id, name; int uidType, role; }
	static final class Meeting { String id, chairman, topic = "", password = "", description = "", mcuId; long start, created; int duration;
		boolean cancelled; Map<String, Part> parts = new LinkedHashMap<>(); final Set<String> hidden = new HashSet<>(); }

	final Map<String, String> config = new HashMap<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Map<String, Group>> books = new HashMap<>(); // owner id -> group name ("" = no group) -> group
	final List<Org> org = new ArrayList<>();
	final Map<String, Meeting> meetings = new LinkedHashMap<>();
	final Map<String, byte[]> files = new HashMap<>();
	final List<Map<String, Object>> echo = new ArrayList<>();
	final List<Map<String, Object>> versions = new ArrayList<>();
	final Map<String, String> codes = new HashMap<>();    // user id -> pending SMS / verify code
	final Map<String, String> captchas = new LinkedHashMap<>(); // captcha session -> text
	final Deque<String> guests = new ArrayDeque<>();
	final List<String[]> outbox = new ArrayList<>();       // {user id, text} of codes and passwords "sent"
	private final SecureRandom rnd = new SecureRandom();
	private int nextGroup = 100, nextMeeting = 810001;

	@SuppressWarnings("unchecked")
	Store(Map<String, Object> seed) {
		for (Map.Entry<String, Object> e : map(seed.get("config")).entrySet()) {
			if (e.getValue() instanceof List) for (Object g : (List<Object>) e.getValue()) guests.add(String.valueOf(g));
			else config.put(e.getKey(), String.valueOf(e.getValue()));
		}
		for (Object o : list(seed.get("users"))) {
			Map<String, Object> m = map(o);
			User u = new User();
			u.id = s(m, "id"); u.password = s(m, "password"); u.name = s(m, "name"); u.account = s(m, "account");
			u.email = s(m, "email"); u.phone = s(m, "phone"); u.title = s(m, "title"); u.dob = s(m, "dob");
			u.country = s(m, "country"); u.state = s(m, "state"); u.city = s(m, "city");
			u.gender = n(s(m, "gender"), 0); u.priority = n(s(m, "priority"), 0);
			u.token = m.containsKey("token") ? s(m, "token") : null;
			users.put(u.id, u);
		}
		for (Map.Entry<String, Object> b : map(seed.get("contacts")).entrySet())
			for (Map.Entry<String, Object> g : map(b.getValue()).entrySet())
				for (Object id : list(g.getValue())) group(b.getKey(), g.getKey(), null).members.put(String.valueOf(id), "");
		for (Object o : list(seed.get("org"))) org.add(org(map(o)));
		long now = now();
		for (Object o : list(seed.get("meetings"))) {
			Map<String, Object> m = map(o);
			Meeting mt = newMeeting(s(m, "chairman"));
			mt.topic = s(m, "topic"); mt.password = s(m, "password"); mt.description = s(m, "description");
			mt.start = now + n(s(m, "start_in"), 0); mt.duration = n(s(m, "duration"), 3600);
			List<String> ids = new ArrayList<>();
			for (Object id : list(m.get("participants"))) ids.add(String.valueOf(id));
			setParts(mt, String.join(",", ids), false);
		}
		for (Object o : list(seed.get("version"))) versions.add(map(o));
	}

	private Org org(Map<String, Object> m) {
		Org o = new Org();
		o.id = s(m, "group_id"); o.name = s(m, "group_name"); o.priority = n(s(m, "priority"), 0);
		for (Object u : list(m.get("users"))) o.users.add(String.valueOf(u));
		for (Object sub : list(m.get("sub_group"))) o.subs.add(org(map(sub)));
		return o;
	}

	// ---- helpers
	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
	static String s(Map<String, ?> m, String k) { Object v = m.get(k); return v == null ? "" : String.valueOf(v); }
	static int n(String v, int def) { try { return Integer.parseInt(v.trim()); } catch (Exception e) { return def; } }
	static long now() { return System.currentTimeMillis() / 1000; }
	String cfg(String k) { return config.getOrDefault(k, ""); }
	static Map<String, Object> ok(Object... kv) { Map<String, Object> m = obj("code", 1); m.putAll(obj(kv)); return m; }
	static Map<String, Object> err(int e) { return obj("code", 0, "err", e); }

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	String random(int len, String chars) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < len; i++) b.append(chars.charAt(rnd.nextInt(chars.length())));
		return b.toString();
	}

	/** DES-CBC as the app uses it: key = every other char of md5(seed)[8..24], IV = seed bytes zero-padded to 8. */
	private static Cipher cipher(int mode, String seed) throws Exception {
		String h = md5(seed).substring(8, 24);
		StringBuilder k = new StringBuilder();
		for (int i = 0; i < h.length(); i += 2) k.append(h.charAt(i));
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k.toString().getBytes(StandardCharsets.UTF_8), "DES"),
				new IvParameterSpec(Arrays.copyOf(seed.getBytes(StandardCharsets.UTF_8), 8)));
		return c;
	}

	/** Opens a base64 "md5(text)+text" payload; null when the key is wrong or the checksum fails. */
	static String open(String seed, String b64) {
		try {
			String t = new String(cipher(Cipher.DECRYPT_MODE, seed).doFinal(Base64.getMimeDecoder().decode(b64)), StandardCharsets.UTF_8);
			return t.length() >= 32 && md5(t.substring(32)).equals(t.substring(0, 32)) ? t.substring(32) : null;
		} catch (Exception e) { return null; }
	}

	static String seal(String seed, String text) {
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, seed).doFinal((md5(text) + text).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) { throw new IllegalStateException(e); }
	}

	static String norm(String id) {
		if (id == null) return "";
		id = id.trim();
		if (id.startsWith("sip:")) id = id.substring(4);
		int at = id.indexOf('@');
		if (at > 0) id = id.substring(0, at);
		String t = id.replaceFirst("^0+", "");
		return t.isEmpty() ? id : t;
	}

	/** A user id as the app keeps it: digits get one leading 0 ("1001" and "01001" both give "01001"). */
	static String uid(String id) {
		String t = norm(id);
		return t.matches("[1-9][0-9]*") ? "0" + t : t;
	}

	private static String digits(String v) { return v.replaceAll("[^0-9]", "").replaceFirst("^0+", ""); }

	/** A user by id (with or without the app's leading 0), e-mail, account name, phone or display name. */
	User user(String key) {
		if (key == null || key.trim().isEmpty()) return null;
		String raw = key.trim(), k = uid(raw), d = digits(raw);
		if (users.containsKey(k)) return users.get(k);
		for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(raw)) return u;
		for (User u : users.values()) if (!u.account.isEmpty() && u.account.equalsIgnoreCase(k)) return u;
		for (User u : users.values()) if (!d.isEmpty() && d.equals(digits(u.phone))) return u;
		for (User u : users.values()) if (u.name.equalsIgnoreCase(raw)) return u;
		return null;
	}

	String token(User u) { return u.token != null ? u.token : md5(u.password); } // the app checks its stored secret as md5(password)

	/** The app sends md5(password) or, after an OAuth login, the token (itself an md5) as its user secret. */
	boolean secretOk(User u, String secret) {
		if (u == null || secret == null) return false;
		String t = token(u);
		return secret.equals(md5(u.password)) || secret.equals(t) || secret.equals(md5(t));
	}

	private static String age(String dob) {
		try { return String.valueOf(Period.between(LocalDate.parse(dob), LocalDate.now()).getYears()); } catch (Exception e) { return ""; }
	}

	Map<String, Object> uj(User u, String alias) {
		Map<String, Object> m = obj("user_id", u.id, "user_name", u.name, "name", u.name, "accountName", u.account.isEmpty() ? u.id : u.account,
				"user_email", u.email, "email", u.email, "user_phone", u.phone, "user_title", u.title, "avatar", u.avatar, "dob", u.dob,
				"age", age(u.dob), "gender", u.gender, "country", u.country, "state", u.state, "city", u.city, "priority", u.priority);
		if (alias != null && !alias.isEmpty()) m.put("user_alias", alias);
		return m;
	}

	private void issueCode(User u) {
		String c = random(6, "0123456789");
		codes.put(u.id, c);
		outbox.add(new String[] {u.id, c});
	}

	// ---- /service/syncx.php?x=N
	Object sync(String x, Map<String, String> p, Map<String, byte[]> upl, String base) {
		switch (x) {
			case "120": return search(p);
			case "135": return profileUpdate(p);
			case "140": return profile(p);
			case "145": return avatar(p, upl, base);
			case "170": case "180": return verify(x, p);
			case "190": case "191": return meetingAct(p.getOrDefault("act", ""), p, false);
			case "740": return list(p);
			case "750": { Meeting m = meetings.get(norm(p.get("meeting_id"))); return m == null ? err(404) : ok("mcu_id", m.mcuId); }
			case "760": return info(p);
			case "780": return invite(p, false);
			case "910": return guest(p);
			case "3040": return personal(p);
			case "3050": return p.containsKey("contact_alias") ? alias(p) : addContacts(p);
			case "3055": return renameGroup(p);
			case "3060": return removeContacts(p);
			case "3065": return deleteGroups(p);
			case "3070": { User u = user(p.get("user_id")); if (u == null) return err(404); Map<String, Object> r = uj(u, null); r.put("code", 1); return r; }
			case "3100": case "3500": return orgTree(p);
			case "3300": return version(p, base);
			case "3400": return phones(p);
			default: return err(1);
		}
	}

	// ---- new web service (NEW_WS_URL + /meeting/...)
	Object ws(String op, Map<String, String> p) {
		switch (op) {
			case "listbyparticipant": return list(p);
			case "info": return info(p);
			case "create": return meetingAct("force_create".equals(p.get("act")) ? "force_create" : "create", p, true);
			case "update": case "cancel": return meetingAct(op, p, true);
			case "invite": return invite(p, true);
			default: return null;
		}
	}

	// ---- users, profiles
	private Object search(Map<String, String> p) {
		String q = p.getOrDefault("search", "").trim().toLowerCase();
		boolean needMail = "1".equals(p.get("filter_no_email"));
		List<Object> hits = new ArrayList<>();
		for (User u : users.values()) {
			if (needMail && u.email.isEmpty()) continue;
			if ((u.id + "\n" + u.name + "\n" + u.account + "\n" + u.email + "\n" + u.phone).toLowerCase().contains(q)) hits.add(uj(u, null));
		}
		int from = Math.max(0, n(p.getOrDefault("from", "0"), 0)), size = n(p.getOrDefault("n_return", "20"), 20);
		return ok("total", hits.size(), "from", from, "contacts", hits.subList(Math.min(from, hits.size()), Math.min(hits.size(), from + size)));
	}

	private Object profile(Map<String, String> p) {
		User u = user(p.get("vMeetId"));
		if (!secretOk(u, p.get("user_secret"))) return err(401);
		Map<String, Object> r = uj(u, null);
		r.put("code", 1);
		return r;
	}

	private Object profileUpdate(Map<String, String> p) {
		User u = user(p.get("vMeetId"));
		String text = open("KEY_SALT", p.getOrDefault("secret", ""));
		if (u == null || text == null) return err(401);
		Map<String, Object> sec = Json.parseObj(text);
		if (!secretOk(u, s(sec, "user_secret"))) return err(401);
		if (sec.containsKey("new_user_secret")) u.password = s(sec, "new_user_secret");
		if (p.containsKey("user_name")) u.name = p.get("user_name");
		if (p.containsKey("user_email")) u.email = p.get("user_email");
		if (p.containsKey("user_phone")) u.phone = p.get("user_phone");
		if (p.containsKey("dob")) u.dob = p.get("dob");
		if (p.containsKey("gender")) u.gender = n(p.get("gender"), u.gender);
		if (p.containsKey("country")) u.country = p.get("country");
		if (p.containsKey("state")) u.state = p.get("state");
		if (p.containsKey("city")) u.city = p.get("city");
		return ok();
	}

	private Object avatar(Map<String, String> p, Map<String, byte[]> upl, String base) {
		User u = user(p.get("user_id"));
		if (!secretOk(u, p.get("user_secret"))) return err(401);
		if ("remove".equals(p.get("act"))) { u.avatar = ""; return ok("avatar", ""); }
		byte[] photo = upl.get("user_photo");
		if (photo == null) return err(1);
		String f = "avatar_" + u.id + "_" + random(6, "abcdef0123456789") + ".jpg";
		files.put(f, photo);
		u.avatar = base + "m2/x.php?f=" + f;
		return ok("avatar", u.avatar);
	}

	private Object verify(String x, Map<String, String> p) {
		User u = user(p.get("user_id"));
		if (u == null) return err(400);
		String pending = codes.get(u.id);
		if (x.equals("170")) {
			if (!p.containsKey("check_code")) { issueCode(u); return ok(); }
			return p.get("check_code").equals(pending) ? ok() : err(300);
		}
		if (pending == null || !pending.equals(p.get("verify_code"))) return err(300);
		codes.remove(u.id);
		u.password = p.getOrDefault("password", u.password);
		return ok();
	}

	private Object phones(Map<String, String> p) {
		if (p.containsKey("user_secret") && !secretOk(user(p.get("user_id")), p.get("user_secret"))) return err(401);
		List<Object> out = new ArrayList<>();
		for (String num : p.getOrDefault("phone", "").split(",")) {
			if (num.trim().isEmpty()) continue;
			String sent = digits(num).replaceFirst("^86(?=\\d{11}$)", ""); // the app keeps the 86 country code
			User hit = null;
			for (User u : users.values()) if (!sent.isEmpty() && sent.equals(digits(u.phone))) hit = u;
			out.add(obj("phone", num.trim(), "uid", hit == null ? (Object) 0 : hit.id));
		}
		return ok("phone", out);
	}

	// ---- /oauth/x.php payload {c,u[,p][,x]}: no p = check the user and send an SMS code; p = password or SMS code
	Map<String, Object> oauth(Map<String, Object> pl) {
		User u = user(s(pl, "u"));
		if (u == null) return obj("c", 400);
		if (!pl.containsKey("p")) { issueCode(u); return obj("c", 0); }
		String pw = s(pl, "p"), code = codes.get(u.id);
		if (!pw.equals(code) && !pw.equals(u.password)) return obj("c", 300); // the code stays for x=180
		Map<String, Object> r = obj("token", token(u), "vmeet_id", u.id, "user_name", u.name, "sip_svr", cfg("sip_svr"));
		for (String k : new String[] {"sip_svr2", "chat_server", "stun_servers", "turn_servers", "ntp_server"}) if (!cfg(k).isEmpty()) r.put(k, cfg(k));
		return r;
	}

	// ---- /account/reg.php and /account/pwd.php
	Object register(Map<String, String> p) {
		String email = p.getOrDefault("email", "").trim();
		if ("SFC".equals(p.get("x"))) {
			String uid = p.getOrDefault("uid", "");
			if (!md5(cfg("registration_salt") + uid).equals(p.get("h"))) return "<html><body><p>Invalid registration link.</p></body></html>";
			return "<html><body><form method=\"post\" action=\"reg.php\"><input type=\"hidden\" name=\"x\" value=\"verification\"/>"
					+ "<input name=\"email\" value=\"" + uid.replace("\"", "&quot;").replace("<", "&lt;") + "\"/><input name=\"first_name\"/>"
					+ "<input name=\"last_name\"/><input type=\"password\" name=\"password\"/><input type=\"submit\"/></form></body></html>";
		}
		if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) return obj("code", "1");
		for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return obj("code", "409");
		long max = 1000;
		List<String> taken = new ArrayList<>(users.keySet());
		taken.addAll(guests);
		for (String id : taken) if (id.matches("\\d{1,18}")) max = Math.max(max, Long.parseLong(id));
		User u = new User();
		u.id = "0" + (max + 1); u.email = email; u.password = p.get("password");
		u.name = (p.getOrDefault("first_name", "") + " " + p.getOrDefault("last_name", "")).trim();
		users.put(u.id, u);
		return obj("code", "0", "vmeet_id", u.id);
	}

	Object resetPassword(Map<String, String> p) {
		User u = user(p.get("uid"));
		if (u == null) return obj("code", 500);
		u.password = random(8, "abcdefghjkmnpqrstuvwxyz23456789");
		outbox.add(new String[] {u.id, u.password});
		return obj("code", 0);
	}

	// ---- contacts and groups
	private Group group(String owner, String name, String id) {
		Map<String, Group> b = books.computeIfAbsent(uid(owner), k -> new LinkedHashMap<>());
		Group g = b.get(name);
		if (g == null) b.put(name, g = new Group(id != null && !id.isEmpty() ? id : name.isEmpty() ? "0" : String.valueOf(nextGroup++)));
		return g;
	}

	private Object personal(Map<String, String> p) {
		User me = user(p.get("user_id"));
		if (me == null) return err(400);
		List<Object> top = new ArrayList<>(), groups = new ArrayList<>();
		for (Map.Entry<String, Group> e : books.getOrDefault(me.id, new LinkedHashMap<>()).entrySet()) {
			List<Object> cs = new ArrayList<>();
			for (Map.Entry<String, String> m : e.getValue().members.entrySet()) if (users.containsKey(m.getKey())) cs.add(uj(users.get(m.getKey()), m.getValue()));
			if (e.getKey().isEmpty()) top.addAll(cs);
			else groups.add(obj("group", e.getKey(), "group_id", e.getValue().id, "contacts", cs));
		}
		return ok("total", top.size(), "contacts", top, "group_num", groups.size(), "group_contacts", groups);
	}

	private Object addContacts(Map<String, String> p) {
		User me = user(p.get("user_id"));
		if (me == null) return err(400);
		List<User> found = new ArrayList<>();
		for (String c : p.getOrDefault("contact", "").split(",")) { User u = user(c); if (u != null && !found.contains(u)) found.add(u); }
		if (found.isEmpty()) return err(404);
		Group g = group(me.id, p.getOrDefault("group", ""), p.get("group_id"));
		List<Object> out = new ArrayList<>();
		for (User u : found) { g.members.putIfAbsent(u.id, ""); out.add(uj(u, g.members.get(u.id))); }
		return ok("contacts", out);
	}

	private Object alias(Map<String, String> p) {
		User me = user(p.get("user_id"));
		if (me == null) return err(400);
		boolean hit = false;
		for (Map.Entry<String, Object> a : Json.parseObj(p.get("contact_alias")).entrySet())
			for (Group g : books.getOrDefault(me.id, new HashMap<>()).values())
				if (g.members.containsKey(uid(a.getKey()))) { g.members.put(uid(a.getKey()), String.valueOf(a.getValue())); hit = true; }
		return hit ? ok() : err(404);
	}

	private Object renameGroup(Map<String, String> p) {
		User me = user(p.get("user_id"));
		Map<String, Group> b = me == null ? null : books.get(me.id);
		String from = p.getOrDefault("group", ""), to = p.getOrDefault("new_group", "");
		if (b == null || !b.containsKey(from) || to.isEmpty()) return err(404);
		Group g = b.remove(from);
		if (b.containsKey(to)) b.get(to).members.putAll(g.members); else b.put(to, g);
		return ok();
	}

	private Object removeContacts(Map<String, String> p) {
		User me = user(p.get("user_id"));
		if (me == null) return err(400);
		for (String c : p.getOrDefault("contact", "").split(","))
			for (Group g : books.getOrDefault(me.id, new HashMap<>()).values()) { User u = user(c); g.members.remove(u != null ? u.id : uid(c)); }
		return ok();
	}

	private Object deleteGroups(Map<String, String> p) {
		User me = user(p.get("user_id"));
		Map<String, Group> b = me == null ? null : books.get(me.id);
		boolean hit = false;
		if (b != null) for (String g : p.getOrDefault("group", "").split(",")) hit |= b.remove(g) != null;
		return hit ? ok() : err(404);
	}

	private Object orgTree(Map<String, String> p) {
		User me = user(p.get("user_id"));
		if (!secretOk(me, p.get("user_secret"))) return err(401);
		List<Object> tree = new ArrayList<>();
		for (Org o : org) tree.add(orgJson(o));
		String hash = md5(Json.str(tree));
		if (hash.equals(p.get("hash"))) return ok("uptodate", 1, "hash", hash, "group", new ArrayList<>());
		List<String> mine = new ArrayList<>();
		myGroups(org, me.id, mine);
		return ok("uptodate", 0, "hash", hash, "my_group", String.join(",", mine), "group", tree);
	}

	private Map<String, Object> orgJson(Org o) {
		List<Object> us = new ArrayList<>(), subs = new ArrayList<>();
		for (String id : o.users) if (users.containsKey(id)) us.add(uj(users.get(id), null));
		int subCount = 0;
		for (Org s : o.subs) { Map<String, Object> j = orgJson(s); subs.add(j); subCount += (Integer) j.get("group_user_count") + (Integer) j.get("subgroup_user_count"); }
		Map<String, Object> m = obj("group_id", o.id, "group_name", o.name, "priority", o.priority, "group_user_count", us.size(), "subgroup_user_count", subCount);
		if (!subs.isEmpty()) m.put("sub_group", subs);
		if (!us.isEmpty()) m.put("group_users", obj("users", us));
		return m;
	}

	private static void myGroups(List<Org> orgs, String id, List<String> out) {
		for (Org o : orgs) { if (o.users.contains(id)) out.add(o.id); myGroups(o.subs, id, out); }
	}

	// ---- meetings
	private Meeting newMeeting(String chairman) {
		Meeting m = new Meeting();
		m.id = String.valueOf(nextMeeting++);
		m.chairman = uid(chairman);
		m.created = now();
		m.mcuId = "9" + m.id;
		meetings.put(m.id, m);
		return m;
	}

	static int status(Meeting m, long now) {
		if (m.cancelled) return 1000;
		if (now < m.start) return 0;
		return now < m.start + (m.duration > 0 ? m.duration : 3600) ? 1 : 2;
	}

	private Part part(String id, int role, int type) {
		Part p = new Part();
		p.id = uid(id); p.role = role; p.uidType = type;
		User u = users.get(p.id);
		p.name = u != null ? u.name : p.id;
		return p;
	}

	/** "id,role,id,role" (or bare ids); the chairman stays first. */
	private void setParts(Meeting m, String list, boolean newWs) {
		Map<String, Part> keep = new LinkedHashMap<>();
		Part ch = m.parts.containsKey(m.chairman) ? m.parts.get(m.chairman) : part(m.chairman, newWs ? 15 : 1, 0);
		keep.put(ch.id, ch);
		String[] t = list.split(",");
		for (int i = 0; i < t.length; i++) {
			if (t[i].trim().isEmpty()) continue;
			String id = uid(t[i]);
			int role = newWs ? 7 : 0;
			if (i + 1 < t.length && t[i + 1].trim().matches("\\d{1,2}")) role = Integer.parseInt(t[++i].trim());
			Part old = m.parts.get(id);
			keep.putIfAbsent(id, old != null ? old : part(id, role, 0));
		}
		m.parts = keep;
	}

	Map<String, Object> mj(Meeting m) {
		List<Object> ps = new ArrayList<>();
		for (Part p : m.parts.values()) {
			User u = users.get(p.id);
			ps.add(obj("id", p.id, "name", u != null ? u.name : p.name, "avatar", u != null ? u.avatar : "", "uid_type", p.uidType, "role_id", p.role));
		}
		return obj("meeting_id", m.id, "meeting_status", status(m, now()), "topic", m.topic, "description", m.description,
				"start_time", m.start, "create_time", m.created, "duration", m.duration, "mcu_id", m.mcuId, "password", m.password,
				"no_video", 0, "chairman_id", m.chairman, "participants", ps);
	}

	private void apply(Meeting m, Map<String, String> p, boolean newWs) {
		m.topic = p.getOrDefault("topic", m.topic);
		m.password = p.getOrDefault("password", "");
		m.description = p.getOrDefault("description", "");
		m.duration = n(p.getOrDefault("duration", ""), m.duration);
		long now = now();
		if ("1".equals(p.get("start_now"))) { if (m.start == 0 || status(m, now) == 0) m.start = now; }
		else if (p.containsKey("start_time")) {
			try {
				m.start = LocalDateTime.parse(p.get("start_time"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
						.toEpochSecond(ZoneOffset.ofTotalSeconds(n(p.getOrDefault("timezone", "0"), 0)));
			} catch (Exception e) { if (m.start == 0) m.start = now; }
		}
		String ids = newWs && !p.getOrDefault("participant_ids", "").isEmpty() ? p.get("participant_ids") : p.getOrDefault("vmeetid_list", "");
		setParts(m, ids, newWs);
	}

	private Object meetingAct(String act, Map<String, String> p, boolean newWs) {
		if (act.equals("create") || act.equals("force_create") || act.equals("update")) {
			if (p.containsKey("user_secret") && !secretOk(user(p.get("user_id")), p.get("user_secret"))) return err(401);
			Meeting m;
			if (act.equals("update")) {
				m = meetings.get(norm(p.get("meeting_id")));
				if (m == null) return err(404);
			} else {
				User ch = user(p.containsKey("chairman_vmeetid") ? p.get("chairman_vmeetid") : p.get("user_id"));
				if (ch == null) return err(400);
				m = newMeeting(ch.id);
			}
			apply(m, p, newWs);
			return ok("meeting_id", m.id, "meeting", mj(m));
		}
		User u = user(p.get("user_id"));
		if (!secretOk(u, p.get("user_secret"))) return err(401);
		if (act.equals("cancel")) {
			Meeting m = meetings.get(norm(p.get("meeting_id")));
			if (m == null) return err(404);
			if (!m.chairman.equals(u.id)) return err(403);
			m.cancelled = true;
			return ok();
		}
		if (act.equals("delete")) {
			for (String id : p.getOrDefault("meeting_id", "").split(",")) {
				Meeting m = meetings.get(norm(id));
				if (m == null) continue;
				if (m.chairman.equals(u.id)) meetings.remove(m.id); else m.hidden.add(u.id);
			}
			return ok();
		}
		return err(1);
	}

	private Object info(Map<String, String> p) {
		Meeting m = meetings.get(norm(p.get("meeting_id")));
		return m == null ? err(404) : ok("meeting", mj(m));
	}

	/** ended_meeting=1: past only; recent_meeting=1: coming and ongoing only; past ones older than to_date are left out. */
	private Object list(Map<String, String> p) {
		User u = user(p.containsKey("vMeetId") ? p.get("vMeetId") : p.get("user_id"));
		if (u == null) return err(400);
		boolean ended = "1".equals(p.get("ended_meeting")), recent = "1".equals(p.get("recent_meeting"));
		long since = 0, now = now();
		try { since = LocalDate.parse(p.get("to_date")).atStartOfDay(ZoneOffset.UTC).toEpochSecond(); } catch (Exception ignore) { }
		List<Meeting> sel = new ArrayList<>();
		for (Meeting m : meetings.values()) {
			if (!m.parts.containsKey(u.id) || m.hidden.contains(u.id)) continue;
			int st = status(m, now);
			boolean past = st == 2 || st == 1000;
			if ((ended && !past) || (recent && past) || (past && m.start < since)) continue;
			sel.add(m);
		}
		sel.sort((a, b) -> Long.compare(b.start, a.start));
		int from = Math.max(0, n(p.getOrDefault("rec_from", "0"), 0)), size = n(p.getOrDefault("rec_size", ""), sel.size());
		List<Object> out = new ArrayList<>();
		for (int i = from; i < Math.min(sel.size(), from + size); i++) out.add(mj(sel.get(i)));
		return ok("rec_total", String.valueOf(sel.size()), "rec_from", from, "meetings", out);
	}

	private Object invite(Map<String, String> p, boolean newWs) {
		User u = user(p.get("user_id"));
		if (!secretOk(u, p.get("user_secret"))) return err(401);
		Meeting m = meetings.get(norm(p.get("meeting_id")));
		if (m == null) return err(404);
		if (!m.parts.containsKey(u.id)) return err(403);
		int role = newWs ? 7 : 0;
		String phone = p.getOrDefault("invited_mobilephone", "");
		if (!phone.isEmpty()) {
			String num = phone.startsWith("sip:") ? phone.substring(4) : phone;
			User x = null;
			for (User c : users.values()) if (!digits(num).isEmpty() && digits(num).equals(digits(c.phone))) x = c;
			Part pt = x != null ? part(x.id, role, 0) : part(num, role, 2);
			m.parts.putIfAbsent(pt.id, pt);
			return ok();
		}
		String[] t = p.getOrDefault("invitee", p.getOrDefault("participant_ids", "")).split(",");
		for (int i = 0; i + 1 < t.length; i += 2) {
			User x = user(t[i]);
			Part pt = part(x != null ? x.id : t[i], role, n(t[i + 1], 0));
			m.parts.putIfAbsent(pt.id, pt);
		}
		return ok();
	}

	/** x=910: a guest account, optionally joined to a running meeting; code 0 is success here. */
	private Object guest(Map<String, String> p) {
		Meeting m = null;
		if (!p.getOrDefault("meeting_id", "").isEmpty()) {
			m = meetings.get(norm(p.get("meeting_id")));
			if (m == null) return obj("code", 110);
			int st = status(m, now());
			if (st == 2 || st == 1000) return obj("code", 120);
			if (st == 0) return obj("code", 130);
		}
		if (guests.isEmpty()) return obj("code", 140);
		User g = new User();
		g.id = guests.poll();
		g.password = random(8, "abcdefghjkmnpqrstuvwxyz23456789");
		g.name = p.getOrDefault("user_name", "").isEmpty() ? "Guest " + g.id : p.get("user_name");
		users.put(g.id, g);
		Map<String, Object> r = obj("code", 0, "user_id", g.id, "user_passwd", g.password, "sip_svr", cfg("sip_svr"));
		if (m != null) { m.parts.putIfAbsent(g.id, part(g.id, 0, 0)); r.put("meeting", mj(m)); }
		return r;
	}

	// ---- version record (x=3300): ver is packed as major<<24 + minor<<16 + build
	private Object version(Map<String, String> p, String base) {
		for (Map<String, Object> v : versions) {
			if (!s(v, "name").equals(p.get("name"))) continue;
			long server = ((long) n(s(v, "major"), 0) << 24) + (n(s(v, "minor"), 0) << 16) + n(s(v, "build"), 0);
			long client = ((long) n(p.getOrDefault("ver_major", ""), 0) << 24) + (n(p.getOrDefault("ver_minor", ""), 0) << 16) + n(p.getOrDefault("ver_build", ""), 0);
			String url = s(v, "url"), file = s(v, "file");
			if (!url.startsWith("http")) url = base + url;
			String size = files.containsKey(file) ? String.valueOf(files.get(file).length) : s(v, "size");
			return ok("uptodate", client >= server ? 1 : 0, "ver", String.valueOf(server), "size", size, "changes", s(v, "changes"), "url", url);
		}
		return obj("code", 0);
	}

	// ---- echo tails (/AndroidLatency/...): plain-text replies
	String echoPost(Map<String, String> p) {
		try {
			for (Object o : Json.parseObj(p.getOrDefault("value", "")).values()) {
				Map<String, Object> e = map(o);
				String[] key = {"name", "version", "playbackRate", "speakerCondition", "audioMode"};
				for (Iterator<Map<String, Object>> it = echo.iterator(); it.hasNext(); ) {
					Map<String, Object> old = it.next();
					boolean same = true;
					for (String k : key) same &= s(old, k).equals(s(e, k));
					if (same) it.remove();
				}
				echo.add(e);
			}
			return "Sucessfull";
		} catch (Exception e) {
			return "Error: " + e.getMessage();
		}
	}

	String echoGet(Map<String, String> p) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> e : echo)
			if (s(e, "name").equals(p.get("name")) && s(e, "version").equals(p.get("model")))
				out.add(obj("AudioMode", e.get("audioMode"), "echoTail", e.get("echoTail"), "SampleRate", e.get("playbackRate"), "SpeakerCondition", e.get("speakerCondition")));
		return out.isEmpty() ? "No record" : "Found: " + Json.str(out);
	}

	// ---- file server x.php: h = md5("u=<u>&p=<secret>&t=<t>"), secret as sent by the app or its md5
	Map<String, Object> upload(Map<String, String> p, Map<String, byte[]> upl, Map<String, String> names) {
		User u = user(p.get("u"));
		String u0 = p.getOrDefault("u", ""), t = p.getOrDefault("t", ""), h = p.getOrDefault("h", "");
		boolean ok = false;
		if (u != null) for (String sec : new String[] {md5(u.password), token(u), md5(token(u))})
			ok |= h.equals(md5("u=" + u0 + "&p=" + sec + "&t=" + t)) || h.equals(md5("u=" + u0 + "&p=" + md5(sec) + "&t=" + t));
		if (!ok) return obj("c", "401", "f", "");
		byte[] data = upl.get("file");
		if (data == null) return obj("c", "1", "f", "");
		String name = names.getOrDefault("file", p.getOrDefault("file", ""));
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot).toLowerCase() : "";
		String id = random(16, "abcdef0123456789") + ext;
		files.put(id, data);
		return obj("c", "0", "f", id);
	}
}
