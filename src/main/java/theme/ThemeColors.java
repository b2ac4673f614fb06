/*
 * Exposes the background color resource id, not a resolved color.
 */
package theme;

import com.mangomsg.chat.R;

public class ThemeColors {
    public static final int background = R.color.background;
}
