// Stand-in for the IM SDK's conversation extra (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

public class WKSyncConvMsgExtra {
    public String channel_id;
    public byte channel_type;
    public long browse_to;
    public long keep_message_seq;
    public int keep_offset_y;
    public String draft;
    public long version;
}
