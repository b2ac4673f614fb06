package com.chat.base.entity;

/** A message as the search returns it. */
public class GlobalMessage {
    public static class Channel {
        private String channel_id;
        private byte channel_type;

        public String getChannel_id() {
            return channel_id;
        }

        public void setChannel_id(String channelId) {
            channel_id = channelId;
        }

        public byte getChannel_type() {
            return channel_type;
        }

        public void setChannel_type(byte channelType) {
            channel_type = channelType;
        }
    }

    private long message_seq;
    private Channel channel;
    private String content;
    private long timestamp;

    public long getMessage_seq() {
        return message_seq;
    }

    public void setMessage_seq(long messageSeq) {
        message_seq = messageSeq;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
