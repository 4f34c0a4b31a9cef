-- Prosody configuration of the local XMPP server that tests and the start use (Debian's prosody).
-- stubs/servers.sh fills in @ROOT@ (the project folder) and writes the result under target/.
run_as_root = true
pidfile = "@ROOT@/target/prosody/prosody.pid"
data_path = "@ROOT@/target/prosody/data"
plugin_paths = { "@ROOT@/stubs/prosody/modules" }
log = { info = "@ROOT@/target/prosody/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5522 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "register"; "ping"; "presence"; "message"; "iq";
}
modules_disabled = { "s2s"; "posix"; "tls"; "offline" }

authentication = "internal_hashed"
allow_registration = true
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
s2s_require_encryption = false
-- base64 file messages travel inline
c2s_stanza_size_limit = 16 * 1024 * 1024
limits = { c2s = { rate = "100mb/s" } }

VirtualHost "service.example"

Component "conference.service.example" "muc"
	restrict_room_creation = false
	muc_room_default_persistent = true
