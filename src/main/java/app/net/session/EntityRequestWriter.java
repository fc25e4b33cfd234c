/*
 * Writes the request line of an HTTP request to the session output buffer. It uses the line
 * formatter and line buffer inherited from AbstractMessageWriter, whose write method calls
 * writeHeadLine before writing the headers.
 */
package app.net.session;

import org.apache.http.impl.io.AbstractMessageWriter;

import org.apache.http.message.LineFormatter;
import org.apache.http.io.SessionOutputBuffer;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.params.HttpParams;

import java.io.IOException;

public class EntityRequestWriter extends AbstractMessageWriter {
	public EntityRequestWriter(SessionOutputBuffer buffer, LineFormatter formatter, HttpParams params) {
		super(buffer, formatter, params);
	}

	@Override
	protected void writeHeadLine(HttpMessage request) throws IOException {
		// Only HttpRequest messages are accepted; any other HttpMessage type fails here with a
		// ClassCastException.
		writeEntity((HttpRequest) request);
	}
	protected void writeEntity(HttpRequest request) throws IOException {
		// Formats a line such as GET /path HTTP/1.1 into the reused lineBuf, then writeLine
		// appends it to the session buffer followed by a line terminator.
		lineFormatter.formatRequestLine(lineBuf, request.getRequestLine());
		sessionBuffer.writeLine(lineBuf);
	}

}
