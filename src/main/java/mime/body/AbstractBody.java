package mime.body;

import java.nio.charset.Charset;

/**
 * Charset and transfer encoding are both read from the content type given here. The charset is
 * null when the content type carries none.
 */
public abstract class AbstractBody implements ContentBody {

    private final M0.e_2 contentType;

    public AbstractBody(final M0.e_2 contentType) {
        super();
        b1.a_2.h(contentType, "Content type");
        this.contentType = contentType;
    }

    @Override
    public String getCharset() {
        final Charset charset = contentType.b();
        return charset != null ? charset.name() : null;
    }

    @Override
    public String getTransferEncoding() {
        return contentType.c();
    }

}
