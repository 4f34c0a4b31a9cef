-- Group room additions on the MUC component standing in for the app server's room service:
-- the room configuration form carries every field the app's createRoom fills (Openfire's names),
-- each groupchat message gets the server's <servertimestamp/> (urn:xmpp:servertimestamp), and, as
-- Openfire does, a mediated invitation names the inviter by bare JID and has no body, and members of
-- a members-only room may read its member list (anyone its owner and admin lists).
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local mod_muc = module:depends("muc");
local lib = module:require("msharp");

-- Boolean fields kept in the room's data: field name -> room._data key.
local flags = {
	["muc#roomconfig_enablelogging"] = "msharp_logging";
	["x-muc#roomconfig_reservednick"] = "msharp_reservednick";
	["x-muc#roomconfig_canchangenick"] = "msharp_canchangenick";
	["x-muc#roomconfig_registration"] = "msharp_registration";
};
local max_users_options = { "10", "20", "30", "50", "100", "none" };

module:hook("muc-config-form", function(event)
	local room, form = event.room, event.form;
	local owners = {};
	for jid in room:each_affiliation("owner") do owners[#owners + 1] = jid; end
	table.insert(form, { name = "muc#roomconfig_roomowners", type = "jid-multi", label = "Room owners", value = owners });
	table.insert(form, { name = "muc#roomconfig_allowinvites", type = "boolean", label = "Allow occupants to invite others",
		value = not not room._data.allow_member_invites });
	for name, key in pairs(flags) do
		table.insert(form, { name = name, type = "boolean", label = name, value = not not room._data[key] });
	end
	table.insert(form, { name = "muc#roomconfig_passwordprotectedroom", type = "boolean", label = "Password protected",
		value = room._data.password ~= nil });
	local options = {};
	for i, v in ipairs(max_users_options) do options[i] = { value = v, default = v == (room._data.msharp_maxusers or "none") }; end
	table.insert(form, { name = "muc#roomconfig_maxusers", type = "list-single", label = "Maximum occupants", options = options });
end, -10);

module:hook("muc-config-submitted/muc#roomconfig_roomowners", function(event)
	for _, jid in ipairs(event.value or {}) do
		if event.room:get_affiliation(jid) ~= "owner" then
			event.room:set_affiliation(true, jid, "owner");
		end
	end
end);

module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	event.room._data.allow_member_invites = event.value or nil;
end);

for name, key in pairs(flags) do
	module:hook("muc-config-submitted/" .. name, function(event)
		event.room._data[key] = event.value;
	end);
end

module:hook("muc-config-submitted/muc#roomconfig_passwordprotectedroom", function(event)
	if not event.value then event.room._data.password = nil; end
end);

module:hook("muc-config-submitted/muc#roomconfig_maxusers", function(event)
	event.room._data.msharp_maxusers = event.value ~= "none" and event.value or nil;
end);

module:hook("muc-occupant-pre-join", function(event)
	local max = tonumber(event.room._data.msharp_maxusers);
	if not max then return; end
	local count = 0;
	for _ in event.room:each_occupant() do count = count + 1; end
	if count >= max then
		event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", "Room is full", event.room.jid));
		return true;
	end
end);

module:hook("muc-occupant-pre-change", function(event)
	if event.room._data.msharp_canchangenick == false and event.orig_occupant.nick ~= event.dest_occupant.nick then
		event.origin.send(st.error_reply(event.stanza, "cancel", "not-acceptable", "Nickname changes are not allowed", event.room.jid));
		return true;
	end
end);

-- After the role checks (priority 50), before the room broadcasts and stores the message.
module:hook("muc-occupant-groupchat", function(event)
	local stanza = event.stanza;
	stanza:maptags(function(tag)
		if tag.name == "servertimestamp" and tag.attr.xmlns == "urn:xmpp:servertimestamp" then return nil; end
		return tag;
	end);
	stanza:tag("servertimestamp", { xmlns = "urn:xmpp:servertimestamp" })
		:text_tag("servertimestamp", tostring(lib.now_ms())):up();
end, -10);

-- After prosody's own masking (priority 50) and its plain-text body (priority 0): the invitee looks
-- the inviter up among its contacts by bare JID, and a body would reach it as a chat message.
module:hook("muc-invite", function(event)
	local stanza = event.stanza;
	stanza:get_child("x", "http://jabber.org/protocol/muc#user"):get_child("invite").attr.from = jid_bare(event.incoming.attr.from);
	stanza:maptags(function(tag)
		if tag.name == "body" then return nil; end
		return tag;
	end);
end, -10);

-- Before prosody's own handler, which gives these lists to owners and admins only.
module:hook("iq-get/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local stanza = event.stanza;
	local item = stanza.tags[1]:get_child("item");
	local room = mod_muc.get_room_from_jid(jid_bare(stanza.attr.to));
	local affiliation = item and not item.attr.role and item.attr.affiliation;
	if not room or not (affiliation == "owner" or affiliation == "admin"
			or (affiliation == "member" and room:get_members_only() and room:get_affiliation(stanza.attr.from))) then
		return;
	end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
	for jid in room:each_affiliation(affiliation) do
		reply:tag("item", { affiliation = affiliation, jid = jid }):up();
	end
	event.origin.send(reply);
	return true;
end, 1);
