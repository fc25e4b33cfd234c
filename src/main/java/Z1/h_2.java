/*
 * Parcelable result pairing a list of strings with a token string; getStatus reports success only
 * when the token is present, and writeToParcel emits fields 1 and 2, which i_2 reads back.
 */
package Z1;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class h_2 extends com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable implements com.google.android.gms.common.api.Result {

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
    public final Status getStatus() {
        // Only the token decides the status: an empty or null list with a token still succeeds,
        // while any list without one gives RESULT_CANCELED.
        if (p != null) {
            return Status.RESULT_SUCCESS;
        }
        return Status.RESULT_CANCELED;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(parcel);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeStringList(parcel, 1, c, false);
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeString(parcel, 2, p, false);

        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, start);
    }

}
