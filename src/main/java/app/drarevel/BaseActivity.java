/*
 * Base activity for the app's screens. On create it builds the AppUtils session and the Analytics
 * helper, and it passes FLAG_SECURE to MyApplication.setWindowFlags on create and on pause. On
 * each resume it walks the content view tree so that touching any view other than an EditText
 * hides the soft keyboard. Each overridden lifecycle step except onStart and onRestart runs inside
 * a try: an exception is logged through AppUtils.logError and shown through showServerError. Two
 * static helpers serve any caller: formatDate turns a five-character flag code into a localized
 * SimpleDateFormat pattern, and applyTextSize picks a dip font size from a width and a
 * ListItemType.
 */
package app.drarevel;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.DialogHandler;

import analytics.Analytics;
import analytics.CrashLogger;

import hk.org.ha.mshr.MyApplication;

import animation.AdvAnimationUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
	
    private HashMap touchListeners;
    
    /**
     * Keys for applyTextSize; each constant selects its own width thresholds and sizes there.
     */
    public static enum ListItemType {
        NoRecord,
        Text,
        Header,
        Item,
        Watermark,
        ApptDetailHeader,
        StaffClinicBookingDateEN,
        StaffClinicBookingDateCN,
        StaffClinicBookingHeader,
        BookingConfirmText,
        DetailTextSize,
        DetailTextSizeITA,
        activationAndSwdText,
        RadiologicalReportListSmailText,
        RadiologicalReportListSmailReportText,
        labItem,
        labHeader,
        dateItem
    };
	
    /**
     * Both fields are assigned in onCreate. If onCreate throws first, session stays null, so
     * session.saveCloseAppTime() in onPause throws, and that catch shows the error dialog.
     */
    protected AppUtils session;
    protected Analytics analytics;
    
    /**
     * Each of the five positions is read on its own. Position 0: '1' gives Common_Date and '2'
     * gives Common_Month_Year. Position 1: '1' puts a newline after the label. Position 2: '1'
     * adds a comma and Common_Weekday. Position 3: '1' puts a newline before the time. Position 4:
     * '1' adds a comma and Common_Time. Example: "10011" yields Common_Date, a space, a comma, a
     * newline, then Common_Time.
     */
    public static String formatDate(Context context,Date date, String format)
    {
    	String language = new LanguageSetting(context).getLanguage();
    	
    	//Set App Language
        // Change the system default language
        Resources res = context.getResources();
        // Change locale settings in the configuration
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Before any parsing, the shared Resources configuration and the JVM default Locale are
        // rewritten: "zh" maps to Locale.TAIWAN and anything else to Locale.US. This side effect
        // persists after the method returns, even when the code is rejected below.
        switch(language)
        {
        	case "en":
            default:
        		conf.locale = new Locale("en");
        		res.updateConfiguration(conf, dm);
	            // Set the Default locale to US locale
	            Locale.setDefault(Locale.US);
	            break;
            case "zh":
            	conf.locale = new Locale("zh");
        		res.updateConfiguration(conf, dm);
	            //Set the Default locale to traditional locale
	            Locale.setDefault(Locale.TAIWAN);
	            break;
        }
    	
        //Parse format
    	StringBuffer sb = new StringBuffer();
    	// A code of any other length returns an empty string; the substrings below need exactly
    	// five characters.
    	if (format.length() != 5)
    	{
    		return "";
    	}
    	
    	String sShowLabel = format.substring(0, 1);
    	String sDateMonthYear = format.substring(1, 2);
    	String sDateDay = format.substring(2, 3);
    	String sTimeHrsMinSec = format.substring(3, 4);
    	String sTimeHalfDay = format.substring(4, 5);
    	
    	boolean enableShowLabel = (sShowLabel.equals("1") || sShowLabel.equals("2"));
    	boolean enableBreakAfterDate = (sDateMonthYear.equals("1"));
    	boolean enableBreakAfterTime = (sTimeHrsMinSec.equals("1"));
    	boolean enableTime = sTimeHalfDay.equals("1");
    	
    	//Show label
    	if (enableShowLabel)
    	{
    		// Each setting value becomes part of a SimpleDateFormat pattern, so any letters meant
    		// as literal text must be quoted inside it.
    		sb.append((String)PreferenceStore.getSetting(2, "Common_Date", 4, context).getValue());
    		
    		if (sShowLabel.equals("2"))
    		{
    			// Label '2' discards the Common_Date text just appended and uses Common_Month_Year
    			// instead; it also suppresses both space separators below.
    			sb.setLength(0);
    			sb.append((String)PreferenceStore.getSetting(2, "Common_Month_Year", 4, context).getValue());
    		}
    	}
    	
    	//Weekday separator
    	if (sDateDay.equals("1"))
		{
    		// This comma sits before the weekday, which is appended only after the date break or
    		// space.
    		sb.append(",");
		}
    	
    	//Break after "DATE"
    	if (enableBreakAfterDate)
    	{
    		// With position 1 at '1', a newline follows the label. Otherwise a space follows,
    		// unless label '2' runs the parts together.
    		sb.append("\n");
    	}
    	else if (!sShowLabel.equals("2"))
    	{
    		sb.append(" ");
    	}
    	
    	//Weekday
    	if (sDateDay.equals("1"))
		{
			sb.append((String)PreferenceStore.getSetting(2, "Common_Weekday", 4, context).getValue());
		}
    	
    	//Time separator
    	if (enableTime)
		{
    		// The time comma is appended before the time break, so with positions 3 and 4 both '1'
    		// the comma ends the first line.
    		sb.append(",");
		}
    	
    	//Break after "TIME"
    	if (enableBreakAfterTime)
    	{
    		sb.append("\n");
    	}
    	else if (!sShowLabel.equals("2"))
    	{
    		sb.append(" ");
    	}
    	
    	if (enableTime)
    	{
    		sb.append((String)PreferenceStore.getSetting(2, "Common_Time", 4, context).getValue());
    	}
    	
    	// The pattern is formatted with the default Locale set above, so month and weekday names
    	// follow the app language. A malformed pattern makes this constructor throw
    	// IllegalArgumentException, which this method does not catch.
    	SimpleDateFormat dateFormat = new SimpleDateFormat(sb.toString());
    	
        return dateFormat.format(date);
    }
    
    /**
     * Builds a Location from the tagged class name, the ServerUnavailableMessage text and an error
     * string carrying code E90001, then shows it through DialogHandler. Every catch block in this
     * class routes here.
     */
    private void showServerError()
    {
    	String className = CrashLogger.getTag(getClass().getSimpleName());
    	
        String e = (String)PreferenceStore.getSetting( // get the server unavailable message
        		2, "ServerUnavailableMessage",
        		4, BaseActivity.this).getValue();
        
    	Location loc = new Location(className, "00100", e, "00101", "ErrorCde=E90001;ErrorMsg="+e);
    	
		DialogHandler alert = new DialogHandler(BaseActivity.this);
		alert.showErrorDialog(loc, "");
    }
    
    /**
     * Widths of 480 and above get the largest size for each type, and many types also split at
     * 240. Example: Item gives 15 dip at width 300 and 13 dip at width 200. All eighteen constants
     * have a case, so the default branch's 14 is never reached by them. Below 240, labItem and
     * RadiologicalReportListSmailReportText keep the initial 12, and a null type throws
     * NullPointerException at the switch.
     */
    public static void applyTextSize(TextView obj, 
    		int iWidth, ListItemType enumType)
	{
		float fontSize = 12.0f;
		switch (enumType)
		{
			case NoRecord:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 20.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 18.0f;
				}
				else
				{
					fontSize = 16.0f;
				}
				break;
			case Text:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 18.0f;
				}
				else
				{
					fontSize = 16.0f;
				}
				break;
			case Header:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 22.0f;
				}
				else
				{
					fontSize = 21.0f;
				}
				break;
			case Item:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 16.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 15.0f;
				}
				else
				{
					fontSize = 13.0f;
				}
				break;
			case Watermark:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 16.0f;
				}
				else
				{
					fontSize = 14.0f;
				}
				break;
			case ApptDetailHeader:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 20.0f;
				}
				else
				{
					fontSize = 18.0f;
				}
				break;
			case StaffClinicBookingDateEN:
				// The 25 is preset so the empty wide branch keeps it; widths 240 to 479 give 24
				// and widths below 240 give 23.
				fontSize = 25.0f;
				if (iWidth >= 640 || iWidth >= 480)
				{
					
				}
				else if (iWidth >= 240)
				{
					fontSize = 24.0f;
				}
				else
				{
					fontSize = 23.0f;
				}
				break;
			case StaffClinicBookingDateCN:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 20.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 18.0f;
				}
				else
				{
					fontSize = 17.0f;
				}
				break;
			case StaffClinicBookingHeader:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 22.0f;
				}
				else
				{
					fontSize = 19.0f;
				}
				break;
			case BookingConfirmText:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 20.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 19.0f;
				}
				else
				{
					fontSize = 18.0f;
				}
				break;
			case DetailTextSize:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 18.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 17.0f;
				}
				else
				{
					fontSize = 16.0f;
				}
				break;
			case DetailTextSizeITA:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 17.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 16.0f;
				}
				else
				{
					fontSize = 15.0f;
				}
				break;
			case activationAndSwdText:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 20.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 18.0f;
				}
				else
				{
					fontSize = 16.0f;
				}
				break;
			case RadiologicalReportListSmailText:
				// Any width from 240 upward gives 10; only widths below 240 give 9.
				if (iWidth >= 640 || iWidth >= 480 || iWidth >= 240)
				{
					fontSize = 10.0f;
				}
				else
				{
					fontSize = 9.0f;
				}
				break;
			case RadiologicalReportListSmailReportText:
				if (iWidth >= 640 || iWidth >= 480 || iWidth >= 240)
				{
					fontSize = 14.0f;
				}
				break;
			case labItem:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 15.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 14.0f;
				}
				break;
			case labHeader:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 21.0f;
				}
				else
				{
					fontSize = 20.0f;
				}
				break;
			case dateItem:
				if (iWidth >= 640 || iWidth >= 480)
				{
					fontSize = 15.0f;
				}
				else if (iWidth >= 240)
				{
					fontSize = 14.0f;
				}
				else
				{
					fontSize = 13.0f;
				}
				break;
			default:
				fontSize = 14.0f;
				break;
		}
		
		// COMPLEX_UNIT_DIP scales with screen density, so iWidth picks the step and density scales
		// the result.
		obj.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}
    
  //hide keyboard 
    public void hideSoftKeyboard(View v) 
    {
    	// Hides the keyboard for whichever window holds v; flags 0 sets no conditions on the hide.
    	InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(
                Context.INPUT_METHOD_SERVICE);
    	inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }  
	
    // Sends an event to Analytics
    public void submitRequest(String L1, String L2, String L3) {
    	// Any Exception from Analytics.logEvent is logged and shown as the server-unavailable
    	// dialog instead of reaching the caller.
    	try
    	{
    		Analytics.logEvent(L1, L2, L3);
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    	
    }
    
    // Override if necessary
    public String[] getDefaultParams() {
    	// Overrides must keep at least three entries, because TimeoutActivity.submitDefaults reads
    	// indexes 0 to 2.
    	return new String[] { "Default", "Default", "Default" };
    }

    // Reapply the new configuration to the resources
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try
    	{
	    	super.onConfigurationChanged(newConfig);
	    	// Pushes the new configuration into this activity's Resources; formatDate also
	    	// rewrites this same configuration.
	    	getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics()); 
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Runs before super.onCreate and outside the try, so it takes effect even if the setup
    	// below fails.
    	AdvAnimationUtil.setAutoToggleEnabled(true);
    	try
    	{
	    	super.onCreate(savedInstanceState);
	    	// The same flag call is repeated in onPause.
	    	MyApplication.setWindowFlags(this.getWindow(), LayoutParams.FLAG_SECURE);
	    	
	    	// session must exist before onPause and TimeoutActivity.onResume use it.
	    	session = new AppUtils(this);
	        analytics = new Analytics(this);
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    }
    
    @Override
    protected void onDestroy() {
    	try
    	{
	    	super.onDestroy();
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    }
    
    @Override
    protected void onPause() {
    	try
    	{
	    	super.onPause();
	    	// If this throws, the FLAG_SECURE call below is skipped, because both share one try.
	    	session.saveCloseAppTime();
	    	MyApplication.setWindowFlags(this.getWindow(), LayoutParams.FLAG_SECURE);
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    	
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }

    @Override
    protected void onResume() {
    	try
    	{
	    	super.onResume();
	    	
	    	// Rebuilt on each resume. The view tree is then rewired, replacing the touch listener
	    	// on every view that is not an EditText.
	    	touchListeners = new HashMap();
	    	setupUI(getWindow().getDecorView().findViewById(android.R.id.content));
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	try
    	{
	    	super.onStop();
    	} catch (RuntimeException e) {
    		AppUtils.logError(e.toString());
    		showServerError();
    	} catch (Exception e)
    	{
			AppUtils.logError(e.toString());
			showServerError();
		}
    }
    
    /**
     * Recurses depth-first, and ViewGroups themselves also get the listener. Returning false lets
     * the touch continue to the view's normal handling after the keyboard hides. Views added after
     * onResume get no listener until the next resume.
     */
    public void setupUI(View view)
    {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event){
                    hideSoftKeyboard(v);
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
}
