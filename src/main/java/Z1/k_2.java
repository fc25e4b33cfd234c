/*
 * Rebuilds a j_2 by reading field headers until the object's end: id 1 fills the version, id 2 the
 * O_2 through its CREATOR, and other ids go to the default branch.
 */
package Z1;

import B1.O_2;

import android.os.Parcel;
import android.os.Parcelable;

public final class k_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C1.b_2.u(parcel);
        // Missing fields leave version 0 and a null O_2 in the result.
        int version = 0;
        O_2 options = null;

        while (parcel.dataPosition() < end) {
            int header = C1.b_2.n(parcel);
            switch (C1.b_2.i(header)) {
                case 1:
                    version = C1.b_2.p(parcel, header);

                    break;
                case 2:
                    options = (O_2) C1.b_2.c(parcel, header, O_2.CREATOR);

                    break;
                default:
                    C1.b_2.t(parcel, header);
            }
        }
        C1.b_2.h(parcel, end);

        return new j_2(version, options);
    }

    @Override
    public final Object[] newArray(int i) {
        return new j_2[i];
    }
}
