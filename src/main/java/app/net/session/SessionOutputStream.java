/*
 * Adapts a SessionOutputBuffer to the OutputStream interface. Writes pass straight to the buffer,
 * and close flushes the buffer once. After close, each write throws IOException, while flush still
 * reaches the buffer.
 */
package app.net.session;

import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.util.Args;

import java.io.IOException;
import java.io.OutputStream;

public class SessionOutputStream extends OutputStream {
	private final SessionOutputBuffer buffer;
	private boolean closed = false;

	public SessionOutputStream(SessionOutputBuffer buffer) {
		this.buffer = ((SessionOutputBuffer) Args.notNull(buffer, "Session output buffer"));
	}

	@Override
	public void close() throws IOException {
		// The flag makes repeated close calls flush only on the first call.
		if (!this.closed) {
			this.closed = true;
			this.buffer.flush();
		}
	}

	@Override
	public void flush() throws IOException {
		this.buffer.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (this.closed) {
			throw new IOException("Attempted write to closed stream.");
		}
		this.buffer.write(b, off, len);
	}

	@Override
	public void write(byte[] b) throws IOException {
		// Routes through the three-argument write so the closed check applies; a null array throws
		// NullPointerException on b.length.
		write(b, 0, b.length);
	}

	@Override
	public void write(int b) throws IOException {
		if (this.closed) {
			throw new IOException("Attempted write to closed stream.");
		}
		this.buffer.write(b);
	}
}
