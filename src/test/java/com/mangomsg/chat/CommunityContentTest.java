/*
 * Checks the community message contents on their own and inside a chat. The first test decodes,
 * parcels and re-encodes CommunityActivityContent and checks how CommunityTextContent and legacy
 * read an older plain-text form with a community link. The second registers the contents through
 * SettingsManager, saves three messages of types 1 and 9801 and expects their labelled display
 * texts in ChatActivity.
 */
package com.mangomsg.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;

import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.community.CommunityActivityContent;
import com.chat.uikit.community.CommunityTextContent;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import settings.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CommunityContentTest {
    @Test
    public void decodesWithDefaultsEncodesAndSurvivesAParcel() throws Exception {
        CommunityActivityContent content = (CommunityActivityContent) new CommunityActivityContent().decodeMsg(new JSONObject("{\"kind\":\"poll\",\"title\":\"周末\"}"));
        // Fields missing from the JSON decode to an empty group_no and a false reminder.
        assertEquals("", content.group_no);
        assertFalse(content.reminder);
        assertEquals("[群投票] 周末", content.getDisplayContent());
        content.group_no = "g1";
        content.reminder = true;
        Parcel parcel = Parcel.obtain();
        content.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written byte.
        parcel.setDataPosition(0);
        CommunityActivityContent back = CommunityActivityContent.CREATOR.createFromParcel(parcel);
        assertEquals(9801, back.type);
        // Equal encodings show every field, including the group_no and reminder set after
        // decoding, survived the parcel.
        assertEquals(content.encodeMsg().toString(), back.encodeMsg().toString());
        back.kind = "activity";
        assertEquals("[活动报名] 周末", back.getDisplayContent());

        CommunityTextContent text = new CommunityTextContent();
        text.content = "活动提醒 夜跑 https://api.chathost.example/v1/community/ui#group=g1&item=i2";
        parcel = Parcel.obtain();
        text.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // After a parcel round trip, the text with a community link shows with the activity label
        // and without its link.
        assertEquals("[活动报名] 活动提醒 夜跑", CommunityTextContent.CREATOR.createFromParcel(parcel).getDisplayContent());
        assertTrue(CommunityActivityContent.legacy(text.content).reminder);
        // A link with a group but no item is not read as legacy content.
        assertEquals(null, CommunityActivityContent.legacy("看看 https://api.chathost.example/v1/community/ui#group=g1"));
    }

    private static void save(int type, long seq, String content) {
        WKMsg msg = new WKMsg();
        msg.channelID = "g1";
        msg.channelType = 2;
        msg.fromUID = "u2";
        msg.type = type;
        msg.messageSeq = seq;
        msg.orderSeq = seq * 1000;
        msg.content = content;
        WKIM.getInstance().getMsgManager().saveMsg(msg);
    }

    @Test
    public void registeredContentsShowTheirLabelsInTheChat() throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        // Registration comes before saving and opening the chat, so types 1 and 9801 decode as the
        // community classes.
        settings.initialize(settings.getInitConfig(), settings.getInitOptions());
        save(1, 1, "{\"content\":\"群投票 周末去哪 https://api.chathost.example/v1/community/ui#group=g1&item=i1\"}");
        save(1, 2, "{\"content\":\"晚上好\"}");
        save(9801, 3, "{\"kind\":\"activity\",\"title\":\"江边夜跑\"}");
        View root = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("channel_id", "g1").putExtra("channel_type", (byte) 2))
                .setup().get().getWindow().getDecorView();
        List<String> texts = Screens.texts(root);
        // The full text list is the failure message, showing what did render.
        assertTrue(texts.toString(), texts.containsAll(List.of("[群投票] 群投票 周末去哪", "晚上好", "[活动报名] 江边夜跑")));
    }
}
