package app.analytics.model;

/**
 * A text row of the clinical alerts list (a section header, "no record" or an error message). It
 * reports deleted, which the list adapter draws as a plain text row.
 */
public class AllergyItem implements Flagged {
    String name;

    public AllergyItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return true;
    }
}
