package app.labreport;

import java.io.Serializable;

/**
 * Serializable so records can be passed in a Bundle; any field added must also be Serializable.
 * Values are stored exactly as given, with no null checks.
 */
public class LabRecordData implements Serializable {
    String labCode;
    String testName;
    String recordKey;
    String referenceDate;
    String rangeText;
    String resultText;
    String valueText;
    String rangeFlag;
    String unitText;

    /**
     * Every parameter is a String, so swapping two arguments still compiles but silently puts data
     * in the wrong field. Keep calls in this order.
     */
    public LabRecordData(String labCode, String testName, String recordKey, String referenceDate, String rangeText, String resultText, String valueText, String rangeFlag, String unitText) {
        this.labCode=labCode;
        this.testName=testName;
        this.recordKey=recordKey;
        this.referenceDate=referenceDate;
        this.rangeText=rangeText;
        this.resultText=resultText;
        this.valueText=valueText;
        this.rangeFlag=rangeFlag;
        this.unitText=unitText;
    }

    // Getters
    public String getTestName() { return this.testName; }
    public String getRangeText() { return this.rangeText; }
    public String getLabCode() { return this.labCode; }
    public String getRecordKey() { return this.recordKey; }
    public String getReferenceDate() { return this.referenceDate; }
    public String getUnitText() { return this.unitText; }
    public String getResultText() { return this.resultText; }
    public String getValueText() { return this.valueText; }
    public String getRangeFlag() { return this.rangeFlag; }
}
