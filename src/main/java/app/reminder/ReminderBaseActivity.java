/*
 * Abstract activity combining SessionGuardActivity's timeout check with the AlertSetupListener
 * contract.
 */
package app.reminder;

import app.listener.AlertSetupListener;

public abstract class ReminderBaseActivity extends SessionGuardActivity implements AlertSetupListener {
}
