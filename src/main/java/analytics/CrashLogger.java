package analytics;

import android.util.Log;

/** Tags alerts and log lines with the name of the screen or service they come from. */
public class CrashLogger {
    private static final String TAG = "CrashLogger";

    public static String getTag(String name) {
        return name;
    }

    public static void log(String message) {
        Log.w(TAG, message);
    }
}
