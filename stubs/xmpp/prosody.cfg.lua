-- Debian's prosody 0.12 as the chat server that ChatActivity talks to: its chat domain, STARTTLS
-- required with the self-signed certificate that prosody.sh makes. prosody.sh starts it with
-- DESIRE_HOME set to the project; its data, pid, log and certificate live in target/xmpp.
local home = ENV_DESIRE_HOME .. "/target/xmpp/"
run_as_root = true
data_path = home .. "data"
pidfile = home .. "prosody.pid"
log = { info = home .. "prosody.log" }
certificates = home
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "smacks", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
authentication = "internal_hashed"

VirtualHost "chat.service.example"
ssl = { certificate = home .. "chat.crt", key = home .. "chat.key" }
