/*
 * Holds one appointment record as strings passed once through the constructor, plus a date format
 * and an alert switch that are set afterwards. compareTo orders appointments by their sortKey
 * strings. DateOrderComparator in the same package instead reads dateText and dateFormat directly
 * to order them by time.
 */
package app.analytics.model;

import java.text.SimpleDateFormat;

public class Appointment implements Comparable {
    String hospitalCd;
    String sortKey;
    String applicationCd;
    String recordKey;
    String clinicCode;
    String serviceLocationDesc;
    String detail;
    String apptStatus;
    String dateText;
    String apptSeq;
    String apptDtmFormat;
    String eisServiceType;
    String serviceTypeDesc;
    String specCd;
    String subSpecCd;
    String localSpecCd;
    String localSubSpecCd;
    /**
     * A Boolean, so it stays null until setAlertEnabled is called.
     */
    Boolean alertEnabled;
    /**
     * DateOrderComparator only checks this for null. It then parses dateText with its own fixed
     * pattern, not with this format.
     */
    SimpleDateFormat dateFormat;

    /**
     * Here apptDtmFormat comes before apptSeq, while the fields declare them the other way round.
     */
    public Appointment(String hospitalCd, String sortKey, String applicationCd, String recordKey, String clinicCode, String serviceLocationDesc, String detail, String apptStatus, String dateText,
                String apptDtmFormat, String apptSeq, String eisServiceType, String serviceTypeDesc, String specCd, String subSpecCd, String localSpecCd, String localSubSpecCd) {
        this.hospitalCd = hospitalCd;
        this.sortKey = sortKey;
        this.applicationCd = applicationCd;
        this.recordKey = recordKey;
        this.clinicCode = clinicCode;
        this.serviceLocationDesc = serviceLocationDesc;
        this.detail = detail;
        this.apptStatus = apptStatus;
        this.dateText = dateText;
        this.apptSeq = apptSeq;
        this.apptDtmFormat = apptDtmFormat;
        this.eisServiceType = eisServiceType;
        this.serviceTypeDesc = serviceTypeDesc;
        this.specCd = specCd;
        this.subSpecCd = subSpecCd;
        this.localSpecCd = localSpecCd;
        this.localSubSpecCd = localSubSpecCd;
    }

    /**
     * Plain String order, so a sortKey of "10" sorts before "9". A null sortKey on either side
     * throws NullPointerException.
     */
    public int compareBySortKey(Appointment other) {
        return this.sortKey.compareTo(other.sortKey);
    }

    public String getRecordKey() {
        return recordKey;
    }

    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public int compareTo(Object o) {
        // An argument that is not an Appointment makes the cast throw ClassCastException.
        return compareBySortKey((Appointment) o);
    }

    public void setAlertEnabled(Boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }
}
