// Part of the server stand-in: the wallet. Custody and the chain would outgrow their callers, so
// this is a plain ledger in memory: accounts with available and frozen USDT, orders (transfers,
// withdrawals, red packets), deposit claims, saved addresses and bills, changed by the calls.
// Nothing is sent to or read from any chain.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;

final class Wallet {
    private final StandInServer server;
    private final JSONObject wallet;
    private final Random random = new Random();
    private int nextId = 1;

    private Wallet(StandInServer server) {
        this.server = server;
        this.wallet = server.state.getJSONObject("wallet");
    }

    static void register(StandInServer s) {
        Wallet w = new Wallet(s);
        String p = "wallet/";
        s.on("GET", p + "config", call -> w.wallet.getJSONObject("config"));
        s.on("GET", p + "profile", w::profile);
        s.on("POST", p + "open", w::open);
        s.on("GET", p + "balance", call -> w.account(call));
        s.on("GET", p + "deposit-address", call -> w.wallet.getJSONObject("deposit_address"));
        s.on("GET", p + "deposits", call -> w.mine(w.wallet.getJSONArray("deposits"), call.uid()));
        s.on("POST", p + "deposits", w::createDeposit);
        s.on("GET", p + "deposits/([^/]+)", call -> w.deposit(call));
        s.on("POST", p + "deposits/([^/]+)/submit", w::submitDeposit);
        s.on("POST", p + "deposits/([^/]+)/evidence", w::evidence);
        s.on("GET", p + "orders", w::orders);
        s.on("GET", p + "packets", call -> w.packets(call));
        s.on("GET", p + "packets/([^/]+)", call -> w.packet(call.uid(), w.order(call.path.group(1))));
        s.on("POST", p + "packets/([^/]+)/claim", w::claimPacket);
        s.on("GET", p + "bills", w::bills);
        s.on("GET", p + "bills/([^/]+)", w::bill);
        s.on("GET", p + "addresses", call -> w.mine(w.wallet.getJSONArray("addresses"), call.uid()));
        s.on("POST", p + "addresses", w::saveAddress);
        s.on("POST", p + "addresses/([^/]+)/remove", w::removeAddress);
        s.on("GET", p + "receive-code", call -> new JSONObject().fluentPut("code", w.receiveCode(call.uid())));
        s.on("POST", p + "receive-code/resolve", w::resolveCode);
        s.on("GET", p + "recipients/([^/]+)", call -> w.recipient(call.path.group(1)));
        s.on("POST", p + "payment/intents", w::intent);
        s.on("POST", p + "withdrawals/quotes", w::quote);
        s.on("POST", p + "payment/authorize", w::authorize);
        s.on("GET", p + "withdrawals", w::withdrawals);
        s.on("POST", p + "withdrawals", call -> w.pay(call, "withdrawal"));
        s.on("POST", p + "withdrawals/([^/]+)/cancel", w::cancel);
        s.on("POST", p + "transfers", call -> w.pay(call, "transfer"));
        s.on("POST", p + "transfers/([^/]+)/resolve", w::resolveTransfer);
        s.on("POST", p + "packets", call -> w.pay(call, "redpacket"));
        s.on("POST", p + "security/device", call -> {
            w.checkPassword(call, call.json().getString("account_password"));
            return new JSONObject().fluentPut("verified", true);
        });
        s.on("POST", p + "security/reset", w::resetPin);
        s.on("GET", p + "chat/orders/([^/]+)", w::chatOrder);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String money(BigDecimal value) {
        return value.setScale(6, RoundingMode.DOWN).toPlainString();
    }

    /** A positive amount of at most six decimals. */
    private static BigDecimal amount(String text) {
        try {
            BigDecimal value = new BigDecimal(text);
            if (value.signum() > 0 && value.scale() <= 6) return value;
        } catch (Exception ignored) {
        }
        throw new Refusal(400, "金额无效");
    }

    private String id(String prefix) {
        return prefix + nextId++;
    }

    private JSONArray mine(JSONArray list, String uid) {
        JSONArray mine = new JSONArray();
        for (Object o : list) if (uid.equals(((JSONObject) o).getString("uid"))) mine.add(o);
        return mine;
    }

    private JSONObject account(String uid) {
        JSONObject account = wallet.getJSONObject("accounts").getJSONObject(uid);
        if (account == null) {
            account = new JSONObject().fluentPut("status", "not_open").fluentPut("eligible", true);
            wallet.getJSONObject("accounts").put(uid, account);
        }
        return account;
    }

    private JSONObject account(Call call) {
        return account(call.uid());
    }

    /** The money calls need the wallet switched on, and not paused for the given feature; a red packet is the "packet" feature. */
    private void requireFeature(String feature) {
        if ("redpacket".equals(feature)) feature = "packet";
        JSONObject capabilities = wallet.getJSONObject("config").getJSONObject("capabilities");
        if (!capabilities.getBooleanValue("entry")) {
            throw new Refusal(403, new JSONObject().fluentPut("code", "wallet_disabled").fluentPut("msg", "资金功能已暂停"));
        }
        if (capabilities.getBooleanValue("emergency_paused") || !capabilities.getBooleanValue(feature)) throw new Refusal(403, "该功能暂未开放");
    }

    private JSONObject active(String uid) {
        JSONObject account = account(uid);
        if (!"active".equals(account.getString("status"))) throw new Refusal(403, "钱包尚未开通");
        return account;
    }

    private void checkPassword(Call call, String password) {
        if (!call.user.getString("password").equals(password)) throw new Refusal(403, "账号密码错误");
    }

    /** Moves money in an account and writes the bill. */
    private void book(String uid, String kind, String status, String businessId, BigDecimal available, BigDecimal frozen, JSONObject details) {
        JSONObject account = active(uid);
        BigDecimal newAvailable = new BigDecimal(account.getString("available")).add(available);
        if (newAvailable.signum() < 0) throw new Refusal(400, "可用余额不足");
        account.put("available", money(newAvailable));
        account.put("frozen", money(new BigDecimal(account.getString("frozen")).add(frozen)));
        JSONObject bill = new JSONObject().fluentPut("id", id("b")).fluentPut("uid", uid).fluentPut("kind", kind).fluentPut("status", status)
                .fluentPut("business_id", businessId).fluentPut("available_delta", money(available)).fluentPut("frozen_delta", money(frozen))
                .fluentPut("created_at", now()).fluentPut("principal", "0.000000").fluentPut("fee", "0.000000").fluentPut("event", kind);
        bill.putAll(details);
        wallet.getJSONArray("bills").add(bill);
    }

    private Object profile(Call call) {
        JSONObject account = account(call);
        return new JSONObject().fluentPut("status", account.getString("status")).fluentPut("eligible", account.getBooleanValue("eligible"))
                .fluentPut("terms_version", wallet.getString("terms_version"));
    }

    private Object open(Call call) {
        requireFeature("opening");
        JSONObject body = call.json(), account = account(call);
        if (!"not_open".equals(account.getString("status")) || !account.getBooleanValue("eligible")) throw new Refusal(409, "无法开通钱包");
        if (!wallet.getString("terms_version").equals(body.getString("terms_version"))) throw new Refusal(409, "协议已更新，请刷新");
        if (!body.getString("pin").matches("[0-9]{6}")) throw new Refusal(400, "支付密码须为六位数字");
        checkPassword(call, body.getString("account_password"));
        account.fluentPut("status", "active").fluentPut("pin", body.getString("pin")).fluentPut("available", "0.000000").fluentPut("frozen", "0.000000");
        return account;
    }

    private Object createDeposit(Call call) {
        requireFeature("deposit");
        JSONObject body = call.json();
        wallet.getJSONArray("request_keys").add(body.getString("request_key"));
        for (Object o : wallet.getJSONArray("deposits")) {
            JSONObject claim = (JSONObject) o;
            if (claim.getString("request_key").equals(body.getString("request_key")) && claim.getString("uid").equals(call.uid())) return claim;
        }
        JSONObject address = wallet.getJSONObject("deposit_address");
        if (!address.getString("id").equals(body.getString("address_id")) || !address.getBooleanValue("accepting")) {
            throw new Refusal(409, new JSONObject().fluentPut("code", "deposit_address_changed").fluentPut("msg", "充值地址已变更"));
        }
        JSONObject claim = new JSONObject().fluentPut("id", id("d")).fluentPut("uid", call.uid()).fluentPut("request_key", body.getString("request_key"))
                .fluentPut("address_id", address.getString("id")).fluentPut("expected_amount", money(amount(body.getString("amount"))))
                .fluentPut("source", body.getString("source")).fluentPut("state", "draft").fluentPut("txid", "").fluentPut("log_index", "0")
                .fluentPut("reason", "").fluentPut("evidence_version", 0).fluentPut("evidence", new JSONArray());
        active(call.uid());
        wallet.getJSONArray("deposits").add(claim);
        return claim;
    }

    private JSONObject claim(Call call) {
        for (Object o : mine(wallet.getJSONArray("deposits"), call.uid())) {
            if (((JSONObject) o).getString("id").equals(call.path.group(1))) return (JSONObject) o;
        }
        throw new Refusal(404, "充值申请不存在");
    }

    private Object deposit(Call call) {
        JSONObject claim = claim(call);
        return new JSONObject().fluentPut("claim", claim).fluentPut("evidence", claim.getJSONArray("evidence"));
    }

    private Object submitDeposit(Call call) {
        JSONObject claim = claim(call), body = call.json();
        if (!body.getString("txid").matches("[0-9a-f]{64}")) throw new Refusal(400, "TXID 须为64位十六进制");
        if (body.getIntValue("log_index") < 0) throw new Refusal(400, "日志序号无效");
        claim.fluentPut("txid", body.getString("txid")).fluentPut("log_index", body.getString("log_index")).fluentPut("state", "submitted")
                .fluentPut("confirmed_amount", money(amount(body.getString("confirmed_amount"))));
        return claim;
    }

    private Object evidence(Call call) {
        JSONObject claim = claim(call);
        if (call.body.length == 0 || call.body.length > 2097152) throw new Refusal(400, "凭证须为 1 字节至 2 MB");
        claim.getJSONArray("evidence").add(new JSONObject().fluentPut("size", call.body.length).fluentPut("uploaded_at", now()));
        // New evidence sets a review under way back to its start.
        claim.fluentPut("evidence_version", claim.getIntValue("evidence_version") + 1);
        if (!"draft".equals(claim.getString("state"))) claim.put("state", "submitted");
        return claim;
    }

    private JSONObject order(String id) {
        for (Object o : wallet.getJSONArray("orders")) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        throw new Refusal(404, "订单不存在");
    }

    private boolean sees(String uid, JSONObject order) {
        String group = order.getString("group_id");
        return uid.equals(order.getString("uid")) || uid.equals(order.getString("recipient_uid"))
                || (group != null && !group.isEmpty() && groupMembers(group).contains(uid));
    }

    private List<String> groupMembers(String groupNo) {
        for (Object g : server.state.getJSONArray("groups")) {
            if (((JSONObject) g).getString("group_no").equals(groupNo)) return new ArrayList<>(((JSONObject) g).getJSONObject("members").keySet());
        }
        return Collections.emptyList();
    }

    private Object orders(Call call) {
        JSONArray list = new JSONArray();
        for (Object o : wallet.getJSONArray("orders")) if (sees(call.uid(), (JSONObject) o)) list.add(o);
        return list;
    }

    private Object packets(Call call) {
        JSONArray list = new JSONArray();
        for (Object o : wallet.getJSONArray("orders")) {
            if ("redpacket".equals(((JSONObject) o).getString("kind")) && sees(call.uid(), (JSONObject) o)) list.add(packet(call.uid(), (JSONObject) o));
        }
        return list;
    }

    private JSONObject packet(String uid, JSONObject order) {
        if (!"redpacket".equals(order.getString("kind")) || !sees(uid, order)) throw new Refusal(404, "红包不存在");
        JSONObject shares = order.getJSONObject("shares");
        return new JSONObject().fluentPut("id", order.getString("id")).fluentPut("amount", order.getString("amount"))
                .fluentPut("status", order.getString("status")).fluentPut("count", order.getIntValue("count"))
                .fluentPut("claimed_count", shares.size()).fluentPut("owner_uid", order.getString("uid"))
                .fluentPut("my_share", shares.getString(uid) == null ? "0.000000" : shares.getString(uid));
    }

    private Object claimPacket(Call call) {
        requireFeature("packet");
        JSONObject order = order(call.path.group(1)), shares = order.getJSONObject("shares");
        packet(call.uid(), order);
        if (!"held".equals(order.getString("status")) || order.getString("uid").equals(call.uid()) || shares.containsKey(call.uid())) {
            throw new Refusal(409, "无法领取此红包");
        }
        BigDecimal left = new BigDecimal(order.getString("left"));
        int remaining = order.getIntValue("count") - shares.size();
        BigDecimal share = remaining == 1 ? left : "random".equals(order.getString("packet_mode"))
                ? left.multiply(BigDecimal.valueOf(0.1 + random.nextDouble() * 1.8 / remaining)).setScale(6, RoundingMode.DOWN).max(new BigDecimal("0.000001"))
                : left.divide(BigDecimal.valueOf(remaining), 6, RoundingMode.DOWN);
        book(call.uid(), "redpacket", "claimed", order.getString("id"), share, BigDecimal.ZERO, new JSONObject().fluentPut("principal", money(share)));
        shares.put(call.uid(), money(share));
        order.put("left", money(left.subtract(share)));
        if (shares.size() == order.getIntValue("count")) order.put("status", "claimed");
        return packet(call.uid(), order);
    }

    private Object bills(Call call) {
        String kind = call.query.getOrDefault("kind", ""), status = call.query.getOrDefault("status", "");
        long from = Long.parseLong(call.query.getOrDefault("from", "0")), to = Long.parseLong(call.query.getOrDefault("to", "0"));
        int limit = Integer.parseInt(call.query.getOrDefault("limit", "25")), start = Integer.parseInt(call.query.getOrDefault("cursor", "0"));
        JSONArray matches = new JSONArray();
        for (Object o : mine(wallet.getJSONArray("bills"), call.uid())) {
            JSONObject bill = (JSONObject) o;
            long at = bill.getLongValue("created_at");
            if ((kind.isEmpty() || kind.equals(bill.getString("kind"))) && (status.isEmpty() || status.equals(bill.getString("status")))
                    && (from == 0 || at >= from) && (to == 0 || at < to)) matches.add(bill);
        }
        Collections.reverse(matches);
        int end = Math.min(matches.size(), start + limit);
        return new JSONObject().fluentPut("items", new JSONArray(matches.subList(Math.min(start, end), end)))
                .fluentPut("next_cursor", end < matches.size() ? String.valueOf(end) : "");
    }

    private Object bill(Call call) {
        for (Object o : mine(wallet.getJSONArray("bills"), call.uid())) if (((JSONObject) o).getString("id").equals(call.path.group(1))) return o;
        throw new Refusal(404, "账单不存在");
    }

    private static String tronAddress(String address) {
        if (address == null || !address.matches("T[1-9A-HJ-NP-Za-km-z]{33}")) throw new Refusal(400, "TRON 地址无效");
        return address;
    }

    private Object saveAddress(Call call) {
        JSONObject body = call.json();
        checkPassword(call, body.getString("password"));
        String address = tronAddress(body.getString("address"));
        for (Object o : mine(wallet.getJSONArray("addresses"), call.uid())) {
            if (((JSONObject) o).getString("address").equals(address)) return ((JSONObject) o).fluentPut("label", body.getString("label"));
        }
        JSONObject saved = new JSONObject().fluentPut("id", id("a")).fluentPut("uid", call.uid()).fluentPut("address", address)
                .fluentPut("label", body.getString("label")).fluentPut("network", wallet.getJSONObject("deposit_address").getString("network"));
        wallet.getJSONArray("addresses").add(saved);
        return saved;
    }

    private Object removeAddress(Call call) {
        checkPassword(call, call.json().getString("password"));
        if (!wallet.getJSONArray("addresses").removeIf(o -> ((JSONObject) o).getString("id").equals(call.path.group(1)) && ((JSONObject) o).getString("uid").equals(call.uid()))) {
            throw new Refusal(404, "地址不存在");
        }
        return new JSONObject();
    }

    private String receiveCode(String uid) {
        JSONObject codes = wallet.getJSONObject("receive_codes");
        if (!codes.containsKey(uid)) codes.put(uid, "mango-pay:" + UUID.randomUUID());
        return codes.getString(uid);
    }

    private Object resolveCode(Call call) {
        String code = call.json().getString("code");
        for (String uid : wallet.getJSONObject("receive_codes").keySet()) {
            if (wallet.getJSONObject("receive_codes").getString(uid).equals(code)) return recipient(uid);
        }
        throw new Refusal(404, "收款码无效");
    }

    private JSONObject recipient(String uid) {
        JSONObject user = server.user(uid);
        active(uid);
        return new JSONObject().fluentPut("uid", uid).fluentPut("name", user.getString("name")).fluentPut("short_no", user.getString("short_no"));
    }

    private JSONObject newIntent(Call call, String kind, BigDecimal amount, BigDecimal fee) {
        BigDecimal available = new BigDecimal(active(call.uid()).getString("available"));
        if (available.compareTo(amount.add(fee)) < 0) throw new Refusal(400, "可用余额不足");
        JSONObject intent = new JSONObject().fluentPut("id", id("o")).fluentPut("uid", call.uid()).fluentPut("kind", kind)
                .fluentPut("amount", money(amount)).fluentPut("fee", money(fee)).fluentPut("network", "").fluentPut("recipient", "")
                .fluentPut("group_id", "").fluentPut("count", 0).fluentPut("packet_mode", "");
        wallet.getJSONObject("intents").put(intent.getString("id"), intent);
        return intent;
    }

    private Object intent(Call call) {
        JSONObject body = call.json();
        String kind = body.getString("kind");
        requireFeature(kind);
        JSONObject intent = newIntent(call, kind, amount(body.getString("amount")), BigDecimal.ZERO);
        if ("transfer".equals(kind) || body.getString("group_id").isEmpty()) {
            if (body.getString("recipient").equals(call.uid())) throw new Refusal(400, "不能付款给自己");
            intent.put("recipient", recipient(body.getString("recipient")).getString("uid"));
        }
        if ("redpacket".equals(kind)) {
            String group = body.getString("group_id");
            if (!group.isEmpty() && !groupMembers(group).contains(call.uid())) throw new Refusal(403, "你不在该群");
            int count = body.getIntValue("count");
            if (count < 1 || new BigDecimal(intent.getString("amount")).compareTo(BigDecimal.valueOf(count, 6)) < 0) throw new Refusal(400, "红包份数无效");
            intent.fluentPut("group_id", group).fluentPut("count", count).fluentPut("packet_mode", body.getString("packet_mode"));
        }
        return intent;
    }

    private Object quote(Call call) {
        requireFeature("withdrawal");
        JSONObject body = call.json();
        String address = tronAddress(body.getString("address"));
        return newIntent(call, "withdrawal", amount(body.getString("amount")), new BigDecimal("1")).fluentPut("recipient", address)
                .fluentPut("network", wallet.getJSONObject("deposit_address").getString("network"));
    }

    private Object authorize(Call call) {
        JSONObject body = call.json(), intent = wallet.getJSONObject("intents").getJSONObject(body.getString("intent_id"));
        if (intent == null || !intent.getString("uid").equals(call.uid())) throw new Refusal(404, "付款信息已失效");
        if (!active(call.uid()).getString("pin").equals(body.getString("pin"))) throw new Refusal(403, "支付密码错误");
        String authorization = UUID.randomUUID().toString();
        intent.put("authorization", authorization);
        return new JSONObject().fluentPut("authorization", authorization);
    }

    /** Carries out an authorized intent, once. */
    private Object pay(Call call, String kind) {
        JSONObject body = call.json(), intent = wallet.getJSONObject("intents").getJSONObject(body.getString("intent_id"));
        if (intent == null || !kind.equals(intent.getString("kind")) || !body.getString("authorization").equals(intent.getString("authorization"))) {
            throw new Refusal(403, "付款未授权");
        }
        requireFeature(kind);
        wallet.getJSONObject("intents").remove(intent.getString("id"));
        BigDecimal amount = new BigDecimal(intent.getString("amount")), fee = new BigDecimal(intent.getString("fee"));
        JSONObject order = new JSONObject().fluentPut("id", intent.getString("id")).fluentPut("uid", call.uid()).fluentPut("kind", kind)
                .fluentPut("amount", intent.getString("amount")).fluentPut("fee", intent.getString("fee")).fluentPut("created_at", now());
        JSONObject details = new JSONObject().fluentPut("principal", money(amount)).fluentPut("fee", money(fee));
        if ("withdrawal".equals(kind)) {
            order.fluentPut("status", "awaiting_review").fluentPut("destination", intent.getString("recipient")).fluentPut("network", intent.getString("network")).fluentPut("txid", "");
            details.fluentPut("destination", intent.getString("recipient")).fluentPut("network", intent.getString("network"));
            book(call.uid(), kind, "awaiting_review", order.getString("id"), amount.add(fee).negate(), amount.add(fee), details);
        } else {
            order.fluentPut("status", "held").fluentPut("recipient_uid", intent.getString("recipient")).fluentPut("group_id", intent.getString("group_id"))
                    .fluentPut("count", Math.max(1, intent.getIntValue("count"))).fluentPut("packet_mode", intent.getString("packet_mode"))
                    .fluentPut("left", intent.getString("amount")).fluentPut("shares", new JSONObject());
            book(call.uid(), kind, "held", order.getString("id"), amount.negate(), BigDecimal.ZERO, details);
        }
        wallet.getJSONArray("orders").add(order);
        return order;
    }

    private Object withdrawals(Call call) {
        JSONArray list = new JSONArray();
        for (Object o : wallet.getJSONArray("orders")) {
            JSONObject order = (JSONObject) o;
            if ("withdrawal".equals(order.getString("kind")) && order.getString("uid").equals(call.uid())) {
                list.add(((JSONObject) order.clone()).fluentPut("order_id", order.getString("id")));
            }
        }
        return list;
    }

    private Object cancel(Call call) {
        JSONObject order = order(call.path.group(1));
        if (!"withdrawal".equals(order.getString("kind")) || !order.getString("uid").equals(call.uid())) throw new Refusal(404, "订单不存在");
        if (!List.of("awaiting_review", "approved", "waiting_funds").contains(order.getString("status"))) throw new Refusal(409, "当前状态不能取消");
        BigDecimal total = new BigDecimal(order.getString("amount")).add(new BigDecimal(order.getString("fee")));
        book(call.uid(), "withdrawal", "cancelled", order.getString("id"), total, total.negate(), new JSONObject());
        order.put("status", "cancelled");
        return order;
    }

    private Object resolveTransfer(Call call) {
        requireFeature("transfer");
        JSONObject order = order(call.path.group(1));
        if (!"transfer".equals(order.getString("kind")) || !call.uid().equals(order.getString("recipient_uid")) || !"held".equals(order.getString("status"))) {
            throw new Refusal(409, "无法处理此转账");
        }
        BigDecimal amount = new BigDecimal(order.getString("amount"));
        boolean claim = "claim".equals(call.json().getString("action"));
        book(claim ? call.uid() : order.getString("uid"), "transfer", claim ? "claimed" : "rejected", order.getString("id"), amount, BigDecimal.ZERO,
                new JSONObject().fluentPut("principal", money(amount)));
        order.put("status", claim ? "claimed" : "rejected");
        return order;
    }

    private Object resetPin(Call call) {
        JSONObject body = call.json();
        checkPassword(call, body.getString("account_password"));
        if (!body.getString("new_pin").matches("[0-9]{6}")) throw new Refusal(400, "支付密码须为六位数字");
        active(call.uid()).put("pin", body.getString("new_pin"));
        return new JSONObject();
    }

    /** The order a chat message names, as far as the caller may see it and its sender matches. */
    private Object chatOrder(Call call) {
        JSONObject order = order(call.path.group(1));
        if (!sees(call.uid(), order) || !order.getString("uid").equals(call.query.get("sender_uid"))) throw new Refusal(404, "订单不存在");
        return new JSONObject().fluentPut("id", order.getString("id")).fluentPut("kind", order.getString("kind"))
                .fluentPut("amount", order.getString("amount")).fluentPut("status", order.getString("status"))
                .fluentPut("recipient_uid", order.getString("recipient_uid"));
    }
}
