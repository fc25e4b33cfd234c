package app.analytics.model;

import java.io.Serializable;

/**
 * Same fields as RecordSummary, but its flags are fixed the other way: always cancelled and never
 * available. It is never reported as deleted.
 */
public class FlaggedRecord implements Serializable, Flagged {
    public FlaggedRecord(String code, String title, String subtitle, String summary, String startTime, String endTime, String room, String note) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.startTime = startTime;
        this.endTime = endTime;
        this.room = room;
        this.note = note;
    }

    String code;
    String title;
    String subtitle;
    String summary;
    String startTime;
    String endTime;
    String room;
    String note;

    /**
     * The flags ignore the fields, so every record of this type reads as cancelled whatever it
     * holds.
     */
    @Override
    public boolean isCancelled() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRoom() {
        return room;
    }

    public String getNote() {
        return note;
    }
}
