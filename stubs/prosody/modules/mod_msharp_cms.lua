-- Content (CMS) service standing in for the app server's provider feed: providers, their pages,
-- comments and images live in one document in this module's store, seeded from cms.json in
-- msharp_data_path. Posts and comments the app sends are stored and then served; a new post is
-- announced to the other online users with a <cmsnotification/> IQ result.
local st = require "util.stanza";
local md5 = require "util.hashes".md5;
local new_id = require "util.id".medium;
local lib = module:require("msharp");

-- The app caches and asks for an image by the md5 (hex) of its link.
local function image_hash(link)
	return md5(link, true);
end

local cms, save = lib.document("cms", function()
	local data = lib.load_data("cms.json");
	local doc = { providers = data.providers, images = {}, next_id = 1 };
	for _, provider in ipairs(doc.providers) do
		for _, item in ipairs({ provider, table.unpack(provider.pages) }) do
			if (item.imagelink or "") ~= "" and (item.encoded_file or "") ~= "" then
				doc.images[image_hash(item.imagelink)] = { data = item.encoded_file, type = item.imagelink:match("%.(%w+)$") or "png" };
			end
		end
		for _, page in ipairs(provider.pages) do
			doc.next_id = math.max(doc.next_id, (tonumber(page.id) or 0) + 1);
		end
	end
	return doc;
end);

local function find_provider(id)
	for _, provider in ipairs(cms.providers) do
		if provider.id == id then return provider; end
	end
end

local function find_page(provider_id, page_id)
	local provider = find_provider(provider_id);
	for _, page in ipairs(provider and provider.pages or {}) do
		if page.id == page_id then return page, provider; end
	end
end

-- Pages of a provider, optionally of one category; important ones first when asked, newest first.
local function sorted_pages(provider, category, important_first)
	local list = {};
	for _, page in ipairs(provider.pages) do
		if (category or "") == "" or page.category == category then list[#list + 1] = page; end
	end
	table.sort(list, function(a, b)
		if important_first and a.important ~= b.important then return a.important; end
		return a.date > b.date;
	end);
	return list;
end

local function requested_page(child)
	local provider = child:get_child("provider");
	local element = provider and provider:get_child("element");
	return provider and provider:get_child_text("id"), element and element:get_child_text("id"), element;
end

lib.on_iq("listcmsproviders", "tp.rs.listcmsproviders", function(event)
	local fields = {};
	for _, p in ipairs(cms.providers) do
		fields[#fields + 1] = { "provider", { { "id", p.id }, { "name", p.name }, { "imagelink", p.imagelink },
			{ "encoded_file", p.encoded_file }, { "category", table.concat(p.categories or {}, ", ") } } };
	end
	return lib.result(event.stanza, "listcmsproviders", "tp.rs.listcmsproviders", fields);
end);

lib.on_iq("getcmscontent", "tp.rs.getcmscontent", function(event, child)
	local request = child:get_child("provider");
	local provider = request and find_provider(request:get_child_text("id"));
	if not provider then return st.error_reply(event.stanza, "cancel", "item-not-found"); end
	local first = tonumber(request:get_child_text("startindex")) or 0;
	local last = tonumber(request:get_child_text("endindex")) or first + 9;
	local pages = sorted_pages(provider, request:get_child_text("category"), true);
	local fields = { { "read_only", tostring(not not provider.read_only) } };
	for i = first + 1, math.min(last + 1, #pages) do
		local page = pages[i];
		fields[#fields + 1] = { "element", { { "id", page.id }, { "title", page.title }, { "imagelink", page.imagelink },
			{ "encoded_file", page.encoded_file }, { "important", tostring(page.important) }, { "category", page.category } } };
	end
	return lib.result(event.stanza, "getcmscontent", "tp.rs.getcmscontent", fields);
end);

lib.on_iq("getcmspage", "tp.rs.getcmspage", function(event, child)
	local page = find_page(requested_page(child));
	if not page then return st.error_reply(event.stanza, "cancel", "item-not-found"); end
	local preview = {};
	for i = math.max(1, #page.comments - 2), #page.comments do preview[#preview + 1] = { "comment", page.comments[i] }; end
	return lib.result(event.stanza, "getcmspage", "tp.rs.getcmspage", { { "page", {
		{ "title", page.title }, { "text", page.text }, { "date", string.format("%d", page.date) }, { "link", page.link or "" },
		{ "imagelink", page.imagelink }, { "encoded_file", page.encoded_file }, { "comments_count", #page.comments },
		{ "comments", preview }, { "comments_enabled", tostring(not not page.comments_enabled) } } } });
end);

lib.on_iq("getcmspagecomments", "tp.rs.getcmspagecomments", function(event, child)
	local page = find_page(requested_page(child));
	if not page then return st.error_reply(event.stanza, "cancel", "item-not-found"); end
	local fields = {};
	for i, comment in ipairs(page.comments) do fields[i] = { "comment", comment }; end
	return lib.result(event.stanza, "getcmspagecomments", "tp.rs.getcmspagecomments", fields);
end);

lib.on_iq("setcmspagecomment", "tp.rs.setcmspagecomment", function(event, child)
	local provider_id, page_id, element = requested_page(child);
	local page = find_page(provider_id, page_id);
	local comment = element and element:get_child_text("comment");
	if not page or not page.comments_enabled then return st.error_reply(event.stanza, "cancel", "not-allowed"); end
	if comment and comment:find("%S") then
		table.insert(page.comments, comment);
		save();
	end
end);

local function notify(provider, page, poster)
	local host = prosody.hosts[module.host];
	for username, user in pairs(host.sessions) do
		if username ~= poster then
			for _, session in pairs(user.sessions) do
				session.send(lib.add_fields(st.iq({ type = "result", id = new_id(), from = module.host, to = session.full_jid })
					:tag("cmsnotification", { xmlns = "tp.rs.cmsnotification" }), {
					{ "cmsid", provider.id }, { "cmsname", provider.name }, { "cms_category", page.category },
					{ "cmsnewcount", 1 },
					{ "newpages", { { "newpage", { { "pageid", page.id }, { "pagename", page.title }, { "page_category", page.category } } } } },
				}));
			end
		end
	end
end

lib.on_iq("setcmsnewpost", "tp.rs.setcmsnewpost", function(event, child)
	local request = child:get_child("provider");
	local provider = request and find_provider(request:get_child_text("id"));
	local title = request and request:get_child_text("title");
	if not provider or provider.read_only or not (title and title:find("%S")) then
		return st.error_reply(event.stanza, "cancel", "not-allowed");
	end
	local encoded = (request:get_child_text("encoded_file") or ""):gsub("%s", "");
	local page = {
		id = tostring(cms.next_id), title = title, text = request:get_child_text("text") or "",
		category = request:get_child_text("category") or "", important = request:get_child_text("important") == "true",
		date = lib.now_ms(), link = ("https://%s/cms/pages/%s"):format(module.host, cms.next_id), imagelink = "", encoded_file = encoded,
		comments_enabled = true, comments = {}, author = event.origin.username,
	};
	cms.next_id = cms.next_id + 1;
	if encoded ~= "" then
		local file_type = (request:get_child_text("file_name") or ""):match("%.(%w+)$") or "jpg";
		page.imagelink = ("https://%s/cms/images/%s.%s"):format(module.host, page.id, file_type);
		cms.images[image_hash(page.imagelink)] = { data = encoded, type = file_type };
	end
	table.insert(provider.pages, page);
	save();
	notify(provider, page, event.origin.username);
end);

lib.on_iq("getcmspreview", "tp.rs.getcmspreview", function(event, child)
	local count = tonumber(child:get_child_text("preview_count")) or 3;
	local fields = {};
	for _, p in ipairs(cms.providers) do
		local provider = { { "id", p.id }, { "name", p.name }, { "imagelink", p.imagelink }, { "encoded_file", p.encoded_file },
			{ "provider_category", table.concat(p.categories or {}, ", ") } };
		for i, page in ipairs(sorted_pages(p, nil, false)) do
			if i > count then break; end
			provider[#provider + 1] = { "element", { { "id", page.id }, { "title", page.title }, { "text", page.text },
				{ "date", string.format("%d", page.date) }, { "imagelink", page.imagelink }, { "encoded_file", page.encoded_file },
				{ "important", tostring(page.important) }, { "content_category", page.category } } };
		end
		fields[#fields + 1] = { "provider", provider };
	end
	return lib.result(event.stanza, "getcmspreview", "tp.rs.getcmspreview", fields);
end);

lib.on_iq("getcmsimage", "tp.rs.getcmsimage", function(event, child)
	local hash = child:get_child_text("image_hash");
	local image = hash and cms.images[hash];
	if not image then return st.error_reply(event.stanza, "cancel", "item-not-found"); end
	return lib.result(event.stanza, "getcmsimage", "tp.rs.getcmsimage",
		{ { "image_hash", hash }, { "encoded_file", image.data }, { "file_type", image.type } });
end);
