/*
 * Opens the channel named by the channel_id and channel_type extras, titles the screen with the
 * channel's name, and fetches its messages from WKIM once, in onCreate. Each row's message goes to
 * a provider built from the static providers map. A type with no provider gets a plain single
 * bubble of its display text. The adapter sets no view types, so all rows share one holder kind
 * and are rebuilt on each bind.
 */
package com.chat.uikit.chat;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.UserSession;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.views.BubbleLayout;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKMsg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import chatmsg.ChatMessageItem;

/**
 * A channel's messages from the IM SDK, each drawn by the provider registered for its type or as
 * its display text, scrolled to the "order_seq" extra.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Static, so registrations are shared by all chat screens and outlive them; each supplier
     * makes a fresh provider.
     */
    public static final Map<Integer, Supplier<WKChatBaseProvider>> providers = new HashMap<>();
    /**
     * At most one provider per type for each screen, made on first use.
     */
    private final Map<Integer, WKChatBaseProvider> shownProviders = new HashMap<>();
    private List<WKMsg> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra("channel_id");
        // The channel type is 1 when the extra is absent.
        byte channelType = getIntent().getByteExtra("channel_type", (byte) 1);
        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelId, channelType);
        setTitle(channel == null || channel.channelName.isEmpty() ? channelId : channel.channelName);
        messages = WKIM.getInstance().getMsgManager().getMessages(channelId, channelType);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new MessageAdapter());
        setContentView(list);
        long orderSeq = getIntent().getLongExtra("order_seq", 0);
        // The loop does not stop at a match, so the last message with that orderSeq wins; with no
        // match the list stays at its first row.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).orderSeq == orderSeq) list.scrollToPosition(i);
        }
    }

    private WKChatBaseProvider providerFor(int type) {
        // An unregistered type is not cached and yields null here, which sends the row to the
        // plain bubble.
        if (!shownProviders.containsKey(type) && providers.containsKey(type)) {
            WKChatBaseProvider provider = providers.get(type).get();
            // The context is set before first use, since getViewWidth and the long-press copy need
            // it.
            provider.setContext(this);
            shownProviders.put(type, provider);
        }
        return shownProviders.get(type);
    }

    private class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setPadding(24, 12, 24, 12);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            LinearLayout row = (LinearLayout) holder.itemView;
            // A recycled row still holds an earlier message's views; clearing it first keeps one
            // message per row.
            row.removeAllViews();
            WKMsg msg = messages.get(position);
            // Row 0 gets a null previous and the last row a null next; getBubbleType treats both
            // as no neighbour.
            ChatMessageItem item = new ChatMessageItem(position > 0 ? messages.get(position - 1) : null, msg,
                    position + 1 < messages.size() ? messages.get(position + 1) : null);
            WKChatIteMsgFromType from = msg.fromUID.equals(UserSession.getInstance().getUid()) ? WKChatIteMsgFromType.SEND : WKChatIteMsgFromType.RECEIVED;
            row.setGravity(from == WKChatIteMsgFromType.SEND ? Gravity.END : Gravity.START);
            WKChatBaseProvider provider = providerFor(msg.type);
            if (provider != null) {
                View view = provider.getChatViewItem(row, from);
                // The view is added before setData and resetCellListener run, so both see it
                // already in the row.
                row.addView(view);
                provider.setData(position, view, item, from);
                provider.resetCellListener(position, view, item, from);
                return;
            }
            BubbleLayout bubble = new BubbleLayout(ChatActivity.this, null);
            bubble.setPadding(24, 16, 24, 16);
            // Fallback bubbles are always SINGLE, so unregistered types are never grouped with
            // their neighbours.
            bubble.setBubbleType(WKChatBaseProvider.BUBBLE_SINGLE, from, msg.type);
            TextView text = new TextView(ChatActivity.this);
            text.setText(msg.baseContentMsgModel == null ? "[不支持的消息]" : msg.baseContentMsgModel.getDisplayContent());
            bubble.addView(text);
            row.addView(bubble);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
