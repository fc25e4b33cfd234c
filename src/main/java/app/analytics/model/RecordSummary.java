/*
 * Carries eight strings: a drug with its reaction and severity, added notes, and who made the last
 * update and when. All are set once by the constructor and read through getters.
 */
package app.analytics.model;

import java.io.Serializable;

/**
 * Record whose flags are fixed: never cancelled or deleted, and always available. It has the same
 * layout as FlaggedRecord, which reports cancelled and not available.
 */
public class RecordSummary implements Serializable, Flagged {
    /**
     * Arguments are stored in field order. drug, reaction and severity sit where FlaggedRecord
     * takes allergen, certainty and manifestation.
     */
    public RecordSummary(String additionInfo, String drug, String reaction, String severity, String updateBy, String updateByChi, String updateDtm, String updateDtmFormat) {
        this.additionInfo = additionInfo;
        this.drug = drug;
        this.reaction = reaction;
        this.severity = severity;
        this.updateBy = updateBy;
        this.updateByChi = updateByChi;
        this.updateDtm = updateDtm;
        this.updateDtmFormat = updateDtmFormat;
    }

    @Override
    public boolean isCancelled() {
        // These results depend on no field, so every instance answers the Flagged checks the same
        // way.
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    String additionInfo;
    String drug;
    String reaction;
    String severity;
    String updateBy;
    String updateByChi;
    String updateDtm;
    /**
     * The time and its format are stored as two separate strings and returned unchanged; nothing
     * here parses them.
     */
    String updateDtmFormat;

    public String getAdditionInfo() {
        return additionInfo;
    }

    public String getDrug() {
        return drug;
    }

    public String getReaction() {
        return reaction;
    }

    public String getSeverity() {
        return severity;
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
