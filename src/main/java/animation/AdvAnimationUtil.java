package animation;

/**
 * Process-wide switch for the automatic open/close cycle of the advertisement panel on the main
 * screen. Screens switch it on when created; any user action on the main screen switches it off.
 */
public class AdvAnimationUtil {

    private static boolean autoToggleEnabled = true;

    public static void setAutoToggleEnabled(boolean enabled) {
        autoToggleEnabled = enabled;
    }

    public static boolean isAutoToggleEnabled() {
        return autoToggleEnabled;
    }
}
