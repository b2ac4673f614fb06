/*
 * Lists the messages one member sent in one channel and opens the chat at a tapped message.
 * initPresenter reads the channel and sender ids from the intent, initView resolves a display name
 * and avatar cache key and builds the adapter, and initListener wires load more and item clicks
 * and runs the first search, so it needs the adapter from initView. The page field is shared
 * between onLoadMore, which advances it, and the search callback, which rolls it back on failure
 * and decides whether results replace or extend the list.
 */
package com.chat.uikit.chat.search.member;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import binding.SearchWithMemberBinding;

import chatview.ShowChatViewParams;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.entity.GlobalMessage;
import com.chat.base.entity.GlobalSearchReq;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;

import dispatch.ActionDispatcher;

import java.util.ArrayList;

import listutil.ListUtils;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;

import searchadapter.MemberMessageAdapter;

import searchmodel.GlobalSearchModel;

import com.mangomsg.chat.R;

public class SearchWithMemberActivity extends WKBaseActivity<SearchWithMemberBinding> {

    /**
     * Read from the "channelID" and "fromUID" extras; the member lookup, every search request and
     * the chat navigation all use them.
     */
    private String channelId, fromUid;
    /**
     * One-based; page 1 makes the callback replace the list, any higher page makes it append.
     */
    private int page = 1;
    MemberMessageAdapter adapter;

    @Override
    protected SearchWithMemberBinding getViewBinding() {
        return SearchWithMemberBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh is off, so only load more changes the page and onRefresh stays empty.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                page++;
                searchMessages();
            }
        });
        adapter.setOnItemClickListener((adapter, view, position) -> onMessageClick(adapter, view, position));
        searchMessages();
    }

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channelID");
        fromUid = getIntent().getStringExtra("fromUID");
    }

    @Override
    protected void initView() {
        // The member is looked up with channel type 2, and a non-empty memberRemark wins over
        // memberName.
        WKChannelMember member = WKIM.getInstance().getChannelMembersManager().getMember(channelId, (byte) 2, fromUid);
        String name = "", cacheKey = "";
        if (member != null) {
            name = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        }
        // If neither lookup finds anything, name and cacheKey stay "".
        WKChannel wkChannel = WKIM.getInstance().getChannelManager().getChannel(fromUid, (byte) 1);
        if (wkChannel != null) {
            // A remark on the user's own channel takes precedence over the member name
            if (!TextUtils.isEmpty(wkChannel.channelRemark)) {
                name = wkChannel.channelRemark;
            }
            cacheKey = wkChannel.avatarCacheKey;
        }
        // The adapter gets a single name and cache key, used for every row.
        adapter = new MemberMessageAdapter(name, cacheKey);
        initAdapter(wkVBinding.recyclerView, adapter);

    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.searchWithMemberTitle);
    }

    private void searchMessages() {
        // Message content types included in the search
        ArrayList<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(8);
        // Only content types 1 and 8 are searched, filtered by channelId and fromUid, for the
        // current page.
        GlobalSearchReq req = new GlobalSearchReq(1, "", channelId, (byte) 2, fromUid, "", types, page, 20, 0, 0);
        GlobalSearchModel.INSTANCE.search(req, (code, msg, data) -> {
            // Both indicators stop first, so the spinner ends whatever the outcome.
            wkVBinding.refreshLayout.finishLoadMore();
            wkVBinding.refreshLayout.finishRefresh();
            // Any code other than 200 shows the server message and leaves the list unchanged; a
            // failed load more steps the page back, so the next one asks for that page again.
            if (code != 200) {
                if (page > 1) page--;
                showToast(msg);
                return null;
            }
            // An empty page after the first turns load more off; page is not stepped back, so no
            // further requests follow. On page 1 the list is left as it is.
            if (data == null || ListUtils.isEmpty(data.messages)) {
                if (page != 1) {
                    wkVBinding.refreshLayout.setEnableLoadMore(false);
                }
                return null;
            }
            // For example, after two load-mores page is 3 and its results are appended below pages
            // 1 and 2.
            if (page == 1) {
                adapter.setList(data.messages);
            } else {
                adapter.addData(data.messages);
            }
            return null;
        });
    }

    private void onMessageClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps on null entries are ignored.
        GlobalMessage globalMessage = (GlobalMessage) adapter.getData().get(position);
        if (globalMessage == null) return;
        // The message's seq is turned into a local order seq using the message's own channel id
        // and type, and the chat for channelId, type 2, opens at that position.
        long orderSeq = WKIM.getInstance().getMsgManager().getMessageOrderSeq(globalMessage.getMessage_seq(), globalMessage.getChannel().getChannel_id(), globalMessage.getChannel().getChannel_type());
        ActionDispatcher.getInstance().dispatch("chat_show_chat_view", new ShowChatViewParams(this, channelId, (byte) 2, orderSeq, false));

    }
}
