/*
 * Parcelable sign-in response holding a version, a y1.b_2 and a Q_2, exposed through m() and o();
 * e_2 decodes it for transaction 8 and passes it to y0, and m_2 reads back fields 1 to 3 written
 * here.
 */
package Z1;

import B1.Q_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class l_2 extends C1.a_2 {
    public static final Parcelable.Creator<l_2> CREATOR = new m_2();

    final int c;

    private final y1.b_2 p;

    private final Q_2 q;


    l_2(int version, y1.b_2 account, Q_2 result) {
        this.c = version;
        this.p = account;
        this.q = result;
    }

    public final y1.b_2 m() {
        return p;
    }

    public final Q_2 o() {
        return q;
    }

    /**
     * Writes the contents of this instance into the provided {@link Parcel}.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = C1.c_2.a(parcel);
        C1.c_2.i(parcel, 1, c);
        C1.c_2.m(parcel, 2, p, flags, false);
        C1.c_2.m(parcel, 3, q, flags, false);
        C1.c_2.b(parcel, start);
    }
}
