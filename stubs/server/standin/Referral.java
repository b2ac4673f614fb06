// Part of the server stand-in: a user's subordinates (the users who registered through their
// invite), their invite code, and friend requests.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;

final class Referral {
    static void register(StandInServer server) {
        JSONObject state = server.state;
        server.on("GET", "user/subordinates", call -> subordinates(state, call));
        server.on("GET", "invite", call -> invite(state, call.uid()));
        server.on("PUT", "invite/status", call -> invite(state, call.uid()).fluentPut("status", 1));
        server.on("POST", "friend/apply", call -> apply(server, call));
    }

    /** The code that shows a friend request comes from a referral of one user by the other. */
    static String vercode(String from, String to) {
        return "vc" + Integer.toHexString((from + "|" + to).hashCode());
    }

    private static boolean friends(JSONObject state, String a, String b) {
        JSONArray friends = state.getJSONObject("friends").getJSONArray(a);
        return friends != null && friends.contains(b);
    }

    private static Object subordinates(JSONObject state, Call call) {
        int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page_index", "1")));
        int size = Math.max(1, Integer.parseInt(call.query.getOrDefault("page_size", "20")));
        String keyword = call.query.getOrDefault("keyword", "");
        JSONArray matches = new JSONArray();
        for (Object o : state.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            if (!call.uid().equals(user.getString("parent"))) continue;
            if (!user.getString("name").contains(keyword) && !user.getString("short_no").contains(keyword)) continue;
            matches.add(new JSONObject().fluentPut("uid", user.getString("uid")).fluentPut("name", user.getString("name"))
                    .fluentPut("short_no", user.getString("short_no")).fluentPut("app_level", user.getIntValue("app_level"))
                    .fluentPut("is_friend", friends(state, call.uid(), user.getString("uid")) ? 1 : 0)
                    .fluentPut("vercode", vercode(call.uid(), user.getString("uid"))));
        }
        int from = Math.min(matches.size(), (page - 1) * size);
        return new JSONObject().fluentPut("list", new JSONArray(matches.subList(from, Math.min(matches.size(), from + size))))
                .fluentPut("count", matches.size());
    }

    private static JSONObject invite(JSONObject state, String uid) {
        JSONObject invites = state.getJSONObject("invites");
        if (!invites.containsKey(uid)) {
            String code = "M" + Integer.toString(Math.abs(uid.hashCode()) % 1000000, 36).toUpperCase();
            invites.put(uid, new JSONObject().fluentPut("invite_code", code).fluentPut("status", 0)
                    .fluentPut("url", "https://web.chatapp.example/register?invite=" + code));
        }
        return invites.getJSONObject(uid);
    }

    private static Object apply(StandInServer server, Call call) {
        JSONObject body = call.json();
        String to = body.getString("to_uid");
        server.user(to);
        if (!vercode(call.uid(), to).equals(body.getString("vercode")) && !vercode(to, call.uid()).equals(body.getString("vercode"))) {
            throw new Refusal(400, "好友来源无效");
        }
        if (friends(server.state, call.uid(), to)) throw new Refusal(400, "你们已经是好友");
        JSONArray applies = server.state.getJSONArray("friend_applies");
        for (Object apply : applies) {
            if (((JSONObject) apply).getString("from").equals(call.uid()) && ((JSONObject) apply).getString("to").equals(to)) {
                throw new Refusal(409, "已发送过申请，请等待对方确认");
            }
        }
        applies.add(new JSONObject().fluentPut("from", call.uid()).fluentPut("to", to).fluentPut("remark", body.getString("remark")));
        return new JSONObject();
    }
}
