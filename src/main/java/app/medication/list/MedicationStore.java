/*
 * Keeps a selected MedicationOrder, an item list and a name list in static fields shared across
 * the process, and the class has only static members. Setters store references unchanged, getters
 * return null until set, and nothing keeps the two lists the same length.
 */
package app.medication.list;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class MedicationStore implements Serializable {

    private static MedicationOrder selection = null;

    private static ArrayList items = null;

    private static ArrayList names = null;

    public static ArrayList getItems() {
        return MedicationStore.items;
    }

    public static ArrayList getNames() {
        return MedicationStore.names;
    }

    public static MedicationOrder getSelection() {
        return MedicationStore.selection;
    }

    public static void setItems(ArrayList medicationItems) {
        MedicationStore.items = medicationItems;
    }

    public static void setNames(ArrayList drugNames) {
        MedicationStore.names = drugNames;
    }

    public static void setSelection(MedicationOrder medication) {
        MedicationStore.selection = medication;
    }
}
