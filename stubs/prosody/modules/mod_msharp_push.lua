-- Push stand-in for Firebase Cloud Messaging. The app registers its push token with the
-- setfbtoken IQ (kept per signed-in user); the VoIP IQs sendfbvoipinvite, sendfbvoipacknowledge and
-- inactivecallend become data pushes to the other user's token. A notification push for a token is
-- taken over HTTP, as the push service's send API takes it. Pushes wait in a queue per token and are
-- fetched over HTTP (every http port):
--   POST /push/<url-encoded token> {"title":...,"body":...}  -> a notification push, 204
--   GET /push/<url-encoded token>  -> JSON array of pushes, oldest first, removed from the queue:
--   [{"to":token,"messageId":id,"from":host,"sentTime":epoch-ms,"data":{"body":...,"sender":...}}]
--   (a notification push has "notification":{"title":...,"body":...} in place of "data")
local json = require "util.json";
local array = require "util.array";
local http = require "util.http";
local new_id = require "util.id".medium;
local jid_split = require "util.jid".split;
local lib = module:require("msharp");

local tokens = module:open_store("msharp_push_tokens");
local queues = {};

local function enqueue(token, message)
	local queue = queues[token] or {};
	queues[token] = queue;
	message.to, message.messageId, message.from, message.sentTime = token, new_id(), module.host, lib.now_ms();
	table.insert(queue, message);
end

local function push(username, data)
	local token = username and tokens:get(username);
	if not token then
		module:log("info", "No push token for %s, %s dropped", username, data.body);
		return;
	end
	enqueue(token.token, { data = data });
end

-- User ids may come as a bare JID; the token store is keyed by the user name.
local function user_of(id)
	return id and (jid_split(id) or id);
end

lib.on_iq("setfbtoken", "tp.rs.setfbtoken", function(event, child)
	local token = child:get_child_text("fb_token");
	if token then tokens:set(event.origin.username, { token = token, client = "fcm" }); end
end);

lib.on_iq("sendfbvoipinvite", "tp.rs.sendfbvoipinvite", function(event, child)
	local video = child:get_child_text("video_call") == "true";
	push(user_of(child:get_child_text("contact_id")), { sender = event.origin.username,
		body = video and "voip_registration_video_call_request" or "voip_registration_audio_call_request" });
end);

lib.on_iq("sendfbvoipacknowledge", "tp.rs.sendfbvoipacknowledge", function(event, child)
	local registered = child:get_child_text("registration_result_id") == "true";
	push(user_of(child:get_child_text("caller_id")), { sender = event.origin.username,
		body = registered and "voip_registration_ack_true" or "voip_registration_ack_false" });
end);

lib.on_iq("inactivecallend", "tp.rs.inactivecallend", function(event, child)
	push(user_of(child:get_child_text("contact_id")), { sender = event.origin.username, body = "voip_inactive_call_end_request" });
end);

module:depends("http");
module:provides("http", { name = "push", route = {
	["GET /*"] = function(event, token)
		local queue = queues[http.urldecode(token or "")] or {};
		queues[http.urldecode(token or "")] = nil;
		event.response.headers.content_type = "application/json";
		return json.encode(array(queue));
	end;
	["POST /*"] = function(event, token)
		local notification = json.decode(event.request.body or "");
		if type(notification) ~= "table" then return 400; end
		enqueue(http.urldecode(token or ""), { notification = { title = notification.title, body = notification.body } });
		return 204;
	end;
} });
