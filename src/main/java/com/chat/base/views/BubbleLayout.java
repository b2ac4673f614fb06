/*
 * Each setBubbleType call builds a new GradientDrawable coloured by side, and flattens the
 * sender-side corners where the bubble joins a neighbour. setCornerRadii takes x,y pairs in the
 * order top-left, top-right, bottom-right, bottom-left. Sent bubbles therefore vary their right
 * corners, and received bubbles vary their left ones.
 */
package com.chat.base.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;

/** A message bubble: green for sent, white for received, its corner by the sender's side rounded less inside a run. */
public class BubbleLayout extends LinearLayout {
    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBubbleType(int type, WKChatIteMsgFromType fromType, int itemViewType) {
        // At density 3, round is 48 pixels and flat is 12.
        float round = 16 * getResources().getDisplayMetrics().density, flat = round / 4;
        boolean send = fromType == WKChatIteMsgFromType.SEND;
        // A bubble joined to the one above or below gets a flat corner on the sender's side there.
        float top = type == WKChatBaseProvider.BUBBLE_MIDDLE || type == WKChatBaseProvider.BUBBLE_LAST ? flat : round;
        float bottom = type == WKChatBaseProvider.BUBBLE_FIRST || type == WKChatBaseProvider.BUBBLE_MIDDLE ? flat : round;
        GradientDrawable background = new GradientDrawable();
        background.setColor(send ? 0xff95ec69 : 0xffffffff);
        background.setCornerRadii(send ? new float[]{round, round, top, top, bottom, bottom, round, round}
                : new float[]{top, top, round, round, round, round, bottom, bottom});
        setBackground(background);
    }
}
