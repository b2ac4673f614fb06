// Stand-in for the IM SDK's channel message sync reply (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

import java.util.List;
import java.util.Map;

public class WKSyncChannelMsg {
    public long start_message_seq;
    public long end_message_seq;
    public int more;
    public List<Map<String, Object>> messages;
}
