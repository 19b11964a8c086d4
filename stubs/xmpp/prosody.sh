#!/usr/bin/env bash
# Starts the chat server, Debian's prosody with prosody.cfg.lua beside this script, unless it runs
# already; first makes its self-signed certificate for the host names the app uses, in a PKCS12
# store (password "desire") that the test JVM trusts and the upload stand-in serves with.
# "prosody.sh register USER PASSWORD" creates a chat account, or sets its password; "prosody.sh
# stop" stops the server (before target/ is cleaned).
set -euo pipefail
export DESIRE_HOME=$(cd "$(dirname "$0")/../.." && pwd)
x=$DESIRE_HOME/target/xmpp cfg=$DESIRE_HOME/stubs/xmpp/prosody.cfg.lua
[ "${1:-}" = register ] && exec prosodyctl --config "$cfg" register "$2" chat.service.example "$3"
if [ "${1:-}" = stop ]; then
  if [ -f "$x/prosody.pid" ]; then kill "$(cat "$x/prosody.pid")" 2>/dev/null || true; rm -f "$x/prosody.pid"; fi
  exit 0
fi
mkdir -p "$x/data"
if [ ! -f "$x/keystore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.service.example -keyout "$x/chat.key" \
    -addext subjectAltName=DNS:chat.service.example,DNS:chat.host.example,DNS:img.host.example -out "$x/chat.crt" 2>/dev/null
  openssl pkcs12 -export -in "$x/chat.crt" -inkey "$x/chat.key" -name desire -passout pass:desire -out "$x/keystore.p12"
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
[ -f "$x/prosody.pid" ] && kill -0 "$(cat "$x/prosody.pid")" 2>/dev/null && exit 0
if up; then echo "Another server holds port 5222 (a prosody left running when target/ was cleaned?)." >&2; exit 1; fi
prosody --config "$cfg" -D
for i in $(seq 100); do up && exit 0; sleep 0.1; done
echo "prosody did not start: see $x/prosody.log" >&2; exit 1
