/*
 * Overrides TimeoutActivity's timeout check using the stored app-close time and login flag from
 * PreferenceStore. The branch depends on the label MyApplication.getTimeoutLabel gives for the
 * seconds elapsed since close. A logged-in user at "1 Hour" returns to the main screen. At "10
 * mins exceeds" the session state is reset and the second-password screen opens for result with
 * code 300. Under ten minutes and online, a CheckAliveTask runs. A user not logged in always gets
 * the password screen.
 */
package app.reminder;

import android.content.Intent;
import android.os.AsyncTask;

import app.config.PreferenceStore;
import app.drarevel.TimeoutActivity;
import app.task.CheckAliveTask;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.SecondPwdActivity;

public abstract class SessionGuardActivity extends TimeoutActivity {
    @Override
    protected void checkSessionTimeout() {
        long closeTime = (Long) (PreferenceStore.getSetting(3, "CLOSE_APP_TIME", 2, SessionGuardActivity.this)).getValue();
        long timeDifference = session.getNowSeconds() - closeTime;
        if ((Boolean) (PreferenceStore.getSetting(4, "LoginState", 2, this)).getValue()) {
            if ("1 Hour".equals(MyApplication.getTimeoutLabel(timeDifference, this))) {
                returnToMainScreen();
            } else if ("10 mins exceeds".equals(MyApplication.getTimeoutLabel(timeDifference, this))) {
                session.resetSessionState();
                Intent passwordIntent = new Intent();
                passwordIntent.setClass(SessionGuardActivity.this, SecondPwdActivity.class);
                passwordIntent.putExtra("MyAppointment", "MyAppointment");
                startActivityForResult(passwordIntent, 300);
            } else if (session.isNetworkConnected() && "10 mins less ".equals(MyApplication.getTimeoutLabel(timeDifference, this))) {
                new CheckAliveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } else {
            Intent passwordIntent = new Intent();
            passwordIntent.setClass(SessionGuardActivity.this, SecondPwdActivity.class);
            passwordIntent.putExtra("MyAppointment", "MyAppointment");
            startActivityForResult(passwordIntent, 300);
        }
    }
}
