/*
 * Turns hospital service JSON into Department, SpecialtyGroup and ClinicInfo models, and keeps
 * lookups in static fields. parseServiceList walks services, then unit groups, then units, drops
 * any level that ends up empty, and wraps the result in a DepartmentRepository. getUnit,
 * findServiceGroup, getServiceGroup and getAllServiceGroups all pass their requests to
 * MyApplication.departmentRepository. loadClinicList and findUnitObject read the JSON from
 * PreferenceStore themselves and keep their results in static fields. Later calls reuse those
 * results; clearClinicList forces the clinic list to be read again.
 */
package data;

import app.analytics.model.ClinicInfo;
import app.analytics.model.Department;
import app.analytics.model.DepartmentRepository;
import app.analytics.model.SpecialtyGroup;
import app.config.PreferenceStore;
import app.core.AppUtils;

import android.content.Context;

import hk.org.ha.mshr.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HospitalDataStore {

    private static HospitalDataStore instance = null;
    /**
     * Filled by loadClinicList. A null or empty list makes the next loadClinicList call parse the
     * JSON again.
     */
    private static List clinicList;
    /**
     * Maps a hospital code to a map from clinic code to that unit's JSONObject. findUnitObject
     * builds it once, and nothing here resets it.
     */
    private static HashMap serviceUnitMap;

    /**
     * Empties the list rather than nulling it. loadClinicList treats an empty list like null, so
     * the next call reloads it.
     */
    public static void clearClinicList() {
        if (clinicList != null) {
            clinicList.clear();
        }
    }

    /**
     * Returns null when "units" is missing or empty, or when no unit is added; "seq" defaults to
     * 1.
     */
    private static SpecialtyGroup parseUnitGroup( JSONObject json ) {
        SpecialtyGroup sUnitGroup = null;

        JSONArray units = json.optJSONArray("units");
        if( units != null && units.length() > 0 ) {
            String name = json.optString("name");
            int seq = json.optInt("seq", 1);

            // This local clinicList hides the static field and gathers only this group's units.
            ArrayList clinicList = new ArrayList(),
                    allowDependentList = new ArrayList();

            for( int u = 0; u < units.length(); u++ ) {
                ClinicInfo unit = parseUnit( units.optJSONObject(u) );
                if( unit != null ) {
                    clinicList.add( unit );
                    // A unit that allows dependents goes into both lists. For example, three units
                    // with one allowing dependents give lists of three and one.
                    if( unit.isAllowDependent() ) {
                        allowDependentList.add( unit );
                    }
                }
            }

            if( clinicList.size() > 0 ) {
                sUnitGroup = new SpecialtyGroup( seq, name, clinicList, allowDependentList );
            }
        }

        return sUnitGroup;
    }

    /**
     * Copies each field into the map as a string. "seq" defaults to "1" and every other field
     * defaults to "". The JSON key "tel" is stored under "appointmentTel", and "allowDependent"
     * stays a string for ClinicInfo to interpret.
     */
    private static ClinicInfo parseUnit( JSONObject json ) {
        HashMap values = new HashMap();
        values.put("seq", json.optString("seq", "1"));
        values.put("name", json.optString("name", ""));
        values.put("shortName", json.optString("shortName", ""));
        values.put("location", json.optString("location", ""));
        values.put("openingHour", json.optString("openingHour", ""));
        values.put("appointmentTel", json.optString("tel", ""));
        values.put("hospitalCode", json.optString("hospitalCode", ""));
        values.put("allowDependent", json.optString("allowDependent", ""));
        values.put("clinicCode", json.optString("clinicCode", ""));
        values.put("link", json.optString("link", ""));
        values.put("remark", json.optString("remark", ""));
        values.put("version", json.optString("version", ""));

        return new ClinicInfo(values);
    }

    /**
     * The first call walks the whole "staffServiceList" tree to fill serviceUnitMap and returns
     * the match found during that walk. Later calls only read the map. A JSONException partway
     * through leaves the map holding just the units read so far. Because the map is then non-null,
     * it is not rebuilt.
     */
    public static JSONObject findUnitObject( Context context, String hospital, String unit ) {
        JSONObject unitObject = null;

        if (serviceUnitMap == null) {
            serviceUnitMap = new HashMap();

            final JSONObject json = PreferenceStore.loadJsonObject( context );
            try {
                // The service list is stored as a JSON string rather than an array, so it is
                // parsed separately.
                String serviceSetting = json.getString("staffServiceList");

                JSONArray ret = new JSONArray(serviceSetting);

                for( int i = 0; i < ret.length(); i++ ) {
                    JSONObject serviceObj = ret.getJSONObject( i );

                    if( serviceObj != null ) {
                        JSONArray unitGroups = serviceObj.getJSONArray("unitGroups");

                        if( unitGroups != null ) {
                            for( int j = 0; j < unitGroups.length(); j++ ) {
                                JSONObject unitGroupObj = unitGroups.getJSONObject( j );

                                if( unitGroupObj != null ) {
                                    JSONArray units = unitGroupObj.getJSONArray("units");

                                    if( units != null ) {
                                        for( int k = 0; k < units.length(); k++ ) {
                                            JSONObject unitObj = units.getJSONObject( k );

                                            if( unitObj != null ) {
                                                // These keys are capitalised, unlike the lowercase
                                                // "hospitalCode" and "clinicCode" that parseUnit
                                                // reads.
                                                String hospitalCode = unitObj.getString("HospitalCode");
                                                String clinicCode = unitObj.getString("ClinicCode");

                                                HashMap unitMap = (HashMap)serviceUnitMap.get( hospitalCode );
                                                if( unitMap == null ) {
                                                    unitMap = new HashMap();
                                                    serviceUnitMap.put( hospitalCode, unitMap );
                                                }

                                                // A repeated hospital and clinic pair replaces the
                                                // earlier entry, so the last one in the JSON wins,
                                                // both in the map and as the returned match.
                                                unitMap.put( clinicCode, unitObj );

                                                // Matching during the build lets the first call
                                                // answer without a second lookup.
                                                if( hospitalCode.equals(hospital) && clinicCode.equals(unit) ) {
                                                    unitObject = unitObj;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                AppUtils.logError( e.toString() );
            }

        } else {
            // An unknown hospital or an unknown clinic code gives null.
            HashMap unitMap = (HashMap)serviceUnitMap.get( hospital );
            if( unitMap != null ) {
                unitObject = (JSONObject)unitMap.get( unit );
            }
        }

        return unitObject;
    }

    /**
     * Returns null when "unitGroups" is missing or empty, or when none of its groups yields a
     * SpecialtyGroup. Missing strings default to "" and "seq" defaults to 1.
     */
    private static Department parseServiceGroup(JSONObject json) {
        Department sServiceGroup = null;

        JSONArray unitGroups = json.optJSONArray("unitGroups");
        if( unitGroups != null && unitGroups.length() > 0 ) {
            String serviceID = json.optString("serviceID", ""),
                    name = json.optString("name", "");
            int seq = json.optInt("seq", 1);

            // The key "cancelSurvey" is passed on as cancelSurveyDate, and "remark" is passed on
            // as notice.
            String colorCode = json.optString("colorCode", ""),
                    cancelSurveyDate = json.optString("cancelSurvey", ""),
                    remarkType = json.optString("remarkType", ""),
                    notice = json.optString("remark", ""),
                    link = json.optString("link", "");

                    String amendShowRemark = json.optString("isAmendShowRemark", "");

                    // Only "Y" after trimming sets the flag: " Y " gives true, while "y" or ""
                    // give false.
                    boolean isAmendShowRemark = amendShowRemark.trim().equals("Y");

            ArrayList unitGroupList = new ArrayList();
            for( int i = 0; i < unitGroups.length(); i++ ) {
                SpecialtyGroup unitGroup = parseUnitGroup( unitGroups.optJSONObject(i) );
                if( unitGroup != null ) {
                    unitGroupList.add( unitGroup );
                }
            }

            if( unitGroupList.size() > 0 ) {
                sServiceGroup = new Department( serviceID, name, seq, colorCode,
                        cancelSurveyDate, remarkType, notice, link, isAmendShowRemark, unitGroupList );
            }
        }

        return sServiceGroup;
    }

    /**
     * On the first call, this clears clinicList and creates the single instance; later calls
     * return that instance unchanged.
     */
    public static HospitalDataStore getInstance() {
        if (instance == null) {
            clinicList = null;
            synchronized (HospitalDataStore.class) {
                instance = new HospitalDataStore();
            }
        }
        return instance;
    }

    public static ClinicInfo getUnit( String hospital, String unit ) {
        return MyApplication.departmentRepository.findClinicInfo( hospital, unit );
    }

    /**
     * Reloads when the cache is null or empty. getInstance runs before the new list is created,
     * because its first call sets clinicList to null and would otherwise wipe the list.
     */
    public static List loadClinicList( Context context ) {
        if( clinicList == null || clinicList.size() == 0 ) {
            getInstance();
            final JSONObject json = PreferenceStore.loadJsonObject( context );

            try {
                clinicList = new ArrayList();

                JSONArray ret = json.getJSONArray("staffClinicList");

                if( ret != null ) {
                    for (int i = 0; i < ret.length(); i++) {
                        // Each element is parsed again from its string form into a separate
                        // JSONObject.
                        JSONObject aData = new JSONObject(ret.get(i).toString());

                        // getString requires all nine keys. A missing one throws, which ends the
                        // loop and keeps the clinics read before it.
                        HashMap values = new HashMap();
                        values.put("seq", aData.getString("seq"));
                        values.put("name", aData.getString("name"));
                        values.put("shortName", aData.getString("shortName"));
                        values.put("openingHour", aData.getString("openingHour"));
                        values.put("location", aData.getString("location"));
                        values.put("clinicCode", aData.getString("clinicCode"));
                        values.put("hospitalCode", aData.getString("hospitalCode"));
                        values.put("appointmentTel", aData.getString("appointmentTel"));
                        values.put("version", aData.getString("version"));

                        clinicList.add(new ClinicInfo( values ));
                    }
                }
            } catch (JSONException e) {
                AppUtils.logError( e.toString() );
            }
        }

        return clinicList;
    }

    /**
     * Finds the department by hospital and service.
     */
    public static Department findServiceGroup( String hospital, String service ) {
        return MyApplication.departmentRepository.findDepartment( hospital, service );
    }

    public static Department getServiceGroup( String serviceCode ) {
        return MyApplication.departmentRepository.getDepartment( serviceCode );
    }

    /**
     * The context argument is not used; the departments come from the application's repository.
     */
    public static ArrayList getAllServiceGroups( Context context ) {
        return MyApplication.departmentRepository.getDepartments();
    }

    /**
     * Returns null for null or empty input, or when no service yields a Department. For example,
     * three services, one of them with empty "unitGroups", give a repository of two.
     */
    public static DepartmentRepository parseServiceList(JSONArray json) {
        ArrayList serviceRange = new ArrayList();

        if( json != null && json.length() > 0 ) {
            for( int i = 0; i < json.length(); i++ ) {
                Department sSvcGroup = parseServiceGroup( json.optJSONObject(i) );
                if( sSvcGroup != null ) {
                    serviceRange.add( sSvcGroup );
                }
            }
        }

        if( serviceRange.size() > 0 ) {
            return new DepartmentRepository( serviceRange);
        }

        return null;
    }
}
