package app.analytics.model;

/**
 * One tile of the main screen grid: its position id, icon and label.
 */
public class IconItem {
    private final int id;
    private final int iconResId;
    private final String label;

    public IconItem(int id, int iconResId, String label) {
        this.id = id;
        this.iconResId = iconResId;
        this.label = label;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getLabel() {
        return label;
    }
}
