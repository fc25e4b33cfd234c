package formatters;

import app.model.Appointment;

import android.content.Context;

/**
 * Detail lines of an outpatient (OPAS) appointment: the kind line is its service type.
 */
public class OpasFormatter extends DetailFormatter {

    public OpasFormatter(Context context) {
        super(context);
    }

    @Override
    protected String getTypeText(Appointment appointment) {
        return appointment.getServiceTypeDesc();
    }
}
