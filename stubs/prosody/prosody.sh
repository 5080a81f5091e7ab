#!/usr/bin/env bash
# Starts or stops the XMPP server stand-in: Debian's prosody with stubs/prosody/prosody.cfg.lua, a
# fresh data folder (PROSODY_DATA, by default target/prosody) owned by the prosody user, and one
# account for each account of the provider stand-in (stubs/provider/accounts.txt: same user name
# and password).
# Usage: bash stubs/prosody/prosody.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/../.."
export PROSODY_STUBS="$PWD/stubs/prosody"
export PROSODY_DATA="${PROSODY_DATA:-$PWD/target/prosody}"
cfg="$PROSODY_STUBS/prosody.cfg.lua"

stop() {
	if [ -f "$PROSODY_DATA/prosody.pid" ]; then
		pid=$(cat "$PROSODY_DATA/prosody.pid")
		kill "$pid" 2>/dev/null || true
		for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		rm -f "$PROSODY_DATA/prosody.pid"
	fi
}

case "${1:-}" in
start)
	stop
	rm -rf "$PROSODY_DATA"
	mkdir -p "$PROSODY_DATA/localhost/accounts"
	# Plain-text accounts (authentication = "internal_plain"), as prosody stores them.
	sed -n 's/^user=\([^ ]*\) password=\([^ ]*\).*/\1 \2/p' stubs/provider/accounts.txt |
	while read -r user password; do
		printf 'return {\n\t["password"] = "%s";\n};\n' "$password" >"$PROSODY_DATA/localhost/accounts/$user.dat"
	done
	if [ "$(id -u)" = 0 ]; then chown -R prosody:prosody "$PROSODY_DATA"; fi
	prosodyctl --config "$cfg" start >/dev/null
	for _ in $(seq 100); do
		if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then exit 0; fi
		sleep 0.1
	done
	echo "prosody did not start; see $PROSODY_DATA/prosody.log" >&2
	exit 1
	;;
stop)
	stop
	;;
*)
	echo "usage: $0 start|stop" >&2
	exit 2
	;;
esac
