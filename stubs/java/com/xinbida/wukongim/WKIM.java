// Stand-in for the IM SDK (com.xinbida.wukongim), its maker's and not served by any registry:
// an in-memory store of channels, members, messages, registered content types and the RSA key,
// filled by the app's set-up and a run's input. No connection to an IM server is made.
package com.xinbida.wukongim;

import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;
import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WKIM {
    private static final WKIM instance = new WKIM();
    private final CMDManager cmdManager = new CMDManager();
    private final ChannelManager channelManager = new ChannelManager();
    private final ChannelMembersManager channelMembersManager = new ChannelMembersManager();
    private final MsgManager msgManager = new MsgManager();

    public static WKIM getInstance() {
        return instance;
    }

    public CMDManager getCmdManager() {
        return cmdManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ChannelMembersManager getChannelMembersManager() {
        return channelMembersManager;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }

    private static String key(String channelId, byte channelType) {
        return channelType + "/" + channelId;
    }

    public static class CMDManager {
        private String rsaPublicKey = "";

        public String getRsaPublicKey() {
            return rsaPublicKey;
        }

        public void setRsaPublicKey(String rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
        }
    }

    public static class ChannelManager {
        private final Map<String, WKChannel> channels = new HashMap<>();

        public WKChannel getChannel(String channelId, byte channelType) {
            return channels.get(key(channelId, channelType));
        }

        public void saveOrUpdateChannel(WKChannel channel) {
            channels.put(key(channel.channelID, channel.channelType), channel);
        }
    }

    public static class ChannelMembersManager {
        private final Map<String, WKChannelMember> members = new HashMap<>();

        public WKChannelMember getMember(String channelId, byte channelType, String uid) {
            return members.get(key(channelId, channelType) + "/" + uid);
        }

        public void save(WKChannelMember member) {
            members.put(key(member.channelID, member.channelType) + "/" + member.memberUID, member);
        }
    }

    public static class MsgManager {
        private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new HashMap<>();
        private final List<WKMsg> messages = new ArrayList<>();

        public void registerContentMsg(int type, Class<? extends WKMessageContent> contentClass) {
            contentTypes.put(type, contentClass);
        }

        /** Decodes the message's JSON content through the class registered for its type. */
        public void saveMsg(WKMsg msg) {
            Class<? extends WKMessageContent> contentClass = contentTypes.get(msg.type);
            if (msg.baseContentMsgModel == null && contentClass != null) {
                try {
                    msg.baseContentMsgModel = contentClass.getConstructor().newInstance().decodeMsg(new JSONObject(msg.content));
                } catch (Exception ignored) {
                }
            }
            messages.add(msg);
        }

        /** The channel's messages in order. */
        public List<WKMsg> getMessages(String channelId, byte channelType) {
            List<WKMsg> list = new ArrayList<>();
            for (WKMsg msg : messages) {
                if (msg.channelID.equals(channelId) && msg.channelType == channelType) list.add(msg);
            }
            list.sort((a, b) -> Long.compare(a.orderSeq, b.orderSeq));
            return list;
        }

        /** The order seq of a stored message, 0 when the channel holds no such message. */
        public long getMessageOrderSeq(long messageSeq, String channelId, byte channelType) {
            for (WKMsg msg : getMessages(channelId, channelType)) {
                if (msg.messageSeq == messageSeq) return msg.orderSeq;
            }
            return 0;
        }
    }
}
