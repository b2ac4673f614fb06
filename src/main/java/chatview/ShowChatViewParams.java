/*
 * Carries what opening a channel's chat needs: the calling activity, the channel's id and type,
 * which message to show and whether to start a new task.
 */
package chatview;

import android.app.Activity;

public class ShowChatViewParams {
    public final Activity activity;
    public final String channelId;
    public final byte channelType;
    /** The message to show; 0 for the newest. */
    public final long orderSeq;
    public final boolean isNewTask;

    public ShowChatViewParams(Activity activity, String channelId, byte channelType, long orderSeq, boolean isNewTask) {
        this.activity = activity;
        this.channelId = channelId;
        this.channelType = channelType;
        this.orderSeq = orderSeq;
        this.isNewTask = isNewTask;
    }
}
