package app.config;

/** One key/value read from or written to a PreferenceStore file. */
public class PreferenceEntry {
    private final String key;
    private final Object value;

    public PreferenceEntry(boolean encrypted, String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
