#!/usr/bin/env bash
# Starts or stops the servers that stand in for the app's backend on 127.0.0.1:
# Debian's prosody as the XMPP server (ServerInfo.SERVICE, port ServerInfo.PORT).
#   bash stubs/servers.sh start|stop
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/target/prosody
case "${1:-start}" in
  start)
    "$0" stop
    mkdir -p "$run/data"
    sed "s#@ROOT@#$root#g" "$root/stubs/prosody/prosody.cfg.lua" > "$run/prosody.cfg.lua"
    nohup prosody --config "$run/prosody.cfg.lua" -F > "$run/stdout.log" 2>&1 &
    for _ in $(seq 50); do
      (echo > /dev/tcp/127.0.0.1/5522) 2>/dev/null && exit 0
      sleep 0.2
    done
    cat "$run/stdout.log" "$run/prosody.log" >&2; exit 1 ;;
  stop)
    [ -f "$run/prosody.pid" ] && kill "$(cat "$run/prosody.pid")" 2>/dev/null || true
    pkill -f "prosody --config $run/" 2>/dev/null || true
    rm -f "$run/prosody.pid" ;;
esac
