/*
 * Binds one member's search hits into rows of item_member_message. The name and avatar key are
 * fixed per adapter, so every row shows the same person and only the text and time change from
 * message to message.
 */
package searchadapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.chat.base.config.AppConfig;
import com.chat.base.entity.GlobalMessage;
import com.mangomsg.chat.R;

import java.text.DateFormat;
import java.util.Date;

import image.ImageLoader;

/** One member's messages: their name and avatar, the text and the time. */
public class MemberMessageAdapter extends BaseQuickAdapter<GlobalMessage, BaseViewHolder> {
    private final String name;
    private final String avatarCacheKey;

    public MemberMessageAdapter(String name, String avatarCacheKey) {
        super(R.layout.item_member_message);
        this.name = name;
        this.avatarCacheKey = avatarCacheKey;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, GlobalMessage message) {
        holder.setText(R.id.nameTv, name);
        holder.setText(R.id.contentTv, message.content);
        // timestamp is in seconds and Date wants milliseconds, so 90 becomes 90000; the format is
        // the device locale's short date and time.
        holder.setText(R.id.timeTv, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.timestamp * 1000)));
        // The cache key changes with the avatar, so a new one is fetched rather than an old copy.
        ImageLoader.getInstance().loadImage(getContext(), AppConfig.toFullUrl("users/avatar?key=" + avatarCacheKey), holder.<ImageView>getView(R.id.avatarIv));
    }
}
