package notification;

import java.util.ArrayList;

/**
 * Holds the last fetched notifications: SettingsActivity writes them before it opens
 * MyNotificationActivity, which reads them back.
 */
public abstract class NotificationCache {
    private static ArrayList items = new ArrayList();
    private static ArrayList<String> encryptedItems = new ArrayList<String>();

    public static void setItems(ArrayList items) {
        NotificationCache.items = items;
    }

    public static ArrayList getItems() {
        return items;
    }

    public static void setEncryptedItems(ArrayList<String> encryptedItems) {
        NotificationCache.encryptedItems = encryptedItems;
    }
}
