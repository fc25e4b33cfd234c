package app.listener;

import app.model.Booking;

/**
 * Told when one of the two reminder slots of an appointment is tapped.
 */
public interface AlertSetupListener {
    public void onAlertSelected(Booking booking);
}
