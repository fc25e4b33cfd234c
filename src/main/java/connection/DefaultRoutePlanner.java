package connection;

import java.net.InetAddress;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.util.Args;
import org.apache.http.util.Asserts;

/**
 * Plans routes from request parameters and the scheme registry. A forced route in the parameters
 * overrides everything else.
 */
public class DefaultRoutePlanner implements HttpRoutePlanner {

    /** The scheme registry. */
    protected final SchemeRegistry schemeRegistry;

    /**
     * Creates a new default route planner.
     *
     * @param schreg the scheme registry
     */
    public DefaultRoutePlanner(final SchemeRegistry schreg) {
        super();
        Args.notNull(schreg, "Scheme registry");
        this.schemeRegistry = schreg;
    }


    @Override
    public HttpRoute determineRoute(
            final HttpHost target,
            final HttpRequest request,
            final HttpContext context)
            throws HttpException {
        // The target may be null only when the request parameters carry a forced route.
        Args.notNull(request, "HTTP request");

        // If we have a forced route, we can do without a target.
        final HttpRoute route = ConnRouteParams.getForcedRoute(request.getParams());
        if (route != null)
            return route;

        // If we get here, there is no forced route.
        // So we need a target to compute a route.

        Asserts.notNull(target, "Target host");


        final InetAddress local = ConnRouteParams.getLocalAddress(request.getParams());
        final HttpHost proxy = ConnRouteParams.getDefaultProxy(request.getParams());

        final Scheme scheme;
        try {
            // An unknown scheme surfaces as an HttpException, so callers handle a single checked
            // type.
            scheme = this.schemeRegistry.getScheme(target.getSchemeName());
        } catch (final IllegalStateException ex) {
            throw new HttpException(ex.getMessage());
        }
        // Whether the route is secure comes from the registered scheme, not from the target port.
        final boolean secure = scheme.isLayered();

        // Without a default proxy the route is direct.
        return proxy == null
                ? new HttpRoute(target, local, secure)
                : new HttpRoute(target, local, proxy, secure);
    }

}
