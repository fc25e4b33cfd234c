/*
 * Client builder for the internal sign-in API in d_2; its build method hands the options object to
 * a helper, reads a static field, and never returns a client.
 */
package Y1;

import android.content.Context;
import android.os.Looper;

final class c_2 extends z1.a_2.a_3 {
    @Override
    public final z1.a_2.f_2 
    b(Context context,
        Looper looper,
        B1.d_2 clientSettings, 
        Object o,
        z1.e_2.a_2 connectedListener,
            z1.e_2.b_2 connectionFailedListener) {
        
        android.support.v4.media.session.b_2.a(o);
        int i = Z1.a_2.M;
        // Always fails with a NullPointerException.
        throw null;
    }
}
