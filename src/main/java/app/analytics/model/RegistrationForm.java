package app.analytics.model;

import java.util.List;

/**
 * Mutable form. name and phone have setters but no getters. setItems keeps the caller's list, so
 * any change to that list shows through getItems.
 */
public class RegistrationForm {
     String id;
     String name;
     String email;
     String phone;
     String idNumber;
     List items;

    public List getItems() {
        return items;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }
}
