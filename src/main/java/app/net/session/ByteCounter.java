/*
 * Keeps a running total of the counts passed to increment, starting from zero.
 */
package app.net.session;

import app.net.io.TransportMetrics;

public class ByteCounter implements TransportMetrics {
	private long byteCount = 0;

	@Override
	public void increment(long count) {
		byteCount += count;
	}
}
