/*
 * Holds a community item (kind, group, item, title, summary, reminder flag) as message content of
 * type 9801. encodeMsg and decodeMsg move it to and from JSON, while writeToParcel, the Parcel
 * constructor and CREATOR move it through a Parcel, so the two parcel paths must keep the same
 * field order. legacy builds one from plain text that carries a community link, which
 * CommunityTextContent uses for previews.
 */
package com.chat.uikit.community;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class CommunityActivityContent extends WKMessageContent {

    /**
     * New instances start with "" and false, and decodeMsg's optString also gives "" for missing
     * keys.
     */
    public String kind = "";
    public String group_no = "";
    public String item_id = "";
    public String title = "";
    public String summary = "";
    public boolean reminder = false;

    public CommunityActivityContent() {
        this.type = 9801;
    }

    // Builds the content from a community link embedded in plain text
    public static CommunityActivityContent legacy(String display) {
        // Returns null for null text, text with no link, or a link without both the group and the
        // item parameter.
        if (display == null) return null;
        // Group 1 takes everything after '#' up to the first whitespace.
        Pattern pattern = Pattern.compile("https://api\\.chathost\\.example/v1/community/ui#([^\\s]+)");
        Matcher matcher = pattern.matcher(display);
        if (!matcher.find()) return null;
        // The fragment is placed after '?' so Uri reads its key=value pairs, e.g.
        // "#group=g1&item=i9 more" gives group "g1" and item "i9".
        Uri uri = Uri.parse("https://chathost.example/?" + matcher.group(1));
        String groupId = uri.getQueryParameter("group");
        String itemId = uri.getQueryParameter("item");
        if (groupId == null || itemId == null) return null;
        CommunityActivityContent content = new CommunityActivityContent();
        content.group_no = groupId;
        content.item_id = itemId;
        // Kind is "poll" only for text starting with "群投票"; all other text becomes "activity".
        content.kind = display.startsWith("群投票") ? "poll" : "activity";
        content.title = display.substring(0, matcher.start()).trim();
        // Reminder is set apart from kind, so an activity or a poll can both carry it.
        content.reminder = display.startsWith("活动提醒");
        return content;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        kind = jsonObject.optString("kind");
        group_no = jsonObject.optString("group_no");
        item_id = jsonObject.optString("item_id");
        title = jsonObject.optString("title");
        summary = jsonObject.optString("summary");
        // A missing key reads as false.
        reminder = jsonObject.optBoolean("reminder");
        return this;
    }

    @NonNull
    @Override
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("kind", kind);
            json.put("group_no", group_no);
            json.put("item_id", item_id);
            json.put("title", title);
            json.put("summary", summary);
            json.put("reminder", reminder);
        } catch (Exception ignored) {
        }
        return json;
    }

    @Override
    public String getDisplayContent() {
        // Only kind "poll" gets the "[群投票] " prefix; any other kind, including "", gets "[活动报名] ".
        return (kind.equals("poll") ? "[群投票] " : "[活动报名] ") + title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields are written first and the constructor reads them back first, with reminder
        // stored as one byte.
        super.writeToParcel(dest, flags);
        dest.writeString(this.kind);
        dest.writeString(this.group_no);
        dest.writeString(this.item_id);
        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeByte(this.reminder ? (byte) 1 : (byte) 0);
    }

    protected CommunityActivityContent(Parcel in) {
        super(in);
        this.kind = in.readString();
        this.group_no = in.readString();
        this.item_id = in.readString();
        this.title = in.readString();
        this.summary = in.readString();
        // Any nonzero byte reads back as true.
        this.reminder = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CommunityActivityContent> CREATOR = new Parcelable.Creator<CommunityActivityContent>() {
        @Override
        public CommunityActivityContent createFromParcel(Parcel source) {
            return new CommunityActivityContent(source);
        }

        @Override
        public CommunityActivityContent[] newArray(int size) {
            return new CommunityActivityContent[size];
        }
    };
}
