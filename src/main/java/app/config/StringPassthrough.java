/*
 * Offers two static methods that each return their argument unchanged.
 */
package app.config;

public class StringPassthrough {

    private String first = "";
    private String second = "";

    public static String passthrough(String value) {
        return value;
    }

    public static String identity(String value) {
        return value;
    }
}
