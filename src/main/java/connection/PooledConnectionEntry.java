/*
 * Wraps a pooled client connection together with its route and a RouteTracker started from that
 * route. The planned route is the one the entry was created for. The tracked route is whatever the
 * tracker has recorded so far, so the two can differ while a connection is being set up.
 */
package connection;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.HttpConnection;
import org.apache.commons.logging.Log;
import org.apache.http.pool.PoolEntry;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.RouteTracker;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

class PooledConnectionEntry extends PoolEntry<HttpRoute, OperatedClientConnection> {
    public Log log;
    private final RouteTracker routeTracker;

    public PooledConnectionEntry(Log log, final String id, final HttpRoute route, final OperatedClientConnection conn,
                                 final long timeToLive, final TimeUnit tunit) {
        super(id, route, conn, timeToLive, tunit);
        this.log = log;
        this.routeTracker = new RouteTracker(route);
    }

    /**
     * Delegates the expiry check to the base pool entry and adds a debug log line with the expiry
     * time when the entry has expired.
     */
    @Override
    public boolean isExpired(final long now) {
        boolean expired = super.isExpired(now);
        if (expired && this.log.isDebugEnabled()) {
            this.log.debug("Connection " + this + " expired @ " + new Date(getExpiry()));
        }
        return expired;
    }

    /**
     * An I/O failure while closing is logged at error level and not rethrown.
     */
    public void close() {
        final HttpConnection conn = getConnection();
        try {
            conn.close();
        } catch (final IOException ex) {
            this.log.error("I/O error closing connection", ex);
        }
    }

    HttpRoute getTrackedRoute() {
        return routeTracker.toRoute();
    }

    HttpRoute getPlannedRoute() {
        return getRoute();
    }

    RouteTracker getRouteTracker() {
        return routeTracker;
    }

    /**
     * Reports the entry as closed whenever its underlying connection is no longer open.
     */
    public boolean isClosed() {
        return !getConnection().isOpen();
    }


}
