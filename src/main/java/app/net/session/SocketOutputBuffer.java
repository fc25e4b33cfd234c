package app.net.session;

import app.net.params.ConnectionParams;
import app.net.util.Checks;

import java.io.IOException;
import java.net.Socket;

public class SocketOutputBuffer extends AbstractSocketWriter {
	/**
	 * Sized the same way as the input side: a negative hint uses the send buffer size, and the
	 * floor is 1024.
	 */
	public SocketOutputBuffer(Socket socket, int hintBufsize, ConnectionParams params)
			throws IOException {
		Checks.notNull(socket, "Socket");
		int bufsize = hintBufsize;
		if (bufsize < 0) {
			bufsize = socket.getSendBufferSize();
		}
		if (bufsize < 1024) {
			bufsize = 1024;
		}
		init(socket.getOutputStream(), bufsize, params);
	}
}
