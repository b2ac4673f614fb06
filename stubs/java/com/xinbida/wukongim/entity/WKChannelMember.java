// Stand-in for the IM SDK's channel member entity (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.entity;

public class WKChannelMember {
    public String channelID = "";
    public byte channelType;
    public String memberUID = "";
    public String memberName = "";
    public String memberRemark = "";
}
