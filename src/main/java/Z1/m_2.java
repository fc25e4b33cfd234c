/*
 * Rebuilds an l_2 by reading field headers until the object's end, decoding id 2 with y1.b_2's
 * CREATOR and id 3 with Q_2's, and keeping the version from id 1.
 */
package Z1;

import B1.Q_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class m_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C1.b_2.u(parcel);
        int version = 0;
        y1.b_2 account = null;
        // Any field absent from the parcel keeps its default, so m() or o() on the result can
        // return null.
        Q_2 result = null;

        while (parcel.dataPosition() < end) {
            int header = C1.b_2.n(parcel);
            switch (C1.b_2.i(header)) {
                case 1:
                    version = C1.b_2.p(parcel, header);
                    break;
                case 2:
                    account = (y1.b_2) C1.b_2.c(parcel, header, y1.b_2.CREATOR);

                    break;
                case 3:
                    result = (Q_2) C1.b_2.c(parcel, header, Q_2.CREATOR);
                    break;
                default:
                    C1.b_2.t(parcel, header);
            }
        }
        C1.b_2.h(parcel, end);

        return new l_2(version, account, result);
    }

    @Override
    public final Object[] newArray(int i) {
        return new l_2[i];
    }
}
