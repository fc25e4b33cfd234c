/*
 * Adapts a SessionInputBuffer to the InputStream interface. Reads go straight to the buffer until
 * close is called, after which both read methods return -1 without touching it. Closing only sets
 * the local flag and leaves the buffer itself open.
 */
package app.net.session;

import org.apache.http.io.BufferInfo;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.InputStream;

public class SessionInputStream extends InputStream {
	private final SessionInputBuffer buffer;
	private boolean closed = false;

	public SessionInputStream(SessionInputBuffer buffer) {
		this.buffer = (SessionInputBuffer) Args.notNull(buffer, "Session input buffer");
	}

	@Override
	public int available() {
		// Reports the number of buffered bytes only when the buffer implements BufferInfo, and 0
		// otherwise.
		SessionInputBuffer localbuffer = this.buffer;
		if ((localbuffer instanceof BufferInfo)) {
			return ((BufferInfo) localbuffer).length();
		}
		return 0;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public int read() throws IOException {
		return this.closed ? -1 : this.buffer.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return this.closed ? -1 : this.buffer.read(b, off, len);
	}
}
