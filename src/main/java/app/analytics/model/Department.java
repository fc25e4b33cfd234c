/*
 * Describes one department and the specialty groups under it. DepartmentRepository keys
 * departments by their code. hasItems reports whether any group has entries in its second list.
 */
package app.analytics.model;

import java.util.ArrayList;

public class Department {
    int seq;
    String title;
    String code;
    String hospitalCode;
    String location;
    String remark;
    String phone;
    String name;
    boolean available;
    ArrayList specialtyGroups;

    public Department(String code, String hospitalCode, int seq, String title, String location, String remark, String phone, String name, boolean available, ArrayList items) {
        this.seq = seq;
        this.title = title;
        this.code = code;
        this.hospitalCode = hospitalCode;
        this.location = location;
        this.remark = remark;
        this.phone = phone;
        this.name = name;
        this.available = available;
        // Copies the given list, so later changes to the caller's list don't show here. A null
        // list throws NullPointerException from addAll.
        this.specialtyGroups = new ArrayList();
        this.specialtyGroups.addAll(items);
    }

    public String getLocation() {
        return location;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the internal list itself, so a caller that changes it changes this department.
     */
    public ArrayList getSpecialtyGroups() {
        return specialtyGroups;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getPhone() {
        return phone;
    }

    public String getRemark() {
        return remark;
    }

    public String getHospitalCode() {
        return hospitalCode;
    }

    public boolean hasItems() {
        boolean result = false;
        // Every element must be a SpecialtyGroup. The loop visits all groups rather than stopping
        // at the first true one, and an empty list gives false.
        for (SpecialtyGroup ite : (ArrayList<SpecialtyGroup>) this.specialtyGroups) {
            result |= ite.hasItems();
        }
        return result;
    }

    public boolean isAvailable() {
        return available;
    }
}
