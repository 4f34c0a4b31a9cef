-- Prosody configuration of the local XMPP server that tests and the start use (Debian's prosody).
-- stubs/servers.sh fills in @ROOT@ (the project folder) and writes the result under target/.
-- The msharp_* modules (stubs/prosody/modules) stand in for the app server's own services.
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
-- 5280: push queue (/push/<token>); 3550: payment API and bank gate (PaymentConstants); plain HTTP
http_ports = { 5280, 3550 }
http_interfaces = { "127.0.0.1" }
https_ports = { }
http_default_host = "service.example"

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "register"; "ping"; "presence"; "message"; "iq";
	"msharp_ack"; "msharp_cms"; "msharp_payment"; "msharp_push";
}
modules_disabled = { "s2s"; "posix"; "offline" }

authentication = "internal_hashed"
allow_registration = true
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
s2s_require_encryption = false
-- base64 file messages travel inline
c2s_stanza_size_limit = 16 * 1024 * 1024
limits = { c2s = { rate = "100mb/s" } }

-- STARTTLS certificate of service.example (20 years); src/main/assets/clientTruststore.pfx trusts it
certificates = "@ROOT@/stubs/prosody/certs"

-- Seed data of the content and payment stand-ins; msharp_payment_url is where its result pages are
msharp_data_path = "@ROOT@/stubs/data"
msharp_payment_url = "http://127.0.0.1:3550"

VirtualHost "service.example"

Component "conference.service.example" "muc"
	modules_enabled = { "msharp_muc" }
	restrict_room_creation = false
	muc_room_default_persistent = true

Component "search.service.example" "msharp_search"
