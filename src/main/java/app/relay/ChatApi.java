/*
 * Declares the chat server's HTTP endpoints as a Retrofit interface, where each method returns an
 * RxJava Observable that emits the parsed response body. Sync calls fetch word lists, messages,
 * channel messages, conversations, reminders and extras. Matching ack calls confirm what was
 * received. The remaining calls change server state: delete, revoke, edit, read marks, typing,
 * unread clearing and conversation extras.
 */
package app.relay;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.net.entity.CommonResponse;
import com.chat.uikit.enity.ProhibitWord;
import com.chat.uikit.enity.SensitiveWords;
import com.chat.uikit.enity.WKSyncReminder;
import com.chat.uikit.message.SyncMsg;
import com.xinbida.wukongim.entity.WKSyncChannelMsg;
import com.xinbida.wukongim.entity.WKSyncChat;
import com.xinbida.wukongim.entity.WKSyncConvMsgExtra;
import com.xinbida.wukongim.entity.WKSyncExtraMsg;

import io.reactivex.rxjava3.core.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChatApi {
    /**
     * The caller's version is sent as a query parameter.
     */
    @GET("message/sync/sensitivewords")
    Observable<SensitiveWords> syncSensitiveWords(@Query("version") long version);

    @HTTP(hasBody = true, method = "DELETE", path = "message")
    Observable<CommonResponse> deleteMessages(@Body JSONArray param);

    @GET("message/prohibit_words/sync")
    Observable<List<ProhibitWord>> syncProhibitWords(@Query("version") long version);

    @PUT("coversation/clearUnread")
    Observable<CommonResponse> clearUnread(@Body JSONObject param);

    @POST("message/reminder/sync")
    Observable<List<WKSyncReminder>> syncReminders(@Body JSONObject param);

    @POST("message/reminder/done")
    Observable<CommonResponse> markRemindersDone(@Body List<Long> ids);

    @POST("message/offset")
    Observable<CommonResponse> updateMessageOffset(@Body JSONObject param);

    @POST("message/sync")
    Observable<List<SyncMsg>> syncMessages(@Body JSONObject param);

    /**
     * The sequence goes into the URL path, so this ack sends no request body at all.
     */
    @POST("message/syncack/{last_message_seq}")
    Observable<CommonResponse> ackMessageSync(@Path("last_message_seq") int lastMessageSeq);

    @POST("conversation/sync")
    Observable<WKSyncChat> syncConversations(@Body JSONObject param);

    /**
     * Acknowledges a conversation sync with a JSON body, unlike the message ack, which uses a path
     * segment.
     */
    @POST("conversation/syncack")
    Observable<CommonResponse> ackConversationSync(@Body JSONObject param);

    @POST("conversation/extra/sync")
    Observable<List<WKSyncConvMsgExtra>> syncConversationExtras(@Body JSONObject param);

    @POST("message/typing")
    Observable<CommonResponse> sendTyping(@Body JSONObject param);

    @POST("message/edit")
    Observable<CommonResponse> editMessage(@Body JSONObject param);

    /**
     * Both values are substituted as URL-encoded path segments, and the byte channel type becomes
     * its decimal text, so channel type 2 yields a segment of "2".
     */
    @POST("conversations/{channel_id}/{channel_type}/extra")
    Observable<CommonResponse> updateConversationExtra(@Path("channel_id") String channelId,
            @Path("channel_type") byte channelType, @Body JSONObject param);

    @POST("message/extra/sync")
    Observable<List<WKSyncExtraMsg>> syncMessageExtras(@Body JSONObject param);

    @PUT("message/voicereaded")
    Observable<CommonResponse> markVoiceRead(@Body JSONObject param);

    @POST("message/channel/sync")
    Observable<WKSyncChannelMsg> syncChannelMessages(@Body JSONObject param);

    @POST("message/readed")
    Observable<CommonResponse> markMessagesRead(@Body JSONObject param);

    /**
     * Unlike the other actions, revoke sends all its identifiers as query parameters and has no
     * body.
     */
    @POST("message/revoke")
    Observable<CommonResponse> revokeMessage(@Query("message_id") String messageId,
            @Query("channel_id") String channelId, @Query("channel_type") byte channelType,
            @Query("client_msg_no") String clientMsgNo);
}
