/*
 * Keeps one message with the ones before and after it, null at the list's ends, so getBubbleType
 * can see where it sits in a run.
 */
package chatmsg;

import com.xinbida.wukongim.entity.WKMsg;

/** A message in the chat list, with its neighbours for grouping bubbles. */
public class ChatMessageItem {
    public final WKMsg previousMsg;
    public final WKMsg wkMsg;
    public final WKMsg nextMsg;

    public ChatMessageItem(WKMsg previousMsg, WKMsg wkMsg, WKMsg nextMsg) {
        this.previousMsg = previousMsg;
        this.wkMsg = wkMsg;
        this.nextMsg = nextMsg;
    }
}
