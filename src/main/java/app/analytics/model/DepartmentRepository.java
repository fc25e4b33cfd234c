/*
 * Stores departments by code and finds a clinic entry, or the department that lists it, from a
 * hospital code and a clinic code passed as region and district. idCache keeps the codes in the
 * order given, and clinicLookup maps each code to its department. Two per-hospital caches remember
 * earlier matches. A lookup tries the caches first, then scans the first list of every group in
 * every department and caches the first match. setDepartments and copyFrom both empty the caches,
 * so a cached code always refers to a department that is currently loaded.
 */
package app.analytics.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DepartmentRepository {
    /**
     * Maps department code to Department. If setDepartments gets duplicate codes, the later
     * department replaces the earlier one.
     */
    HashMap clinicLookup;
    /**
     * Department codes in the order given, duplicates included. With codes A, B, A, getDepartments
     * returns the second A, then B, then the second A again.
     */
    ArrayList idCache;

    /**
     * Hospital code to a map of clinic code to department code.
     */
    HashMap clinicDetailLookup;
    /**
     * Hospital code to a map of clinic code to the matching ClinicInfo.
     */
    HashMap clinicInfoLookup;

    public DepartmentRepository() {
        clinicLookup = new HashMap();
        idCache = new ArrayList();
        clinicDetailLookup = new HashMap();
        clinicInfoLookup = new HashMap();

    }

    // Remembers, per hospital and clinic code, the department id and the clinic entry found for them.
    private void cacheLookup(String region, String district, String clinic, ClinicInfo clinicInfo) {
        HashMap detailMap = null;
        if (clinicDetailLookup.containsKey(region)) {
            detailMap = (HashMap) this.clinicDetailLookup.get(region);
        }
        // An inner map that is absent, or stored as null, is replaced with a new map before the
        // put.
        detailMap = detailMap != null ? detailMap : new HashMap();
        detailMap.put(district, clinic);
        clinicDetailLookup.put(region, detailMap);
        HashMap infoMap = null;
        if (clinicInfoLookup.containsKey(region)) {
            infoMap = (HashMap) this.clinicInfoLookup.get(region);
        }
        infoMap = infoMap != null ? infoMap : new HashMap();
        infoMap.put(district, clinicInfo);
        clinicInfoLookup.put(region, infoMap);
    }

    public Department getDepartment(String code) {
        // An unknown code gives null.
        if (this.clinicLookup.containsKey(code)) {
            return (Department) this.clinicLookup.get(code);
        }
        return null;
    }

    public ArrayList getDepartments() {
        // Always a new list, which is empty when no departments are loaded.
        ArrayList result = new ArrayList();
        if (this.idCache.size() > 0) {
            for (String id : (ArrayList<String>) this.idCache) {
                Department department = (Department) this.clinicLookup.get(id);
                if (department != null) {
                    result.add(department);
                }
            }
        }
        return result;
    }

    /**
     * Walks departments in idCache order, their groups in list order, and each group's first list.
     * It returns the first entry whose hospital and clinic codes equal the arguments exactly.
     */
    public ClinicInfo findClinicInfo(String region, String district) {
        ClinicInfo clinicInfo = null;
        HashMap map = null;
        if (this.clinicInfoLookup.containsKey(region)) {
            map = (HashMap) this.clinicInfoLookup.get(region);
            if (map != null && map.containsKey(district)) {
                clinicInfo = (ClinicInfo) map.get(district);
            }
        }

        // A pair with no match is never cached, so every repeated miss scans everything again.
        if (null == clinicInfo) {
            for (String id : (ArrayList<String>) this.idCache) {
                Department department = (Department) this.clinicLookup.get(id);
                if (null == department) {
                    continue;
                }
                ArrayList groups = department.getSpecialtyGroups();
                for (SpecialtyGroup g : (ArrayList<SpecialtyGroup>) groups) {
                    if (null == g) {
                        continue;
                    }
                    ArrayList items = g.getFirstList();
                    for (ClinicInfo info : (ArrayList<ClinicInfo>) items) {
                        // An entry with a null hospital code throws NullPointerException here.
                        if (info.getHospitalCode().equals(region)
                                && info.getClinicCode().equals(district)) {
                            // Caches both the department code and the entry, so a later
                            // findDepartment for the same pair also hits its cache.
                            cacheLookup(region, district, id, info);
                            clinicInfo = info;
                            // This break leaves only the innermost loop; the null checks below
                            // stop the outer two.
                            break;
                        }
                    }

                    if (null != clinicInfo) {
                        break;
                    }
                }

                if (clinicInfo != null) {
                    break;
                }
            }
        }

        return clinicInfo;
    }

    /**
     * Works like findClinicInfo but returns the department whose groups list the clinic. The two
     * methods share cacheLookup, so whichever runs first fills the cache for the other.
     */
    public Department findDepartment(String region, String district) {
        Department department = null;
        HashMap map = null;
        if (this.clinicDetailLookup.containsKey(region)) {
            map = (HashMap) this.clinicDetailLookup.get(region);
            if (map != null && map.containsKey(district)) {
                // The cache stores a department code, which getDepartment turns back into a
                // department.
                department = getDepartment((String) map.get(district));
            }
        }

        if (null == department) {
            // If departments D1 and D2 both list the same pair, D1 wins because it comes first in
            // idCache.
            for (String id : (ArrayList<String>) this.idCache) {
                Department candidate = (Department) this.clinicLookup.get(id);
                if (null == candidate) {
                    continue;
                }
                ArrayList groups = candidate.getSpecialtyGroups();
                for (SpecialtyGroup g : (ArrayList<SpecialtyGroup>) groups) {
                    if (null == g) {
                        continue;
                    }
                    ArrayList items = g.getFirstList();
                    for (ClinicInfo info : (ArrayList<ClinicInfo>) items) {
                        if (info.getHospitalCode().equals(region)
                                && info.getClinicCode().equals(district)) {
                            cacheLookup(region, district, id, info);
                            department = candidate;
                            break;
                        }
                    }

                    if (null != department) {
                        break;
                    }
                }

                if (department != null) {
                    break;
                }
            }
        }

        return department;
    }

    /**
     * Replaces every department, and null leaves the repository empty. Both clinic caches are
     * emptied, as copyFrom also does.
     */
    public void setDepartments(ArrayList items) {
        clinicLookup.clear();;
        idCache.clear();
        clinicDetailLookup.clear();
        clinicInfoLookup.clear();
        if (null != items) {
            Iterator it = items.iterator();
            while (it.hasNext()) {
                Department department = (Department) it.next();
                clinicLookup.put(department.getCode(), department);
                idCache.add(department.getCode());
            }
        }
    }

    /**
     * Takes over the other repository's Department objects themselves rather than copies, and a
     * null argument leaves this repository empty. The clinic caches are emptied rather than
     * copied, so later lookups rebuild them by scanning.
     */
    public void copyFrom(DepartmentRepository other) {
        clinicLookup.clear();;
        idCache.clear();
        if (null != other) {
            clinicLookup.putAll(other.clinicLookup);
            idCache.addAll(other.idCache);
        }
        clinicDetailLookup.clear();
        clinicInfoLookup.clear();
    }

    public DepartmentRepository(ArrayList items) {
        // this() must run first: it creates the maps that setDepartments clears and fills.
        this();
        setDepartments(items);
    }
}
