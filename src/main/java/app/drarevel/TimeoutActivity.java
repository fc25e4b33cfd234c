/*
 * Abstract base for screens that check elapsed session time. Each onResume first runs
 * BaseActivity's setup, then measures the seconds since the stored CLOSE_APP_TIME and may reset to
 * MSHRViewActivity with a cleared task. Back presses and the home menu item also log the
 * getDefaultParams values through submitRequest.
 */
package app.drarevel;

import android.content.Intent;
import android.view.MenuItem;

import app.config.PreferenceStore;

import animation.AdvAnimationUtil;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

public abstract class TimeoutActivity extends BaseActivity {
	
	/**
	 * Returns FALSE only when checkLogoutTime answers "1 Hour" for the elapsed seconds; any other
	 * answer, including null, gives TRUE.
	 */
	private Boolean isSessionExpired(long timeInSecondsFromOnPause) {
		if("1 Hour".equals(MyApplication.checkLogoutTime(timeInSecondsFromOnPause, this))) {
			return Boolean.FALSE;
		} else {
			return Boolean.TRUE;
		}
	}
	
	protected void checkSessionTimeout() {
		// Elapsed time is session.getNowSeconds() minus this stored value. The redirect, the
		// animation toggle and the cleared session value run only when isSessionExpired returns
		// FALSE.
		long lastUsedTime = (Long)PreferenceStore.getSetting( // get the item
				3, "CLOSE_APP_TIME",
				2, this).getValue();
		long currentTime = session.getNowSeconds();
		if(!isSessionExpired(currentTime - lastUsedTime)) {
			returnToMainScreen();
			AdvAnimationUtil.setAutoToggleEnabled(true);
			MyApplication.setSessionValue("");
		}
	}
	
	protected void returnToMainScreen() {
		session.resetSessionState();
		Intent i;
		// The check compares simple class names, so on the main screen only the session state
		// resets. Elsewhere, NEW_TASK|CLEAR_TASK empties the back stack before the main screen
		// starts.
		if (!this.getClass().getSimpleName().equals("MSHRViewActivity")) {	// only if not on main screen
			i = new Intent(TimeoutActivity.this, MSHRViewActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    startActivity(i);
		    finish();
		}
	}
	
	public void submitDefaults(String[] params) {
		// params needs at least three elements, or this throws ArrayIndexOutOfBoundsException.
		submitRequest(params[0], params[1], params[2]);
	}
    
    @Override
    public void onBackPressed() {	// override the back event
    	super.onBackPressed();
    	submitDefaults(getDefaultParams());
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuOption) {
    	// Handle menu options
    	switch (menuOption.getItemId()) {
		
    	case android.R.id.home:
    		Intent parent = NavUtils.getParentActivityIntent(this);
    		// When going up needs a new task, a task with the parent's back stack is started;
    		// otherwise finishing returns to the existing parent. Both paths log the defaults and
    		// consume the event.
    		if (NavUtils.shouldUpRecreateTask(this, parent)) {
	    		TaskStackBuilder.create(this).addNextIntentWithParentStack(parent).startActivities();
	    		submitDefaults(getDefaultParams());
    		} else {
    			finish();
    			submitDefaults(getDefaultParams());
    		}
    		return true;
    	default:	// component has to handle the default options 
    		return super.onOptionsItemSelected(menuOption);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	checkSessionTimeout();
    }
}
