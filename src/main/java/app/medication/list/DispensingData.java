/*
 * Carries parallel per-record lists that DispensingDetailsAdapter reads at one shared index, with
 * the row count taken from the dispense-date list, so every list it reads must be at least that
 * long. Setters store the caller's list reference as given. getDrugNames returns the list stored
 * by setTitles, and getTitles returns the list stored by setDrugNames.
 */
package app.medication.list;

import java.util.ArrayList;

/**
 * Holds the dispensing related lists shown by the details adapter.
 */
public class DispensingData {
    ArrayList drugNames;
    ArrayList dosages;
    ArrayList extras;
    ArrayList dispenseDates;

    public ArrayList getDrugNames() {
        return this.titles;
    }

    public ArrayList getDispenseDates() {
        return this.dispenseDates;
    }

    public ArrayList getDosages() {
        return this.dosages;
    }

    public ArrayList getHtmlContents() {
        return this.htmlContents;
    }

    public ArrayList getTitles() {
        return this.drugNames;
    }

    public ArrayList getNotes() {
        return this.notes;
    }

    public void setTitles(ArrayList titles) {
        this.titles = titles;
    }

    public void setDispenseDates(ArrayList dispenseDates) {
        this.dispenseDates = dispenseDates;
    }

    public void setDosages(ArrayList dosages) {
        this.dosages = dosages;
    }

    public void setHtmlContents(ArrayList htmlContents) {
        this.htmlContents = htmlContents;
    }

    public void setExtras(ArrayList extras) {
        this.extras = extras;
    }

    public void setDrugNames(ArrayList drugNames) {
        this.drugNames = drugNames;
    }

    public void setNotes(ArrayList notes) {
        this.notes = notes;
    }

    /**
     * These are declared after the accessors but are used like the fields above, and each is null
     * until its setter runs.
     */
    ArrayList htmlContents;
    ArrayList notes;
    ArrayList titles;
}
