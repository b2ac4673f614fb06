// Stand-in for the IM SDK's conversation sync reply (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

import java.util.List;
import java.util.Map;

public class WKSyncChat {
    public long cmd_version;
    public List<WKSyncConvMsg> conversations;

    public static class WKSyncConvMsg {
        public String channel_id;
        public byte channel_type;
        public int unread;
        public long version;
        public List<Map<String, Object>> recents;
    }
}
