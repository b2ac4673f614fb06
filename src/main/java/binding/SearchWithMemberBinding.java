/*
 * Inflates the search_with_member layout, whose root must be a SmartRefreshLayout, and keeps that
 * root together with its recyclerView child.
 */
package binding;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.mangomsg.chat.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class SearchWithMemberBinding implements ViewBinding {
    public final SmartRefreshLayout refreshLayout;
    public final RecyclerView recyclerView;

    private SearchWithMemberBinding(SmartRefreshLayout root) {
        refreshLayout = root;
        recyclerView = root.findViewById(R.id.recyclerView);
    }

    public static SearchWithMemberBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller must place the root itself, for
        // example under WKBaseActivity's title bar.
        return new SearchWithMemberBinding((SmartRefreshLayout) inflater.inflate(R.layout.search_with_member, null, false));
    }

    @Override
    public SmartRefreshLayout getRoot() {
        return refreshLayout;
    }
}
