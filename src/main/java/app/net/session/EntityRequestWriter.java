package app.net.session;

import app.net.format.LineFormatter;
import app.net.io.SessionOutputBuffer;
import app.net.message.Message;
import app.net.message.Request;
import app.net.params.ConnectionParams;

import java.io.IOException;

public class EntityRequestWriter extends AbstractRequestWriter {
	public EntityRequestWriter(SessionOutputBuffer buffer, LineFormatter formatter, ConnectionParams params) {
		super(buffer, formatter, params);
	}

	@Override
	protected void handleRequest(Message request) throws IOException {
		// Only Request messages are accepted; any other Message type fails here with a
		// ClassCastException.
		writeEntity((Request) request);
	}
	/**
	 * Formats the request line into the reused lineBuffer and writes it as a single line.
	 */
	protected void writeEntity(Request request) throws IOException {
		lineFormatter.formatRequestLine(lineBuffer, request.getRequestLine());
		sessionBuffer.writeLine(lineBuffer);
	}

}
