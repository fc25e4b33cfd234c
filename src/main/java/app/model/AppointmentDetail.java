/*
 * Bundles one appointment with its clinic info and two bookings so they can pass through a Parcel
 * together. The constructor seeds one booking of each kind from the appointment's date-time text,
 * each with a count of one. The setters can replace either booking later. writeToParcel and the
 * Parcel constructor must keep one order: base state, appointment, clinic, first booking, second
 * booking.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The AppointmentDetail class.
 */
public class AppointmentDetail extends ParcelableBase {

    private Appointment appointment;
    private ClinicInfo clinic;
    private Booking firstBooking;
    private Booking secondBooking;

    /**
     * Constructs the AppointmentDetail class.
     * @param appointment the Appointment object.
     * @param clinic the ClinicInfo object.
     */
    public AppointmentDetail(Appointment appointment, ClinicInfo clinic) {
        this.appointment = appointment;
        this.clinic = clinic;

        // The appointment must be non-null here. Both bookings start with this same text and
        // count, differing only in kind.
        String apptDtm = appointment.getApptDtm();
        firstBooking = new Booking(Booking.BookingKind.FIRST, apptDtm, 1);
        secondBooking = new Booking(Booking.BookingKind.SECOND, apptDtm, 1);
    }

    /**
     * Get the Appointment.
     * @return Appointment.
     */
    public Appointment getAppointment() {
        return appointment;
    }

    /**
     * Get the ClinicInfo.
     * @return ClinicInfo.
     */
    public ClinicInfo getClinic() {
        return clinic;
    }

    /**
     * Get the First Booking.
     * @return First Booking.
     */
    public Booking getFirstBooking() {
        return firstBooking;
    }

    /**
     * Get the Second Booking.
     * @return Second Booking.
     */
    public Booking getSecondBooking() {
        return secondBooking;
    }

    public void setFirstBooking(Booking firstBooking) {
        this.firstBooking = firstBooking;
    }

    public void setSecondBooking(Booking secondBooking) {
        this.secondBooking = secondBooking;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base state goes first so that super(in) in the Parcel constructor consumes it before the
        // nested objects are read.
        super.writeToParcel(out, flags);

        out.writeParcelable(appointment, flags);
        out.writeParcelable(clinic, flags);
        out.writeParcelable(firstBooking, flags);
        out.writeParcelable(secondBooking, flags);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<AppointmentDetail> CREATOR
            = new Parcelable.Creator<AppointmentDetail>() {
        public AppointmentDetail createFromParcel(Parcel in) {
            return new AppointmentDetail(in);
        }

        public AppointmentDetail[] newArray(int size) {
            return new AppointmentDetail[size];
        }
    };

    public AppointmentDetail(Parcel in) {
        super(in);

        // Each read passes the class loader of the expected type so the nested object can be
        // rebuilt. Reading in a different order from writeToParcel would give each creator the
        // wrong data.
        appointment = in.readParcelable(Appointment.class.getClassLoader());
        clinic = in.readParcelable(ClinicInfo.class.getClassLoader());
        firstBooking = in.readParcelable(Booking.class.getClassLoader());
        secondBooking = in.readParcelable(Booking.class.getClassLoader());
    }
}
