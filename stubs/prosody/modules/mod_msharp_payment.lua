-- Payment backend standing in for the app server's payment connector, the payment web API and the
-- bank's gate. One store holds merchants, the catalogue (seeded from payment.json in
-- msharp_data_path), orders, saved card parts, per-app card keys and API tokens.
--   XMPP IQs (no 'to'): pikeymanagermessage, ppcm{add,get,delete,update}cardrequestmessage,
--     productavailabilityrequestmessage[2], preauth/sale[2]/postauth requests,
--     updateorderemailandaddressrequestmessage[2], sendpaymentstatusrequestmessage.
--   HTTP (mod_http, every http port): POST /api/getUserToken, /api/insertOrUpdateMerchant,
--     /api/getNewOrderId, /api/notifyUser, /fim/api (CC5 XML), /fim/est3Dgate and
--     /test/fim/est3Dgate (card form post, answered to the app as preauth/sale v2), /shop/ok and
--     /shop/fail (result pages).
local st = require "util.stanza";
local json = require "util.json";
local hashes = require "util.hashes";
local base64 = require "util.encodings".base64;
local random = require "util.random";
local hex = require "util.hex";
local http = require "util.http";
local xml = require "util.xml";
local jid_split = require "util.jid".split;
local lib = module:require("msharp");

local base_url = module:get_option_string("msharp_payment_url", "http://127.0.0.1:3550");

local pay, save = lib.document("payment", function()
	local data = lib.load_data("payment.json");
	local doc = { service_key = data.service_key, merchants = {}, products = {}, orders = {}, cards = {}, keys = {},
		tokens = {}, next_order = data.first_order_id or 1000 };
	for _, merchant in ipairs(data.merchants) do doc.merchants[merchant.client_id] = merchant; end
	for _, product in ipairs(data.products) do doc.products[product.merchant_id .. "/" .. product.id] = product; end
	return doc;
end);

local function random_text(n)
	local chars, out = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM", {};
	for i, byte in ipairs({ random.bytes(n):byte(1, -1) }) do
		local k = byte % #chars + 1;
		out[i] = chars:sub(k, k);
	end
	return table.concat(out);
end

local function random_digits(n)
	return (random_text(n * 3):gsub("%D", "") .. string.rep("0", n)):sub(1, n);
end

-- The app's HashUtility.getHash: Base64(SHA-512(values joined by '|')).
local function hash(values)
	return base64.encode(hashes.sha512(table.concat(values, "|")));
end

local function escape_value(s)
	return (s:gsub("\\", "\\\\"):gsub("|", "\\|"));
end

-- The gate's hash over an order: clientid|oid|amount|okUrl|failUrl|trantype||rnd||||currency|storekey.
local function order_hash(o, store_key)
	return hash({ o.client_id, o.id, o.amount, o.ok_url, o.fail_url, o.trantype, "", o.rnd, "", "", "", o.currency,
		escape_value(store_key) });
end

local function merchant_by_id(id)
	for _, merchant in pairs(pay.merchants) do
		if merchant.id == id then return merchant; end
	end
end

local function new_order_id()
	pay.next_order = pay.next_order + 1;
	return tostring(pay.next_order);
end

local function luhn(pan)
	local sum, even = 0, false;
	for i = #pan, 1, -1 do
		local d = tonumber(pan:sub(i, i));
		if even then d = d * 2; if d > 9 then d = d - 9; end end
		sum, even = sum + d, not even;
	end
	return sum % 10 == 0;
end

-- Checks a card; returns nil when valid, else bank return code and message.
local function check_card(pan, month, year, cvv)
	pan = (pan or ""):gsub("[%s-]", "");
	if not pan:match("^%d+$") or #pan < 12 or #pan > 19 or not luhn(pan) then return "14", "Invalid card number"; end
	month, year = tonumber(month), tonumber(year);
	if not month or not year or month < 1 or month > 12 then return "54", "Invalid expiry date"; end
	if year < 100 then year = year + 2000; end
	local now = os.date("*t");
	if year * 12 + month < now.year * 12 + now.month then return "54", "Expired card"; end
	if not (cvv or ""):match("^%d%d%d%d?$") then return "82", "Invalid CVV2"; end
end

local function product_of(order)
	return pay.products[order.merchant_id .. "/" .. (order.product_id or "")];
end

local function variant_of(product, id)
	for _, variant in ipairs(product and product.variants or {}) do
		if variant.id == id then return variant; end
	end
end

-- Authorizes (PreAuth) or sells (Auth) an order with a card; returns the transaction record. A
-- variant that the payment names is booked in place of the order's.
local function authorize(order, trantype, total, currency, pan, month, year, cvv, variant_id)
	local code, err = check_card(pan, month, year, cvv);
	local named = (variant_id or "") ~= "";
	local variant = variant_of(product_of(order), named and variant_id or order.variant_id);
	if not code then
		if order.status ~= "created" then code, err = "99", "Order already processed";
		elseif tonumber(total) ~= tonumber(order.amount) or (currency or "") ~= order.currency then code, err = "99", "Amount does not match the order";
		elseif named and not variant then code, err = "99", "Unknown variant";
		elseif variant and variant.stock <= 0 then code, err = "99", "Out of stock";
		end
	end
	local tx = { success = not code, code = code or "00", error = err or "",
		response = code and "Declined" or "Approved", date = os.date("%Y%m%d %H:%M:%S") };
	if tx.success then
		tx.auth_code, tx.host_ref, tx.id = random_digits(6), random_digits(12), random_text(16);
		order.status = trantype:lower() == "preauth" and "preauthorized" or "sold";
		order.trantype, order.auth_code, order.transaction_id = trantype, tx.auth_code, tx.id;
		if variant then variant.stock, order.variant_id = variant.stock - 1, variant.id; end
		save();
	end
	return tx;
end

---------------------------------------------------------------- XMPP custom IQs

local function texts(child, names)
	local v = {};
	for _, name in ipairs(names) do v[name] = child:get_child_text(name); end
	return v;
end

local function b64text(s)
	return s and base64.decode(s) or nil;
end

lib.on_iq("pikeymanagermessage", "tp.rs.pikeymanagermessage", function(event, child)
	local v = texts(child, { "app_name", "sender", "key_type" });
	local key_id = (v.app_name or "") .. "/" .. (v.key_type or "");
	if not pay.keys[key_id] then
		pay.keys[key_id] = base64.encode(random.bytes(16));
		save();
	end
	return lib.result(event.stanza, "pkmresponsemessage", "tp.rs.pkmresponsemessage",
		{ { "app_name", v.app_name }, { "message_to", v.sender }, { "key_type", v.key_type }, { "pi_key", pay.keys[key_id] } });
end);

-- Card parts are kept per signed-in user and card name; the device and user fields are echoed.
for _, op in ipairs({ "add", "get", "delete", "update" }) do
	local name = "ppcm" .. op .. "card";
	lib.on_iq(name .. "requestmessage", "tp.rs." .. name .. "requestmessage", function(event, child)
		local v = texts(child, { "app_name", "device_name", "user", "card_name", "card_no", "card_exp_date", "card_type" });
		local cards = pay.cards[event.origin.username] or {};
		pay.cards[event.origin.username] = cards;
		local card, result = cards[v.card_name or ""], "ok";
		if op == "add" then
			if card then result = "card_exists";
			else
				cards[v.card_name] = { device = v.device_name, app = v.app_name, card_no = v.card_no, exp = v.card_exp_date,
					type = v.card_type, is_3d = false };
			end
		elseif not card then result = "card_not_found";
		elseif op == "delete" then cards[v.card_name] = nil;
		elseif op == "update" then card.card_no, card.exp = v.card_no, v.card_exp_date;
		end
		if op ~= "get" and result == "ok" then save(); end
		local fields = { { "app_name", v.app_name }, { "device_name", v.device_name }, { "user", v.user },
			{ "card_name", v.card_name }, { "result_code", result } };
		if op == "get" then
			card = card or {};
			table.insert(fields, { "card_no", card.card_no or "" });
			table.insert(fields, { "card_exp_date", card.exp or "" });
			table.insert(fields, { "card_type", card.type or "" });
			table.insert(fields, { "card_is_3d_autenticated", tostring(not not card.is_3d) });
		end
		return lib.result(event.stanza, name .. "responsemessage", "tp.rs." .. name .. "responsemessage", fields);
	end);
end

local function item_fields(product, variant, v2)
	local item = { { "description", product.description } };
	if v2 then
		local images = product.images or {};
		table.insert(item, { "images", { { "thumb", images.thumb }, { "medium", images.medium }, { "large", images.large } } });
		local list, options, variants = {}, {}, {};
		for _, attribute in ipairs(product.attributes or {}) do table.insert(list, { attribute[1], attribute[2] }); end
		for _, option in ipairs(variant.options or {}) do table.insert(options, { option[1], option[2] }); end
		for _, each in ipairs(product.variants) do
			local each_options = {};
			for i, option in ipairs(each.options or {}) do
				each_options[i] = { "variant_option", { { "id", each.id .. "-" .. i }, { "name", option[1] }, { "value", option[2] } } };
			end
			table.insert(variants, { "variant", { { "id", each.id }, { "sku", each.sku }, { "stock", each.stock },
				{ "inventory_enabled", "true" }, { "price_net", each.price_net }, { "price_gross", each.price_gross },
				{ "visibility", "true" }, { "in_stock", tostring(each.stock > 0) }, { "variant_options", each_options } } });
		end
		table.insert(item, { "variants_list", list });
		table.insert(item, { "selected_variant", { { "price_gross", variant.price_gross }, { "price_net", variant.price_net },
			{ "stock", variant.stock }, { "variant_options", options } } });
		table.insert(item, { "variants", variants });
	end
	if product.images and product.images.thumb then
		table.insert(item, { "medias", { { "media", { { "formats", { { "thumbnail", {
			{ "url", product.images.thumb }, { "width", "150" } } } } } } } } });
	end
	return item;
end

local function product_availability(version)
	local suffix, ns = version == 2 and "2" or "", version == 2 and "rs.tp.snapi2." or "rs.tp.snapi.";
	local reply_name = "appproductavailabilityresponse" .. suffix;
	lib.on_iq("productavailabilityrequestmessage" .. suffix, ns .. "productavailabilityrequestmessage" .. suffix, function(event, child)
		local v = texts(child, { "app_name", "contact_id", "merchant_id", "product_id", "shop_url", "shop_name", "customer_phone",
			"customer_email", "customer_address", "saga_id", "connectorId", "variantId" });
		local merchant = merchant_by_id(v.merchant_id);
		local product = merchant and pay.products[v.merchant_id .. "/" .. (v.product_id or "")];
		local fields = { { "saga_id", v.saga_id }, { "contact_id", v.contact_id }, { "product_id", v.product_id } };
		if version == 2 then
			table.insert(fields, { "connectorId", v.connectorId });
			table.insert(fields, { "merchant_id", v.merchant_id });
		end
		if not product then
			table.insert(fields, { "result", "false" });
			return lib.result(event.stanza, reply_name, ns .. reply_name, fields);
		end
		local variant = version == 2 and variant_of(product, v.variantId);
		if not variant then
			for _, each in ipairs(product.variants) do
				if each.stock > 0 then variant = each; break; end
			end
		end
		variant = variant or product.variants[1];
		table.insert(fields, { "result", "true" });
		table.insert(fields, { "stock_count", variant.stock });
		table.insert(fields, { "payment_item", product.name });
		table.insert(fields, { "general_terms_of_purchase_url", merchant.general_terms_of_purchase_url });
		if version == 2 then table.insert(fields, { "type", product.type }); end
		if variant.stock > 0 then
			local order = { id = new_order_id(), client_id = merchant.client_id, merchant_id = v.merchant_id,
				product_id = v.product_id, variant_id = variant.id, amount = variant.price_gross, currency = merchant.currency,
				trantype = product.transaction_type, ok_url = base_url .. "/shop/ok", fail_url = base_url .. "/shop/fail",
				rnd = random_text(20), user = event.origin.username, contact_id = v.contact_id, saga_id = v.saga_id,
				connector_id = v.connectorId, email = v.customer_email, address = v.customer_address, status = "created" };
			pay.orders[order.id] = order;
			save();
			for _, field in ipairs({ { "order_id", order.id }, { "client_id", order.client_id }, { "store_type", merchant.store_type },
				{ "hash", order_hash(order, merchant.store_key) }, { "transaction_type", order.trantype }, { "amount", order.amount },
				{ "currency", order.currency }, { "ok_url", order.ok_url }, { "fail_url", order.fail_url }, { "lang", merchant.lang },
				{ "rnd", order.rnd }, { "shop_url", merchant.shop_url }, { "encoding", "utf-8" }, { "hash_algorithm", "ver2" },
				{ "source", "static_qr" } }) do
				table.insert(fields, field);
			end
		end
		table.insert(fields, { "item", item_fields(product, variant, version == 2) });
		return lib.result(event.stanza, reply_name, ns .. reply_name, fields);
	end);
end
product_availability(1);
product_availability(2);

-- The connector's answer to a preauth/sale (v: the request's fields); the app compares
-- transaction_response in lower case ("approved", "declined").
local function payment_reply_fields(kind, version, v, order, tx)
	local merchant = order and pay.merchants[order.client_id] or {};
	local product = order and product_of(order) or {};
	local fields = { { "app_name", v.app_name }, { "merchant_id", v.merchant_id }, { "contact_id", v.contact_id },
		{ "transaction_type", v.transaction_type }, { "order_id", v.order_id }, { "total", v.total },
		{ "currency", v.currency }, { "success", tostring(tx.success) }, { "error", tx.error },
		{ "transaction_response", tx.response:lower() }, { "trans_auth_code", tx.auth_code }, { "trans_host_ref_num", tx.host_ref },
		{ "trans_proc_return_code", tx.code }, { "product", product.name }, { "merchant_name", merchant.name },
		{ "merchant_address", merchant.address }, { "merchant_pib", merchant.pib }, { "transaction_id", tx.id },
		{ "transaction_date", tx.date } };
	if version == 2 or kind == "sale" then table.insert(fields, { "saga_id", v.saga_id }); end
	if version == 2 then
		table.insert(fields, { "connectorId", v.connectorId });
		if kind == "preauth" then
			table.insert(fields, { "images", product.images and product.images.thumb });
			table.insert(fields, { "variants", order and order.variant_id });
		end
	end
	return fields;
end

-- Seconds a bank's authorization takes: the preauth/sale answers come that much later, so the
-- result screen that the app opens after sending the request is there to show them.
local authorization_delay = 2;

-- preauth/sale requests, versions 1 and 2.
local function payment_request(kind, version)
	local suffix, ns = version == 2 and "2" or "", version == 2 and "rs.tp.snapi2." or "rs.tp.snapi.";
	local request_name, reply_name = kind .. "requestmessage" .. suffix, kind .. "responsemessage" .. suffix;
	lib.on_iq(request_name, ns .. request_name, function(event, child)
		local v = texts(child, { "app_name", "merchant_id", "contact_id", "transaction_type", "order_id", "total", "currency",
			"purchase_item", "shop_name", "card_no", "card_exp_date", "card_cvv2", "user_email", "saga_id", "connectorId", "variantid" });
		local order = pay.orders[v.order_id or ""];
		local tx;
		if not order or order.user ~= event.origin.username then
			tx = { success = false, code = "99", error = "Unknown order", response = "Error", date = os.date("%Y%m%d %H:%M:%S") };
		else
			local month, year = (b64text(v.card_exp_date) or ""):match("^%s*(%d+)%s*/%s*(%d+)%s*$");
			tx = authorize(order, kind == "preauth" and "PreAuth" or "Auth", v.total, v.currency,
				b64text(v.card_no), month, year, b64text(v.card_cvv2), v.variantid);
			if tx.success and (v.user_email or "") ~= "" then order.email = v.user_email; save(); end
		end
		return lib.result(event.stanza, reply_name, ns .. reply_name, payment_reply_fields(kind, version, v, order, tx));
	end, authorization_delay);
end
for _, kind in ipairs({ "preauth", "sale" }) do
	payment_request(kind, 1);
	payment_request(kind, 2);
end

lib.on_iq("postauthrequestmessage", "rs.tp.snapi.postauthrequestmessage", function(event, child)
	local v = texts(child, { "app_name", "merchant_id", "contact_id", "transaction_type", "order_id" });
	local order = pay.orders[v.order_id or ""];
	local err;
	if not order or order.user ~= event.origin.username then err = "Unknown order";
	elseif order.status ~= "preauthorized" then err = "Order is not pre-authorized";
	else order.status = "captured"; save();
	end
	return lib.result(event.stanza, "postauthresponsemessage", "rs.tp.snapi.postauthresponsemessage", {
		{ "app_name", v.app_name }, { "merchant_id", v.merchant_id }, { "contact_id", v.contact_id },
		{ "transaction_response", err and "Declined" or "Approved" }, { "transaction_type", v.transaction_type },
		{ "order_id", v.order_id }, { "success", tostring(not err) }, { "error", err or "" } });
end);

lib.on_iq("sendpaymentstatusrequestmessage", "rs.tp.snapi.sendpaymentstatusrequestmessage", function(event, child)
	local v = texts(child, { "app_name", "contact_id", "order_id", "payment_status", "saga_id" });
	local order = pay.orders[v.order_id or ""];
	local ok = order and order.user == event.origin.username;
	if ok then order.payment_status = v.payment_status; save(); end
	return lib.result(event.stanza, "sendpaymentstatusresponsemessage", "rs.tp.snapi.sendpaymentstatusresponsemessage", {
		{ "app_name", v.app_name }, { "contact_id", v.contact_id }, { "order_id", v.order_id }, { "success", tostring(not not ok) },
		{ "error", ok and "" or "Unknown order" }, { "saga_id", v.saga_id } });
end);

for version = 1, 2 do
	local ns = version == 2 and "rs.tp.snapi2." or "rs.tp.snapi.";
	local request_name = "updateorderemailandaddressrequestmessage" .. (version == 2 and "2" or "");
	local reply_name = version == 2 and "updateorderemailandaddressresponse2" or "updateorderemailandaddressresponsemessage";
	lib.on_iq(request_name, ns .. request_name, function(event, child)
		local v = texts(child, { "app_name", "contact_id", "order_id", "email", "address", "client_id", "saga_id", "connectorId" });
		local order = pay.orders[v.order_id or ""];
		local ok = order and order.user == event.origin.username;
		if ok then
			order.email, order.address = v.email or order.email, v.address or order.address;
			save();
		end
		local fields = { { "app_name", v.app_name }, { "contact_id", v.contact_id }, { "order_id", v.order_id },
			{ "email", ok and order.email or v.email }, { "address", ok and order.address or v.address }, { "success", tostring(not not ok) } };
		if version == 2 then
			table.insert(fields, { "connectorId", v.connectorId });
		else
			table.insert(fields, { "error_code", ok and "0" or "1" });
			table.insert(fields, { "error_message", ok and "" or "Unknown order" });
		end
		return lib.result(event.stanza, reply_name, ns .. reply_name, fields);
	end);
end

---------------------------------------------------------------- HTTP payment API and gate

local function form_of(event)
	local form = http.formdecode(event.request.body or "") or {};
	return type(form) == "table" and form or {};
end

local function reply_json(event, data)
	event.response.headers.content_type = "application/json";
	return json.encode(data);
end

local function html(s)
	return (tostring(s or ""):gsub("[&<>\"']", { ["&"] = "&amp;", ["<"] = "&lt;", [">"] = "&gt;", ['"'] = "&quot;", ["'"] = "&#39;" }));
end

local function reply_html(event, title, body)
	event.response.headers.content_type = "text/html; charset=utf-8";
	return "<!DOCTYPE html><html><head><title>" .. html(title) .. "</title></head><body>" .. body .. "</body></html>";
end

local function hidden_inputs(fields)
	local out = {};
	for name, value in pairs(fields) do
		out[#out + 1] = ("<input type='hidden' name='%s' value='%s'>"):format(html(name), html(value));
	end
	table.sort(out);
	return table.concat(out);
end

local routes = {};

routes["POST /api/insertOrUpdateMerchant"] = function(event)
	local f = form_of(event);
	local xmpp_user, existing = f.xmpp_user or "", pay.merchants[f.clientId or ""];
	local err;
	if f.hash ~= hash({ xmpp_user, f.rnd or "", hashes.md5(pay.service_key, true) }) then err = "Invalid hash";
	elseif (f.clientId or "") == "" then err = "Missing clientId";
	elseif f.newRecord == "0" and not existing then err = "Unknown merchant";
	elseif existing and existing.owner ~= xmpp_user then err = "Merchant belongs to another user";
	else
		local merchant = existing or { client_id = f.clientId, owner = xmpp_user };
		merchant.name, merchant.address, merchant.pib = f.name, f.address, f.pib;
		merchant.store_key, merchant.general_terms_of_purchase_url = f.storeKey, f.general_terms_of_purchase_url;
		pay.merchants[f.clientId] = merchant;
		save();
	end
	return reply_json(event, { success = not err, error = err or "" });
end

routes["POST /api/getUserToken"] = function(event)
	local f = form_of(event);
	local merchant = pay.merchants[f.clientId or ""];
	local xmpp_user = f.xmpp_user or "";
	local token, err = "";
	if not merchant then err = "Unknown merchant";
	elseif f.hash ~= hash({ xmpp_user, f.rnd or "", merchant.store_key or "" }) then err = "Invalid hash";
	else
		token = hex.encode(random.bytes(16));
		pay.tokens[token] = { xmpp_user = xmpp_user, client_id = f.clientId };
		save();
	end
	return reply_json(event, { xmppUser = xmpp_user, error = err or "", token = token, success = not err });
end

routes["POST /api/getNewOrderId"] = function(event)
	local f = form_of(event);
	local token = pay.tokens[f.token or ""];
	if not token or token.xmpp_user ~= f.xmpp_user or token.client_id ~= f.clientId then
		event.response.status_code = 403;
		return reply_json(event, { oid = "-1", error = "Invalid token" });
	end
	local merchant = pay.merchants[f.clientId];
	local id = new_order_id();
	pay.orders[id] = { id = id, client_id = f.clientId, merchant_id = merchant.id, currency = merchant.currency or "941",
		user = jid_split(f.xmpp_user), status = "created" };
	save();
	return reply_json(event, { oid = id });
end

routes["POST /api/notifyUser"] = function(event)
	local f = form_of(event);
	local order = pay.orders[f.orderId or ""];
	if not order then return 404; end
	order.events = order.events or {};
	table.insert(order.events, { type = f.type, time = lib.now_ms() });
	save();
	return reply_json(event, { success = true });
end

-- CC5 XML API: PreAuth and Auth charge a card for an order, PostAuth captures a pre-authorization.
routes["POST /fim/api"] = function(event)
	local request = xml.parse(form_of(event).DATA or "");
	local function get(name) return request and request:get_child_text(name) or ""; end
	local merchant = pay.merchants[get("ClientId")];
	local order_id, trantype = get("OrderId"), get("Type");
	local order = pay.orders[order_id];
	local tx = { code = "99", response = "Error" };
	if not merchant or merchant.api_name ~= get("Name") or merchant.api_password ~= get("Password") then
		tx.error = "Invalid API credentials";
	elseif trantype == "PostAuth" then
		if order and order.client_id == merchant.client_id and order.status == "preauthorized" then
			order.status = "captured";
			save();
			tx = { code = "00", response = "Approved", auth_code = order.auth_code, id = order.transaction_id };
		else
			tx.error = "No pre-authorization for this order";
		end
	elseif trantype == "PreAuth" or trantype == "Auth" then
		if not order then
			if order_id == "" then order_id = new_order_id(); end
			order = { id = order_id, client_id = merchant.client_id, merchant_id = merchant.id, status = "created",
				amount = get("Total"), currency = get("Currency") };
			pay.orders[order_id] = order;
		end
		order.amount, order.currency = order.amount or get("Total"), order.currency or get("Currency");
		if order.client_id ~= merchant.client_id then
			tx.error = "Order belongs to another merchant";
		else
			local month, year = get("Expires"):match("^(%d%d)/?(%d+)$");
			tx = authorize(order, trantype, get("Total"), get("Currency"), get("Number"), month, year, get("Cvv2Val"));
		end
	else
		tx.error = "Unsupported transaction type";
	end
	event.response.headers.content_type = "text/xml; charset=utf-8";
	return tostring(lib.add_fields(st.stanza("CC5Response"), { { "OrderId", order_id }, { "GroupId", order_id },
		{ "Response", tx.response }, { "AuthCode", tx.auth_code }, { "HostRefNum", tx.host_ref },
		{ "ProcReturnCode", tx.code }, { "TransId", tx.id }, { "ErrMsg", tx.error },
		{ "Extra", { { "TRXDATE", os.date("%Y%m%d %H:%M:%S") } } } }));
end

-- The bank's 3-D gate: without card fields it shows the card page (the app fills it through
-- script.js); with them it checks the order hash and the card, then posts the result to okUrl or
-- failUrl. A successful payment marks the app's saved card (user/cardtitle) as 3-D authenticated.
local function gate(event)
	local f = form_of(event);
	local merchant = pay.merchants[f.clientid or ""];
	local order = pay.orders[f.oid or ""];
	if not merchant or not order or f.hash ~= order_hash({ client_id = f.clientid, id = f.oid, amount = f.amount or "",
		ok_url = f.okUrl or "", fail_url = f.failUrl or "", trantype = f.trantype or "", rnd = f.rnd or "",
		currency = f.currency or "" }, merchant.store_key or "") then
		event.response.status_code = 400;
		return reply_html(event, "Error", "<p>Invalid payment request (hash).</p>");
	end
	if not f.pan then
		local params = {};
		for k, v in pairs(f) do if type(k) == "string" then params[k] = v; end end
		return reply_html(event, "Card payment", ("<form method='post' action='%s'>%s"
			.. "<input name='pan'><input name='Ecom_Payment_Card_ExpDate_Month'><input name='Ecom_Payment_Card_ExpDate_Year'>"
			.. "<input name='cv2'><input type='submit' value='Pay'></form>"):format(html(event.request.path), hidden_inputs(params)));
	end
	local tx = authorize(order, f.trantype or "", f.amount, f.currency, f.pan, f.Ecom_Payment_Card_ExpDate_Month,
		f.Ecom_Payment_Card_ExpDate_Year, f.cv2, f.variantid);
	if tx.success then
		order.email = f.customer_email or order.email;
		local card = pay.cards[jid_split(f.user or "") or ""];
		card = card and card[f.cardtitle or ""];
		if card then card.is_3d = true; end
		save();
	end
	-- As the connector does after a 3-D payment, the app that sent the card form (contactId) gets
	-- the v2 preauth/sale answer (as an IQ result: the app's client hands no IQ get/set to its listeners).
	if (f.contactId or "") ~= "" then
		local kind = (f.trantype or ""):lower() == "preauth" and "preauth" or "sale";
		local name = kind .. "responsemessage2";
		module:send(lib.add_fields(st.iq({ type = "result", to = f.contactId, from = module.host, id = random_text(10) })
			:tag(name, { xmlns = "rs.tp.snapi2." .. name }), payment_reply_fields(kind, 2, { app_name = f.appname,
			merchant_id = f.merchantId, contact_id = f.contactId, transaction_type = f.trantype, order_id = f.oid,
			total = f.amount, currency = f.currency, saga_id = f.saga_id, connectorId = f.connectorId }, order, tx)));
	end
	return reply_html(event, tx.response, ("<form id='result' method='post' action='%s'>%s</form>"
		.. "<script>document.getElementById('result').submit();</script>"):format(html(tx.success and f.okUrl or f.failUrl),
		hidden_inputs({ oid = f.oid, Response = tx.response, ProcReturnCode = tx.code, AuthCode = tx.auth_code or "",
			TransId = tx.id or "", ErrMsg = tx.error, mdStatus = tx.success and "1" or "0" })));
end
routes["POST /fim/est3Dgate"] = gate;
routes["POST /test/fim/est3Dgate"] = gate;

local function result_page(event)
	local f = form_of(event);
	local order = pay.orders[f.oid or ""];
	return reply_html(event, f.Response or "Result", ("<h1>%s</h1><p>Order %s: %s</p><p>%s</p>"):format(
		html(f.Response), html(f.oid), html(order and order.status or "unknown"), html(f.ErrMsg)));
end
routes["POST /shop/ok"], routes["POST /shop/fail"] = result_page, result_page;

module:depends("http");
module:provides("http", { name = "payment", default_path = "/", route = routes });
