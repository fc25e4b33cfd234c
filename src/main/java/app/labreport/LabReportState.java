/*
 * Keeps lab report list state in static fields, so every screen in the process sees the same
 * reports, grouping, header and footer texts, record key and flags. The class is abstract and has
 * only static state, so callers use its static methods. reset() empties the three collections in
 * place and returns the strings to "" and the flags to false, but leaves the Bundle as it is.
 */
package app.labreport;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

// Static holder for the lab report list state shared between screens.
public abstract class LabReportState implements Serializable {

    /**
     * reset does not touch this field, so a stored Bundle stays until setBundle replaces it.
     */
    private static Bundle bundle;

    public LabReportState() {
    }

    /**
     * These collections are public, so callers can change them directly as well as through the
     * setters.
     */
    public static HashMap groupedReports = new HashMap();
    public static ArrayList reports = new ArrayList();
    public static ArrayList pendingReports= new ArrayList();

    private static String headerTitle = "";
    private static String headerSubtitle = "";
    private static String footerText = "";

    private static String recordKey = "";
    private static boolean loading = false;
    private static boolean refreshing = false;
    private static boolean loaded = false;

    /**
     * Empties the current collection objects in place, so any adapter or caller holding the same
     * list or map sees it empty too. A list passed in earlier through setReports is the one that
     * gets cleared.
     */
    public static void reset() {

        groupedReports.clear();
        reports.clear();
        pendingReports.clear();

        headerTitle = "";
        headerSubtitle = "";
        footerText = "";

        recordKey = "";
        loading = false;
        refreshing = false;
        loaded = false;
    }

    public static Bundle getBundle() {
        return bundle;
    }

    public static String getRecordKey() {
        return recordKey;
    }

    public static ArrayList getReports() {
        return reports;
    }

    public static HashMap getGroupedReports() {
        return groupedReports;
    }

    public static String getHeaderTitle() {
        return headerTitle;
    }

    public static String getHeaderSubtitle() {
        return headerSubtitle;
    }

    public static String getFooterText() {
        return footerText;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static boolean isRefreshing() {
        return refreshing;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setBundle(Bundle value) {
        LabReportState.bundle = value;
    }

    public static void setRecordKey(String value) {
        LabReportState.recordKey = value;
    }

    /**
     * Stores the reference it is given, so later changes made by the caller to that list show up
     * here.
     */
    public static void setReports(ArrayList value) {
        LabReportState.reports = value;
    }

    public static void setGroupedReports(HashMap value) {
        LabReportState.groupedReports = value;
    }

    public static void setLoading(boolean value) {
        LabReportState.loading = value;
    }

    public static void setHeaderTitle(String value) {
        LabReportState.headerTitle = value;
    }

    public static void setHeaderSubtitle(String value) {
        LabReportState.headerSubtitle = value;
    }

    public static void setFooterText(String value) {
        LabReportState.footerText = value;
    }

    public static void setRefreshing(boolean value) {
        LabReportState.refreshing = value;
    }

    public static void setLoaded(boolean value) {
        LabReportState.loaded = value;
    }
}
