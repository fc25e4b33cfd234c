package Z1;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class c_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = C1.b_2.u(parcel);
        // Fields absent from the parcel keep these defaults: 0 for version and result, null for
        // data.
        int version = 0;
        Intent data = null;
        int result = 0;

        // Reads tagged fields until the recorded end. Unknown ids are skipped, so parcels carrying
        // extra fields still decode.
        while (parcel.dataPosition() < end) {
            int header = C1.b_2.n(parcel);
            switch (C1.b_2.i(header)) {
                case 1:
                    version = C1.b_2.p(parcel, header);
                    break;

                case 2:
                    result = C1.b_2.p(parcel, header);
                    break;
                case 3:
                    data = (Intent) C1.b_2.c(parcel, header, Intent.CREATOR);
                    break;
                default:
                    C1.b_2.t(parcel, header);
            }

        }
        // Confirms the read stopped exactly at end before the object is built.
        C1.b_2.h(parcel, end);

        return new b_2(version, result, data);
    }

    @Override
    public final Object[] newArray(int i) {
        return new b_2[i];
    }
}
