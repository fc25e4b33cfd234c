package Z1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class h_2 extends C1.a_2 implements z1.i_2 {

    public static final Parcelable.Creator<h_2> CREATOR = new i_2();

    private final List c;
    private final String p;

    /**
     * Constructs a new instance.
     */
    public h_2(List accounts, String sessionToken) {
        this.c = accounts;
        this.p = sessionToken;
    }

    @Override
    public final Status b() {
        // Status depends only on the session token. Present gives Status.u and null gives
        // Status.y, whatever the accounts list holds.
        if (p != null) {
            return Status.u;
        }
        return Status.y;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Field 1 is the accounts list and field 2 is the token. These ids must match i_2.
        int start = C1.c_2.a(parcel);
        C1.c_2.o(parcel, 1, c, false);
        C1.c_2.n(parcel, 2, p, false);

        C1.c_2.b(parcel, start);
    }

}
