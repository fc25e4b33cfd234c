/*
 * Response factory whose a() wraps each given status line in a new h_2, without using the context.
 * The no-argument constructor and the shared INSTANCE both take DefaultReasonPhrases.INSTANCE as
 * the reason catalog.
 */
package app.http;

import X0.h_2;

import s0.D_2;
import s0.F_2;
import s0.s_2;
import s0.t_2;

import a1.e_2;

public class DefaultHttpResponseFactory implements t_2 {
    public static final DefaultHttpResponseFactory INSTANCE = new DefaultHttpResponseFactory();
    protected final D_2 reasonCatalog;

    public DefaultHttpResponseFactory(D_2 reasonPhraseCatalog) {
        this.reasonCatalog = (D_2) b1.a_2.h(reasonPhraseCatalog, "Reason phrase catalog");
    }

    public DefaultHttpResponseFactory() {
        this(DefaultReasonPhrases.INSTANCE);
    }

    @Override
    public s_2 a(F_2 statusLine, e_2 httpContext) {
        b1.a_2.h(statusLine, "Status line");
        return new h_2(statusLine);
    }
}
