/*
 * Holds one lab result as seven strings fixed at construction, plus two boxed display flags. It
 * implements Serializable and exposes a getter for most fields, with expanded as the only field
 * that has a setter.
 */
package app.labreport;

import java.io.Serializable;

public class LabResultRecord implements Serializable {
    String date;
    String reportFlag;
    String value;
    String comment;
    String trendDirection;
    String pdfPaths;
    String range;
    /**
     * Both flags default to false. setExpanded accepts null, after which getExpanded returns null
     * and unboxing it would throw.
     */
    Boolean highlighted = false;
    Boolean expanded = false;

    public String getTrendDirection() {
        return trendDirection;
    }
    /**
     * Arguments are stored as given and in this order, with no checks. pdfPaths is kept as a
     * single string, not a list.
     */
    public LabResultRecord(String date, String reportFlag, String value, String comment, String trendDirection, String pdfPaths, String range) {
        this.date = date;
        this.reportFlag = reportFlag;
        this.value = value;
        this.comment = comment;
        this.trendDirection = trendDirection;
        this.pdfPaths = pdfPaths;
        this.range = range;
    }

    public Boolean getExpanded() {
        return expanded;
    }
    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    public String getDate() {
        return date;
    }
    public String getValue() {
        return value;
    }
    public String getPdfPaths() {
        return pdfPaths;
    }
    public String getComment() {
        return comment;
    }
    public String getReportFlag() {
        return reportFlag;
    }
    public String getRange() {
        return range;
    }

}
