package model;

/**
 * One row of the settings menu. The id is the row's index in the full menu arrays, so it stays the
 * same when SettingsActivity drops rows.
 */
public class SettingItem {
    private int id;
    private int iconResId;
    private String title;

    public SettingItem(int id, int iconResId, String title) {
        this.id = id;
        this.iconResId = iconResId;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }
}
