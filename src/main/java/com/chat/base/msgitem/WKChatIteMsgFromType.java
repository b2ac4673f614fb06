/*
 * ChatActivity picks SEND when a message's fromUID equals the stored uid.
 */
package com.chat.base.msgitem;

/** Which side of the chat a message is drawn on. */
public enum WKChatIteMsgFromType {
    SEND, RECEIVED
}
