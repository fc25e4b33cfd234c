/*
 * Displays one appointment and turns it into an interactive detail screen. onCreate takes the
 * AppointmentDetail from the launching Intent or from saved state, then calls setLocale,
 * populateDetails, setupClickListeners and handleButtonClick, in that order, because each step
 * uses views or fields the previous one set. The appointment is formatted into the container
 * layout. Future appointments also get calendar and reminder controls, whose two BookingSlot rows
 * come from buildAlertItems and are edited in MyAppointmentsAlertSetup2, with results coming back
 * through onActivityResult. Cancelling runs CancelBookingTask, whose callback rebuilds the screen
 * as cancelled and blocks the back key through backEnabled. Saving to the calendar first checks
 * calendar permissions, and is retried from onRequestPermissionsResult once they are granted.
 */
package hk.org.ha.mshr.MyAppointment;

import app.listener.AlertSetupListener;

import app.adapters.ServiceCardAdapter;

import app.analytics.model.BookingSlot;
import app.analytics.model.Department;
import app.analytics.model.Location;

import app.appointment.CancelSurveyDialogFragment;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.core.AppUtils;
import app.core.LanguageSetting;

import app.dialogs.DialogHandler;

import app.drarevel.BaseActivity;

import app.model.AppointmentDetail;
import app.model.Booking;
import app.model.ParcelHelper;

import app.reminder.AppointmentReminderHelper;
import app.reminder.SessionGuardActivity;

import app.task.AppointmentListTask;
import app.task.CancelBookingTask;
import app.task.StartDependentBookingTask;

import calendar.CalendarEventWriter;

import data.HospitalDataStore;
import data.SurveyParser;

import app.callback.JsonCallback;

import analytics.Analytics;

import formatters.DetailFormatter;
import formatters.OpasFormatter;
import formatters.RisapFormatter;

import org.apache.http.message.BasicNameValuePair;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of an appointment and lets the user cancel, amend, share it or add it to the calendar.
 */
public class MyAppointmentDetail2 extends SessionGuardActivity implements AlertSetupListener {
    /**
     * The appointment shown and changed by this screen. Alert setup results replace its first or
     * second Booking, saveToCalendar sets its status to 1 and may zero both booking counts, and
     * onSaveInstanceState keeps it across recreation.
     */
    private AppointmentDetail appointment;
    /**
     * These are looked up in setupToolbar, so populateDetails, which calls setupToolbar, must run
     * before setupClickListeners attaches listeners to them.
     */
    Button cancelButton;
    Button amendButton;
    private String language;
    private LanguageSetting pref;
    private String userLanguage;
    /**
     * hospitalCode, clinicCode and apptSeq are copied from the appointment in setupClickListeners.
     * cancelAppointment and amendAppointment pass them to their booking tasks.
     */
    private String hospitalCode;
    private String clinicCode;
    private String apptSeq;
    /**
     * Found in populateDetails. These rows hold the cancel, amend, calendar and share controls
     * that setupClickListeners wires up.
     */
    LinearLayout cancelLayout,amendLayout,calendarLayout,shareLayout;
    private ImageView calendarIcon;
    /**
     * Set to this in onCreate, before anything reads it. amendAppointment uses it for the release
     * check and the Intent.
     */
    private Context context;
    List cancelRules;
    /**
     * Created in showSurvey after a successful cancel. A RESULT_OK for request code 201 resumes it
     * only if it exists.
     */
    CancelSurveyDialogFragment surveyDialog;
    // This is an arbitrary request code, and can be any value. (it will only be returned to you)
    private int alertRequestCode = 100;
    /**
     * Whether reminder alerts are switched on. It picks which item list setupAlertList loads,
     * enables or disables the adapter, makes saveToCalendar zero the booking counts when false,
     * and is kept across recreation under alertOpenKey.
     */
    private Boolean alertOpen = true;
    /**
     * Starts true and becomes false once the user opens alert setup in onAlertSelected.
     * setupAlertList passes it to buildAlertItems as withDefaults, and it is kept across
     * recreation.
     */
    private Boolean defaultPos = true;
    /**
     * Guards the cancel callback, which changes the screen only while this is true. It becomes
     * false after the first successful cancel, so a second success cannot add the status views and
     * buttons twice. Choosing No in the confirmation sets it back to true.
     */
    private Boolean cancelEnabled = true;
    /**
     * Set to false after a successful cancel. onBackPressed and onKeyDown then ignore the back
     * key, which leaves the added View My Appointments and Back To Home buttons as the way out.
     */
    private Boolean backEnabled   = true;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate for the two Boolean flags.
     */
    private final String alertOpenKey = "isAlertOpen";
    private final String defaultPosKey = "useDefaultPos";
    /**
     * Decrypted from Intent extras only when there is no saved state. After recreation both values
     * stay "", so the toolbar shows the back arrow and handleButtonClick does nothing.
     */
    private String fromActivity = "";
    private String buttonClick = "";

    /**
     * Swaps the normal button row for the added-to-calendar layout. The imgCalendarAdd icon, whose
     * click runs hideAddedToCalendar to swap back, appears only when the encrypted dependent id is
     * non-empty.
     */
    private void showAddedToCalendar() {
        RelativeLayout firstButtonLayout = (RelativeLayout) findViewById(R.id.calendarButtonNormal1);
        RelativeLayout secondButtonLayout = (RelativeLayout) findViewById(R.id.addedToCalendarLayout);

        ImageView imgCalendarAdd = (ImageView) findViewById(R.id.imgCalendarAdd);
        firstButtonLayout.setVisibility(View.GONE);
        secondButtonLayout.setVisibility(View.VISIBLE);
        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0){
            imgCalendarAdd.setVisibility(View.VISIBLE);
        }
        else{ 
            imgCalendarAdd.setVisibility(View.GONE);}
    }

    /**
     * Builds plain text from the appointment and the filled container with
     * CalendarEventWriter.buildEventText, then offers it to any app that accepts ACTION_SEND text
     * through a chooser.
     */
    private void shareAppointment(AppointmentDetail appointment) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        CalendarEventWriter cal = new CalendarEventWriter(this);
        String detailList = cal.buildEventText(appointment, container);
        CryptoHelper cryptoHelper = new CryptoHelper();
        detailList = cryptoHelper.encryptString(detailList);
        detailList = cryptoHelper.decryptString(detailList);
        sendIntent.putExtra(Intent.EXTRA_TEXT, detailList);
        startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Reverses showAddedToCalendar: the normal row becomes visible again and both the added layout
     * and its icon are hidden.
     */
    private void hideAddedToCalendar() {
        RelativeLayout firstButtonLayout  = (RelativeLayout) findViewById(R.id.calendarButtonNormal1);
        RelativeLayout secondButtonLayout = (RelativeLayout) findViewById(R.id.addedToCalendarLayout);
        ImageView imgCalendarAdd = (ImageView) findViewById(R.id.imgCalendarAdd);
        firstButtonLayout.setVisibility(View.VISIBLE);
        secondButtonLayout.setVisibility(View.GONE);
        imgCalendarAdd.setVisibility(View.GONE);
    }
    /**
     * With a network connection and a logged-in session, AppointmentListTask loads the view. With
     * a network but no session, SecondPwdActivity opens for request code 200; a RESULT_OK with
     * null data brings control back here from onActivityResult. Without a network, an error dialog
     * is shown from a Location built with the connection-failed message.
     */
    private void openMshrView(){
        // open view mshr page
        if (session.isNetworkConnected()) {
            if (session.isLoggedIn(getBaseContext())) {
                new AppointmentListTask(MyAppointmentDetail2.this, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Intent secondPwdActivity = new Intent(MyAppointmentDetail2.this, SecondPwdActivity.class);
                secondPwdActivity.putExtra("mSHRView", "mSHRView");
                startActivityForResult(secondPwdActivity, 200);
            }
        } else {
            String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
            Location location = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
            new DialogHandler(MyAppointmentDetail2.this).showErrorDialog(location, "mSHRView");
        }
    }
    
    /**
     * Walks the tree depth first. Each TextView whose text is empty after trimming is set GONE and
     * every other TextView VISIBLE, so views filled with only spaces disappear. Buttons are
     * TextViews and are treated the same way. Other leaf views are left as they are.
     */
    private void hideEmptyTextViews(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                hideEmptyTextViews((ViewGroup) child);
            }
            else if (child instanceof TextView){
                TextView tv = (TextView) child;
                if(String.valueOf(tv.getText()).trim().length() == 0){
                    tv.setVisibility(View.GONE);
                }else{
                    tv.setVisibility(View.VISIBLE);
                }                
            }
        }
    }

    /**
     * Returns exactly two BookingSlot items, FIRST at index 0 and SECOND at index 1. The switch
     * listener and onActivityResult read them by those positions. Option pairs come from
     * AppointmentReminderHelper: the name becomes the label, and the value, which must parse as an
     * integer, becomes the slot's number. When withDefaults is true both slots use option 0.
     */
    private List buildAlertItems(String appointmentTime, boolean withDefaults) {
        AppointmentReminderHelper helper = new AppointmentReminderHelper(this);
        helper.setAppointmentTime(appointmentTime);
        List aOpts = helper.getReminderOptions(Booking.BookingKind.FIRST);
        List bOpts = helper.getReminderOptions(Booking.BookingKind.SECOND);
        int aOptsIndex = 0;
        int bOptsIndex = 0;

        List<BookingSlot> items = new ArrayList<>();
        String firstAlertLabel = (String) PreferenceStore.getSetting(2, "FirstAlertTime", 4, this).getValue();
        String secondAlertLabel = (String) PreferenceStore.getSetting(2, "SecondAlertTime", 4, this).getValue();
        Booking firstBooking = appointment.getFirstBooking();
        Booking secondBooking = appointment.getSecondBooking();
        // A booking's count is used as its option index only when its list has more than one
        // option. Counts must then stay below the list size, or get throws
        // IndexOutOfBoundsException.
        if(!withDefaults) {
            if(aOpts.size() > 1){
                aOptsIndex =firstBooking.getCount();
            }
            if(bOpts.size() > 1){
                bOptsIndex =secondBooking.getCount();
            }
            // Avoid the same option being selected for both alerts
            if(aOptsIndex > 0 && bOptsIndex > 0 && ((BasicNameValuePair)aOpts.get(firstBooking.getCount())).getValue().equals(((BasicNameValuePair)bOpts.get(secondBooking.getCount())).getValue())){
                // If both saved choices have the same value, the second moves one option down and
                // the new index is written back to secondBooking. For example, with values [0, 60,
                // 1440] for both lists and counts 1 and 1, both hold 60, so the second index
                // becomes 2. With counts 2 and 2, 3 < 3 fails and the duplicate stays.
                if(bOptsIndex + 1 < bOpts.size()) {
                    bOptsIndex+=1;
                    secondBooking.setCount(bOptsIndex);
                }
            }

        }
        // build alerts
        items.add(new BookingSlot(firstBooking, firstAlertLabel, ((BasicNameValuePair) aOpts.get(aOptsIndex)).getName(), Integer.valueOf(((BasicNameValuePair)aOpts.get(aOptsIndex)).getValue())));
        items.add(new BookingSlot(secondBooking, secondAlertLabel, ((BasicNameValuePair) bOpts.get(bOptsIndex)).getName(), Integer.valueOf(((BasicNameValuePair)bOpts.get(bOptsIndex)).getValue())));
        
        return items;
    }

    /**
     * Chooses the formatter from the application code. "OPAS" and "RISAP" each fill the container
     * and return a summary string. Any other code leaves the container as it is and returns "". In
     * every case, empty TextViews in the container are hidden afterwards. populateDetails sends
     * the returned string to analytics.
     */
    private String buildDetailText(AppointmentDetail appointment) {
        DetailFormatter formatter;
        String ret = "";
        String system = appointment.getAppointment().getApplicationCode();
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        if (system.equals("OPAS")) {
            formatter = new OpasFormatter(this);
            formatter.setContainer(container);
            ret = formatter.format(appointment);
        }
        else if (system.equals("RISAP")) {
            formatter = new RisapFormatter(this);
            formatter.setContainer(container);
            ret = formatter.format(appointment);
        }
        this.hideEmptyTextViews((LinearLayout) findViewById(R.id.container));
        return ret;
    }

    /**
     * Runs only for future appointments. It sets the three labels from PreferenceStore and scales
     * them by screen density. setupAlertList must run here, because populateDetails later reads
     * the RecyclerView adapter this creates.
     */
    private void setupCalendarButtons() {
        TextView calendarButton = (Button) findViewById(R.id.addToCalendarButton);
        TextView preCalendarButton = (TextView) findViewById(R.id.viewAppt);
        TextView postCalendarButton = (TextView) findViewById(R.id.viewAptT);
        String calendarText = (String) PreferenceStore.getSetting(2, "ApptDtm_Add_Appt_to_Cal", 4, this).getValue();
        String viewAlertText = (String) PreferenceStore.getSetting(2, "ApptDtm_Alert_Label", 4, this).getValue();
        String addEventText = (String) PreferenceStore.getSetting(2, "Add_To_Calendar", 4, this).getValue();

        preCalendarButton.setText(calendarText);
        postCalendarButton.setText(viewAlertText);
        calendarButton.setText(addEventText);

        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int dpi = metrics.densityDpi;
        BaseActivity.applyTextSize(preCalendarButton, dpi, BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(postCalendarButton, dpi, BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(calendarButton, dpi, BaseActivity.ListItemType.Item);

        // initialize alert list
        setupAlertList();
    }

    /**
     * Replays an action the confirmation screen asked for, and only when the caller was
     * StaffClinicBookingConfirmActivity. It runs last in onCreate, so the appointment and views
     * are ready. Other buttonClick values do nothing.
     */
    private void handleButtonClick() {
        if (fromActivity.equals("StaffClinicBookingConfirmActivity")){
            switch (buttonClick) {
                case "Share":shareAppointment(appointment);
                    break;
                case "AddCalendar":showAddedToCalendar();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only "zh" gives the zh resource locale with Locale.TAIWAN as the JVM default. "en" and every
     * other value give en with Locale.US. The configuration change goes through
     * res.updateConfiguration on this activity's Resources.
     */
    private void setLocale() {
        language = new LanguageSetting(this).getLanguage();
        pref = new LanguageSetting(this);
        if (pref.isUserPrefEmpty()) {
            userLanguage = pref.getLocale();
        } else {
            userLanguage = pref.getUserPrefLanguage();
        }
        Resources res = getResources();

        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        switch (language) {
            case "en":
                conf.locale = new Locale("en");
                res.updateConfiguration(conf, dm);
                Locale.setDefault(Locale.US);
                break;
            case "zh":
                conf.locale = new Locale("zh");
                res.updateConfiguration(conf, dm);
                Locale.setDefault(Locale.TAIWAN);
                break;
            default:
                conf.locale = new Locale("en");
                res.updateConfiguration(conf, dm);
                Locale.setDefault(Locale.US);
        }
    }

    /**
     * Shows a close icon when launched from either staff clinic booking screen, and a back arrow
     * otherwise. It also looks up amendButton and cancelButton, which setupClickListeners needs
     * later.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (fromActivity.equals("StaffClinicBookingConfirmActivity")) {
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24px);
        }
        else if (fromActivity.equals("StaffClinicBookingActivity")){
            toolbar.setNavigationIcon(R.drawable.ic_close_white_24px);
        }else{
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        }

        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
        toolbarTitle.setText((String) PreferenceStore.getSetting(2, "AppointmentDetails", 4, this).getValue());
        toolbarTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.toolbar_background));

        amendButton = (Button)findViewById(R.id.amend);
        cancelButton = (Button)findViewById(R.id.cancel);
        
        
         // For the two staff clinic callers, navigation opens MSHRViewActivity before finishing.
         // For any other caller it only finishes.
         toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromActivity.equals("StaffClinicBookingConfirmActivity")) {
                    Analytics.logEvent("A5005", "00020", "");
                    Intent intent = new Intent();
                    intent.setClass(MyAppointmentDetail2.this, MSHRViewActivity.class);
                    startActivity(intent);                    
                }     
                if (fromActivity.equals("StaffClinicBookingActivity")) {
                    Analytics.logEvent("A5005", "00020", "");
                    Intent intent = new Intent();
                    intent.setClass(MyAppointmentDetail2.this, MSHRViewActivity.class);
                    startActivity(intent);                
                }                
         
                finish();
            }
        });
    }

    /**
     * Builds the analytics detail string: the formatter output plus ";ShowCalendar=Y" or
     * ";ShowCalendar=N". It also sets which controls show. An appointment counts as future when
     * its date in milliseconds is later than now.
     */
    private void populateDetails(AppointmentDetail appointment) {
        String screenType = "";
        setupToolbar();
        String detailList = "";
        detailList = detailList + buildDetailText(appointment);
        Date currentDate = new Date();
        RelativeLayout canCelAmendCalendarLayout = (RelativeLayout) findViewById(R.id.calendarButtonNormal1);
        RelativeLayout addedToCalendarLayout = (RelativeLayout) findViewById(R.id.addedToCalendarLayout);

        TextView tcancelButton = (TextView)findViewById(R.id.txtCancel);
        TextView tamendButton = (TextView)findViewById(R.id.txtAmend);
        TextView taddMyCalendarButton = (TextView)findViewById(R.id.txtCalendar);
        TextView tShareButton = (TextView)findViewById(R.id.txtShare);
        tcancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, this).getValue());
        tamendButton.setText((String) PreferenceStore.getSetting(2, "Amend", 4, this).getValue());
        taddMyCalendarButton.setText((String) PreferenceStore.getSetting(2, "AddToMyCalendar", 4, this).getValue());
        tShareButton.setText((String) PreferenceStore.getSetting(2, "Share", 4, this).getValue());

        tcancelButton.setTextColor(Color.rgb(201, 67, 16));
        tamendButton.setTextColor(Color.rgb(201, 67, 16));
        taddMyCalendarButton.setTextColor(Color.rgb(201, 67, 16));
        tShareButton.setTextColor(Color.rgb(201, 67, 16));
        cancelLayout =(LinearLayout)findViewById(R.id.cancelLayout);
        amendLayout =(LinearLayout)findViewById(R.id.amendLayout);
        calendarLayout =(LinearLayout)findViewById(R.id.calendarLayout);
        shareLayout =(LinearLayout)findViewById(R.id.shareLayout);

        calendarIcon = (ImageView) findViewById(R.id.imgCalendarAdd);
        // In the future branch, cancel shows only when the clinic's cancel return code is "1", and
        // amend only when the clinic is amendable. Their layouts go INVISIBLE rather than GONE, so
        // the row keeps its spacing.
        if (currentDate.getTime() < appointment.getAppointment().getApptDate().getTime()) {
            setupCalendarButtons();
            detailList += ";ShowCalendar=Y";
            Boolean isCancel = appointment.getClinic().getCanCancelReturnCode().equals("1");
            Boolean isAmendable = appointment.getClinic().isAmendable();

            if (!isCancel) {
                cancelButton.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.INVISIBLE);
            }

            if (!isAmendable) {
                amendLayout.setVisibility(View.INVISIBLE);
                amendButton.setVisibility(View.GONE);
            }
            // When at least one of amend or cancel is allowed, the toolbar title gets the
            // appointment-detail header text size.
            if (isAmendable || isCancel) {
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbarTitle);
                Resources res = getResources();
                DisplayMetrics metrics = res.getDisplayMetrics();
                int dpi = metrics.densityDpi;
                BaseActivity.applyTextSize(toolbarTitle, dpi, BaseActivity.ListItemType.ApptDetailHeader);
            }
            // Hide the booking buttons for a dependent's appointment
            if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0) {
                // A non-empty encrypted dependent id keeps the layout row with cancel, amend,
                // calendar and share, and hides the plain buttons. Otherwise the row is hidden and
                // the added-to-calendar layout with the alert list shows.
                canCelAmendCalendarLayout.setVisibility(View.VISIBLE);
                addedToCalendarLayout.setVisibility(View.GONE);
                amendButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
            else{
                canCelAmendCalendarLayout.setVisibility(View.GONE);
                addedToCalendarLayout.setVisibility(View.VISIBLE);
            }
            
            
        } else {
            // Past appointments show neither row and no buttons. setupCalendarButtons is not
            // called, so the RecyclerView has no adapter, which the null check below allows for.
            addedToCalendarLayout.setVisibility(View.GONE);
            canCelAmendCalendarLayout.setVisibility(View.GONE);
            amendButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            detailList += ";ShowCalendar=N";
        }
        // disable the calendar controls if the event was already added to the calendar
        if (appointment.getAppointment().getStatus() == 1) {
            // Status 1 is set by saveToCalendar and survives recreation inside the saved parcel,
            // so the calendar controls come back disabled.
            setEnabledRecursive(addedToCalendarLayout, false);
            RecyclerView listView = (RecyclerView) findViewById(R.id.alertBookingItems);
            ServiceCardAdapter alertAdapter = (ServiceCardAdapter) listView.getAdapter();
            if (alertAdapter != null) {
                alertAdapter.setEnabled(false);
            }
        }

        // The same choice is made in every handler that logs: a non-empty encrypted dependent id
        // logs under A5005, otherwise under A5002.
        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
            screenType = "A5005";
        }else{
            screenType = "A5002";
        }

        Analytics.logEvent(screenType, "00000", detailList);
    }

    /**
     * Sets enabled on the parent and then on every descendant, recursing into nested ViewGroups. A
     * whole row or list can be switched with one call.
     */
    private void setEnabledRecursive(ViewGroup parent, Boolean enabled) {
        parent.setEnabled(enabled);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setEnabledRecursive((ViewGroup) child, enabled);
            }
            else {
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Must run after populateDetails, because it uses the buttons, layouts and calendarIcon looked
     * up there. It also stores the three codes that later cancel and amend calls depend on.
     */
    private void setupClickListeners() {
        hospitalCode = appointment.getAppointment().getHospitalCd();
        clinicCode = appointment.getAppointment().getClinicCode();
        apptSeq = appointment.getAppointment().getApptSeq();

        amendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5002", "00014", "");
                amendAppointment();
            }
        });

        // Cancellation always asks for confirmation first. Yes runs cancelAppointment. No sets
        // cancelEnabled back to true so a later success can still update the screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5002", "00011", "");
                AlertDialog.Builder builder = new AlertDialog.Builder(MyAppointmentDetail2.this);

                builder.setTitle((String) PreferenceStore.getSetting(2, "CancelBooking", 4, MyAppointmentDetail2.this).getValue())
                        .setMessage((String) PreferenceStore.getSetting(2, "CancelBookingQuestion", 4, MyAppointmentDetail2.this).getValue())
                        .setPositiveButton((String) PreferenceStore.getSetting(2, "Yes", 4, MyAppointmentDetail2.this).getValue(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Analytics.logEvent("A5002", "00012", "");
                                cancelAppointment();

                            }
                        })
                        .setNegativeButton((String) PreferenceStore.getSetting(2, "No", 4, MyAppointmentDetail2.this).getValue(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Analytics.logEvent("A5002", "00013", "");
                                cancelEnabled = true;
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        
        
        // Same confirmation flow as the cancel button, logged under A5005, for the layout row
        // shown on dependent appointments.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5005", "00011", "");
                AlertDialog.Builder builder = new AlertDialog.Builder(MyAppointmentDetail2.this);

                builder.setTitle((String) PreferenceStore.getSetting(2, "CancelBooking", 4, MyAppointmentDetail2.this).getValue())
                        .setMessage((String) PreferenceStore.getSetting(2, "CancelBookingQuestion", 4, MyAppointmentDetail2.this).getValue())
                        .setPositiveButton((String) PreferenceStore.getSetting(2, "Yes", 4, MyAppointmentDetail2.this).getValue(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Analytics.logEvent("A5005", "00012", "");
                                cancelAppointment();

                            }
                        })
                        .setNegativeButton((String) PreferenceStore.getSetting(2, "No", 4, MyAppointmentDetail2.this).getValue(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Analytics.logEvent("A5005", "00013", "");
                                cancelEnabled = true;
                                dialog.dismiss();
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        amendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5005", "00014", "");
                amendAppointment();
            }
        });
        // This only swaps the visible rows. Writing the event happens in buildEvent and
        // saveToCalendar.
        calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5005", "00018", "");
                showAddedToCalendar();
            }
        });


        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logEvent("A5005", "00017", "");
                shareAppointment(appointment);
            }
        });
        
        
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent("A5005", "00019", "");
                hideAddedToCalendar();
            }
        });
    }

    /**
     * Creates a new adapter on each call and attaches it to the RecyclerView. onActivityResult
     * calls it again after an alert edit, and the new listeners replace the previous ones. It
     * returns the adapter so callers can read the slots.
     */
    private ServiceCardAdapter setupAlertList() {
        TextView calendarButton = (Button) findViewById(R.id.addToCalendarButton);
        final String appointmentTime = appointment.getAppointment().getApptDtm();
        // build a list of bookings
        List newBookings = buildAlertItems(appointmentTime, defaultPos);
        // The list built from defaultPos is replaced right below by one chosen by alertOpen.
        final ServiceCardAdapter adapter = new ServiceCardAdapter(this, newBookings, this);
        final RecyclerView listView = (RecyclerView) findViewById(R.id.alertBookingItems);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setHasFixedSize(true);
        listView.setAdapter(adapter);
        
        adapter.setEnabled(alertOpen);
        final RelativeLayout alertLayout = (RelativeLayout) findViewById(R.id.switchLayout2);
        // set up the alert switch
        final Switch alertSwitch = (Switch) findViewById(R.id.alertSwitch);
        alertSwitch.setChecked(alertOpen);

        // When alerts are on, the saved counts are used, and buildAlertItems may shift the second
        // count to avoid a duplicate. When off, both slots show option 0 and the list is disabled.
        if (alertOpen) {
            adapter.setItems(buildAlertItems(appointmentTime, false));
            adapter.notifyDataSetChanged();
            adapter.setEnabled(true);
        } else {
            adapter.setItems(buildAlertItems(appointmentTime, true));
            adapter.notifyDataSetChanged();
            adapter.setEnabled(false);
        }
        setEnabledRecursive(listView, alertOpen);

        // Each toggle rebuilds the two slots, stores the new state in alertOpen and logs the
        // transition with both slot labels, for example "From=Off;To=On;Default
        // 1st=<label>;Default 2nd=<label>".
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String screenType = "";
                String fromState = "On";
                String toState = "Off";
                if (isChecked) {

                    adapter.setItems(buildAlertItems(appointmentTime, false));
                    adapter.notifyDataSetChanged();
                    adapter.setEnabled(true);
                    fromState = "Off";
                    toState = "On";
                } else {
                    adapter.setItems(buildAlertItems(appointmentTime, true));
                    adapter.notifyDataSetChanged();
                    adapter.setEnabled(false);
                    fromState = "On";
                    toState = "Off";
                }
                alertOpen = isChecked;
                setEnabledRecursive(listView, isChecked);
                if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                    screenType = "A5005";
                }else{
                    screenType = "A5002";
                }

                Analytics.logEvent(screenType, "00003", "From="+fromState+";To="+toState+";Default 1st=" + ((BookingSlot) adapter.getItems().get(0)).getReminderLabel()+";Default 2nd=" + ((BookingSlot) adapter.getItems().get(1)).getReminderLabel());

            }
        });
        // The dialog switch is checked on every rebuild, so the alert layout and the
        // add-to-calendar button start enabled.
        final Switch dialogSwitch = (Switch) findViewById(R.id.dialogSwitch);
        dialogSwitch.setChecked(true);
        setEnabledRecursive(alertLayout, true);
        calendarButton.setEnabled(true);
        // The alert switch listener is registered by now. The switch already reflects alertOpen,
        // so this call keeps the saved choice and fires nothing. The setChecked call further up
        // ran before any listener existed, so it fired nothing either.
        alertSwitch.setChecked(alertOpen);

        // Turning this switch off disables the alert layout and the calendar button. It then
        // copies its state onto the alert switch, which fires that switch's listener when the
        // value changes, so alerts turn off too and both events are logged.
        dialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnabledRecursive(alertLayout, isChecked);
                calendarButton.setEnabled(isChecked);
                String fromState = "On";
                String toState = "Off";
                String screenType = "";
                if (isChecked) {
                    fromState = "Off";
                    toState = "On";
                } else {
                    fromState = "On";
                    toState = "Off";
                }
                alertSwitch.setChecked(isChecked);
                if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                    screenType = "A5005";
                }else{
                    screenType = "A5002";
                }
                Analytics.logEvent(screenType, "00002", "From="+fromState+";To="+toState);
            }
        });

        return adapter;
    }

    /**
     * Tags the survey with the booking. For example, sequence "123" at clinic "ABC" with no
     * dependent id gives "Apptseq:123;ClinicCode:ABC;IsDependent:N;".
     */
    private void showSurvey() {
        surveyDialog = new CancelSurveyDialogFragment();
        String isDependent= "N";
        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
            isDependent= "Y";
        }else{
            isDependent="N";
        }

        surveyDialog.setBookingId("Apptseq:"+appointment.getAppointment().getApptSeq()+";ClinicCode:"+appointment.getAppointment().getClinicCode()+";IsDependent:"+isDependent+";");
        surveyDialog.show(getSupportFragmentManager(), "surveyDialog");
    }

    /**
     * Called from buildEvent once both calendar permissions are held, or from
     * onRequestPermissionsResult after they are granted.
     */
    public void saveToCalendar() {
        String screenType = "";
        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
            screenType = "A5005";
        }else{
            screenType = "A5002";
        }
        Analytics.logEvent(screenType, "00006", "");

        // if user does not wish to set any alert, amend appointment details in Booking objects to zeros
        if (!alertOpen) {
            // Zeroed counts make the written event carry option 0 for both reminders. The change
            // is kept in the appointment and saved with it.
            Booking aBooking = appointment.getFirstBooking();
            aBooking.setCount(0);

            Booking bBooking = appointment.getSecondBooking();
            bBooking.setCount(0);

            appointment.setFirstBooking(aBooking);
            appointment.setSecondBooking(bBooking);
        }

        AppointmentDetail appointmentDetail = appointment;
        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        CalendarEventWriter cal = new CalendarEventWriter(this);
        // A result above zero counts as success and is passed to the success dialog. On any other
        // result nothing changes, so the user can try again.
        long result = cal.insertEvent(appointmentDetail, container);
        if(result > 0) {
            DialogHandler alert = new DialogHandler(this);
            alert.showAddSuccess(appointmentDetail, alertOpen, result);
            RelativeLayout addedToCalendarLayout = (RelativeLayout) findViewById(R.id.addedToCalendarLayout);
            this.setEnabledRecursive(addedToCalendarLayout, false);

            // mark the appointment as added to the calendar
            appointment.getAppointment().setStatus(1);

            // Records the appointment's record key in the application-wide itemList once the event
            // is written.
            MyApplication.itemList.add(appointmentDetail.getAppointment().getRecordKey());
        }
    }

    /**
     * Needs context from onCreate and the codes from setupClickListeners. If bookings are
     * released, it opens StaffClinicMasterActivity with the appointment and encrypted
     * "amendAppointment" and entry markers. Otherwise StartDependentBookingTask runs in the
     * background with the same action names and the dependent details.
     */
    public void amendAppointment(){
        String isDependent= "N";
        AppUtils.getInstance();
        if (AppUtils.isBookingReleased(context)) {
            CryptoHelper cryptoHelper = new CryptoHelper();
            Intent i = new Intent(context, StaffClinicMasterActivity.class);
            i.putExtra("AppointmentDetail", ParcelHelper.identity(appointment));
            i.putExtra("pressButton", cryptoHelper.encryptString("amendAppointment"));
            i.putExtra("Entry", cryptoHelper.encryptString("MyAppointmentDetail2"));

            startActivity(i);
        } else {
            if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                isDependent= "Y";
            }else{
                isDependent="N";
            }
            new StartDependentBookingTask(this, hospitalCode, clinicCode, apptSeq, appointment, "amendAppointment", "MyAppointmentDetail2", isDependent, appointment.getAppointment().getEncryptedDependentId().toString(),appointment.getAppointment().getDependentName().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Builds the callback first, then starts CancelBookingTask with it. The task's JSON result
     * reaches onResult, which changes the screen only when isSuccess is "Y" and cancelEnabled is
     * still true.
     */
    public void cancelAppointment(){
        String isDependent= "N";
        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
            isDependent= "Y";
        }else{
            isDependent="N";
        }
        JsonCallback cb = new JsonCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    if (result.getString("isSuccess").equals("Y")&& cancelEnabled) {
                        // disable back button
                        backEnabled = false;
                        // A cancelled appointment keeps its details but loses every action. The
                        // buttons and both rows are hidden and the alert label is cleared.
                        amendButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);

                        RelativeLayout addedToCalendarLayout = (RelativeLayout) findViewById(R.id.addedToCalendarLayout);
                        addedToCalendarLayout.setVisibility(View.GONE);

                        RelativeLayout canCelAmendCalendarLayout = (RelativeLayout) findViewById(R.id.calendarButtonNormal1);
                        canCelAmendCalendarLayout.setVisibility(View.GONE);

                        LinearLayout alertContainer = (LinearLayout) findViewById(R.id.container);
                        LinearLayout.LayoutParams alertContainerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        alertContainerLayout.setMargins(35, 20, 35, 15);

                        LinearLayout detailList = (LinearLayout) findViewById(R.id.container);
                        LinearLayout.LayoutParams alertTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        alertTextLayoutParams.setMargins(35, 0, 35, 0);


                        TextView existingLabel  = (TextView) findViewById(R.id.alertLabel);
                        existingLabel.setText("");
                        existingLabel.setLayoutParams(alertTextLayoutParams);


                        TextView cancelledText = new TextView(MyAppointmentDetail2.this);
                        String cancelledStatus = (String) PreferenceStore.getSetting(2, "AppointmentCancelled", 4, MyAppointmentDetail2.this).getValue();
                        cancelledText.setText(cancelledStatus);
                        cancelledText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_hkha));
                        cancelledText.setTextSize(16);
                        cancelledText.setLayoutParams(alertTextLayoutParams);
                        cancelledText.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_lightest));
                        detailList.addView(cancelledText);

                        TextView remarkText = new TextView(MyAppointmentDetail2.this);
                        String remarkStatus = (String) PreferenceStore.getSetting(2, "ApptCancelledRemark", 4, MyAppointmentDetail2.this).getValue();
                        remarkText.setText(remarkStatus);
                        remarkText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_hkha));
                        remarkText.setTextSize(16);
                        remarkText.setLayoutParams(alertTextLayoutParams);
                        remarkText.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_lightest));

                        Resources res = getResources();
                        DisplayMetrics metrics = res.getDisplayMetrics();
                        int dpi = metrics.densityDpi;


                        // create a new MyAppointmentsList button
                        Button viewApptButton = new Button(MyAppointmentDetail2.this);
                        // The View My Appointments button repeats the navigation in openMshrView
                        // and is added only when the encrypted dependent id is empty.
                        LinearLayout.LayoutParams viewApptButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        viewApptButton.setLayoutParams(viewApptButtonLayout);
                        viewApptButton.setBackgroundResource(R.drawable.rounded_button_blue_highlighted_dio);
                        viewApptButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_hkha));
                        viewApptButton.setText((String) PreferenceStore.getSetting(2, "ViewMyAppointments", 4, MyAppointmentDetail2.this).getValue());

                        viewApptButton.setLayoutParams(alertContainerLayout);
                        BaseActivity.applyTextSize(viewApptButton, dpi, BaseActivity.ListItemType.Item);

                        viewApptButton.setTransformationMethod(null);

                        viewApptButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String screenType = "";
                                if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                                    screenType = "A5005";
                                }else{
                                    screenType = "A5002";
                                }
                                Analytics.logEvent(screenType, "00015", "");
                                // open view mshr page
                                if (session.isNetworkConnected()) {
                                    if (session.isLoggedIn(getBaseContext())) {
                                        new AppointmentListTask(MyAppointmentDetail2.this, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    } else {
                                        Intent secondPwdActivity = new Intent(MyAppointmentDetail2.this, SecondPwdActivity.class);
                                        secondPwdActivity.putExtra("mSHRView", "mSHRView");
                                        startActivityForResult(secondPwdActivity, 200);
                                    }
                                } else {
                                    String errorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                                    Location location = new Location("A3001", "00003", errorMessage, "00004", "ErrorCde=E90001;ErrorMsg=" + errorMessage);
                                    new DialogHandler(MyAppointmentDetail2.this).showErrorDialog(location, "mSHRView");
                                }
                            }
                        });
                        if(appointment.getAppointment().getEncryptedDependentId().toString().length() == 0) {
                            detailList.addView(viewApptButton);
                        }
                        
                        // create a new back button
                        Button backHomeButton = new Button(MyAppointmentDetail2.this);
                        LinearLayout.LayoutParams backHomeButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        backHomeButton.setLayoutParams(backHomeButtonLayout);
                        backHomeButton.setBackgroundResource(R.drawable.rounded_button_blue_highlighted_dio);
                        backHomeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black_hkha));
                        backHomeButton.setText((String) PreferenceStore.getSetting(2, "BackToHome", 4, MyAppointmentDetail2.this).getValue());
                        backHomeButton.setLayoutParams(alertContainerLayout);

                        backHomeButton.setTransformationMethod(null);
                        BaseActivity.applyTextSize(backHomeButton, dpi, BaseActivity.ListItemType.Item);

                        backHomeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String screenType = "";
                                if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                                    screenType = "A5005";
                                }else{
                                    screenType = "A5002";
                                }
                                Analytics.logEvent(screenType, "00016", "");
                                Intent intent = new Intent();
                                intent.setClass(MyAppointmentDetail2.this, MSHRViewActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        detailList.addView(backHomeButton);
                        // Prevents any later success result from adding the status text and
                        // buttons a second time.
                        cancelEnabled=false;

                        String clinicCodeText = appointment.getAppointment().getClinicCode();
                        String hospitalCodeText = appointment.getAppointment().getHospitalCd();
                        // The cancel survey appears when no service group matches the hospital and
                        // clinic codes, or when the matched group's location is "CancelBook".
                        Department dept = HospitalDataStore.findServiceGroup(hospitalCodeText, clinicCodeText);
                        if (dept == null || dept.getLocation().equals("CancelBook")) {
                            showSurvey();
                        }


                    }

                } catch (JSONException e) {
                    // A result without "isSuccess" ends up here. Only the error is logged, and the
                    // screen keeps its controls apart from the toolbar change below.
                    AppUtils.logError(e.toString());
                }
                // Runs after every result, successful or not. The toolbar is reinstalled with the
                // up arrow hidden.
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        };
        // The result reaches the callback above. hospitalCode, clinicCode and apptSeq must be
        // already set by setupClickListeners.
        new CancelBookingTask(this, hospitalCode, clinicCode, apptSeq, "cancelAppointment", "MyAppointmentDetail2",isDependent,appointment.getAppointment().getEncryptedDependentId().toString(), cb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both READ_CALENDAR and WRITE_CALENDAR must be held before saving.
     */
    public void buildEvent(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            saveToCalendar();
        } else {
            // Below API 23 there is no runtime request, so only the refusal is logged. From API 23
            // the request uses code 200, and the answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT < 23) {
                if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                    Analytics.logEvent("A5005", "00009", "");
                }else{
                    Analytics.logEvent("A5002", "00009", "");
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 200);
            }
        }
    }

    /**
     * Reached when a reminder slot is chosen in the ServiceCardAdapter, which got this activity as
     * its listener. The booking is sent to MyAppointmentsAlertSetup2, and the edited copy comes
     * back with alertRequestCode through the last branch of onActivityResult.
     */
    @Override
    public void onAlertSelected(Booking booking) {
        Intent intent = new Intent(this, MyAppointmentsAlertSetup2.class);
        intent.putExtra("AlertSetup", ParcelHelper.identity(booking));
        // Once the user has opened alert setup, later list rebuilds stop treating the slots as
        // defaults.
        defaultPos = false;

        String showTimeCode = "";
        String screenType = "";
        if (booking.getKind() == Booking.BookingKind.FIRST) {
            showTimeCode = "00004";
            if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
                screenType = "A5005";
            }else{
                screenType = "A5002";
            }

            Analytics.logEvent(screenType, showTimeCode, "");
        } else if (booking.getKind() == Booking.BookingKind.SECOND) {
            showTimeCode = "00005";
            if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
               screenType = "A5005";
            }else{
                screenType = "A5002";
            }
            Analytics.logEvent(screenType, showTimeCode, "");

        }
        startActivityForResult(intent, alertRequestCode);    }

    @Override
    public void submitDefaults(String[] alerts) {
        String isDependent= "N";

        if(appointment.getAppointment().getEncryptedDependentId().toString().length() > 0 ){
            isDependent= "Y";
        }else{
            isDependent="N";
        }
        if(isDependent.equals("Y")) {
            Analytics.logEvent("A5005", "00001", "");
        }else{
            Analytics.logEvent("A5002", "00001", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 200 is the SecondPwdActivity result after re-verification. A decrypted
        // "pressButton" of "cancelAppointment" or "amendAppointment" repeats that action. Null
        // data means the user was opening the records view, so openMshrView runs again. Non-null
        // data without the extra does nothing.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                CryptoHelper cryptoHelper = new CryptoHelper();
                if (data != null) {
                    if (data.getExtras() != null && data.hasExtra("pressButton")) {
                        if (data.getStringExtra("pressButton") != null) {
                            String encryptedPressButton = data.getStringExtra("pressButton");
                            String pressButton = cryptoHelper.decryptString(encryptedPressButton);
                            switch (pressButton) {
                                case "cancelAppointment":
                                    cancelAppointment();
                                    break;
                                case "amendAppointment":
                                    amendAppointment();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    openMshrView();
                }
            }

        }
        else if (requestCode == 201) {
            // Code 201 resumes the cancel survey after verification, but only if showSurvey
            // created one.
            if (resultCode == Activity.RESULT_OK) {
                if (surveyDialog != null) {
                    surveyDialog.resumeAfterVerification();
                }
            }
        } else {

            // make sure the request was successful
            if (data != null && resultCode == RESULT_OK) {
                // Every other request code, including alertRequestCode, is treated as an alert
                // setup result. The returned booking replaces the first or second booking by its
                // kind, the list is rebuilt from it, and the label of the matching slot, index 0
                // or 1, is logged.
                Booking alertSetupData = (Booking) data.getParcelableExtra("AlertSetup");
                final Booking.BookingKind kind = alertSetupData.getKind();
                switch (kind) {
                    case FIRST:
                        appointment.setFirstBooking(alertSetupData);
                        break;
                    case SECOND:
                        appointment.setSecondBooking(alertSetupData);
                        break;
                }
                final ServiceCardAdapter adapter = setupAlertList();
                if(adapter != null) {
                    switch (kind) {
                        case FIRST:
                            Analytics.logEvent("A5003", "00002", "SelectedItem=" + ((BookingSlot) adapter.getItems().get(0)).getReminderLabel());
                            break;
                        case SECOND:
                            Analytics.logEvent("A5003", "00002", "SelectedItem=" + ((BookingSlot) adapter.getItems().get(1)).getReminderLabel());
                            break;
                    }
                }

           }
        }
    }
    @Override
    public void onBackPressed() {
         // After a successful cancel backEnabled is false, so the back press does nothing.
         if(backEnabled)finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appointment_detail);
        CryptoHelper cryptoHelper = new CryptoHelper();
        context = this;
        // Saved state brings back only the appointment and the two flags, and fromActivity and
        // buttonClick keep their "" defaults. A fresh launch instead normalizes both extras with
        // NFKC before decrypting them.
        if (savedInstanceState != null) {
            appointment = savedInstanceState.getParcelable("AppointmentDetail");
            alertOpen = (Boolean) savedInstanceState.getBoolean(alertOpenKey);
            defaultPos = (Boolean) savedInstanceState.getBoolean(defaultPosKey);
        } else {
            Intent intent = getIntent();
            appointment = (AppointmentDetail) intent.getParcelableExtra("AppointmentDetail");
            Bundle extras = getIntent().getExtras();
            fromActivity = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("fromActivity"), Normalizer.Form.NFKC));
            buttonClick = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("buttonClick"), Normalizer.Form.NFKC));
        }
        // The order matters. populateDetails finds the buttons and layouts, setupClickListeners
        // wires them up and stores the codes, and handleButtonClick can then act on a ready
        // screen.
        setLocale();
        populateDetails(appointment);
        setupClickListeners();
        handleButtonClick();

        cancelRules = SurveyParser.loadSurveyQuestions(context,"CancelBook");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. It finishes only while backEnabled is true. Every
        // other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
               if(backEnabled)finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the calendar request from buildEvent. An empty grantResults array, as when the
     * request is interrupted, does nothing. Otherwise every entry must be granted: [GRANTED,
     * DENIED] leaves allowed false, and no event is written.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 200:
                if (grantResults.length < 1) {
                    break;
                }
                boolean allowed = true;
                for (int result : grantResults) {
                    allowed = allowed && result == PackageManager.PERMISSION_GRANTED;
                }
                if (allowed == true) {
                    saveToCalendar();
                }
                break;
        }
    }

    /**
     * Keeps the parcel, which includes calendar status and booking counts, plus alertOpen and
     * defaultPos. These are exactly what onCreate restores.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("AppointmentDetail", appointment);
        outState.putBoolean(alertOpenKey, alertOpen);
        outState.putBoolean(defaultPosKey, defaultPos);
        super.onSaveInstanceState(outState);
    }
}
