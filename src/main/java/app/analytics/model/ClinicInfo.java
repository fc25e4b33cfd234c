/*
 * Builds a clinic entry from a map of string values and exposes each value through a getter.
 * DepartmentRepository matches these entries on hospital code and clinic code to find the
 * department that lists them.
 */
package app.analytics.model;

import java.io.Serializable;
import java.util.HashMap;

public class ClinicInfo implements Serializable {

    int seq;
    String name;
    String shortName;
    String location;
    String openingHour;
    String appointmentTel;
    String clinicCode;
    String hospitalCode;
    String remark;
    String link;
    boolean allowDependent = false;

    public ClinicInfo(HashMap clinicMap) {
        // seq must be present and hold a decimal integer string. A missing key gives null, and
        // Integer.valueOf then throws NumberFormatException, as it does for text like "1a". A
        // non-String value throws ClassCastException.
        this.seq = Integer.valueOf((String) clinicMap.get("seq")).intValue();
        this.name = (String) clinicMap.get("name");
        this.shortName = (String) clinicMap.get("shortName");
        this.location = (String) clinicMap.get("location");
        this.openingHour = (String) clinicMap.get("openingHour");
        this.appointmentTel = (String) clinicMap.get("appointmentTel");
        this.clinicCode = (String) clinicMap.get("clinicCode");
        this.hospitalCode = (String) clinicMap.get("hospitalCode");
        this.link = (String) clinicMap.get("link");
        this.remark = (String) clinicMap.get("remark");
        // Without the key the flag stays false. With the key, only the exact string "Y" gives
        // true, so "y", "yes" or a null value all give false. Other keys that are absent simply
        // leave their fields null.
        if (clinicMap.containsKey("allowDependent")) {
            this.allowDependent = "Y".equals(clinicMap.get("allowDependent"));
        }
    }

    public String getClinicCode() {
        return clinicCode;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public String getLink() {
        return link;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getOpeningHour() {
        return openingHour;
    }

    public String getAppointmentTel() {
        return appointmentTel;
    }

    public String getRemark() {
        return remark;
    }

    public int getSeq() {
        return seq;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isAllowDependent() {
        return allowDependent;
    }
}
