package app.analytics.model;

/**
 * Values are fixed at construction. The capacity has no getter.
 */
public class BookingSlot {
    /**
     * Declared as app.model.Booking and held by reference.
     */
    private app.model.Booking department;
    String date;
    String time;
    int capacity;

    public BookingSlot(app.model.Booking department, String date, String time, int capacity) {
        this.department = department;
        this.date = date;
        this.time = time;
        this.capacity = capacity;
    }

    public app.model.Booking getDepartment() {
        return department;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
