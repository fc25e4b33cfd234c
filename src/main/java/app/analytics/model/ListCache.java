/*
 * Shares one list through a static field. setItems keeps the caller's list itself, so later
 * changes to it show through getItems.
 */
package app.analytics.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ListCache implements Serializable {
    private static ArrayList items;

    public static ArrayList getItems() {
        return items;
    }

    public static void setItems(ArrayList items) {
        ListCache.items = items;
    }
}
