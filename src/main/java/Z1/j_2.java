/*
 * Parcelable request holding a version and an O_2 value; g_2 sends it to the sign-in service, and
 * the field ids 1 and 2 written here match the cases k_2 reads.
 */
package Z1;

import B1.O_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class j_2 extends C1.a_2 {
    public static final Parcelable.Creator<j_2> CREATOR = new k_2();

    final int c;

    final O_2 p;

    j_2(int version, O_2 options) {
        this.c = version;
        this.p = options;
    }

    /**
     * Writes the contents of this instance into the provided {@link Parcel}.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = C1.c_2.a(parcel);
        C1.c_2.i(parcel, 1, c);
        C1.c_2.m(parcel, 2, p, flags, false);
        C1.c_2.b(parcel, start);
    }
}
