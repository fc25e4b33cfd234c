/*
 * Static int readable and writable through the getter and setter, and also directly, since the
 * field is public. The private instance is never handed out.
 */
package app.reminder;

public class SharedValueHolder {
    private static final SharedValueHolder instance = new SharedValueHolder();
    public static int sharedValue = 0;

    private SharedValueHolder() {}

    public static int getSharedValue() {
        return sharedValue;
    }

    public static void setSharedValue(int value) {
        sharedValue = value;
    }
}
