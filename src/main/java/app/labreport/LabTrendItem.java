package app.labreport;

import java.util.ArrayList;

/**
 * One row of a lab trend group, as LabTrendFragment parses it from GetLabTrend: report date and its
 * format, result, reference range, unit (shown as the comment), the "see report" flags of result
 * and range, the high/low indicator, the encrypted PDF paths and the record time used for paging.
 */
public class LabTrendItem {
    private String reportDate;
    private String reportTime;
    private String result;
    private String referenceRange;
    private String comment;
    private String resultRestricted;
    private String abnormalFlag;
    private String rangeRestricted;
    private ArrayList pdfPaths;
    private String recordTime;
    private boolean expanded = false;

    public LabTrendItem(String reportDate, String reportTime, String result, String referenceRange, String comment,
                        String resultRestricted, String abnormalFlag, String rangeRestricted, ArrayList pdfPaths, String recordTime) {
        this.reportDate = reportDate;
        this.reportTime = reportTime;
        this.result = result;
        this.referenceRange = referenceRange;
        this.comment = comment;
        this.resultRestricted = resultRestricted;
        this.abnormalFlag = abnormalFlag;
        this.rangeRestricted = rangeRestricted;
        this.pdfPaths = pdfPaths;
        this.recordTime = recordTime;
    }

    public String getReportDate() { return reportDate; }
    public String getReportTime() { return reportTime; }
    public String getResult() { return result; }
    public String getReferenceRange() { return referenceRange; }
    public String getComment() { return comment; }
    public String getResultRestricted() { return resultRestricted; }
    public String getAbnormalFlag() { return abnormalFlag; }
    public String getRangeRestricted() { return rangeRestricted; }
    public ArrayList getPdfPaths() { return pdfPaths; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
