/*
 * Posts a friend request to friend/apply as JSON with to_uid, vercode and remark on the shared
 * token-stamped client, and reports the outcome through one listener call. Any HTTP status,
 * success or not, goes to the listener with the body's msg, so the caller must check the code; a
 * connection failure gives code 0 and a network-failure message.
 */
package v4;

import androidx.annotation.NonNull;

import com.chat.base.config.AppConfig;

import org.json.JSONObject;

import java.io.IOException;

import net.HttpManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FriendApplyModel {
    public interface IResultListener {
        /** Runs on a network thread. */
        void onResult(int code, String msg);
    }

    private static final FriendApplyModel instance = new FriendApplyModel();

    public static FriendApplyModel getInstance() {
        return instance;
    }

    /** Sends a friend request; vercode proves where the two users met. */
    public void applyAddFriend(String uid, String vercode, String remark, IResultListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("to_uid", uid).put("vercode", vercode).put("remark", remark);
        } catch (Exception ignored) {
        }
        Request request = new Request.Builder().url(AppConfig.toFullUrl("friend/apply"))
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
        HttpManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onResult(0, "网络连接失败，请重试");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                String msg = "";
                try (response) {
                    // msg stays empty when the body is not JSON or has no msg field;
                    // try-with-resources closes the response, and the status code read afterwards
                    // does not need the body.
                    msg = new JSONObject(response.body().string()).optString("msg");
                } catch (Exception ignored) {
                }
                listener.onResult(response.code(), msg);
            }
        });
    }
}
