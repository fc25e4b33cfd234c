package notification;

import java.io.Serializable;

/**
 * One push notification from GetMyNotification, as SettingsActivity parses it. Serializable so
 * that it can be stored encrypted.
 */
public class NotificationItem implements Serializable {
    private String title;
    private String content;
    private String sendTime;
    private String timeFormat;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
