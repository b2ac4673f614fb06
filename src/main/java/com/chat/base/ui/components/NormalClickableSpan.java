/*
 * Everything is fixed at construction. updateDrawState paints the text in color and underlines it
 * only when underline is true, and onClick hands the widget to the listener. content is public for
 * code that reads the span back.
 */
package com.chat.base.ui.components;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A link in the given colour, underlined when asked, that hands clicks to its listener.
 */
public class NormalClickableSpan extends ClickableSpan {
    public interface SpanClickListener {
        void onClick(View widget);
    }

    private final boolean underline;
    private final int color;
    public final NormalClickableContent content;
    private final SpanClickListener listener;

    public NormalClickableSpan(boolean underline, int color, NormalClickableContent content, SpanClickListener listener) {
        this.underline = underline;
        this.color = color;
        this.content = content;
        this.listener = listener;
    }

    @Override
    public void onClick(@NonNull View widget) {
        listener.onClick(widget);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        // super is not called, so ClickableSpan's link colour and default underline do not apply.
        paint.setColor(color);
        paint.setUnderlineText(underline);
    }
}
