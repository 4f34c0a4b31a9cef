-- Shared helpers of the msharp_* Prosody modules that stand in for the app's own chat backend
-- (loaded with module:require("msharp"), so `module` is the calling module).
local st = require "util.stanza";
local json = require "util.json";
local time = require "util.time";

local lib = {};

function lib.now_ms()
	return math.floor(time.now() * 1000);
end

-- Appends children to tag from an ordered list of { name, value }. A value that is a table is a
-- nested list; nil leaves the element empty; anything else becomes text.
function lib.add_fields(tag, fields)
	for _, field in ipairs(fields) do
		local name, value = field[1], field[2];
		if type(value) == "table" then
			lib.add_fields(tag:tag(name), value);
			tag:up();
		else
			tag:text_tag(name, value ~= nil and tostring(value) or nil);
		end
	end
	return tag;
end

-- A type='result' reply to stanza whose child is <name xmlns=xmlns> holding fields.
function lib.result(stanza, name, xmlns, fields)
	local reply = st.reply(stanza):tag(name, { xmlns = xmlns });
	lib.add_fields(reply, fields or {});
	return reply;
end

-- Answers the app's custom IQs, which carry no 'to' and reach the user's own host.
-- handler(event, child) returns the reply stanza (or nil for an empty result). With delay
-- (seconds), the handler runs and its reply is sent that much later, on a timer.
function lib.on_iq(name, xmlns, handler, delay)
	module:hook("iq/self/" .. xmlns .. ":" .. name, function(event)
		local stanza = event.stanza;
		local function answer()
			local ok, reply = pcall(handler, event, stanza.tags[1]);
			if not ok then
				module:log("error", "%s failed: %s", name, reply);
				reply = st.error_reply(stanza, "wait", "internal-server-error");
			end
			event.origin.send(reply or st.reply(stanza));
		end
		if delay then module:add_timer(delay, answer) else answer(); end
		return true;
	end);
end

-- Reads a JSON data file named by the option msharp_data_path.
function lib.load_data(file)
	local path = module:get_option_string("msharp_data_path") .. "/" .. file;
	local f = assert(io.open(path));
	local data = assert(json.decode(f:read("*a")));
	f:close();
	return data;
end

-- A document kept in this module's keyval store under key, seeded by seed() when absent.
function lib.document(key, seed)
	local store = module:open_store();
	local doc = store:get(key);
	if not doc then
		doc = seed();
		store:set(key, doc);
	end
	return doc, function() store:set(key, doc); end;
end

return lib;
