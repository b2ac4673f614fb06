/*
 * Hosts WorkplaceFragment in a full-screen FrameLayout and lets it set the title.
 */
package com.chat.uikit;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.chat.uikit.fragment.WorkplaceFragment;

/** The main screen, showing the workplace. */
public class TabActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        // The container needs an id so the fragment transaction can name it.
        content.setId(View.generateViewId());
        setContentView(content);
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(content.getId(), new WorkplaceFragment()).commitNow();
        }
    }

    /** Called by the workplace on each load it is asked for. */
    public void onWorkplaceRefresh() {
        setTitle("工作台");
    }
}
