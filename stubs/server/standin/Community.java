// Part of the server stand-in: the community space of groups, with polls, activities, invites and
// join requests, under https://api.chatapp.example/v1/community/.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import standin.StandInServer.Call;
import standin.StandInServer.Refusal;

final class Community {
    private final StandInServer server;
    private final JSONArray groups;
    private int nextId = 1;
    /** The join requests an admin rejected, as "invite id/uid". */
    private final Set<String> rejected = new HashSet<>();

    private Community(StandInServer server) {
        this.server = server;
        this.groups = server.state.getJSONArray("groups");
    }

    static void register(StandInServer server) {
        Community c = new Community(server);
        String g = "community/groups/([^/]+)";
        server.on("GET", "community/groups", c::myGroups);
        server.on("GET", g + "/items", c::items);
        server.on("POST", g + "/items", c::create);
        server.on("GET", g + "/items/([^/]+)", call -> c.detail(call.uid(), c.member(call), c.item(call)));
        server.on("POST", g + "/items/([^/]+)/respond", c::respond);
        server.on("POST", g + "/items/([^/]+)/close", c::close);
        server.on("GET", g + "/invites", call -> c.admin(call).getJSONArray("invites"));
        server.on("POST", g + "/invites", c::createInvite);
        server.on("POST", g + "/invites/([^/]+)/revoke", c::revoke);
        server.on("GET", g + "/requests", call -> c.admin(call).getJSONArray("requests"));
        server.on("POST", g + "/requests/([^/]+)/([^/]+)", c::decide);
        server.on("POST", "community/invites/preview", c::preview);
        server.on("POST", "community/invites/accept", c::accept);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private JSONObject group(String groupNo) {
        for (Object group : groups) if (((JSONObject) group).getString("group_no").equals(groupNo)) return (JSONObject) group;
        throw new Refusal(404, "群不存在");
    }

    /** The caller's role in the path's group; non-members are refused. */
    private int member(Call call) {
        Integer role = group(call.path.group(1)).getJSONObject("members").getInteger(call.uid());
        if (role == null) throw new Refusal(403, "你不是该群成员");
        return role;
    }

    private JSONObject admin(Call call) {
        if (member(call) <= 0) throw new Refusal(403, "仅群管理员可操作");
        return group(call.path.group(1));
    }

    private Object myGroups(Call call) {
        JSONArray mine = new JSONArray();
        for (Object o : groups) {
            JSONObject group = (JSONObject) o;
            Integer role = group.getJSONObject("members").getInteger(call.uid());
            if (role != null) mine.add(new JSONObject().fluentPut("group_no", group.getString("group_no")).fluentPut("name", group.getString("name")).fluentPut("role", role));
        }
        return mine;
    }

    private JSONObject item(Call call) {
        for (Object item : group(call.path.group(1)).getJSONArray("items")) {
            if (((JSONObject) item).getString("id").equals(call.path.group(2))) return (JSONObject) item;
        }
        throw new Refusal(404, "项目不存在");
    }

    private Object items(Call call) {
        int role = member(call);
        JSONArray list = new JSONArray();
        for (Object item : group(call.path.group(1)).getJSONArray("items")) list.add(detail(call.uid(), role, (JSONObject) item));
        return list;
    }

    /** The item as its viewer sees it: counts, total, own choices, and who took part where allowed. */
    private JSONObject detail(String uid, int role, JSONObject item) {
        JSONObject config = item.getJSONObject("config");
        JSONObject responses = item.getJSONObject("responses");
        boolean poll = item.getString("kind").equals("poll");
        boolean canManage = role > 0 || uid.equals(item.getString("owner"));
        JSONArray counts = new JSONArray(), participants = new JSONArray();
        if (poll) for (int i = 0; i < config.getJSONArray("options").size(); i++) counts.add(0);
        for (String voter : responses.keySet()) {
            JSONArray choices = responses.getJSONArray(voter);
            for (Object choice : choices) counts.set((Integer) choice, counts.getIntValue((Integer) choice) + 1);
            JSONObject participant = new JSONObject().fluentPut("uid", voter).fluentPut("name", server.user(voter).getString("name"));
            if (poll) participant.put("choices", choices);
            if (poll ? !config.getBooleanValue("anonymous") : canManage) participants.add(participant);
        }
        JSONObject shown = ((JSONObject) item.clone()).fluentPut("counts", counts).fluentPut("total", responses.size())
                .fluentPut("joined", responses.containsKey(uid)).fluentPut("mine", responses.getJSONArray(uid))
                .fluentPut("can_manage", canManage).fluentPut("participants", participants)
                .fluentPut("closed", item.getBooleanValue("closed") || item.getLongValue("deadline") <= now());
        shown.remove("responses");
        return shown;
    }

    private Object create(Call call) {
        member(call);
        JSONObject body = call.json();
        String kind = body.getString("kind");
        if (body.getString("title") == null || body.getString("title").isEmpty()) throw new Refusal(400, "请填写标题");
        if (body.getLongValue("deadline") <= now()) throw new Refusal(400, "截止时间须晚于现在");
        JSONObject config = new JSONObject();
        if ("poll".equals(kind)) {
            JSONArray options = body.getJSONArray("options");
            if (options == null || options.size() < 2 || options.size() > 12) throw new Refusal(400, "投票需要2～12个选项");
            config.fluentPut("options", options).fluentPut("multiple", body.getBooleanValue("multiple")).fluentPut("anonymous", body.getBooleanValue("anonymous"));
        } else if ("activity".equals(kind)) {
            if (body.getIntValue("capacity") < 1) throw new Refusal(400, "人数上限至少为1");
            for (String key : new String[]{"starts_at", "location", "capacity", "reminder_minutes"}) config.put(key, body.get(key));
        } else throw new Refusal(400, "类型无效");
        JSONObject item = new JSONObject().fluentPut("id", "i" + nextId++).fluentPut("kind", kind).fluentPut("title", body.getString("title"))
                .fluentPut("detail", body.getString("detail")).fluentPut("deadline", body.getLongValue("deadline"))
                .fluentPut("owner", call.uid()).fluentPut("config", config).fluentPut("responses", new JSONObject()).fluentPut("closed", false);
        group(call.path.group(1)).getJSONArray("items").add(item);
        return new JSONObject().fluentPut("id", item.getString("id"));
    }

    private Object respond(Call call) {
        int role = member(call);
        JSONObject item = item(call), config = item.getJSONObject("config"), responses = item.getJSONObject("responses");
        if (detail(call.uid(), role, item).getBooleanValue("closed")) throw new Refusal(409, "已经结束");
        JSONObject body = call.json();
        if (item.getString("kind").equals("poll")) {
            if (responses.containsKey(call.uid())) throw new Refusal(409, "你已投票，不能修改");
            JSONArray choices = body.getJSONArray("choices");
            if (choices == null || choices.isEmpty() || (choices.size() > 1 && !config.getBooleanValue("multiple"))) throw new Refusal(400, "选项数量无效");
            for (Object choice : choices) {
                if (!(choice instanceof Integer) || (Integer) choice < 0 || (Integer) choice >= config.getJSONArray("options").size()) throw new Refusal(400, "选项无效");
            }
            responses.put(call.uid(), choices);
        } else if (body.getBooleanValue("withdraw")) {
            responses.remove(call.uid());
        } else if (!responses.containsKey(call.uid())) {
            if (responses.size() >= config.getIntValue("capacity")) throw new Refusal(409, "活动已满员");
            responses.put(call.uid(), new JSONArray());
        }
        return new JSONObject();
    }

    private Object close(Call call) {
        JSONObject item = item(call);
        if (!detail(call.uid(), member(call), item).getBooleanValue("can_manage")) throw new Refusal(403, "仅发起人或管理员可结束");
        item.put("closed", true);
        return new JSONObject();
    }

    private Object createInvite(Call call) {
        JSONObject group = admin(call), body = call.json();
        int hours = body.getIntValue("hours"), maxUses = body.getIntValue("max_uses");
        if (hours < 1 || hours > 720 || maxUses < 1 || maxUses > 1000) throw new Refusal(400, "期限须为1～720小时，次数须为1～1000次");
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder token = new StringBuilder();
        for (byte b : random) token.append(String.format("%02x", b));
        JSONObject invite = new JSONObject().fluentPut("id", "v" + nextId++).fluentPut("token", token.toString())
                .fluentPut("url", "https://web.chatapp.example/#mango_invite=" + token).fluentPut("expires_at", now() + hours * 3600L)
                .fluentPut("max_uses", maxUses).fluentPut("uses", 0).fluentPut("approval", body.getBooleanValue("approval"))
                .fluentPut("revoked", false).fluentPut("group_no", group.getString("group_no"));
        group.getJSONArray("invites").add(invite);
        return invite;
    }

    private Object revoke(Call call) {
        for (Object invite : admin(call).getJSONArray("invites")) {
            if (((JSONObject) invite).getString("id").equals(call.path.group(2))) {
                ((JSONObject) invite).put("revoked", true);
                return new JSONObject();
            }
        }
        throw new Refusal(404, "邀请不存在");
    }

    /** The invite of a token, if it can still be used. */
    private JSONObject usableInvite(String token) {
        for (Object group : groups) {
            for (Object o : ((JSONObject) group).getJSONArray("invites")) {
                JSONObject invite = (JSONObject) o;
                if (!invite.getString("token").equals(token)) continue;
                if (invite.getBooleanValue("revoked") || invite.getLongValue("expires_at") <= now() || invite.getIntValue("uses") >= invite.getIntValue("max_uses")) {
                    throw new Refusal(410, "邀请已失效");
                }
                return invite;
            }
        }
        throw new Refusal(404, "邀请不存在");
    }

    private Object preview(Call call) {
        JSONObject invite = usableInvite(call.json().getString("token"));
        return new JSONObject().fluentPut("name", group(invite.getString("group_no")).getString("name")).fluentPut("expires_at", invite.getLongValue("expires_at"))
                .fluentPut("approval", invite.getBooleanValue("approval")).fluentPut("remaining", invite.getIntValue("max_uses") - invite.getIntValue("uses"));
    }

    private Object accept(Call call) {
        JSONObject invite = usableInvite(call.json().getString("token"));
        JSONObject group = group(invite.getString("group_no"));
        JSONObject reply = new JSONObject().fluentPut("group_no", group.getString("group_no"));
        if (group.getJSONObject("members").containsKey(call.uid())) return reply.fluentPut("state", "joined");
        if (rejected.contains(invite.getString("id") + "/" + call.uid())) return reply.fluentPut("state", "rejected");
        invite.put("uses", invite.getIntValue("uses") + 1);
        if (!invite.getBooleanValue("approval")) {
            group.getJSONObject("members").put(call.uid(), 0);
            return reply.fluentPut("state", "joined");
        }
        group.getJSONArray("requests").add(new JSONObject().fluentPut("invite_id", invite.getString("id")).fluentPut("uid", call.uid()).fluentPut("name", call.user.getString("name")));
        return reply.fluentPut("state", "pending");
    }

    private Object decide(Call call) {
        JSONObject group = admin(call);
        JSONArray requests = group.getJSONArray("requests");
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            if (request.getString("invite_id").equals(call.path.group(2)) && request.getString("uid").equals(call.path.group(3))) {
                requests.remove(i);
                if (call.json().getBooleanValue("approve")) group.getJSONObject("members").put(request.getString("uid"), 0);
                else rejected.add(request.getString("invite_id") + "/" + request.getString("uid"));
                return new JSONObject();
            }
        }
        throw new Refusal(404, "申请不存在");
    }
}
