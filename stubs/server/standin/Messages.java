// Part of the server stand-in: the messages it holds, searched by channel, sender, type and page, and
// the IM sync calls of app.relay.ChatApi over them: words lists, reminders, message, conversation and
// extra sync with their acks, and the changes a client reports (read, edit, revoke, delete, offsets).
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;

final class Messages {
    static void register(StandInServer server) {
        server.on("POST", "search/global", call -> search(server, call));
        JSONObject im = server.state.getJSONObject("im");
        server.on("GET", "message/sync/sensitivewords", call -> {
            JSONObject words = im.getJSONObject("sensitive_words");
            boolean newer = words.getLongValue("version") > Long.parseLong(call.query.getOrDefault("version", "0"));
            return new JSONObject().fluentPut("tips", words.getString("tips")).fluentPut("version", words.getLongValue("version"))
                    .fluentPut("list", newer ? words.getJSONArray("list") : new JSONArray());
        });
        server.on("GET", "message/prohibit_words/sync", call -> newer(im.getJSONArray("prohibit_words"), Long.parseLong(call.query.getOrDefault("version", "0"))));
        server.on("POST", "message/reminder/sync", call -> {
            JSONArray mine = new JSONArray();
            for (Object r : newer(im.getJSONArray("reminders"), call.json().getLongValue("version"))) {
                if (call.uid().equals(((JSONObject) r).getString("uid"))) mine.add(r);
            }
            return mine;
        });
        server.on("POST", "message/reminder/done", call -> {
            java.util.List<Long> ids = JSONArray.parseArray(new String(call.body, java.nio.charset.StandardCharsets.UTF_8), Long.class);
            for (Object r : im.getJSONArray("reminders")) if (ids.contains(((JSONObject) r).getLongValue("id"))) ((JSONObject) r).put("done", 1);
            return ok();
        });
        server.on("POST", "message/sync", call -> sync(server, call, call.json().getLongValue("max_message_seq"), call.json().getIntValue("limit")));
        server.on("POST", "message/syncack/([0-9]+)", call -> {
            im.getJSONObject("acks").put(call.uid(), Long.parseLong(call.path.group(1)));
            return ok();
        });
        server.on("POST", "message/channel/sync", call -> {
            JSONObject req = call.json();
            JSONArray list = sync(server, call, req.getLongValue("start_message_seq"), req.getIntValue("limit"));
            list.removeIf(m -> !((JSONObject) m).getString("channel_id").equals(req.getString("channel_id")));
            return new JSONObject().fluentPut("start_message_seq", req.getLongValue("start_message_seq")).fluentPut("messages", list)
                    .fluentPut("end_message_seq", list.isEmpty() ? 0 : list.getJSONObject(list.size() - 1).getLongValue("message_seq")).fluentPut("more", 0);
        });
        server.on("POST", "conversation/sync", call -> {
            JSONArray conversations = new JSONArray();
            for (Object o : im.getJSONArray("conversations")) if (call.uid().equals(((JSONObject) o).getString("uid"))) conversations.add(o);
            return new JSONObject().fluentPut("cmd_version", im.getLongValue("cmd_version")).fluentPut("conversations", conversations);
        });
        server.on("POST", "conversation/syncack", call -> ok());
        server.on("POST", "conversation/extra/sync", call -> newer(im.getJSONArray("conversation_extras"), call.json().getLongValue("version")));
        server.on("POST", "conversations/([^/]+)/([0-9]+)/extra", call -> {
            JSONObject extra = call.json().fluentPut("channel_id", java.net.URLDecoder.decode(call.path.group(1).replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8)).fluentPut("channel_type", Integer.parseInt(call.path.group(2)))
                    .fluentPut("uid", call.uid()).fluentPut("version", System.currentTimeMillis());
            im.getJSONArray("conversation_extras").add(extra);
            return ok();
        });
        server.on("PUT", "coversation/clearUnread", call -> change(im, call, "unread"));
        server.on("POST", "message/offset", call -> change(im, call, "offset"));
        server.on("POST", "message/typing", call -> change(im, call, "typing"));
        server.on("POST", "message/edit", call -> change(im, call, "edit"));
        server.on("PUT", "message/voicereaded", call -> change(im, call, "voice_read"));
        server.on("POST", "message/readed", call -> change(im, call, "read"));
        server.on("POST", "message/extra/sync", call -> newer(im.getJSONArray("message_extras"), call.json().getLongValue("extra_version")));
        server.on("POST", "message/revoke", call -> {
            im.getJSONArray("message_extras").add(new JSONObject().fluentPut("message_id", call.query.get("message_id")).fluentPut("revoke", 1)
                    .fluentPut("revoker", call.uid()).fluentPut("extra_version", System.currentTimeMillis()));
            return ok();
        });
        server.on("DELETE", "message", call -> {
            JSONArray gone = JSONArray.parseArray(new String(call.body, java.nio.charset.StandardCharsets.UTF_8));
            for (Object g : gone) {
                server.state.getJSONArray("messages").removeIf(m -> ((JSONObject) m).getLongValue("message_seq") == ((JSONObject) g).getLongValue("message_seq")
                        && ((JSONObject) m).getString("channel_id").equals(((JSONObject) g).getString("channel_id")));
            }
            return ok();
        });
    }

    private static JSONObject ok() {
        return new JSONObject().fluentPut("status", 200);
    }

    /** Records what a client reported, by kind, for the caller. */
    private static Object change(JSONObject im, Call call, String kind) {
        im.getJSONArray("changes").add(call.json().fluentPut("kind", kind).fluentPut("uid", call.uid()));
        return ok();
    }

    private static JSONArray newer(JSONArray list, long version) {
        JSONArray newer = new JSONArray();
        for (Object o : list) {
            long v = ((JSONObject) o).containsKey("extra_version") ? ((JSONObject) o).getLongValue("extra_version") : ((JSONObject) o).getLongValue("version");
            if (v > version) newer.add(o);
        }
        return newer;
    }

    /** Messages after a seq in the groups the caller is in, or sent to or by them. */
    private static JSONArray sync(StandInServer server, Call call, long after, int limit) {
        JSONArray list = new JSONArray();
        for (Object o : server.state.getJSONArray("messages")) {
            JSONObject msg = (JSONObject) o;
            boolean mine = msg.getIntValue("channel_type") == 1 ? call.uid().equals(msg.getString("channel_id")) || call.uid().equals(msg.getString("from_uid"))
                    : server.state.getJSONArray("groups").stream().anyMatch(g -> ((JSONObject) g).getString("group_no").equals(msg.getString("channel_id"))
                    && ((JSONObject) g).getJSONObject("members").containsKey(call.uid()));
            if (mine && msg.getLongValue("message_seq") > after && (limit <= 0 || list.size() < limit)) {
                list.add(((JSONObject) msg.clone()).fluentPut("message_id", "m" + msg.getLongValue("message_seq"))
                        .fluentPut("payload", new JSONObject().fluentPut("type", msg.getIntValue("type")).fluentPut("content", msg.getString("content"))));
            }
        }
        return list;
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
