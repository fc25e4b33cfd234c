package app.callback;

/** Receives the outcome of a task or a check. */
public interface ResultCallback {
    void onResult(Object result);
}
