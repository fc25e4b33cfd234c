package app.analytics.model;

import java.text.SimpleDateFormat;

/**
 * Natural order is by sortKey. compareTo casts its argument, so comparing with any other type
 * throws ClassCastException.
 */
public class Appointment implements Comparable {
    String id;
    String sortKey;
    String clinic;
    String room;
    String doctor;
    String patient;
    String slot;
    String type;
    String dateText;
    String status;
    String reason;
    String note;
    String contact;
    String source;
    String channel;
    String reference;
    String extra;
    /**
     * A Boolean, so it stays null until setCancelled is called.
     */
    Boolean cancelled;
    SimpleDateFormat dateFormat;

    /**
     * Here reason comes before status, while the fields declare them the other way round.
     */
    public Appointment(String id, String sortKey, String clinic, String room, String doctor, String patient, String slot, String type, String dateText,
                String reason, String status, String note, String contact, String source, String channel, String reference, String extra) {
        this.id = id;
        this.sortKey = sortKey;
        this.clinic = clinic;
        this.room = room;
        this.doctor = doctor;
        this.patient = patient;
        this.slot = slot;
        this.type = type;
        this.dateText = dateText;
        this.status = status;
        this.reason = reason;
        this.note = note;
        this.contact = contact;
        this.source = source;
        this.channel = channel;
        this.reference = reference;
        this.extra = extra;
    }

    /**
     * Throws NullPointerException if either sortKey is null.
     */
    public int compareBySortKey(Appointment other) {
        return this.sortKey.compareTo(other.sortKey);
    }

    public String getRoom() {
        return room;
    }

    /**
     * A non-null format makes this appointment eligible for date ordering in DateOrderComparator.
     * The comparator does not parse with it.
     */
    public void setDateFormat(SimpleDateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public int compareTo(Object o) {
        return compareBySortKey((Appointment) o);
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }
}
