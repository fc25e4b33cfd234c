/*
 * Session output buffer that writes to a socket's output stream. A negative size hint falls back
 * to the socket's send buffer size, and any size below 1024 is raised to 1024.
 */
package app.net.session;

import org.apache.http.impl.io.AbstractSessionOutputBuffer;

import org.apache.http.params.HttpParams;
import org.apache.http.util.Args;

import java.io.IOException;
import java.net.Socket;

public class SocketOutputBuffer extends AbstractSessionOutputBuffer {
	public SocketOutputBuffer(Socket socket, int hintBufsize, HttpParams params)
			throws IOException {
		Args.notNull(socket, "Socket");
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
