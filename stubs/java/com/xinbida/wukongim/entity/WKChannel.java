// Stand-in for the IM SDK's channel entity (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

public class WKChannel {
    public String channelID = "";
    public byte channelType;
    public String channelName = "";
    public String channelRemark = "";
    public String avatarCacheKey = "";

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
