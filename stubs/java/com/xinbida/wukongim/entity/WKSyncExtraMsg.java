// Stand-in for the IM SDK's message extra (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

public class WKSyncExtraMsg {
    public String message_id;
    public long message_seq;
    public int revoke;
    public String revoker;
    public int readed_count;
    public int is_mutual_deleted;
    public long extra_version;
}
