package app.analytics.model;

/**
 * A dialog message and its analytics codes. Only extra is left out of the constructor, and it
 * stays null until setExtra is called.
 */
public class Location {
    String step;
    String openCode;
    String closeCode;
    String message;
    String extra;
    String logData;

    /**
     * In the parameters, message comes before closeCode, which differs from the field order.
     */
    public Location(String step, String openCode, String message, String closeCode, String logData) {
        this.step = step;
        this.openCode = openCode;
        this.message = message;
        this.closeCode = closeCode;
        this.logData = logData;
    }

    public String getStep() {
        return step;
    }

    public String getLogData() {
        return logData;
    }

    public String getOpenCode() {
        return openCode;
    }

    public String getCloseCode() {
        return closeCode;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
