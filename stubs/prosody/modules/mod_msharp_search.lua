-- User search component (XEP-0055 with a data form) standing in for the app server's search service
-- on search.<domain>. The form has a text field `search` and a boolean `Username`.
-- One name: a result row whose `jid` is that registered account (none if it does not exist).
-- Several comma-joined names: one row whose `jid` is "true"/"false" per name, in order.
local st = require "util.stanza";
local usermanager = require "core.usermanager";
local jid_split = require "util.jid".split;

local user_host = module:get_option_string("msharp_search_user_host", module.host:match("^[^.]+%.(.+)$"));
local xmlns_search, xmlns_data = "jabber:iq:search", "jabber:x:data";

local function field(form, var, type, label)
	return form:tag("field", { var = var, type = type, label = label }):up();
end

module:hook("iq-get/host/jabber:iq:search:query", function(event)
	local form = st.reply(event.stanza):tag("query", { xmlns = xmlns_search })
		:tag("x", { xmlns = xmlns_data, type = "form" })
		:text_tag("title", "User search")
		:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up();
	field(form, "search", "text-single", "Search");
	field(form, "Username", "boolean", "Username");
	event.origin.send(form);
	return true;
end);

local function exists(name)
	local node = jid_split(name) or name;
	return node ~= "" and usermanager.user_exists(node, user_host) or false;
end

module:hook("iq-set/host/jabber:iq:search:query", function(event)
	local stanza = event.stanza;
	local x = stanza.tags[1]:get_child("x", xmlns_data);
	local term;
	for f in (x and x:childtags("field") or function() end) do
		if f.attr.var == "search" then term = f:get_child_text("value"); end
	end
	if not term then
		event.origin.send(st.error_reply(stanza, "modify", "bad-request", "Missing search field"));
		return true;
	end
	local names = {};
	for name in (term .. ","):gmatch("%s*([^,]-)%s*,") do names[#names + 1] = name; end

	local rows = {};
	if #names == 1 then
		if exists(names[1]) then
			local node = jid_split(names[1]) or names[1];
			rows[1] = node .. "@" .. user_host;
		end
	else
		local found = {};
		for i, name in ipairs(names) do found[i] = tostring(exists(name)); end
		rows[1] = table.concat(found, ",");
	end

	local reply = st.reply(stanza):tag("query", { xmlns = xmlns_search })
		:tag("x", { xmlns = xmlns_data, type = "result" })
		:tag("field", { var = "FORM_TYPE", type = "hidden" }):text_tag("value", xmlns_search):up()
		:tag("reported"):tag("field", { var = "jid", type = "jid-single", label = "JID" }):up():up();
	for _, value in ipairs(rows) do
		reply:tag("item"):tag("field", { var = "jid" }):text_tag("value", value):up():up();
	end
	event.origin.send(reply);
	return true;
end);

module:hook("iq-get/host/http://jabber.org/protocol/disco#info:query", function(event)
	event.origin.send(st.reply(event.stanza):tag("query", { xmlns = "http://jabber.org/protocol/disco#info" })
		:tag("identity", { category = "directory", type = "user", name = "User search" }):up()
		:tag("feature", { var = xmlns_search }):up());
	return true;
end);
