/*
 * Fixed integer identifiers named for a back button, menu button and list view.
 */
package ids;

public abstract class ViewIds {
    public static final int backButton = 2131296544;
    public static final int menuButton = 2131296821;
    public static final int listView = 2131297069;
}
