/*
 * Eagerly created process-wide singleton holding a Boolean login flag that starts FALSE. The
 * setter stores any value, null included.
 */
package app.reminder;

public class LoginState {
    private static LoginState instance = new LoginState();
    private Boolean loggedIn = Boolean.FALSE;

    private LoginState() {
    }

    public static LoginState getInstance() {
        return instance;
    }

    public Boolean getLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
