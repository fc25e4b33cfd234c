package listener;

/**
 * Receives a text from a task when it finishes: an error message for the appointment list, a
 * feedback or logout status, or an update notice for the main screen.
 */
public interface AppointmentListener {
    void showMessage(String message);
}
