/*
 * Maps an HTTP host to a port number. A port already set on the host is returned as it is, and
 * otherwise the scheme name picks a default. The single shared INSTANCE holds no state, so it can
 * be reused everywhere.
 */
package connection;

import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.UnsupportedSchemeException;
import org.apache.http.HttpHost;
import org.apache.http.util.Args;

public class DefaultSchemePortResolver implements SchemePortResolver {

    public static final DefaultSchemePortResolver INSTANCE = new DefaultSchemePortResolver();

    @Override
    public int resolve(final HttpHost host) throws UnsupportedSchemeException {
        Args.notNull(host, "HTTP host");
        final int port = host.getPort();
        // A port of zero or less counts as unset, so the scheme decides.
        if (port > 0) {
            return port;
        }
        final String name = host.getSchemeName();
        // Scheme names match case-insensitively, so "HTTPS" resolves to 443; any scheme other than
        // http or https is rejected.
        if (name.equalsIgnoreCase("http")) {
            return 80;
        } else if (name.equalsIgnoreCase("https")) {
            return 443;
        } else {
            throw new UnsupportedSchemeException(name + " protocol is not supported");
        }
    }

}
