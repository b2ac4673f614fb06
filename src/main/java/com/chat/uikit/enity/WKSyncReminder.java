/*
 * A reminder on a message in a channel, with its type, text, done flag and version.
 */
package com.chat.uikit.enity;

public class WKSyncReminder {
    public long id;
    public String message_id;
    public long message_seq;
    public String channel_id;
    public byte channel_type;
    public int reminder_type;
    public String text;
    public int done;
    public long version;
}
