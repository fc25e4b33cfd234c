/*
 * Holds nine strings describing one lab record. They are set once through the constructor and read
 * back through getters. There are no setters, but the fields are package-private, so other classes
 * in this package can still assign them directly. Implementing Serializable lets an instance be
 * stored where a Serializable value is required, such as a Bundle extra.
 */
package app.labreport;

import java.io.Serializable;

public class LabRecordData implements Serializable {
    String profileDesc;
    String refDate;
    String hospitalNameEng;
    String hospitalNameChi;
    String refDateFormat;
    String labCode;
    String recordKey;
    String site;
    String hospitalCode;

    /**
     * Each argument is stored as given, with no parsing or null checks, so refDate and
     * refDateFormat stay separate raw strings.
     */
    public LabRecordData(String profileDesc, String refDate, String hospitalNameEng, String hospitalNameChi, String refDateFormat, String labCode, String recordKey, String site, String hospitalCode) {
        this.profileDesc=profileDesc;
        this.refDate=refDate;
        this.hospitalNameEng=hospitalNameEng;
        this.hospitalNameChi=hospitalNameChi;
        this.refDateFormat=refDateFormat;
        this.labCode=labCode;
        this.recordKey=recordKey;
        this.site=site;
        this.hospitalCode=hospitalCode;
    }

    // Getters
    public String getRefDate() { return this.refDate; }
    public String getRefDateFormat() { return this.refDateFormat; }
    public String getProfileDesc() { return this.profileDesc; }
    public String getHospitalNameEng() { return this.hospitalNameEng; }
    public String getHospitalNameChi() { return this.hospitalNameChi; }
    public String getHospitalCode() { return this.hospitalCode; }
    public String getLabCode() { return this.labCode; }
    public String getRecordKey() { return this.recordKey; }
    public String getSite() { return this.site; }
}
