/*
 * Relays a print layout cancellation to the framework. ReportPrintAdapter.onLayout registers one
 * of these on its cancellation signal, and onCancel reports onLayoutCancelled through the stored
 * callback.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import android.os.CancellationSignal;
import android.print.PrintDocumentAdapter;

class LayoutCancelListener implements CancellationSignal.OnCancelListener{

    final ReportPrintAdapter adapter;
    final PrintDocumentAdapter.LayoutResultCallback callback;

    @Override
    public void onCancel()
    {
        callback.onLayoutCancelled();
    }

    LayoutCancelListener(final ReportPrintAdapter adapter,
                         final PrintDocumentAdapter.LayoutResultCallback layoutResultCallback)
    {
        super();
        this.adapter = adapter;
        callback = layoutResultCallback;
    }
}
