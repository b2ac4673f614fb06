/*
 * One search hit: its sequence number, the channel it is in by id and type, its content and its
 * time. Getters expose the sequence and the channel.
 */
package com.chat.base.entity;

/** A message as the search returns it. */
public class GlobalMessage {
    public static class Channel {
        public String channel_id;
        public byte channel_type;

        public String getChannel_id() {
            return channel_id;
        }

        public byte getChannel_type() {
            return channel_type;
        }
    }

    public long message_seq;
    public Channel channel;
    public String content;
    public long timestamp;

    public long getMessage_seq() {
        return message_seq;
    }

    public Channel getChannel() {
        return channel;
    }
}
