package app.callback;

import java.util.ArrayList;

/** Receives one lab report's PDF paths, result items and header texts from LabReportDetailTask. */
public interface ReportFilesCallback {
    void onFilesReady(ArrayList pdfPaths, ArrayList reportItems, ArrayList reportDetail);
}
