package app.net.io;

/**
 * A running count, fed by increment.
 */
public interface TransportMetrics {
    void increment(long count);
}
