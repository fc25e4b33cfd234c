/*
 * Multipart text body whose text is encoded once, in the constructor, with the content type's
 * charset, or with US-ASCII when it names none. getContentLength and writeTo both use those stored
 * bytes, so the length is the encoded byte count.
 */
package mime.body;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

/**
 * A {@link ContentBody} that works with a {@link String}.
 *
 */
public class StringBody extends AbstractBody {

    private final byte[] content;

    public StringBody(final String text, final ContentType contentType) {
        super(contentType);
        final String cs;
        final Charset charset = contentType.getCharset();
        if (charset != null) {
            cs = charset.name();
        } else {
            cs = Consts.ASCII.name();
        }
        // getBytes by charset name throws the checked UnsupportedEncodingException, which is
        // rethrown unchecked as UnsupportedCharsetException. Example: "é" becomes 2 bytes under
        // UTF-8 but one replacement byte under US-ASCII.
        try {
            this.content = text.getBytes(cs);
        } catch (final UnsupportedEncodingException ex) {
            throw new UnsupportedCharsetException(cs);
        }
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        // Reads from its own byte array, so closing the stream is not needed and writeTo can run
        // any number of times.
        final InputStream in = new ByteArrayInputStream(this.content);
        byte[] tmp = new byte[4096];
        int l;
        while ((l = in.read(tmp)) != -1) {
            out.write(tmp, 0, l);
        }
        out.flush();
    }

    @Override
    public long getContentLength() {
        return this.content.length;
    }

    @Override
    public String getTransferEncoding() {
        return "8bit";
    }

    @Override
    public String getFilename() {
        return null;
    }

}
