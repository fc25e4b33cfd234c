/*
 * Holds one report as strings that the constructor fills once, all twenty-one fields, with no
 * method here changing them afterwards; the getters only read, and several getter names return the
 * same field.
 */
package app.analytics.model;

import java.io.Serializable;

/**
 * One radiology report of the GetRadiologicalSummary answer, built by RadiologicalReportsTask in
 * the order of its constructor. It travels serialized and encrypted, and the detail screen accepts
 * only this class when decoding, so every field is a String. The list, its adapter and the detail
 * screen read the same fields under the names below.
 */
public class ReportRecord implements Serializable {
    /**
     * Pinned so that an encrypted serialized copy still decodes after compatible edits such as
     * adding a field; changing this number makes older copies fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String modality;
    private String instNameEng;
    private String instNameChi;
    private String regDtm;
    /**
     * Each *Format field holds the pattern for the Dtm text beside it, and the pair is needed
     * together to read that date.
     */
    private String regDtmFormat;
    private String examNames;
    private String recordKey;
    private String versionNo;
    private String textReportIndicator;
    private String lastEndorsedDtm;
    private String lastEndorsedDtmFormat;
    private String textReportContent;
    private String firstEndorsedBy;
    private String firstEndorsedDtm;
    private String firstEndorsedDtmFormat;
    private String secondEndorsedBy;
    private String secondEndorsedDtm;
    private String secondEndorsedDtmFormat;
    private String linkedReportMsg;
    private String pdfIndicator;
    private String pdfPath;

    /**
     * With twenty-one String parameters the compiler cannot catch two swapped neighbours; for
     * example, passing regDtmFormat before regDtm stores the pattern as the date and the date as
     * the pattern, so each call must follow this exact order.
     */
    public ReportRecord(String modality, String instNameEng, String instNameChi, String regDtm, String regDtmFormat,
                        String examNames, String recordKey, String versionNo, String textReportIndicator,
                        String lastEndorsedDtm, String lastEndorsedDtmFormat, String textReportContent,
                        String firstEndorsedBy, String firstEndorsedDtm, String firstEndorsedDtmFormat,
                        String secondEndorsedBy, String secondEndorsedDtm, String secondEndorsedDtmFormat,
                        String linkedReportMsg, String pdfIndicator, String pdfPath) {
        this.modality = modality;
        this.instNameEng = instNameEng;
        this.instNameChi = instNameChi;
        this.regDtm = regDtm;
        this.regDtmFormat = regDtmFormat;
        this.examNames = examNames;
        this.recordKey = recordKey;
        this.versionNo = versionNo;
        this.textReportIndicator = textReportIndicator;
        this.lastEndorsedDtm = lastEndorsedDtm;
        this.lastEndorsedDtmFormat = lastEndorsedDtmFormat;
        this.textReportContent = textReportContent;
        this.firstEndorsedBy = firstEndorsedBy;
        this.firstEndorsedDtm = firstEndorsedDtm;
        this.firstEndorsedDtmFormat = firstEndorsedDtmFormat;
        this.secondEndorsedBy = secondEndorsedBy;
        this.secondEndorsedDtm = secondEndorsedDtm;
        this.secondEndorsedDtmFormat = secondEndorsedDtmFormat;
        this.linkedReportMsg = linkedReportMsg;
        this.pdfIndicator = pdfIndicator;
        this.pdfPath = pdfPath;
    }

    public String getModality() { return modality; }

    // Exam names
    public String getExamNames() { return examNames; }
    /**
     * Both of these return the same examNames value as getExamNames.
     */
    public String getExamName() { return examNames; }
    public String getExamDescription() { return examNames; }

    // Institution, English and Chinese
    public String getInstName() { return instNameEng; }
    /**
     * getTextEn and getHospitalEng return instNameEng just like getInstName; the three lines below
     * do the same for instNameChi.
     */
    public String getTextEn() { return instNameEng; }
    public String getHospitalEng() { return instNameEng; }
    public String getInstNameZh() { return instNameChi; }
    public String getTextZh() { return instNameChi; }
    public String getHospitalChi() { return instNameChi; }

    // Registration (exam) time and its pattern
    public String getRegistrationDtm() { return regDtm; }
    /**
     * getDateValue and getExamDate both give regDtm; pair them with getDatePattern or
     * getExamDateFormat, which both give regDtmFormat.
     */
    public String getDateValue() { return regDtm; }
    public String getExamDate() { return regDtm; }
    public String getDatePattern() { return regDtmFormat; }
    public String getExamDateFormat() { return regDtmFormat; }

    // "1" marks a PDF report
    public String getPdfFlag() { return pdfIndicator; }
    /**
     * This is the same raw String as getPdfFlag, so a PDF check compares text, as in
     * "1".equals(getFlag()).
     */
    public String getFlag() { return pdfIndicator; }
    public String getPdfPath() { return pdfPath; }

    // "1" or "2" marks a text report
    public String getReportStatus() { return textReportIndicator; }
    /**
     * getUrgency gives the same textReportIndicator as getReportStatus.
     */
    public String getUrgency() { return textReportIndicator; }
    public String getReportText() { return textReportContent; }
    public String getRemark() { return linkedReportMsg; }

    // Endorsements: first (reported) and second (authorized)
    public String getReportedBy() { return firstEndorsedBy; }
    public String getReportedDate() { return firstEndorsedDtm; }
    public String getReportedDateFormat() { return firstEndorsedDtmFormat; }
    public String getAuthorizedBy() { return secondEndorsedBy; }
    /**
     * The second endorsement has the same three-part shape as the first: who, when, and the
     * pattern for when.
     */
    public String getAuthorizedDate() { return secondEndorsedDtm; }
    public String getAuthorizedDateFormat() { return secondEndorsedDtmFormat; }
}
