/*
 * Base for the drawer of one message type in ChatActivity's list. ChatActivity builds one provider
 * per type and calls setContext. For each row it then calls getChatViewItem, adds the view, calls
 * setData and, last, resetCellListener. getContext is null until setContext, and both getViewWidth
 * and the long-press copy need it. The BUBBLE constants, chosen by getBubbleType, become
 * BubbleLayout's corner shapes.
 */
package com.chat.base.msgitem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.xinbida.wukongim.entity.WKMsg;

import chatmsg.ChatMessageItem;

/** Draws one message type in the chat list. */
public abstract class WKChatBaseProvider {
    public static final int BUBBLE_SINGLE = 0, BUBBLE_FIRST = 1, BUBBLE_MIDDLE = 2, BUBBLE_LAST = 3;
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract int getItemViewType();

    public abstract View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType from);

    public abstract void setData(int position, View itemView, ChatMessageItem item, WKChatIteMsgFromType from);

    public void resetCellBackground(View itemView, ChatMessageItem item, WKChatIteMsgFromType from) {
        itemView.setPadding(0, 0, 0, 0);
    }

    public void resetCellListener(int position, View itemView, ChatMessageItem item, WKChatIteMsgFromType from) {
        // ChatActivity calls this after setData, so by default a long-press listener on the item
        // view itself is cleared, while one on an inner bubble stays.
        itemView.setOnLongClickListener(null);
    }

    /** Where a message stands in a run of messages from one sender. */
    public int getBubbleType(WKMsg previous, WKMsg msg, WKMsg next) {
        boolean joinedAbove = previous != null && previous.fromUID.equals(msg.fromUID);
        boolean joinedBelow = next != null && next.fromUID.equals(msg.fromUID);
        // With neighbours sent by A, A, B the middle message is LAST; with A, A, A it is MIDDLE;
        // with B, A, C it is SINGLE.
        return joinedAbove ? (joinedBelow ? BUBBLE_MIDDLE : BUBBLE_LAST) : (joinedBelow ? BUBBLE_FIRST : BUBBLE_SINGLE);
    }

    /** Bubbles take at most seven tenths of the screen's width. */
    public int getViewWidth(WKChatIteMsgFromType from, ChatMessageItem item) {
        // For example, a screen 1080 pixels wide gives 756.
        return (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f);
    }

    /** A long press copies the message's text. */
    public void setBubbleListeners(View bubble, ChatMessageItem item) {
        bubble.setOnLongClickListener(v -> {
            String text = item.wkMsg.baseContentMsgModel == null ? "" : item.wkMsg.baseContentMsgModel.getDisplayContent();
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("message", text));
            Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show();
            // Returning true consumes the press, so no click follows it.
            return true;
        });
    }
}
