/*
 * Pairs a label with an int value and a selection state. selected is a Boolean, so it can be null.
 */
package app.analytics.model;

public class Option {
    String label;
    int value;

    Boolean selected;

    public Option(String label, int value, Boolean selected) {
        this.label = label;
        this.selected = selected;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }
}
