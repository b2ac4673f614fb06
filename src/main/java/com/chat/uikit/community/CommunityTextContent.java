/*
 * Treats a text message as a community item when its text carries a community link, and shows that
 * item's preview in place of the raw text.
 */
package com.chat.uikit.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.xinbida.wukongim.msgmodel.WKTextContent;

public class CommunityTextContent extends WKTextContent {

    public CommunityTextContent() {
    }

    @Override
    public String getDisplayContent() {
        // When legacy returns null, the parent's plain text is shown unchanged; otherwise the
        // preview becomes "[群投票] " or "[活动报名] " plus the title.
        CommunityActivityContent activity = CommunityActivityContent.legacy(super.getDisplayContent());
        if (activity == null) return super.getDisplayContent();
        return activity.getDisplayContent();
    }

    protected CommunityTextContent(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CommunityTextContent> CREATOR = new Parcelable.Creator<CommunityTextContent>() {
        @Override
        public CommunityTextContent createFromParcel(Parcel source) {
            return new CommunityTextContent(source);
        }

        @Override
        public CommunityTextContent[] newArray(int size) {
            return new CommunityTextContent[size];
        }
    };
}
