/*
 * Holds one object reference, fixed at construction and returned by getValue.
 */
package app.accessibility;

public class ValueHolder {
    private final Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value;
    }
}
