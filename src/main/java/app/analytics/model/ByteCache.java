/*
 * Keeps one byte array in a static field, so every instance and the static methods see the same
 * value.
 */
package app.analytics.model;

import java.io.Serializable;

public class ByteCache implements Serializable {
    private static byte[] data;

    public static void clear() {
        data = null;
    }

    public static byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
