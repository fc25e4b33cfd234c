/*
 * Holds a contact's name, phone, email, address and website, fixed at construction and read
 * through getters. No code here changes the values afterwards.
 */
package app.analytics.model;

import java.io.Serializable;

public class ContactInfo implements Serializable {
    public ContactInfo(String name, String phone, String email, String address, String website) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.website = website;
    }
    private String email;
    private String website;
    private String name;
    private String phone;
    private String address;

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }
}
