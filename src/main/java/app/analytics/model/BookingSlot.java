/*
 * Pairs a booking with the title, label and minute count used for its reminder alert.
 */
package app.analytics.model;

/**
 * Values are fixed at construction. The reminder offset has no getter.
 */
public class BookingSlot {
    /**
     * Private, unlike the other fields, which classes in this package can read directly.
     */
    private app.model.Booking booking;
    String alertTitle;
    String reminderLabel;
    int reminderMinutes;

    public BookingSlot(app.model.Booking booking, String alertTitle, String reminderLabel, int reminderMinutes) {
        this.booking = booking;
        this.alertTitle = alertTitle;
        this.reminderLabel = reminderLabel;
        this.reminderMinutes = reminderMinutes;
    }

    public app.model.Booking getBooking() {
        return booking;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getReminderLabel() {
        return reminderLabel;
    }
}
