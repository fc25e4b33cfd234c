/*
 * Keeps one session shared by all callers. The static instance is created when the class loads,
 * and the private constructor allows no other. The token and user id start as empty strings, and
 * the login status starts at -1 until it is set.
 */
package app.analytics.model;

public class SessionState {
    private String token = "";
    private String userId = "";
    private int loginStatus = -1;
    private static SessionState instance = new SessionState();
    private SessionState() {
    }
    public static SessionState getInstance() {
        return instance;
    }
    public String getToken() {
        return token;
    }
    public String getUserId() {
        return userId;
    }
    public int getLoginStatus() {
        return loginStatus;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }
    public void setLoginStatus(int loginStatus) {
        this.loginStatus = loginStatus;
    }
}
