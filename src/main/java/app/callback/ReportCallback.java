package app.callback;

import android.content.Intent;

/** Receives the Intent that opens a downloaded report. */
public interface ReportCallback {
    void onResult(Intent result);
}
