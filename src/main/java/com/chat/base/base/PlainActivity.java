/*
 * Gives a screen whose only view is an 18sp text. Subclasses supply describe, which onCreate calls
 * after the activity exists, so describe may read the intent.
 */
package com.chat.base.base;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** A screen that shows what it is and what it was given. */
public abstract class PlainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setTextSize(18);
        textView.setText(describe());
        setContentView(textView);
    }

    protected abstract String describe();
}
