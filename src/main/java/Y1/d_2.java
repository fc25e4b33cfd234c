/*
 * Static registry for sign-in: a client key, builders, the profile and email scopes, and two API
 * descriptors built from them. Fields initialise in declaration order, so a, b, c and d are
 * already set when g and h are constructed.
 */
package Y1;

import com.google.android.gms.common.api.Scope;

public abstract class d_2 {
    public static final com.google.android.gms.common.api.Api.ClientKey a = new com.google.android.gms.common.api.Api.ClientKey();
    public static final z1.a_2.g_2 b = new z1.a_2.g_2();
    public static final com.google.android.gms.common.api.Api.AbstractClientBuilder c = new b_2();
    static final z1.a_2.a_3 d = new c_2();
    public static final Scope e = new Scope("profile");
    public static final Scope f = new Scope("email");

    public static final com.google.android.gms.common.api.Api g = new com.google.android.gms.common.api.Api("SignIn.API", c, a);

    public static final z1.a_2 h = new z1.a_2("SignIn.INTERNAL_API",
            d, b);


}
