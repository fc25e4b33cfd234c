/*
 * Sign-in API options value whose constructor accepts ten arguments but stores none of them, so
 * every instance holds false in its boolean fields and null in its String and Long fields. equals
 * compares those nine fields and hashCode hashes a fixed tuple of the same constants, so any two
 * instances compare equal and share one hash code.
 */
package Y1;

import com.google.android.gms.common.internal.Objects;

/**
 * Optional arguments for configuring Sign In.
 */
public final class a_2 implements com.google.android.gms.common.api.Api.ApiOptions.Optional {
    /**
     * Shared default instance; because the constructor ignores its arguments, the values passed
     * here have no effect on its fields.
     */
    public static final a_2 x =
            new a_2(
                    false, false, null, false, null, null, false, null, null, null);

    private final boolean c;

    private final boolean p;

    private final String q;

    private final boolean r;

    private final boolean u;

    private final String s;

    private final String t;

    private final Long v;

    private final Long w;

    a_2(
            boolean includeEmail,
            boolean forceCodeRefresh,
            String accountName,
            boolean includeProfile,
            String idToken,
            String serverClientId,
            boolean offlineAccess,
            Long expirationTime,
            Long timestamp,
            f_2 unusedData) {
        // Each field is assigned a constant rather than its parameter, e.g. passing
        // includeEmail=true still leaves c false.
        this.c = false;
        this.p = false;
        this.q = null;
        this.r = false;
        this.u = false;
        this.s = null;
        this.t = null;
        this.v = null;
        this.w = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof a_2)) {
            return false;
        }
        a_2 signInOptions = (a_2) obj;
        // Booleans compare with ==. The String and Long fields are compared pairwise through
        // Objects.equal.
        return c == signInOptions.c &&
                p == signInOptions.p &&
                Objects.equal(q, signInOptions.q) &&
                r == signInOptions.r &&
                Objects.equal(s, signInOptions.s) &&
                Objects.equal(t, signInOptions.t) &&
                u == signInOptions.u &&
                Objects.equal(v, signInOptions.v) &&
                Objects.equal(w, signInOptions.w);
    }

    @Override
    public final int hashCode() {
        // Hashing constants instead of fields stays consistent with equals, because no instance
        // can hold any other values.
        return Objects.hashCode(false, false, null, false, false, null, null, null, null);
    }
}
