package Y1;

import android.content.Context;
import android.os.Looper;

/**
 * Factory to create API client instances based on given settings.
 */
final class b_2 extends z1.a_2.a_3 {
    /**
     * Builds the Z1.a_2 client from the given settings.
     */
    @Override
    public final z1.a_2.f_2
    b(final Context context,
        final Looper looper,
        B1.d_2 clientSettings,
        Object o,
        z1.e_2.a_2 connectedListener,
        z1.e_2.b_2 connectionFailedListener) {
        // The cast requires o to be an a_2 or null. Any other type throws ClassCastException.
        a_2 signInOptions = (a_2) o;
        return new Z1.a_2(context, looper, true, clientSettings, Z1.a_2.n0(clientSettings), connectedListener, connectionFailedListener);

    }
}
