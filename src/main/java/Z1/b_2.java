/*
 * Parcelable result carrying a version, an int result code and an optional Intent; getStatus maps
 * the code to a Status, and writeToParcel emits fields 1 to 3, which c_2 reads back.
 */
package Z1;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class b_2 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
        implements com.google.android.gms.common.api.Result {
    public static final Parcelable.Creator<b_2> CREATOR = new c_2();

    final int c;

    private int p;

    private Intent q;

    b_2(int version, int resultCode, Intent data) {
        this.c = version;
        this.p = resultCode;
        this.q = data;
    }

    @Override
    public final Status getStatus() {
        // Only a code of exactly 0 counts as success; any other value, e.g. -1 or 1, yields
        // RESULT_CANCELED.
        if (p == 0) {
            return Status.RESULT_SUCCESS;
        }
        return Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        // The header start is kept so finishObjectHeader can record the object's length once all
        // fields are written.
        int i = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(parcel);

        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 1, c);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeInt(parcel, 2, p);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeParcelable(parcel, 3, q, flags, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, i);
    }
}
