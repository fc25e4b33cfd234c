/*
 * Holds two transport-metrics references given at construction, plus two running counts that start
 * at zero. recordSuccess and recordFailure each raise their own count by one, and no method here
 * reads either count back.
 */
package app.http;

import org.apache.http.io.HttpTransportMetrics;

public class ListenerCounter {
    private final HttpTransportMetrics firstListener;
    private final HttpTransportMetrics secondListener;
    private long successCount = 0L;
    private long failureCount = 0L;
    public ListenerCounter(HttpTransportMetrics firstListener, HttpTransportMetrics secondListener) {
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }
    public void recordSuccess() {
        successCount++;
    }

    public void recordFailure() {
        failureCount++;
    }
}
