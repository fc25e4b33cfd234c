package app.analytics.model;

/**
 * Three labels filled by setters. The second label has no getter.
 */
public class LabelSet {
    String first;
    String second;
    String third;

    public String getFirst() {
        return first;
    }

    public String getThird() {
        return third;
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
