// Stand-in for the IM SDK's message content base (com.xinbida.wukongim), not served by any registry.
package com.xinbida.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public abstract class WKMessageContent implements Parcelable {
    public int type;

    public WKMessageContent() {
    }

    protected WKMessageContent(Parcel in) {
        type = in.readInt();
    }

    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    public String getDisplayContent() {
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }
}
