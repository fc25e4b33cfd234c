package analytics;

import android.content.Context;

import java.io.File;

/** Names the client log file that Analytics writes and UploadLogTask uploads and deletes. */
public class AnalyticsTracker {
    public static final String LOG_FILE = "ClientLog.txt";

    public static String getLogPath(Context context) {
        return new File(context.getFilesDir(), LOG_FILE).getPath();
    }
}
