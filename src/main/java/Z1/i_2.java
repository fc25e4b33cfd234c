package Z1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class i_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // If the parcel lacks a field, accounts and sessionToken stay null.
        int end = C1.b_2.u(parcel);
        String sessionToken = null;
        ArrayList accounts = null;

        // Reads tagged fields up to end. Unknown ids are skipped, so extra fields do not break
        // decoding.
        while (parcel.dataPosition() < end) {
            int header = C1.b_2.n(parcel);
            switch (C1.b_2.i(header)) {
                case 1:
                    accounts = C1.b_2.e(parcel, header);
                    break;
                case 2:
                    sessionToken = C1.b_2.d(parcel, header);

                    break;
                default:
                    C1.b_2.t(parcel, header);
            }
        }
        // Confirms the read consumed exactly up to end.
        C1.b_2.h(parcel, end);

        return new h_2(accounts, sessionToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new h_2[size];
    }
}
