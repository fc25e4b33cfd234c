/*
 * Groups a clinic's contact and location strings, set once through the constructor. There are no
 * getters and the fields are package-private, so only classes in this package can read them.
 */
package app.analytics.model;

public class ClinicDetails {
    public ClinicDetails(String name, String address, String phone, String fax, String email, String website, String hours, String code, String region, String district, String note) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.fax = fax;
        this.email = email;
        this.website = website;
        this.hours = hours;
        this.code = code;
        this.region = region;
        this.district = district;
        this.note = note;
    }

    String name;
    String address;
    String phone;
    String fax;
    String email;
    String website;
    String hours;
    String code;
    String region;
    String district;
    String note;
}
