package Z1;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class b_2 extends C1.a_2
        implements z1.i_2 {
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
    public final Status b() {
        // Result code 0 maps to Status.u. Any other code maps to Status.y.
        if (p == 0) {
            return Status.u;
        }
        return Status.y;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {

        // Field ids 1 to 3 must match the cases read by c_2. Changing an id breaks parcels written
        // by the other side.
        int i = C1.c_2.a(parcel);

        C1.c_2.i(parcel, 1, c);
        C1.c_2.i(parcel, 2, p);
        C1.c_2.m(parcel, 3, q, flags, false);
        C1.c_2.b(parcel, i);
    }
}
