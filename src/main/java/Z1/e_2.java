/*
 * Binder receiving side of the sign-in callbacks: R0 unpacks each incoming transaction by code and
 * forwards only the sign-in response to y0, which subclasses implement from f_2.
 */
package Z1;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

public abstract class e_2 extends Q1.b_2 implements f_2 {
    public e_2() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }


    @Override
    protected final boolean R0(int code, Parcel data, Parcel reply, int flags) {

        // Only code 8 is delivered; the other payloads are read and dropped
        switch (code){

            case 9: {

                h_2 listResult = (h_2) Q1.c_2.a(data, h_2.CREATOR);
                break;
            }

            case 3: {
                // Payloads must be read in the order the sender wrote them, here the y1.b_2 before
                // the b_2.
                y1.b_2 received = (y1.b_2) Q1.c_2.a(data, y1.b_2.CREATOR);
                b_2 result = (b_2) Q1.c_2.a(data, b_2.CREATOR);
                break;
            }

            case 7: {
                Status status = (Status) Q1.c_2.a(data, Status.CREATOR);
                GoogleSignInAccount account = (GoogleSignInAccount) Q1.c_2.a(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 4: {

                Status status = (Status) Q1.c_2.a(data, Status.CREATOR);
                break;
            }
            case 6: {

                Status status = (Status) Q1.c_2.a(data, Status.CREATOR);
                break;
            }
            case 8: {
                y0((l_2) Q1.c_2.a(data, l_2.CREATOR));
                break;
            }
            default:
                // Unrecognised codes return false without writing a reply, leaving the transaction
                // unhandled.
                return false;

        }
        // Every recognised code, including those whose payload is discarded, reports success to
        // the caller with an empty exception header.
        reply.writeNoException();
        return true;
    }
}
