package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Booking class representing a record of a booking.
 */
public class Booking extends ParcelableBase {

    private String text = "";
    private int count = 0;
    private BookingKind kind = null;

    /**
     * Construct of Booking class.
     * @param kind the BookingKind.
     * @param text the booking text.
     * @param count the number of booking.
     */
    public Booking(BookingKind kind, String text, int count) {
        this.kind = kind;
        this.text = text;
        this.count = count;
    }

    /**
     * Get the booking text.
     * @return booking text.
     */
    public String getText() {
        return text;
    }

    /**
     * Get the count of booking.
     * @return count of booking.
     */
    public int getCount() {
        return count;
    }

    /**
     * Get the Booking Kind.
     * @return Booking Kind.
     */
    public BookingKind getKind() {
        return kind;
    }

    /**
     * Set the Booking Count.
     * @param count the booking count.
     */
    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base writes nothing; this call stays paired with super(in) in the Parcel
        // constructor.
        super.writeToParcel(out, flags);

        // The write order is kind code, then text, then count, and the Parcel constructor reads in
        // the same order.
        out.writeInt(kind.getCode());
        out.writeString(text);
        out.writeInt(count);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Booking> CREATOR
            = new Parcelable.Creator<Booking>() {
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };

    public Booking(Parcel in) {
        super(in);

        // This is null when the stored code matches neither FIRST nor SECOND.
        kind = BookingKind.fromCode(in.readInt());
        text = in.readString();
        count = in.readInt();
    }

    /**
     * The int code, not the ordinal, is what goes into a Parcel, so the codes must stay unique and
     * unchanged.
     */
    public enum BookingKind {
        FIRST(1),
        SECOND(2);

        private final int code;

        BookingKind(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Scans both constants and returns null, not an exception, for an unknown code.
         */
        public static BookingKind fromCode(int code) {
            for (BookingKind value : BookingKind.values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }
    }
}
