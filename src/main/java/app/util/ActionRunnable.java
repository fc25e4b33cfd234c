/*
 * Runnable that, when run, calls a static CacheHost method with its host and 0.
 */
package app.util;

final class ActionRunnable implements Runnable {
	private final CacheHost host;

	ActionRunnable(CacheHost host) {
		this.host = host;
	}

	@Override
	public final void run() {
		
		CacheHost.access$000(this.host, 0);
	}
}
