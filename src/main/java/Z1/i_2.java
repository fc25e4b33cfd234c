/*
 * Rebuilds an h_2 from a safe-parcel, reading tagged fields until the object's end and passing the
 * collected list and token to the constructor.
 */
package Z1;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class i_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        // A missing field 2 leaves the token null, which makes the resulting h_2 report
        // RESULT_CANCELED.
        String sessionToken = null;
        ArrayList accounts = null;

        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header)) {
                case 1:
                    accounts = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    sessionToken = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createString(parcel, header);

                    break;
                default:
                    // Fields with other ids are skipped by size, so extra fields from a newer
                    // writer do not break parsing.
                    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Throws when the read position ended beyond the declared end, rejecting a malformed
        // object.
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);

        return new h_2(accounts, sessionToken);
    }

    @Override
    public final Object[] newArray(int size) {
        return new h_2[size];
    }
}
