/*
 * Carries eight strings: an allergen with its certainty and manifestation, added notes, and who
 * made the last update and when, kept as two name strings and two time strings. All are set once
 * by the constructor and read through getters.
 */
package app.analytics.model;

import java.io.Serializable;

/**
 * Laid out like RecordSummary, but its flags are fixed the other way: always cancelled and never
 * available. It is never reported as deleted.
 */
public class FlaggedRecord implements Serializable, Flagged {
    /**
     * Parameters come in the same order as the fields below, each stored in the field with its own
     * name.
     */
    public FlaggedRecord(String additionInfo, String allergen, String certainty, String manifestation, String updateBy, String updateByChi, String updateDtm, String updateDtmFormat) {
        this.additionInfo = additionInfo;
        this.allergen = allergen;
        this.certainty = certainty;
        this.manifestation = manifestation;
        this.updateBy = updateBy;
        this.updateByChi = updateByChi;
        this.updateDtm = updateDtm;
        this.updateDtmFormat = updateDtmFormat;
    }

    String additionInfo;
    String allergen;
    String certainty;
    String manifestation;
    String updateBy;
    String updateByChi;
    String updateDtm;
    /**
     * updateDtm and its format string are kept exactly as given. Nothing here parses them or
     * checks one against the other.
     */
    String updateDtmFormat;

    @Override
    public boolean isCancelled() {
        // The result depends on no field, so every instance gives the same answer.
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    public String getAdditionInfo() {
        return additionInfo;
    }

    public String getAllergen() {
        return allergen;
    }

    public String getCertainty() {
        return certainty;
    }

    public String getManifestation() {
        return manifestation;
    }

    public String getUpdateBy() {
        return updateBy;
    }

    public String getUpdateByChi() {
        return updateByChi;
    }

    public String getUpdateDtm() {
        return updateDtm;
    }

    public String getUpdateDtmFormat() {
        return updateDtmFormat;
    }
}
