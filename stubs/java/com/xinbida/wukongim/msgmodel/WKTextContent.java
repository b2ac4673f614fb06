// Stand-in for the IM SDK's text message content (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.msgmodel;

import android.os.Parcel;

import org.json.JSONObject;

public class WKTextContent extends WKMessageContent {
    public String content = "";

    public WKTextContent() {
        type = 1;
    }

    protected WKTextContent(Parcel in) {
        super(in);
        content = in.readString();
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        content = jsonObject.optString("content");
        return this;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
        } catch (Exception ignored) {
        }
        return json;
    }

    @Override
    public String getDisplayContent() {
        return content;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(content);
    }
}
