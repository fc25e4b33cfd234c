package formatters;

import app.model.Appointment;

import android.content.Context;

/**
 * Detail lines of a radiology (RISAP) appointment: the kind line is the appointment's detail text.
 */
public class RisapFormatter extends DetailFormatter {

    public RisapFormatter(Context context) {
        super(context);
    }

    @Override
    protected String getTypeText(Appointment appointment) {
        return appointment.getDetail();
    }
}
