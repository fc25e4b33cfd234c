/*
 * Handles cancellation of a print write for ReportPrintAdapter: closes the adapter's current
 * document, clears the reference, then tells the framework the write was cancelled through the
 * stored callback.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import android.os.CancellationSignal;
import android.print.PrintDocumentAdapter;

class WriteCancelListener implements CancellationSignal.OnCancelListener{

    final ReportPrintAdapter adapter;
    final PrintDocumentAdapter.WriteResultCallback callback;

    @Override
    public void onCancel()
    {
        ReportPrintAdapter.getDocument(adapter).close();

        ReportPrintAdapter.setDocument(adapter, null);
        callback.onWriteCancelled();
    }

    WriteCancelListener(final ReportPrintAdapter adapter,
                        final PrintDocumentAdapter.WriteResultCallback writeResultCallback)
    {
        super();
        this.adapter = adapter;
        callback = writeResultCallback;
    }
}
