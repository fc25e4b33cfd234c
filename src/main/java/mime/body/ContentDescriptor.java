/*
 * Extends the HTTP MIME library's ContentDescriptor with getters for length, media type, charset
 * and transfer encoding.
 */
package mime.body;

public interface ContentDescriptor extends org.apache.http.entity.mime.content.ContentDescriptor {

    long getContentLength();

    String getMediaType();

    String getCharset();

    String getTransferEncoding();

}
