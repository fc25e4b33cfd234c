/*
 * One device calendar; of the constructor arguments, only the id and the default flag are kept.
 */
package model;

/**
 * One calendar of the device calendar provider.
 */
public class CalendarEntry {
    private long id;
    private boolean isDefault;

    public CalendarEntry(long id, String accountName, String displayName, boolean isDefault) {
        this.id = id;
        this.isDefault = isDefault;
    }

    public long getId() {
        return id;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
