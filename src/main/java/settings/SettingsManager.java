/*
 * Registers the app's custom message contents, chat item providers and two endpoint methods with
 * the shared IM and UI code. getInitConfig and getInitOptions build fresh insertion-ordered maps
 * that a caller passes, possibly changed, to initialize, which applies them. Both are keyed by
 * message type, so 9802 gets both a content class and a row provider.
 */
package settings;

import android.content.Intent;
import android.graphics.Bitmap;

import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.community.CommunityActivityContent;
import com.chat.uikit.community.CommunityTextContent;
import com.chat.uikit.wallet.MangoWalletContent;
import com.chat.uikit.wallet.MangoWalletProvider;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.msgmodel.WKMessageContent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import chatview.ShowChatViewParams;
import endpoint.EndpointManager;

/**
 * The start-up set-up, run once the user has agreed to the terms.
 */
public class SettingsManager {
    private static final SettingsManager instance = new SettingsManager();

    public static SettingsManager getInstance() {
        return instance;
    }

    /** The message content types the IM SDK decodes. */
    public Map<Integer, Class<? extends WKMessageContent>> getInitConfig() {
        Map<Integer, Class<? extends WKMessageContent>> contentTypes = new LinkedHashMap<>();
        contentTypes.put(1, CommunityTextContent.class);
        contentTypes.put(9801, CommunityActivityContent.class);
        contentTypes.put(9802, MangoWalletContent.class);
        return contentTypes;
    }

    /** The chat item providers by message type. */
    public Map<Integer, Supplier<WKChatBaseProvider>> getInitOptions() {
        Map<Integer, Supplier<WKChatBaseProvider>> providers = new LinkedHashMap<>();
        providers.put(9802, MangoWalletProvider::new);
        return providers;
    }

    public void initialize(Map<Integer, Class<? extends WKMessageContent>> contentTypes, Map<Integer, Supplier<WKChatBaseProvider>> providers) {
        // Each type key is registered with the SDK's message manager so stored content of that
        // type decodes as the mapped class.
        for (Map.Entry<Integer, Class<? extends WKMessageContent>> entry : contentTypes.entrySet()) {
            WKIM.getInstance().getMsgManager().registerContentMsg(entry.getKey(), entry.getValue());
        }
        ChatActivity.providers.putAll(providers);
        // The cast sits outside createQrCode's try, so a non-String parameter throws instead of
        // returning null.
        EndpointManager.getInstance().setMethod("create_qrcode", param -> createQrCode((String) param));
        EndpointManager.getInstance().setMethod("chat_show_chat_view", param -> {
            ShowChatViewParams params = (ShowChatViewParams) param;
            // Opens a chat on channel_id and channel_type and passes order_seq through for the
            // position to show; the new-task flag is added only on request.
            Intent intent = new Intent(params.activity, ChatActivity.class).putExtra("channel_id", params.channelId)
                    .putExtra("channel_type", params.channelType).putExtra("order_seq", params.orderSeq);
            if (params.isNewTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            params.activity.startActivity(intent);
            return null;
        });
    }

    /**
     * Renders content as a 400 by 400 ARGB bitmap, one pixel per matrix cell, row by row: cell x
     * 5, y 2 lands at index 2*400+5 = 805, opaque black when set and opaque white otherwise. Any
     * encoding failure yields null.
     */
    private static Bitmap createQrCode(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
            int[] pixels = new int[400 * 400];
            for (int y = 0; y < 400; y++) for (int x = 0; x < 400; x++) pixels[y * 400 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            return Bitmap.createBitmap(pixels, 400, 400, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
