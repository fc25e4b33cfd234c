package listeners;

import app.model.Booking;

/**
 * Told when a reminder option is chosen; the Booking's count holds the chosen position.
 */
public interface SelectionListener {
    public void onAlertSelected(Booking booking);
}
