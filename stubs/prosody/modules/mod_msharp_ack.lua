-- Server acknowledgements standing in for the app server's message hook: every 1:1 chat message a
-- local client sends to a registered account (the app stamps each text/file/call message with
-- urn:xmpp:timestamp) gets the server's <servertimestamp/>, and the sender gets back
-- <message_sent><id>message id</id></message_sent> with the same servertimestamp, as a chat
-- message from the recipient's JID so the app's chat for that contact takes it.
local st = require "util.stanza";
local jid = require "util.jid";
local usermanager = require "core.usermanager";
local lib = module:require("msharp");

local xmlns_ts = "urn:xmpp:servertimestamp";

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "chat" or not stanza.attr.id or not stanza:get_child("timestamp", "urn:xmpp:timestamp") then
		return;
	end
	local node, host = jid.split(stanza.attr.to);
	if host ~= module.host or not node or not usermanager.user_exists(node, host) then return; end

	local stamp = stanza:get_child("servertimestamp", xmlns_ts);
	local server_time = stamp and stamp:get_child_text("servertimestamp");
	if not server_time then
		server_time = tostring(lib.now_ms());
		stanza:tag("servertimestamp", { xmlns = xmlns_ts }):text_tag("servertimestamp", server_time):up();
	end

	local ack = st.message({ type = "chat", from = jid.bare(stanza.attr.to), to = stanza.attr.from or origin.full_jid,
		id = "ack-" .. stanza.attr.id });
	local thread = stanza:get_child_text("thread");
	if thread then ack:text_tag("thread", thread); end
	ack:tag("message_sent", { xmlns = "urn:xmpp:message_sent" }):text_tag("id", stanza.attr.id):up()
		:tag("servertimestamp", { xmlns = xmlns_ts }):text_tag("servertimestamp", server_time):up();
	origin.send(ack);
end

module:hook("pre-message/bare", on_message, 10);
module:hook("pre-message/full", on_message, 10);
