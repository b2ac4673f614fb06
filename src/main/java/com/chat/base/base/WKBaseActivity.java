/*
 * Builds a vertical LinearLayout with a centred 18sp title view on top and the subclass's binding
 * root below it. getViewBinding is called once in onCreate, and its result is kept in wkVBinding
 * so the three hooks and later code can reach the views. The title view is passed to setTitle
 * before the hooks run, so a subclass fills it there. The other helpers show a short toast, open a
 * url in WorkplaceWebActivity, and give a RecyclerView a vertical list layout along with its
 * adapter.
 */
package com.chat.base.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.chat.uikit.workplace.WorkplaceWebActivity;

/**
 * Shows the binding's root under a title bar, then runs initPresenter, initView and initListener
 * in that order.
 */
public abstract class WKBaseActivity<VB extends ViewBinding> extends AppCompatActivity {
    protected VB wkVBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar below stands in for the action bar.
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        wkVBinding = getViewBinding();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleTv = new TextView(this);
        titleTv.setTextSize(18);
        titleTv.setGravity(Gravity.CENTER);
        titleTv.setPadding(0, 24, 0, 24);
        root.addView(titleTv);
        // Height 0 with weight 1 lets the binding root take all the height left under the title.
        root.addView(wkVBinding.getRoot(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        setTitle(titleTv);
        initPresenter();
        initView();
        initListener();
    }

    protected abstract VB getViewBinding();

    protected void setTitle(TextView titleTv) {
    }

    protected void initPresenter() {
    }

    protected void initView() {
    }

    protected void initListener() {
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showWebView(String url) {
        // WorkplaceWebActivity finishes with a toast unless the url is https with a host.
        startActivity(new Intent(this, WorkplaceWebActivity.class).putExtra("url", url));
    }

    public void initAdapter(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
