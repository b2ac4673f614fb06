/*
 * Carries two strings, kind and order_id, as a WKMessageContent. encodeMsg and decodeMsg map them
 * to JSON keys of the same names. The parcel methods write and read them after the base class's
 * data, and getDisplayContent picks the list label from kind.
 */
package com.chat.uikit.wallet;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONObject;

/**
 * Message content for a wallet transfer or red packet, with content type 9802. Amount and status
 * are not carried: the chat asks the server for them.
 */
public class MangoWalletContent extends WKMessageContent {
    public String kind = "";
    public String order_id = "";

    public MangoWalletContent() {
        this.type = 9802;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // optString turns a missing key into an empty string, so the fields stay non-null after
        // decoding.
        kind = jsonObject.optString("kind");
        order_id = jsonObject.optString("order_id");
        return this;
    }

    @NonNull
    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        // put declares a checked JSONException; a failed put leaves its key out of the returned
        // object.
        try {
            json.put("kind", kind);
            json.put("order_id", order_id);
        } catch (Exception ignored) {
        }
        return json;
    }

    @Override
    public String getDisplayContent() {
        // Any other kind, empty included, gets the transfer label.
        return kind.equals("redpacket") ? "[USDT 红包]" : "[USDT 好友转账]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The Parcel constructor reads in this same order, base data first, so the two must change
        // together.
        dest.writeString(this.kind);
        dest.writeString(this.order_id);
    }

    protected MangoWalletContent(Parcel in) {
        super(in);
        this.kind = in.readString();
        this.order_id = in.readString();
    }

    public static final Parcelable.Creator<MangoWalletContent> CREATOR = new Parcelable.Creator<MangoWalletContent>() {
        @Override
        public MangoWalletContent createFromParcel(Parcel source) {
            return new MangoWalletContent(source);
        }

        @Override
        public MangoWalletContent[] newArray(int size) {
            return new MangoWalletContent[size];
        }
    };
}
