-- Stands in for the app-specific XMPP services of the app's own chat server, as a prosody module:
--  * on the component "service.sip": scheduled messages (<x xmlns='jabber:x:schedule_event'> set/get/delete,
--    delivered to the recipient when due) and push-token <register> from ScheduleMessage / ReconnectionListener;
--  * on the user host "sip": the server ack <x xmlns='jabber:x:sevent'> of sent messages, the sf:group bookmark IQs
--    (BookmarkGetIQ/BookmarkSetIQ/DeleteBookmarksIQ), the group vCard IQ (VCardSetIQ) and the room-leave IQ
--    <leave xmlns='sf:room'> (IqRoomLeave);
--  * on the MUC component "conference.sip": vcard-temp gets for a group JID (GroupVCardManager.loadGroup) and the
--    standard room-config field muc#roomconfig_allowinvites.
-- State lives in prosody's internal storage under the user host, so it is kept across restarts.
local st = require "util.stanza";
local jid = require "util.jid";
local json = require "util.json";
local new_id = require "util.id".medium;
local storagemanager = require "core.storagemanager";

local user_host = module:get_option_string("norlevan_host", "sip");
-- Opened on first use: the user host may be activated after this one.
local function shared_store(name)
	local store;
	return setmetatable({}, { __index = function (_, method)
		store = store or storagemanager.open(user_host, name);
		return function (_, ...) return store[method](store, ...); end;
	end });
end
local groups = shared_store("norlevan_groups");       -- group jid -> { field = value }
local bookmarks = shared_store("norlevan_bookmarks"); -- username -> { {jid,name,autojoin,nick} }
local GROUP_FIELDS = { "JABBERID", "avatar", "created_time", "creator", "group_name", "status", "members", "users" };

local function user_jid(s)
	s = s and s:match("^%s*(.-)%s*$") or "";
	if s == "" then return nil; end
	if not s:find("@", 1, true) then s = s .. "@" .. user_host; end
	return jid.prep(jid.bare(s));
end

local function split(list)
	local out = {};
	for item in (list or ""):gmatch("[^,]+") do
		local j = user_jid(item);
		if j then out[#out + 1] = j; end
	end
	return out;
end

local function add_vcard_fields(stanza, g)
	for _, f in ipairs(GROUP_FIELDS) do
		if g[f] then stanza:text_tag(f, g[f]); end
	end
	return stanza;
end

local function add_bookmark(username, conf)
	local list = bookmarks:get(username) or {};
	for _, b in ipairs(list) do
		if b.jid == conf.jid then
			b.name, b.autojoin = conf.name or b.name, conf.autojoin;
			if conf.nick ~= nil then b.nick = conf.nick; end
			return bookmarks:set(username, list);
		end
	end
	list[#list + 1] = conf;
	return bookmarks:set(username, list);
end

if module.host == user_host then
	-- sf:group query: get = the user's bookmarks with the stored group vCard of each; set = add/update
	-- conferences (priority travels in <nick>); set with <storage action='delete'> = remove them.
	module:hook("iq/self/sf:group:query", function (event)
		local origin, stanza = event.origin, event.stanza;
		local username = origin.username;
		if stanza.attr.type == "get" then
			local reply = st.reply(stanza):tag("query", { xmlns = "sf:group" }):tag("storage", { xmlns = "storage:bookmarks" });
			for _, b in ipairs(bookmarks:get(username) or {}) do
				reply:tag("conference", { jid = b.jid, name = b.name or b.jid, autojoin = b.autojoin == false and "false" or "true" });
				if b.nick then reply:text_tag("nick", b.nick); end
				local g = groups:get(b.jid);
				if g then add_vcard_fields(reply:tag("vcard"), g):up(); end
				reply:up();
			end
			origin.send(reply);
			return true;
		end
		local storage = stanza.tags[1]:get_child("storage") or stanza.tags[1]:get_child("storage", "storage:bookmarks");
		if not storage then
			origin.send(st.error_reply(stanza, "modify", "bad-request", "storage element missing"));
			return true;
		end
		if storage.attr.action == "delete" then
			local gone = {};
			for conf in storage:childtags("conference") do
				local j = jid.prep(conf.attr.jid or "");
				if j then gone[j] = true; end
			end
			local keep = {};
			for _, b in ipairs(bookmarks:get(username) or {}) do
				if not gone[b.jid] then keep[#keep + 1] = b; end
			end
			bookmarks:set(username, keep);
		else
			for conf in storage:childtags("conference") do
				local j = jid.prep(conf.attr.jid or "");
				if j then
					add_bookmark(username, { jid = j, name = conf.attr.name, autojoin = conf.attr.autojoin ~= "false",
						nick = conf:get_child_text("nick") });
				end
			end
		end
		origin.send(st.reply(stanza));
		return true;
	end);

	-- Group vCard set: stores the group's fields, applies changed_title, works out the group's users (creator,
	-- members and added_members, less removed_members), bookmarks the group for each user, and tells the online
	-- sessions of old and new users with a body-less groupchat <x xmlns='...muc#vcard'> message.
	module:hook("iq-set/self/sf:group:vCard", function (event)
		local origin, stanza = event.origin, event.stanza;
		local vc = stanza.tags[1];
		local gjid = jid.prep(jid.bare(vc.attr.jid or vc:get_child_text("JABBERID") or ""));
		if not gjid or not gjid:find("@", 1, true) then
			origin.send(st.error_reply(stanza, "modify", "bad-request", "group jid missing"));
			return true;
		end
		local g = groups:get(gjid) or {};
		for _, f in ipairs(GROUP_FIELDS) do
			local v = vc:get_child_text(f);
			if v and v ~= "" and f ~= "users" then g[f] = v; end
		end
		local title = vc:get_child_text("changed_title");
		if title and title ~= "" then g.group_name = title; end
		g.JABBERID = g.JABBERID or gjid;
		local old = split(g.users);
		local removed, seen, users = {}, {}, {};
		for _, j in ipairs(split(vc:get_child_text("removed_members"))) do removed[j] = true; end
		for _, list in ipairs({ split(g.creator), split(g.members), split(vc:get_child_text("added_members")) }) do
			for _, j in ipairs(list) do
				if not removed[j] and not seen[j] then seen[j] = true; users[#users + 1] = j; end
			end
		end
		g.users = table.concat(users, ",");
		local ok, err = groups:set(gjid, g);
		if not ok then
			origin.send(st.error_reply(stanza, "wait", "internal-server-error", err));
			return true;
		end
		for _, j in ipairs(users) do
			local node, host = jid.split(j);
			if host == user_host and node then
				add_bookmark(node, { jid = gjid, name = g.group_name or gjid, autojoin = true });
			end
		end
		origin.send(st.reply(stanza));
		local told = {};
		for _, list in ipairs({ users, old }) do
			for _, j in ipairs(list) do
				local bare = prosody.bare_sessions[j];
				for _, session in pairs(bare and bare.sessions or {}) do
					if not told[session.full_jid] then
						told[session.full_jid] = true;
						module:send(add_vcard_fields(st.message({ from = gjid, to = session.full_jid, type = "groupchat", id = new_id() })
							:tag("x", { xmlns = "http://jabber.org/protocol/muc#vcard" }):tag("vCard"), g));
					end
				end
			end
		end
		return true;
	end);

	-- Server ack: a chat/groupchat message with a body and an id that a user's client sends is acknowledged to that
	-- client with <x xmlns='jabber:x:sevent'><request/><id>message id</id></x> from the addressee's bare JID
	-- (IMService marks the message sent).
	local function server_ack(event)
		local origin, stanza = event.origin, event.stanza;
		local t = stanza.attr.type;
		if origin.type == "c2s" and stanza.attr.to and stanza.attr.id and stanza:get_child("body") and (t == "chat" or t == "groupchat") then
			origin.send(st.message({ from = jid.bare(stanza.attr.to), to = origin.full_jid })
				:tag("x", { xmlns = "jabber:x:sevent" }):tag("request"):up():text_tag("id", stanza.attr.id));
		end
	end
	module:hook("pre-message/bare", server_ack, -1);
	module:hook("pre-message/full", server_ack, -1);

	-- Room leave: <leave xmlns='sf:room'><reason type='none'>room jid</reason></leave> to one's own bare JID drops
	-- the user's affiliation with the room, so the unavailable presence that follows comes back as
	-- affiliation none / role none.
	module:hook("iq-set/self/sf:room:leave", function (event)
		local origin, stanza = event.origin, event.stanza;
		local room_jid = jid.prep(jid.bare(stanza.tags[1]:get_child_text("reason") or ""));
		local muc_host = room_jid and select(2, jid.split(room_jid));
		local muc = muc_host and prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
		local room = muc and muc.get_room_from_jid(room_jid);
		if not room then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found", "no such room"));
			return true;
		end
		local ok, err_type, err_cond = room:set_affiliation(true, jid.bare(stanza.attr.from), "none", "left");
		origin.send(ok and st.reply(stanza) or st.error_reply(stanza, err_type, err_cond));
		return true;
	end);

elseif module:get_option_string("component_module") == "muc" then
	-- The room configuration the app submits (ChatStartingTask.configureRoom) answers the standard
	-- muc#roomconfig_allowinvites, which prosody keeps under its own name: offer and apply it under the standard one.
	module:hook("muc-config-form", function (event)
		table.insert(event.form, { name = "muc#roomconfig_allowinvites", type = "boolean",
			label = "Allow users to invite other users", value = not not event.room._data.allow_member_invites });
	end, 90-4);
	module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function (event)
		local allow = event.value and true or nil;
		if event.room._data.allow_member_invites ~= allow then
			event.room._data.allow_member_invites = allow;
			event.status_codes["104"] = true;
		end
	end);

	-- The app reads a room's owner, admin and member lists before it joins (GroupChatSession.getAllAffiliates),
	-- as any user of the server; prosody shows them to owners and admins only. Answered here for local users.
	module:hook("iq-get/bare/http://jabber.org/protocol/muc#admin:query", function (event)
		local origin, stanza = event.origin, event.stanza;
		local item = stanza.tags[1].tags[1];
		local aff = item and item.attr.affiliation;
		local muc = prosody.hosts[module.host].modules.muc;
		local room = muc and muc.get_room_from_jid(jid.bare(stanza.attr.to));
		if not room or not aff or item.attr.role or select(2, jid.split(stanza.attr.from)) ~= user_host then return; end
		local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
		for affiliated in room:each_affiliation(aff) do reply:tag("item", { affiliation = aff, jid = affiliated }):up(); end
		origin.send(reply);
		return true;
	end, 10);

	-- vcard-temp of a group JID, answered from the stored group vCard.
	module:hook("iq-get/bare/vcard-temp:vCard", function (event)
		local origin, stanza = event.origin, event.stanza;
		local g = groups:get(jid.prep(jid.bare(stanza.attr.to)));
		if not g then
			origin.send(st.error_reply(stanza, "cancel", "item-not-found"));
			return true;
		end
		origin.send(add_vcard_fields(st.reply(stanza):tag("vCard", { xmlns = "vcard-temp" }), g));
		return true;
	end, 10);

else
	-- The service component (service.sip): messages to the bare host.
	local schedule = module:open_store("schedule"); -- "pending" -> { id -> entry }
	local push = module:open_store("push");         -- user bare jid -> { app_id, token, type, updated }
	local SCHEDULE_NS = "jabber:x:schedule_event";

	local function answer(stanza, body, action)
		local reply = st.message({ from = module.host, to = stanza.attr.from, type = "chat", id = stanza.attr.id })
			:text_tag("body", body);
		if action then reply:tag("x", { xmlns = SCHEDULE_NS }):text_tag("action", action):up(); end
		module:send(reply);
	end

	local function deliver(sid)
		local pending = schedule:get("pending") or {};
		local e = pending[sid];
		if not e then return; end
		local now = os.time() * 1000;
		if e.due > now + 500 then
			module:add_timer((e.due - now) / 1000, function () deliver(sid); end);
			return;
		end
		pending[sid] = nil;
		schedule:set("pending", pending);
		local msg = st.message({ from = e.from, to = e.to, type = "chat", id = sid });
		for _, child in ipairs(e.extra or {}) do
			msg:add_child(st.deserialize(child));
		end
		if e.body and e.body ~= "" then msg:text_tag("body", e.body); end
		module:send(msg);
		-- No id attribute: the app tells this delivery notice apart from replies by its missing stanza id.
		module:send(st.message({ from = module.host, to = e.from, type = "chat" })
			:text_tag("body", json.encode({ code = 2, id = sid, to = e.to }))
			:tag("x", { xmlns = SCHEDULE_NS }):text_tag("action", "delivered"):up());
		module:log("info", "Delivered scheduled message %s from %s to %s", sid, e.from, e.to);
	end

	local function handle_schedule(stanza, x)
		local from = jid.bare(stanza.attr.from);
		local action = x:get_child_text("action");
		local pending = schedule:get("pending") or {};
		if action == "set" then
			-- The app sends the due time in microseconds (ScreenScheduleChat: ms * 1000) and divides listed ones by 1000.
			local due = tonumber(x:get_child_text("timestamp") or "");
			due = due and due / 1000;
			local to = user_jid(x:get_child_text("to"));
			if not due or not to then
				return answer(stanza, json.encode({ code = 0 }), "set");
			end
			local e = { from = from, to = to, due = math.floor(due), body = stanza:get_child_text("body"), extra = {} };
			for _, child in ipairs(stanza.tags) do
				if child ~= x and child.name ~= "body" and (child.name == "extension" or child.name == "file") then
					e.extra[#e.extra + 1] = st.preserialize(child);
					if child.name == "file" then
						e.media_type, e.media_src = child:get_child_text("type"), child:get_child_text("src");
					end
				end
			end
			local sid = new_id();
			pending[sid] = e;
			local ok = schedule:set("pending", pending);
			if not ok then return answer(stanza, json.encode({ code = 0 }), "set"); end
			module:add_timer(math.max(0, (e.due - os.time() * 1000) / 1000), function () deliver(sid); end);
			return answer(stanza, json.encode({ code = 1, id = sid }), "set");
		elseif action == "get" then
			local ids = {};
			for sid, e in pairs(pending) do
				if e.from == from then ids[#ids + 1] = sid; end
			end
			table.sort(ids, function (a, b) return pending[a].due < pending[b].due; end);
			local out = {};
			for _, sid in ipairs(ids) do
				local e = pending[sid];
				local item = st.stanza("message", { id = sid }):text_tag("body", e.body or "")
					:tag("x", { xmlns = SCHEDULE_NS }):text_tag("timestamp", string.format("%d", e.due * 1000)):text_tag("to", e.to):up()
					:tag("file"):text_tag("type", e.media_type or "message"):text_tag("src", e.media_src or ""):up();
				out[#out + 1] = tostring(item);
			end
			return answer(stanza, #out > 0 and table.concat(out) or "NONE", "get");
		elseif action == "delete" then
			local all = true;
			for sid in (x:get_child_text("ids") or ""):gmatch("[^,%s]+") do
				if pending[sid] and pending[sid].from == from then pending[sid] = nil; else all = false; end
			end
			schedule:set("pending", pending);
			return answer(stanza, json.encode({ code = all and 1 or 0 }), "delete");
		end
		return answer(stanza, json.encode({ code = 0 }), action);
	end

	module:hook("message/host", function (event)
		local stanza = event.stanza;
		if stanza.attr.type == "error" then return true; end
		local x = stanza:get_child("x", SCHEDULE_NS);
		if x then
			handle_schedule(stanza, x);
			return true;
		end
		local reg = stanza:get_child("register") or stanza:get_child("register", "jabber:client");
		if reg then
			local from = jid.bare(stanza.attr.from);
			local token = reg:get_child_text("token");
			if token and token ~= "" then
				push:set(from, { app_id = reg:get_child_text("app-id"), token = token, type = reg:get_child_text("type"), updated = os.time() });
			else
				push:set(from, nil);
			end
			answer(stanza, json.encode({ code = 1 }));
			return true;
		end
		return true;
	end);

	-- Timers for what was scheduled before a restart.
	for sid in pairs(schedule:get("pending") or {}) do
		module:add_timer(0, function () deliver(sid); end);
	end
end
