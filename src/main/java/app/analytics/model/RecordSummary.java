package app.analytics.model;

import java.io.Serializable;

/**
 * Record whose flags are fixed: never cancelled or deleted, and always available. It has the same
 * fields as FlaggedRecord, which reports cancelled and not available.
 */
public class RecordSummary implements Serializable, Flagged {
    public RecordSummary(String code, String title, String subtitle, String summary, String startTime, String endTime, String room, String note) {
        this.code = code;
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.startTime = startTime;
        this.endTime = endTime;
        this.room = room;
        this.note = note;
    }

    /**
     * These flags are constants and do not depend on any field value.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    String code;
    String title;
    String subtitle;
    String summary;
    String startTime;
    String endTime;
    String room;
    String note;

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
