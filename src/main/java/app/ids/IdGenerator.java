/*
 * Returns 1 on the first call and one more on each later call, all from one static counter shared
 * by every caller.
 */
package app.ids;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread-safe ID generator using AtomicInteger.
 */
public abstract class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int next() {
        return counter.incrementAndGet();
    }
}
