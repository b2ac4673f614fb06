/*
 * A synced message: its ids, sequence, sender, channel, time and an untyped payload.
 */
package com.chat.uikit.message;

public class SyncMsg {
    public String message_id;
    public long message_seq;
    public String client_msg_no;
    public String from_uid;
    public String channel_id;
    public byte channel_type;
    public long timestamp;
    public Object payload;
}
