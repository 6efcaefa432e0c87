#!/usr/bin/env bash
# Stands in for stopping the app's XMPP chat server: stops the prosody that start.sh started.
# Usage: stop.sh [WORKDIR]   (or $XMPP_DIR, default /tmp/norlevan-xmpp).
DIR=${1:-${XMPP_DIR:-/tmp/norlevan-xmpp}}
PID=$(cat "$DIR/prosody.pid" 2>/dev/null) || { echo "xmpp: not running"; exit 0; }
if kill "$PID" 2>/dev/null; then
	for _ in $(seq 100); do kill -0 "$PID" 2>/dev/null || break; sleep 0.1; done
	kill -0 "$PID" 2>/dev/null && kill -9 "$PID" 2>/dev/null
fi
rm -f "$DIR/prosody.pid"
echo "xmpp: stopped $PID"
