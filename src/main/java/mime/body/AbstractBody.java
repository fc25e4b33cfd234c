package mime.body;

import java.nio.charset.Charset;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.util.Args;

/**
 * Charset and MIME type are read from the content type given here; each subclass gives its
 * transfer encoding. The charset is null when the content type carries none.
 */
public abstract class AbstractBody extends AbstractContentBody implements ContentBody {

    private final ContentType contentType;

    public AbstractBody(final ContentType contentType) {
        super(contentType);
        Args.notNull(contentType, "Content type");
        this.contentType = contentType;
    }

    @Override
    public String getCharset() {
        final Charset charset = contentType.getCharset();
        return charset != null ? charset.name() : null;
    }

    @Override
    public String getMimeType() {
        return contentType.getMimeType();
    }

}
