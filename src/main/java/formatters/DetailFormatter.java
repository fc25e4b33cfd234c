package formatters;

import app.core.LanguageSetting;
import app.model.Appointment;
import app.model.AppointmentDetail;
import app.model.ClinicInfo;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.org.ha.mshr.R;

/**
 * Fills the detail lines of the appointment detail screen (the views in its container) from an
 * AppointmentDetail and returns the analytics text for it. The subclasses differ in the line that
 * names the kind of appointment.
 */
public abstract class DetailFormatter {
    protected Context context;
    protected LinearLayout container;

    public DetailFormatter(Context context) {
        this.context = context;
    }

    public void setContainer(LinearLayout container) {
        this.container = container;
    }

    /**
     * Text of the line that names the kind of appointment.
     */
    protected abstract String getTypeText(Appointment appointment);

    public String format(AppointmentDetail detail) {
        Appointment appointment = detail.getAppointment();
        ClinicInfo clinic = detail.getClinic();
        // "en" shows the English names, every other language the Chinese ones.
        boolean english = new LanguageSetting(context).getLanguage().equals("en");
        String date = "";
        if (appointment.getApptDate() != null && appointment.getDateFormat() != null) {
            date = appointment.getDateFormat().format(appointment.getApptDate());
        }

        setLine(R.id.ctn_summary, english ? clinic.getDescriptionEng() : clinic.getDescriptionChi());
        setLine(R.id.hkid_dependent_name, appointment.getDependentName());
        setLine(R.id.hospitalNametext_lay1, english ? clinic.getHospitalEngName() : clinic.getHospitalChiName());
        setLine(R.id.facilityNametext_lay1, english ? clinic.getClinicEngName() : clinic.getClinicChiName());
        setLine(R.id.datetext_lay1, date);
        setLine(R.id.vacctypetext_lay1, getTypeText(appointment));
        setLine(R.id.timedurationtxt_lay1, clinic.getRemark());
        setLine(R.id.venueaddtext_lay1, appointment.getServiceLocationDesc());

        return "ApptDate=" + appointment.getApptDtm() + ";ServiceType=" + appointment.getServiceTypeDesc()
                + ";ServiceLocation=" + appointment.getServiceLocationDesc();
    }

    private void setLine(int id, String text) {
        TextView view = (TextView) container.findViewById(id);
        view.setText(text == null ? "" : text);
    }
}
