package listener;

/**
 * Told when the show-cancelled switch under an appointment list changes.
 */
public interface AppointmentListener2 {
    public void onShowAllToggled(Boolean state);
}
