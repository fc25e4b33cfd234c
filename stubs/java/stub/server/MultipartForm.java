/*
 * Part of the server stand-in (see StubServer): reads a multipart/form-data body (the client log
 * upload). Text parts become fields, a file part is kept as "NAME.name" (its file name) and
 * "NAME.size" (its length in bytes).
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class MultipartForm {

    private MultipartForm() {
    }

    static Map<String, String> parse(byte[] body, String contentType) {
        Map<String, String> fields = new HashMap<>();
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps each byte to one char, so part lengths stay byte lengths.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            // \b keeps "filename=" from counting as the field name.
            String name = headers.replaceAll("(?s).*\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                fields.put(name + ".name", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"));
                fields.put(name + ".size", String.valueOf(content.length()));
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
