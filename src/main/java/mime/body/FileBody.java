/*
 * Multipart body backed by a file on disk and sent with binary transfer encoding. Nothing is
 * cached, so getContentLength and writeTo read the file at the moment they are called.
 */
package mime.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;

/**
 * A {@link ContentBody} that works with a {@link File}.
 *
 */
public class FileBody extends AbstractBody {

    private final File file;
    private final String filename;

    /**
     * Uses DEFAULT_BINARY and the file's own name. A null file yields a null name here and is then
     * rejected by Args.notNull.
     */
    public FileBody(final File file) {
        this(file, ContentType.DEFAULT_BINARY, file != null ? file.getName() : null);
    }

    public FileBody(final File file, final ContentType contentType, final String filename) {
        super(contentType);
        Args.notNull(file, "File");
        this.file = file;
        this.filename = filename;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        Args.notNull(out, "Output stream");
        final InputStream in = new FileInputStream(this.file);
        try {
            final byte[] tmp = new byte[4096];
            int l;
            // Copies in 4096-byte chunks until read returns -1. The file is closed in finally even
            // if a write throws, while out is flushed and left open.
            while ((l = in.read(tmp)) != -1) {
                out.write(tmp, 0, l);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    @Override
    public long getContentLength() {
        return this.file.length();
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

}
