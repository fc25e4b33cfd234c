package app.http;

import W0.e_2;

public class ListenerCounter {
    private final e_2 firstListener;
    private final e_2 secondListener;
    /**
     * Both counts start at zero and change only through the two record methods, one per call.
     */
    private long successCount = 0L;
    private long failureCount = 0L;
    public ListenerCounter(e_2 firstListener, e_2 secondListener) {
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
