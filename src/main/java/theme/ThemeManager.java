/*
 * Reports dark mode from the system-wide configuration's night bits, not from any activity's own
 * configuration.
 */
package theme;

import android.content.res.Configuration;
import android.content.res.Resources;

public class ThemeManager {
    /** Follows the system's night mode. */
    public static boolean isDarkMode() {
        return (Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
