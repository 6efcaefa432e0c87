#!/usr/bin/env bash
# Stands in for the app's XMPP chat server: starts Debian's prosody as a private instance on loopback.
# Virtual host "sip" (users <id>@sip from ../localserver/seed.json, password = the HTTP stand-in's token,
# md5("<password>") unless the seed gives "token"), MUC "conference.sip", service component "service.sip"
# (mod_norlevan.lua), TLS with a self-signed certificate made here, no s2s, no http.
# Usage: start.sh [WORKDIR]   (or $XMPP_DIR, default /tmp/norlevan-xmpp); port $XMPP_PORT (default 5222).
#        start.sh stop [WORKDIR]   stops it (same as stop.sh). Prints the pid when the port accepts connections.
set -eu
HERE=$(cd "$(dirname "$0")" && pwd)
if [ "${1:-}" = stop ]; then shift; exec "$HERE/stop.sh" "$@"; fi
DIR=${1:-${XMPP_DIR:-/tmp/norlevan-xmpp}}
PORT=${XMPP_PORT:-5222}
SEED=${XMPP_SEED:-$HERE/../localserver/seed.json}
PROSODY_LIB=${PROSODY_LIB:-/usr/lib/prosody}
mkdir -p "$DIR/data"
DIR=$(cd "$DIR" && pwd)

if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
	echo "xmpp: already running, pid $(cat "$DIR/prosody.pid")"; exit 0
fi

if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
	echo "xmpp: 127.0.0.1:$PORT is already taken by another process" >&2; exit 1
fi

if [ ! -s "$DIR/sip.crt" ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=sip" \
		-addext "subjectAltName=DNS:sip,DNS:conference.sip,DNS:service.sip,IP:127.0.0.1" \
		-keyout "$DIR/sip.key" -out "$DIR/sip.crt" >/dev/null 2>&1
fi

ROOT_LINE=""
[ "$(id -u)" = 0 ] && ROOT_LINE="run_as_root = true"
cat > "$DIR/prosody.cfg.lua" <<EOF
-- Written by stubs/xmpp/start.sh: private loopback prosody for the app's chat.
$ROOT_LINE
pidfile = "$DIR/prosody.pid"
data_path = "$DIR/data"
plugin_paths = { "$HERE" }
log = { info = "$DIR/prosody.log" }
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { $PORT }
c2s_direct_tls_ports = { }
s2s_ports = { }
modules_enabled = { "roster", "saslauth", "tls", "disco", "private", "vcard", "ping", "time", "version", "smacks", "norlevan" }
modules_disabled = { "s2s", "s2s_auth_certs", "s2s_bidi", "dialback" }
authentication = "internal_plain"
storage = "internal"
allow_registration = false
c2s_require_encryption = true
certificates = "$DIR"
ssl = { key = "$DIR/sip.key", certificate = "$DIR/sip.crt" }
norlevan_host = "sip"

VirtualHost "sip"

Component "conference.sip" "muc"
	modules_enabled = { "norlevan" }
	restrict_room_creation = false

Component "service.sip" "norlevan"
EOF

# Accounts from the seed (prosody's own datamanager writes them where internal_plain reads them).
lua5.4 - "$SEED" "$DIR/data" "$PROSODY_LIB" <<'EOF'
local seed_path, data, lib = ...
package.path = lib .. "/?.lua;" .. package.path
package.cpath = lib .. "/?.so;" .. package.cpath
local json, hashes, dm = require "util.json", require "util.hashes", require "util.datamanager"
dm.set_data_path(data)
local f = assert(io.open(seed_path)); local seed = assert(json.decode(f:read("a"))); f:close()
for _, u in ipairs(seed.users or {}) do
	local id = tostring(u.id)
	local token = u.token and tostring(u.token) or hashes.md5(tostring(u.password or ""), true)
	assert(dm.store(id, "sip", "accounts", { password = token }))
end
EOF

nohup prosody --config "$DIR/prosody.cfg.lua" -F >"$DIR/console.log" 2>&1 </dev/null &
PID=$!
i=0
while :; do
	if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then break; fi
	i=$((i + 1))
	if [ $i -gt 150 ] || ! kill -0 $PID 2>/dev/null; then
		echo "xmpp: prosody did not come up on 127.0.0.1:$PORT; see $DIR/console.log and $DIR/prosody.log" >&2
		kill $PID 2>/dev/null || true; exit 1
	fi
	sleep 0.1
done
echo $PID > "$DIR/prosody.pid"
echo "$PID"
