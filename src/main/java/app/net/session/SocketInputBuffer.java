/*
 * Session input buffer that reads from a socket's input stream. Its size comes from a hint or from
 * the socket's receive buffer, with a floor of 1024 bytes. fillBuffer is overridden to record
 * whether the last fill reached end of stream, and isEof reports that flag. isDataAvailable polls
 * the socket under a temporary read timeout.
 */
package app.net.session;

import org.apache.http.impl.io.AbstractSessionInputBuffer;

import org.apache.http.io.EofSensor;
import org.apache.http.params.HttpParams;
import org.apache.http.util.Args;

import java.io.IOException;
import java.net.Socket;

public class SocketInputBuffer extends AbstractSessionInputBuffer implements EofSensor {
	private boolean eof;
	private final Socket socket;

	public SocketInputBuffer(Socket socket, int hintBufsize, HttpParams params)
			throws IOException {
		Args.notNull(socket, "Socket");
		this.socket = socket;
		this.eof = false;
		int bufsize = hintBufsize;
		// Example: a hint of -1 with a 512-byte receive buffer gives 512, which is then raised to
		// 1024; a hint of 8192 is kept as is.
		if (bufsize < 0) {
			bufsize = this.socket.getReceiveBufferSize();
		}
		if (bufsize < 1024) {
			bufsize = 1024;
		}
		init(socket.getInputStream(), bufsize, params);
	}

	@Override
	public boolean isEof() {
		return this.eof;
	}

	@Override
	public boolean isDataAvailable(int timeout) throws IOException {
		boolean result = hasBufferedData();
		if (!result) {
			// Poll the socket with the given timeout, then restore the previous one
			int oldtimeout = this.socket.getSoTimeout();
			try {
				this.socket.setSoTimeout(timeout);
				// If the read times out, the SocketTimeoutException propagates out of this method
				// only after the finally block has restored the old timeout.
				fillBuffer();
				result = hasBufferedData();
			} finally {
				this.socket.setSoTimeout(oldtimeout);
			}
		}
		return result;
	}

	@Override
	protected int fillBuffer() throws IOException {
		int i = super.fillBuffer();
		// Set on each fill, so the flag turns back to false once a later fill returns data.
		this.eof = (i == -1);
		return i;
	}
}
