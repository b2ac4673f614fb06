// Stand-in for the IM SDK's message entity (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

public class WKMsg {
    public String channelID = "";
    public byte channelType;
    public String fromUID = "";
    public int type;
    public long messageSeq;
    public long orderSeq;
    public long timestamp;
    /** The content as the server sends it, a JSON object. */
    public String content = "";
    public WKMessageContent baseContentMsgModel;
}
