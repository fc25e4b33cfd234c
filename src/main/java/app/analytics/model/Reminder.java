/*
 * Holds a reminder's time, title, body and on/off flag, all fixed at construction. Only the time
 * and the flag have getters.
 */
package app.analytics.model;

public class Reminder {
    long timestamp;
    String title;
    String body;
    boolean enabled;

    public Reminder(long timestamp, String title, String body, boolean enabled) {
        this.timestamp = timestamp;
        this.title = title;
        this.body = body;
        this.enabled = enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
