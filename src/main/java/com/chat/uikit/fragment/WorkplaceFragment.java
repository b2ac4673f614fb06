/*
 * Builds a workplace screen entirely in code: an optional auto-rotating banner pager, then one
 * titled section per category listing its active apps, then a status line at the bottom. Each
 * resume or pull-to-refresh fetches banners and categories in parallel, then one app list per
 * category, all gathered in a LoadSession that renders once every request has answered. A
 * generation counter ties each response to the load that issued it, so pausing or destroying the
 * view cancels calls and silently drops any late results. Taps on banners or apps open a web page
 * only when the jump type is 0 and the route passes WorkplaceWebActivity's check.
 */
package com.chat.uikit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.chat.base.config.AppConfig;
import com.chat.base.config.UserSession;
import com.chat.uikit.TabActivity;
import com.chat.uikit.workplace.WorkplaceWebActivity;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import image.ImageLoader;
import net.HttpManager;
import theme.ThemeColors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkplaceFragment extends Fragment {

    /**
     * Called with an empty array and failed set to true on any error. Normally it runs on the main
     * thread through the handler; when no URL can be built, requestSection calls it directly on
     * the caller's thread.
     */
    private interface ResultCallback {
        void onResult(JSONArray data, boolean failed);
    }

    /**
     * All responses are posted through this main-thread handler, so LoadSession counters and views
     * are only touched from one thread and need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * In-flight calls for the current load; cancelRequests cancels and clears them, and a
     * completed LoadSession clears them.
     */
    private final List<Call> calls = new ArrayList<>();
    private SmartRefreshLayout refreshLayout;
    private LinearLayout container;
    private TextView statusView;
    private ViewPager2 bannerPager;
    private OkHttpClient httpClient;

    /**
     * Raised by every load and every cancel; callbacks compare it with the value they captured and
     * drop themselves when it differs.
     */
    private int generation;
    /**
     * Blocks a second load from starting while one is running; reset by cancelRequests or when a
     * LoadSession completes.
     */
    private boolean loading;

    /**
     * Data from the last successful load; renderContent always draws from these fields, not from
     * the session directly.
     */
    private JSONArray banners = new JSONArray();
    private JSONArray categories = new JSONArray();
    private List<JSONArray> appGroups = new ArrayList<>();

    private final Runnable autoRotate = new Runnable() {
        @Override
        public void run() {
            if (!isResumed()) return;
            // Skips the advance while the user is dragging or the pager is settling. Example with
            // 3 banners: from index 2 the next item is (2 + 1) % 3 = 0, wrapping back to the
            // first.
            if (bannerPager != null && banners.length() > 1 && bannerPager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
                bannerPager.setCurrentItem((bannerPager.getCurrentItem() + 1) % banners.length(), true);
            }
            // Reschedules itself only while resumed; cancelRequests removes any pending run on
            // pause.
            if (isResumed()) handler.postDelayed(this, 5000);
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ContextCompat.getColor(requireContext(), ThemeColors.background));

        TextView title = createTextView("工作台", 24);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(dp(20), dp(16), dp(20), dp(16));
        root.addView(title);

        refreshLayout = new SmartRefreshLayout(requireContext());
        refreshLayout.setRefreshHeader(new ClassicsHeader(requireContext()));
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.setFillViewport(true);
        this.container = new LinearLayout(requireContext());
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setPadding(dp(16), 0, dp(16), dp(20));
        scrollView.addView(this.container);
        refreshLayout.setRefreshContent(scrollView);

        root.addView(refreshLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Derived from the shared client with caching off and redirects disabled, so a 3xx reply
        // is not followed and fails the isSuccessful check in onResponse.
        httpClient = HttpManager.getInstance().getClient().newBuilder()
                .cache(null)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .followRedirects(false)
                .build();
        // Draws the empty layout with a loading status; real data comes from the load started in
        // onResume.
        renderContent("正在加载工作台…");
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancelling before nulling the views bumps the generation, so responses already posted to
        // the handler are discarded rather than touching a destroyed view.
        cancelRequests();
        refreshLayout = null;
        container = null;
        statusView = null;
        bannerPager = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also resets loading, so the next onResume can start a fresh load instead of being
        // blocked by the abandoned one.
        cancelRequests();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadWorkplace();
        scheduleBannerRotation();
    }

    // Bumping the generation makes callbacks of the cancelled requests ignored.
    private void cancelRequests() {
        // The increment comes first so any delivery already queued on the handler fails its
        // generation check.
        generation++;
        loading = false;
        handler.removeCallbacks(autoRotate);
        for (Call call : calls) {
            call.cancel();
        }
        calls.clear();
        if (refreshLayout != null) {
            refreshLayout.finishRefresh();
        }
    }

    private void onRefresh(@NonNull RefreshLayout refreshLayout) {
        loadWorkplace();
    }

    private void onRetryClick(@NonNull View view) {
        // autoRefresh shows the refresh header and fires the refresh listener, which reaches
        // loadWorkplace.
        refreshLayout.autoRefresh();
    }

    private void loadWorkplace() {
        // The activity is notified on every call, even when the guard below then returns without
        // loading.
        if (getActivity() instanceof TabActivity) {
            ((TabActivity) getActivity()).onWorkplaceRefresh();
        }
        if (loading || container == null) return;
        loading = true;
        int currentGeneration = ++generation;
        // Keys are captured so tryComplete can detect a login change that happened while requests
        // were in flight.
        String currentSessionKey = UserSession.getInstance().getSessionKey();
        String currentLoginKey = UserSession.getInstance().getLoginKey();
        LoadSession session = new LoadSession(currentGeneration, currentSessionKey, currentLoginKey);

        requestSection("workplace/banner", currentGeneration, (data, failed) -> {
            session.bannerData = data;
            session.failed |= failed;
            session.tryComplete();
        });

        // Each category adds one pending slot for its app request. Example: pending starts at 2;
        // if banners answer first it drops to 1, three categories raise it to 4, this callback's
        // final tryComplete brings it to 3, and the three app replies bring it to 0.
        requestSection("workplace/category", currentGeneration, (categoriesData, failed) -> {
            session.categoryData = categoriesData;
            session.failed |= failed;
            for (int i = 0; i < categoriesData.length(); i++) {
                session.appLists.add(new JSONArray());
            }
            session.pending += categoriesData.length();
            for (int i = 0; i < categoriesData.length(); i++) {
                JSONObject category = categoriesData.optJSONObject(i);
                String categoryNo = category == null ? "" : category.optString("category_no");
                // A category without a number counts as failed; the tryComplete consumes the slot
                // reserved for its app request.
                if (categoryNo.isEmpty()) {
                    session.failed = true;
                    session.tryComplete();
                    continue;
                }
                // An unparsable base URL also consumes the slot directly instead of issuing a
                // request.
                if (HttpUrl.parse(AppConfig.apiBaseUrl) == null) {
                    session.failed = true;
                    session.tryComplete();
                    continue;
                }
                // The captured index keeps app lists in category order whatever order the replies
                // arrive in; each slot was filled with an empty array above so set() cannot go out
                // of range.
                int categoryIndex = i;
                requestSection("workplace/categorys/" + Uri.encode(categoryNo) + "/app", currentGeneration, (apps, appFailed) -> {
                    JSONArray activeApps = new JSONArray();
                    for (int j = 0; j < apps.length(); j++) {
                        JSONObject app = apps.optJSONObject(j);
                        // Only apps whose status is 1 are kept; others are dropped without
                        // counting as a failure.
                        if (app != null && app.optInt("status") == 1) {
                            activeApps.put(app);
                        }
                    }
                    session.appLists.set(categoryIndex, activeApps);
                    session.failed |= appFailed;
                    session.tryComplete();
                });
            }
            // Consumes the category request's own slot from the initial count of 2.
            session.tryComplete();
        });
    }

    private void requestSection(@NonNull String path, final int currentGeneration, @NonNull ResultCallback callback) {
        HttpUrl root = HttpUrl.parse(AppConfig.apiBaseUrl);
        // Relative resolution: if the base path lacks a trailing slash, its last segment is
        // replaced by the section path.
        HttpUrl url = root == null ? null : root.resolve(path);
        if (url == null) {
            // Reports failure synchronously without registering a call.
            callback.onResult(new JSONArray(), true);
            return;
        }
        Call call = httpClient.newCall(new Request.Builder()
                .url(url)
                .header("Cache-Control", "no-store")
                .build());
        calls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException exception) {
                deliver(new JSONArray(), true);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                JSONArray data = new JSONArray();
                boolean failed = false;
                // try-with-resources closes the response and stream on every path; a non-2xx reply
                // or missing body throws so the failure flag is set.
                try (Response ignoredResponse = response;
                     InputStream input = response.isSuccessful() && response.body() != null ? response.body().byteStream() : null) {
                    if (input == null) throw new IOException();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Bodies larger than 2 MiB are rejected.
                        if (output.size() + read > (2 * 1024 * 1024)) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    // Only a top-level JSON array parses; an object or malformed body throws and
                    // is reported as failure with an empty array.
                    data = new JSONArray(output.toString("UTF-8"));
                } catch (Exception ignored) {
                    failed = true;
                }
                deliver(data, failed);
            }

            private void deliver(@NonNull JSONArray data, boolean failed) {
                handler.post(() -> {
                    // Drops results when the view is gone or a newer load or cancel has bumped the
                    // generation.
                    if (container == null || generation != currentGeneration) return;
                    callback.onResult(data, failed);
                });
            }
        });
    }

    // Collects the results of one load; applied once every pending request has answered.
    private class LoadSession {
        final int generation;
        final String sessionKey;
        final String loginKey;
        /**
         * One slot each for the banner and category requests; category callbacks add more.
         */
        int pending = 2;
        boolean failed;
        JSONArray bannerData = new JSONArray();
        JSONArray categoryData = new JSONArray();
        List<JSONArray> appLists = new ArrayList<>();

        LoadSession(int generation, String sessionKey, String loginKey) {
            this.generation = generation;
            this.sessionKey = sessionKey;
            this.loginKey = loginKey;
        }

        void tryComplete() {
            // Every reply calls this, but only the one that drops pending to 0 continues.
            if (--pending != 0) return;
            // A session superseded by a cancel or newer load, or whose view was destroyed, never
            // touches state.
            if (generation != WorkplaceFragment.this.generation || container == null) return;
            calls.clear();
            loading = false;
            refreshLayout.finishRefresh();
            // If the login changed during the load, cached data is discarded so nothing from the
            // previous account is shown.
            if (!Objects.equals(sessionKey, UserSession.getInstance().getSessionKey()) ||
                    !Objects.equals(loginKey, UserSession.getInstance().getLoginKey())) {
                banners = new JSONArray();
                categories = new JSONArray();
                appGroups = new ArrayList<>();
                renderContent("登录状态已变化，请重新进入工作台");
                return;
            }
            // On failure the previously shown data fields are kept, so the last good content is
            // redrawn above the failure status.
            if (failed) {
                renderContent("工作台加载失败，请下拉重试");
                return;
            }
            banners = bannerData;
            categories = categoryData;
            appGroups = appLists;
            // An empty status string leaves a blank status line when categories exist.
            renderContent(categoryData.length() == 0 ? "暂无应用分组\n管理员配置分组并添加应用后会显示在这里" : "");
        }
    }

    private void renderContent(@NonNull String status) {
        if (container == null) return;
        // Rotation is stopped while the pager is replaced and rescheduled at the end, so it never
        // advances a discarded pager.
        handler.removeCallbacks(autoRotate);
        container.removeAllViews();
        bannerPager = null;
        if (banners.length() > 0) {
            bannerPager = new ViewPager2(requireContext());
            bannerPager.setAdapter(new BannerAdapter());
            container.addView(bannerPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
            TextView pageIndicator = createTextView("1 / " + banners.length(), 12);
            pageIndicator.setGravity(Gravity.CENTER);
            pageIndicator.setPadding(0, dp(8), 0, dp(8));
            container.addView(pageIndicator);
            // Keeps the indicator text in step with the page, including pages changed by
            // autoRotate.
            bannerPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    pageIndicator.setText((position + 1) + " / " + banners.length());
                }
            });
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            TextView sectionTitle = createTextView(category.optString("name"), 18);
            sectionTitle.setTypeface(null, android.graphics.Typeface.BOLD);
            sectionTitle.setPadding(0, dp(20), 0, dp(10));
            container.addView(sectionTitle);
            // Falls back to an empty list if the groups list is shorter than the categories array.
            JSONArray apps = i < appGroups.size() ? appGroups.get(i) : new JSONArray();
            if (apps.length() == 0) {
                TextView empty = createTextView("此分组尚未添加可用应用", 14);
                empty.setPadding(0, dp(8), 0, dp(12));
                container.addView(empty);
            }
            for (int j = 0; j < apps.length(); j++) {
                JSONObject app = apps.optJSONObject(j);
                if (app != null) container.addView(createAppItem(app));
            }
        }
        statusView = createTextView(status, 14);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dp(12), dp(24), dp(12), dp(24));
        container.addView(statusView);
        // Only the failure message is tappable, and tapping it starts a refresh.
        if (status.contains("失败")) statusView.setOnClickListener(this::onRetryClick);
        scheduleBannerRotation();
    }

    @NonNull
    private View createAppItem(@NonNull JSONObject app) {
        LinearLayout item = new LinearLayout(requireContext());
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(0, dp(10), 0, dp(10));

        ImageView icon = new ImageView(requireContext());
        // The system placeholder shows until the loader replaces it, and stays if there is no icon
        // path.
        icon.setImageResource(android.R.drawable.sym_def_app_icon);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        item.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        String iconPath = app.optString("icon");
        if (!iconPath.isEmpty()) {
            ImageLoader.getInstance()
                    .loadImage(requireContext(), AppConfig.toFullUrl(iconPath), icon);
        }

        LinearLayout texts = new LinearLayout(requireContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(dp(12), 0, dp(8), 0);
        texts.addView(createTextView(app.optString("name"), 16));
        // Any nonzero jump type gets a fixed notice instead of the description and no arrow;
        // tapping it only shows a toast.
        TextView description = createTextView(app.optInt("jump_type") == 0 ? app.optString("description") : "原生应用暂不支持打开", 12);
        description.setMaxLines(2);
        texts.addView(description);
        item.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (app.optInt("jump_type") == 0) item.addView(createTextView("›", 24));
        item.setContentDescription(app.optString("name"));
        item.setOnClickListener(view -> onAppClick(app, view));
        return item;
    }

    private void onAppClick(@NonNull JSONObject app, @NonNull View view) {
        openRoute(app.optString("web_route"), app.optInt("jump_type"));
    }

    private void openRoute(@NonNull String route, int jumpType) {
        if (jumpType != 0) {
            Toast.makeText(requireContext(), "原生应用跳转暂未开放", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!WorkplaceWebActivity.isValidUrl(route)) {
            Toast.makeText(requireContext(), "网页地址无效，请管理员配置完整的 HTTPS 地址", Toast.LENGTH_LONG).show();
            return;
        }
        // The route is trimmed only after validation, so isValidUrl sees the raw string.
        startActivity(new Intent(requireContext(), WorkplaceWebActivity.class).putExtra("url", route.trim()));
    }

    private void scheduleBannerRotation() {
        handler.removeCallbacks(autoRotate);
        // Removing first keeps at most one rotation pending however often this is called.
        if (isResumed()) handler.postDelayed(autoRotate, 5000);
    }

    private class BannerAdapter extends RecyclerView.Adapter<BannerHolder> {
        @NonNull
        @Override
        public BannerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            FrameLayout root = new FrameLayout(requireContext());
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView image = new ImageView(requireContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView title = createTextView("", 16);
            title.setTextColor(0xffffffff);
            title.setBackgroundColor(0x99000000);
            title.setPadding(dp(12), dp(8), dp(12), dp(8));
            title.setMaxLines(2);
            root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return new BannerHolder(root, image, title);
        }

        @Override
        public void onBindViewHolder(@NonNull BannerHolder holder, int position) {
            JSONObject banner = banners.optJSONObject(position);
            if (banner == null) return;
            // Resets a recycled holder's image so the previous banner's cover isn't shown while
            // the new one loads.
            holder.image.setImageResource(android.R.drawable.ic_menu_gallery);
            String cover = banner.optString("cover");
            if (!cover.isEmpty()) {
                ImageLoader.getInstance()
                        .loadImage(requireContext(), AppConfig.toFullUrl(cover), holder.image);
            }
            holder.title.setText(banner.optString("title"));
            // Hides the title strip when the banner has no title.
            holder.title.setVisibility(holder.title.length() == 0 ? View.GONE : View.VISIBLE);
            holder.itemView.setContentDescription(banner.optString("title", "工作台轮播"));
            holder.itemView.setOnClickListener(view -> onBannerClick(banner, view));
        }

        private void onBannerClick(@NonNull JSONObject banner, @NonNull View view) {
            openRoute(banner.optString("route"), banner.optInt("jump_type"));
        }

        @Override
        public int getItemCount() {
            // Reads the current field; renderContent creates a new adapter whenever the field is
            // replaced.
            return banners.length();
        }
    }

    private static class BannerHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        BannerHolder(@NonNull View view, @NonNull ImageView image, @NonNull TextView title) {
            super(view);
            this.image = image;
            this.title = title;
        }
    }

    @NonNull
    private TextView createTextView(@NonNull String value, int size) {
        TextView textView = new TextView(requireContext());
        textView.setText(value);
        textView.setTextSize(size);
        return textView;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
