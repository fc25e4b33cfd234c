package app.callback;

/** Called by SecondPwdTask once the password for an opt-out has been validated. */
public interface ActivityCallback {
    void checkPin();
}
