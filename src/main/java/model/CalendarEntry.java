package model;

/**
 * One calendar of the device calendar provider.
 */
public class CalendarEntry {
    private long id;
    private String accountName;
    private String displayName;
    private boolean isDefault;

    public CalendarEntry(long id, String accountName, String displayName, boolean isDefault) {
        this.id = id;
        this.accountName = accountName;
        this.displayName = displayName;
        this.isDefault = isDefault;
    }

    public long getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
