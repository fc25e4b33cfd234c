/*
 * Holds one selected MedicationOrder and one raw list in static fields, so every caller in the
 * process shares one value of each. Setters store the given reference, and getters return null
 * until set.
 */
package app.medication.list;

import java.io.Serializable;
import java.util.ArrayList;

public class MedicationSession implements Serializable {

    private static MedicationOrder selection = null;

    private static ArrayList items = null;

    public MedicationSession() {
    }

    public static ArrayList getItems() {
        return MedicationSession.items;
    }

    public static MedicationOrder getSelection() {
        return MedicationSession.selection;
    }

    public static void setItems(ArrayList records) {
        MedicationSession.items = records;
    }

    public static void setSelection(MedicationOrder record) {
        MedicationSession.selection = record;
    }
}
