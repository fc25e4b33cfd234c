/*
 * Rebuilds a Z1.b_2 from a safe-parcel by reading tagged fields until the object's end position,
 * so the order of fields in the parcel does not matter.
 */
package Z1;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class c_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        // Fields absent from the parcel keep these defaults, giving version 0, result code 0 (a
        // success status) and a null Intent.
        int version = 0;
        Intent data = null;
        int result = 0;

        while (parcel.dataPosition() < end) {
            int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
            switch (com.google.android.gms.common.internal.safeparcel.SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
                    break;

                case 2:
                    result = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    data = (Intent) com.google.android.gms.common.internal.safeparcel.SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                // Unknown field ids are skipped by their declared size, so a writer can add fields
                // without breaking this reader.
                default:
                    com.google.android.gms.common.internal.safeparcel.SafeParcelReader.skipUnknownField(parcel, header);
            }

        }
        // Throws if reading moved past the object's declared end, which signals a malformed
        // parcel.
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);

        return new b_2(version, result, data);
    }

    @Override
    public final Object[] newArray(int i) {
        return new b_2[i];
    }
}
