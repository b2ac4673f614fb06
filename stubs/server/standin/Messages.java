// Part of the server stand-in: the messages it holds, searched by channel, sender, type and page.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;

final class Messages {
    static void register(StandInServer server) {
        server.on("POST", "search/global", call -> search(server, call));
    }

    private static Object search(StandInServer server, Call call) {
        JSONObject req = call.json();
        String channelId = req.getString("channel_id");
        if (req.getIntValue("channel_type") == 2) {
            boolean member = false;
            for (Object g : server.state.getJSONArray("groups")) {
                JSONObject group = (JSONObject) g;
                member |= group.getString("group_no").equals(channelId) && group.getJSONObject("members").containsKey(call.uid());
            }
            if (!member) throw new Refusal(403, "你不是该群成员");
        }
        int limit = req.getIntValue("limit"), page = req.getIntValue("page");
        if (limit < 1 || limit > 100 || page < 1) throw new Refusal(400, "分页参数无效");
        JSONArray types = req.getJSONArray("content_type"), matches = new JSONArray();
        String keyword = req.getString("keyword") == null ? "" : req.getString("keyword");
        for (Object o : server.state.getJSONArray("messages")) {
            JSONObject msg = (JSONObject) o;
            if (msg.getString("channel_id").equals(channelId) && msg.getIntValue("channel_type") == req.getIntValue("channel_type")
                    && (req.getString("from_uid").isEmpty() || msg.getString("from_uid").equals(req.getString("from_uid")))
                    && (types == null || types.isEmpty() || types.contains(msg.getIntValue("type"))) && msg.getString("content").contains(keyword)) {
                matches.add(new JSONObject().fluentPut("message_seq", msg.getLongValue("message_seq")).fluentPut("content", msg.getString("content"))
                        .fluentPut("timestamp", msg.getLongValue("timestamp"))
                        .fluentPut("channel", new JSONObject().fluentPut("channel_id", channelId).fluentPut("channel_type", msg.getIntValue("channel_type"))));
            }
        }
        int from = Math.min(matches.size(), (page - 1) * limit);
        return new JSONObject().fluentPut("messages", new JSONArray(matches.subList(from, Math.min(matches.size(), from + limit))));
    }
}
