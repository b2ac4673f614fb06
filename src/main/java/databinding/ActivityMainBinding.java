/*
 * Inflates activity_main, whose root must be a FrameLayout, with no parent, and hands that root
 * out as the binding's view.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.mangomsg.chat.R;

public class ActivityMainBinding implements ViewBinding {
    private final FrameLayout root;

    private ActivityMainBinding(FrameLayout root) {
        this.root = root;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }

    @Override
    public FrameLayout getRoot() {
        return root;
    }
}
