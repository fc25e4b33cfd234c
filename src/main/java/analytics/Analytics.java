package analytics;

import android.content.Context;
import android.util.Log;

import hk.org.ha.mshr.MyApplication;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Screen and action events. Each event is appended as one line to the client log file that
 * AnalyticsTracker names; UploadLogTask sends that file to the server and deletes it.
 */
public class Analytics {
    private static Context context;

    public Analytics(Context context) {
        Analytics.context = context.getApplicationContext();
    }

    public void logEvent(String step, String code, String data, String caller) {
        logEvent(step, code, "Caller=" + caller + ";" + data);
    }

    public static synchronized void logEvent(String step, String code, String data) {
        Context ctx = context != null ? context : MyApplication.getInstance();
        if (ctx == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        try (FileWriter writer = new FileWriter(AnalyticsTracker.getLogPath(ctx), true)) {
            writer.write(time + "|" + step + "|" + code + "|" + data + "\n");
        } catch (IOException e) {
            Log.w("Analytics", e.toString());
        }
    }
}
