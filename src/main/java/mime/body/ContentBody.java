/*
 * Joins this package's ContentDescriptor with the HTTP MIME library's ContentBody, adding writeTo
 * and getFilename.
 */
package mime.body;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor, org.apache.http.entity.mime.content.ContentBody {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

}
