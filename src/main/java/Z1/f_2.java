package Z1;

import android.os.IInterface;

/**
 * Callbacks for sign in functionality.
 */

public interface f_2 extends IInterface {
    /**
     * Receives the l_2 decoded from transaction code 8.
     */
    public void y0(l_2 response);
}
