package mime.body;

/**
 * Describes a body's size, media type, charset and transfer encoding.
 */
public interface ContentDescriptor {

    long getContentLength();

    String getMediaType();

    String getCharset();

    String getTransferEncoding();

}
