/*
 * Single-method callback that receives an AlertInfo through onResult.
 */
package appointment;

import app.dialog.AlertInfo;

public interface ClinicCallback {
    public void onResult(AlertInfo alert);
}
