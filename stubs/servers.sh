#!/usr/bin/env bash
# Starts or stops the servers that stand in for the app's backend on 127.0.0.1:
#   Debian's prosody: XMPP (ServerInfo.SERVICE, port ServerInfo.PORT 5522, STARTTLS) with the
#     msharp_* modules (search, rooms, acks, content, payments, push), push queue on HTTP 5280,
#     payment API and bank gate on HTTP 3550;
#   Debian's pyftpdlib: FTP on ServerInfo.FTP_SERVER_PORT 8606, files under target/ftp.
# Each start begins from the seed data in stubs/data (accounts and stored data are cleared).
#   bash stubs/servers.sh start|stop
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/target/prosody
ftp=$root/target/ftp
ports="5522 5280 3550 8606"

stop_pid() {
  [ -f "$1" ] || return 0
  local pid; pid=$(cat "$1"); rm -f "$1"
  kill "$pid" 2>/dev/null || return 0
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || return 0; sleep 0.1; done
  kill -9 "$pid" 2>/dev/null || true
}

case "${1:-start}" in
  start)
    "$0" stop
    rm -rf "$run" "$ftp"
    mkdir -p "$run/data" "$ftp"
    sed "s#@ROOT@#$root#g" "$root/stubs/prosody/prosody.cfg.lua" > "$run/prosody.cfg.lua"
    nohup prosody --config "$run/prosody.cfg.lua" -F > "$run/stdout.log" 2>&1 &
    echo $! > "$run/server.pid"
    nohup /usr/bin/python3 "$root/stubs/ftp/ftp_server.py" "$ftp" 8606 > "$run/ftp.log" 2>&1 &
    echo $! > "$run/ftp.pid"
    for port in $ports; do
      for _ in $(seq 100); do
        (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && continue 2
        sleep 0.1
      done
      echo "port $port is not listening" >&2
      cat "$run/stdout.log" "$run/prosody.log" "$run/ftp.log" >&2 || true
      "$0" stop; exit 1
    done ;;
  stop)
    stop_pid "$run/server.pid"
    stop_pid "$run/ftp.pid" ;;
esac
