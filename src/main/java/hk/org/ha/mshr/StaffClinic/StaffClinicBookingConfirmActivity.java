/*
 * Shows the result screen after a staff clinic booking attempt, using encrypted intent extras that
 * onCreate decrypts and then branches on by the isSuccess value ("Y", "N", "TimeOut" or "Error").
 * On success it builds an HTML message from a localized template, shows the booking time in a
 * colour picked from displayColor and, for amended bookings, fills in the dependent and clinic
 * names; the other branches show a warning icon and a timeout or error text. After the branch,
 * onCreate fills the toolbar, title, dependent label and department colours, then setupButtons
 * wires the navigation and appointment-action buttons, whose visibility depends on isSuccess,
 * fromActivity and isForDependentValue. Action buttons go through submitAction, which stores the
 * action in pendingArg so onActivityResult can run it again when request 200 returns RESULT_OK.
 * Back navigation is disabled, so the user leaves only through the buttons.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.Department;
import app.analytics.model.Location;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.core.AppUtils;
import app.core.LanguageSetting;

import app.dialogs.DialogHandler;

import app.drarevel.BaseActivity;
import app.drarevel.TimeoutActivity;

import app.model.AppointmentDetail;

import app.task.AppointmentListTask;

import appointment.AppointmentManager;

import data.HospitalDataStore;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StaffClinicBookingConfirmActivity extends TimeoutActivity {

    private Toolbar toolbar;
    /**
     * Outcome flag decrypted from the "isSuccess" extra; it picks the onCreate branch and, in
     * setupButtons, whether the full set of action buttons or the reduced set for "TimeOut" and
     * "Error" is shown.
     */
    private String isSuccess;
    /**
     * Decrypted name of the screen that opened this one; setupButtons compares it with
     * "StaffClinicBooking", "StaffClinicBookingActivity" and "MyAppointmentDetail2" to choose the
     * back button's label and target.
     */
    private String fromActivity;
    /**
     * Static, set in onCreate and read in setupButtons, so onCreate must run before setupButtons
     * for the text sizing to use the current screen density.
     */
    private static int densityDpi;
    private String language;
    /**
     * Reused in turn for several different views (both content areas, the dialog title, a button
     * label, the dependent label and the toolbar title), so after onCreate it points at whichever
     * view was assigned last.
     */
    TextView messageText;
    Context context;

    String confirmBookingDate, entry, resultCode, returnMessage;
    String colorHex, displayColor;
    String bigOpenTag, bigCloseTag;

    /**
     * Key for the clinic's display name; onCreate looks it up in PreferenceStore to set the dialog
     * title, so it starts as "" rather than null.
     */
    String clinicShortName = "";
    private AppointmentDetail appointmentDetail;


    AppUtils authHelper = AppUtils.getInstance(this);
    /**
     * Last action passed to submitAction; onActivityResult runs it again after a successful
     * second-password check.
     */
    private String pendingArg = "";
    /**
     * These values start as "" because only some branches of onCreate decrypt them, while later
     * code such as the dependent check and the department lookup reads them in every branch.
     */
    private String hospitalCodeValue = "";
    private String clinicCodeValue = "";
    private String apptSeqValue = "";
    private String isForDependentValue = "";
    private String dependentNameValue = "";


    /**
     * Left empty so the system back action does nothing; the user has to pick one of the screen's
     * buttons.
     */
    @Override
    public void onBackPressed(){

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Consuming KEYCODE_BACK here keeps the back key from reaching the default handling; every
        // other key goes to the superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) { //Override Back
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sch_confirm_booking_screen);

        context = getApplicationContext();
        densityDpi = getResources().getDisplayMetrics().densityDpi;

        Intent intent = getIntent();
        // With no extras nothing is decrypted, the toolbar is not set up and setupButtons is never
        // called, so only the bare layout is shown.
        if (intent != null && getIntent().getExtras() != null) {

            Bundle extras = getIntent().getExtras();
            CryptoHelper cryptoHelper = new CryptoHelper();

            // Every extra is NFKC-normalized before decryption; the "Error" branch below decrypts
            // errorMsg and errorMsgChi without this step.
            isSuccess = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("isSuccess"), Normalizer.Form.NFKC));
            fromActivity = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("fromActivity"), Normalizer.Form.NFKC));
            if(isSuccess.equals("Y")){
                entry = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Entry"), Normalizer.Form.NFKC));
                clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Clinic_Short_Name"), Normalizer.Form.NFKC));
                confirmBookingDate = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Confirm_Booking_date"), Normalizer.Form.NFKC));
                displayColor = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("displayColor"), Normalizer.Form.NFKC));
                hospitalCodeValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("hospitalCode"), Normalizer.Form.NFKC));
                clinicCodeValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("clinicCode"), Normalizer.Form.NFKC));
                apptSeqValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("apptSeq"), Normalizer.Form.NFKC));
                isForDependentValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("isForDependent"), Normalizer.Form.NFKC));
                dependentNameValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("dependentName"), Normalizer.Form.NFKC));

                // The parcelled appointment is read only here, yet the "AmenBooking" path below
                // calls methods on it, so that entry needs the extra to be present.
                appointmentDetail = intent.getParcelableExtra("AppointmentDetail");


                String messageDateTime = "";
                String messageStringContent = "";

                messageText = findViewById(R.id.pdf_content);

                language = new LanguageSetting(this).getLanguage();

                try {
                    // Booking date extras are expected as, for example, "20240115 09:30"; text
                    // that does not match throws ParseException and the date part of the message
                    // is left empty.
                    SimpleDateFormat fromBookingDateTime = new SimpleDateFormat("yyyyMMdd HH:mm");
                    // Both language cases set the same tags and use the same full date-time format
                    // setting; the difference in output comes from BaseActivity.formatDate and the
                    // localized settings.
                    switch (language) {
                        case "en": {
                            bigOpenTag = "<big>";
                            bigCloseTag = "</big>";
                            Date bookingDate = fromBookingDateTime.parse(confirmBookingDate);
                            new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_DateTime_Format", 4, this).getValue());
                            messageDateTime = BaseActivity.formatDate(context, bookingDate,
                                    (String) PreferenceStore.getSetting(2, "DateTime_Booking_Full_Format", 4, this).getValue());
                            break;
                        }
                        case "zh": {
                            bigOpenTag = "<big>";
                            bigCloseTag = "</big>";
                            Date bookingDate = fromBookingDateTime.parse(confirmBookingDate);
                            new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_DateTime_Format", 4, this).getValue());
                            messageDateTime = BaseActivity.formatDate(context, bookingDate,
                                    (String) PreferenceStore.getSetting(2, "DateTime_Booking_Full_Format", 4, this).getValue());
                            break;
                        }
                    }
                } catch (ParseException ex) {
                    AppUtils.logError(ex.toString());
                    messageDateTime = "";
                }
                String textToDisplay = "";

                // The entry value picks the template: "ConfirmBooking" uses the plain acceptance
                // text, and "AmenBooking" uses a text that also mentions cancelling, in a
                // dependent or non-dependent version; any other entry leaves textToDisplay empty.
                if(entry.equals("ConfirmBooking")){
                    textToDisplay = (String) PreferenceStore.getSetting(2, "AppointmentAccepted", 4, this).getValue();
                }else if(entry.equals("AmenBooking")){
                    if(isForDependentValue.equals("Y")){
                        textToDisplay = (String) PreferenceStore.getSetting(2, "AppointmentAcceptWithCancelDependentSingleBooking", 4, this).getValue();
                    }else{
                        textToDisplay = (String) PreferenceStore.getSetting(2, "AppointmentAcceptWithCancelSingleBooking", 4, this).getValue();
                    }
                }

                // Colours are hex digits without the leading '#', which the font tag below adds;
                // "orange" gives FFA000, while "green" and any unknown value both give 36A997.
                if(displayColor.equals("green")){
                    colorHex = "36A997";
                }else if(displayColor.equals("orange")){
                    colorHex = "FFA000";
                }else{
                    colorHex = "36A997";
                }
                // For a formatted date "15 Jan 2024\n09:30" on green this gives <font
                // color=#36A997><big>15 Jan 2024<br>09:30</big></font>, with newlines turned into
                // <br> so Html.fromHtml keeps the line break.
                String highlightStr = "<font color=#"+colorHex+">" + bigOpenTag + messageDateTime.replace("\n", "<br>") + bigCloseTag + "</font>";
                // Template line breaks in either CRLF or LF form become <br>, then only the first
                // "%@" placeholder gets the highlighted date; any later placeholders stay for the
                // amended-booking step.
                messageStringContent = textToDisplay.replace("\r\n", "<br>").replace("\n", "<br>").replaceFirst("%@", highlightStr);

                // Amended bookings fill the remaining placeholders in order: for a dependent, the
                // second "%@" becomes the bold dependent name and the third the clinic name;
                // otherwise the second "%@" is the clinic name.
                if(entry.equals("AmenBooking")){
                    // The clinic label is found in two steps: AppUtils maps the hospital and
                    // clinic codes to a key, and PreferenceStore turns that key into display text.
                    String shortClinicName = AppUtils.getInstance().getLocalizedText(appointmentDetail.getAppointment().getHospitalCd(), appointmentDetail.getAppointment().getClinicCode(), context);
                    String shortClinicNameDisplay = (String) PreferenceStore.getSetting(2, shortClinicName, 4, context).getValue();

                    if(isForDependentValue.equals("Y")){
                        messageStringContent = messageStringContent
                                .replaceFirst("%@", "<b>" + appointmentDetail.getAppointment().getDependentName() + "</b>")
                                .replaceFirst("%@", shortClinicNameDisplay);
                    }else{
                        messageStringContent = messageStringContent.replaceFirst("%@", shortClinicNameDisplay);
                    }
                }

                // Reads the density again into a local variable; the static field set earlier
                // holds the same value and is the one setupButtons uses.
                int densityDpi = getResources().getDisplayMetrics().densityDpi;
                BaseActivity.applyTextSize(messageText, densityDpi, BaseActivity.ListItemType.BookingConfirmText);
                messageText.setText(Html.fromHtml(messageStringContent), TextView.BufferType.SPANNABLE);

                // The second content area is hidden on success, timeout and error, and used only
                // in the "N" branch for the server's return message.
                messageText = findViewById(R.id.pdf_content1);
                messageText.setVisibility(View.GONE);



                // Reports the shown screen content, here the final HTML string, through
                // submitRequest; each outcome branch reports its own text the same way.
                submitRequest("A6004", "00000", "screendetail = " + messageStringContent);

            }else if(isSuccess.equals("N")){
                resultCode = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("resultCode"), Normalizer.Form.NFKC));
                returnMessage = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("returnMessage"), Normalizer.Form.NFKC));
                clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Clinic_Short_Name"), Normalizer.Form.NFKC));
                // Clearing the name keeps the dependent label hidden for this outcome, whatever
                // isForDependentValue holds.
                dependentNameValue = "";

                //Set image
                ((ImageView) findViewById(R.id.status_img)).setImageResource(R.drawable.alert_warning);

                // Set text
                messageText = findViewById(R.id.pdf_content1);
                // The return message is set as plain text, not HTML, in the second content area;
                // the first area keeps its layout content.
                messageText.setText(returnMessage);


                submitRequest("A6004", "00000", "screendetail = " + returnMessage);
            }else if(isSuccess.equals("TimeOut")){
                ((ImageView) findViewById(R.id.status_img)).setImageResource(R.drawable.alert_warning);

                clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Clinic_Short_Name"), Normalizer.Form.NFKC));
                dependentNameValue = "";

                // Only the success and timeout branches decrypt the hospital and clinic codes, so
                // only they feed real codes into the department lookup after the branches.
                hospitalCodeValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("hospitalCode"), Normalizer.Form.NFKC));
                clinicCodeValue = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("clinicCode"), Normalizer.Form.NFKC));


                // Set text
                messageText = findViewById(R.id.pdf_content);
                // The timeout text is read from PreferenceStore again for the report below, so the
                // screen and the report use the same setting key.
                messageText.setText((String) PreferenceStore.getSetting(2, "BookingTimeout", 4, this).getValue());

                messageText = findViewById(R.id.pdf_content1);
                messageText.setVisibility(View.GONE);


                submitRequest("A6004", "00000", "screendetail = " + (String) PreferenceStore.getSetting(2, "BookingTimeout", 4, this).getValue());
            }else if(isSuccess.equals("Error")){
                //Set image
                ((ImageView) findViewById(R.id.status_img)).setImageResource(R.drawable.alert_warning);

                clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(extras.getString("Clinic_Short_Name"), Normalizer.Form.NFKC));
                dependentNameValue = "";

                // Set text
                messageText = findViewById(R.id.pdf_content);

                language = new LanguageSetting(this).getLanguage();

                // The shown and reported error text comes from errorMsg for "en" and errorMsgChi
                // for "zh"; any other language leaves the first content area unchanged and reports
                // nothing.
                switch (language) {
                    case "en":
                        messageText.setText(cryptoHelper.decryptString(extras.getString("errorMsg")));
                        submitRequest("A6004", "00000", "screendetail = " + cryptoHelper.decryptString(extras.getString("errorMsg")));
                        break;
                    case "zh":
                        messageText.setText(cryptoHelper.decryptString(extras.getString("errorMsgChi")));
                        submitRequest("A6004", "00000", "screendetail = " + cryptoHelper.decryptString(extras.getString("errorMsgChi")));
                        break;
                }

                messageText = findViewById(R.id.pdf_content1);
                messageText.setVisibility(View.GONE);
            }

            // The toolbar must be set up here, before the department block below recolours it;
            // setupToolbar also assigns the toolbar field that block uses.
            setupToolbar();
            messageText = findViewById(R.id.dialog_title);
            messageText.setText((String) PreferenceStore.getSetting(2, clinicShortName, 4, this).getValue());

            messageText = findViewById(R.id.go_to_mshr_btn);
            messageText.setText((String) PreferenceStore.getSetting(2, "BackToHome", 4, this).getValue());

            messageText = findViewById(R.id.wording_Dependant);
            // The dependent label shows only for dependent bookings with a name that is not blank;
            // the "N", "TimeOut" and "Error" branches clear the name, so they always hide it.
            if (isForDependentValue.equals("Y") && !dependentNameValue.trim().isEmpty()) {
                messageText.setText(dependentNameValue);
                messageText.setVisibility(View.VISIBLE);
            } else {
                messageText.setVisibility(View.GONE);
            }
            // Apply the department's colour and name to the title bar
            Department department = HospitalDataStore.findServiceGroup(hospitalCodeValue, clinicCodeValue);
            if (department != null) {
                toolbar.setBackgroundColor(Color.parseColor("#" + department.getTitle()));
                TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
                toolbarTitle.setText((String) PreferenceStore.getSetting(2, department.getCode(), 4, this).getValue());
                TextView dialogTitle = findViewById(R.id.dialog_title);
                dialogTitle.setBackgroundColor(Color.parseColor("#" + department.getTitle()));
            }

            // Buttons are wired last because their visibility and handlers read isSuccess,
            // fromActivity and isForDependentValue, which are set above.
            setupButtons();
        }


    }


    /**
     * Sets the fixed booking title and the default green colour; onCreate may replace both
     * afterwards with the department's values.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        messageText = toolbar.findViewById(R.id.toolbar_title);
        messageText.setText((String) PreferenceStore.getSetting(2, "HAStaffClinicBooking", 4, this).getValue());

        new LanguageSetting(this).getLanguage();
        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.appointment_green_en));
        messageText.setTextColor(ContextCompat.getColor(context, R.color.white));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Static helper used by the click listeners; it only passes the action to submitAction on the
     * given activity.
     */
    static void triggerAction(StaffClinicBookingConfirmActivity activity, String attachmentType) {
        activity.submitAction(attachmentType);
    }

    /**
     * The action is stored before AppointmentManager gets it, together with the appointment's
     * hospital, clinic, sequence and dependent flag, so a later result of request 200 can run the
     * same action again.
     */
    private void submitAction(String action) {
        this.pendingArg = action;
        AppointmentManager.getInstance().handleAppointmentAction(action, StaffClinicBookingConfirmActivity.this, "StaffClinicBookingConfirmActivity", context, hospitalCodeValue, clinicCodeValue, apptSeqValue, isForDependentValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 200 is the code used when the back button starts SecondPwdActivity; on RESULT_OK
        // this runs the last stored action again, which is still "" if no action button has been
        // pressed.
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    submitAction(pendingArg);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Button labels and text sizes are set first, then one of three back-button setups is chosen;
     * "TimeOut" or "Error" with any fromActivity other than the three names checked here leaves
     * the back button with its layout text and no listener.
     */
    public void setupButtons() {
        Button backBtn = findViewById(R.id.back_to_aoa_btn);
        BaseActivity.applyTextSize(backBtn, densityDpi, BaseActivity.ListItemType.Text);
        Button mshrViewBtn = findViewById(R.id.go_to_mshr_btn);
        BaseActivity.applyTextSize(mshrViewBtn, densityDpi, BaseActivity.ListItemType.Text);
        Button calBtn = findViewById(R.id.add_cal_btn);
        calBtn.setText((String) PreferenceStore.getSetting(2, "AddToMyCalendar", 4, this).getValue());
        BaseActivity.applyTextSize(calBtn, densityDpi, BaseActivity.ListItemType.Text);
        Button shareBtn = findViewById(R.id.share_btn);
        shareBtn.setText((String) PreferenceStore.getSetting(2, "Share", 4, this).getValue());
        BaseActivity.applyTextSize(shareBtn, densityDpi, BaseActivity.ListItemType.Text);
        Button viewDetailsBtn = findViewById(R.id.view_appt_btn);
        viewDetailsBtn.setText((String) PreferenceStore.getSetting(2, "SendNotiAndViewDetails", 4, this).getValue());
        BaseActivity.applyTextSize(viewDetailsBtn, densityDpi, BaseActivity.ListItemType.Text);


        // After a timeout or error that came from a staff clinic booking screen, the calendar,
        // share and details buttons are hidden and the back button returns to
        // StaffClinicMasterActivity.
        if (isSuccess.equals("TimeOut") || isSuccess.equals("Error")) {
            if (fromActivity.equals("StaffClinicBooking") || fromActivity.equals("StaffClinicBookingActivity")) {
                calBtn.setVisibility(View.GONE);
                shareBtn.setVisibility(View.GONE);
                viewDetailsBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
                backBtn.setText((String) PreferenceStore.getSetting(2, "BackToStaffClinics", 4, this).getValue());
                backBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // submitRequest is sent before navigating away; the second code tells
                        // which back target was chosen (00002 here, 00001 for the appointment
                        // list, 00003 for the home view).
                        submitRequest("A6004", "00002", "");
                        //redirect
                        Intent intent = new Intent();
                        intent.setClass(StaffClinicBookingConfirmActivity.this, StaffClinicMasterActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else if (fromActivity.equals("MyAppointmentDetail2")) {
                backBtn.setText((String) PreferenceStore.getSetting(2, "ViewMyAppointments", 4, this).getValue());
                backBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        submitRequest("A6004", "00001", "");

                        // The appointment list is reached in three ways: with network and a login
                        // it loads through AppointmentListTask on the thread pool; with network
                        // and no login it opens SecondPwdActivity for request 200; without network
                        // it shows the connection-failed dialog.
                        if (authHelper.isNetworkConnected()) {
                            if (authHelper.isLoggedIn(getBaseContext())) {
                                new AppointmentListTask(StaffClinicBookingConfirmActivity.this, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                Intent intent = new Intent(StaffClinicBookingConfirmActivity.this, SecondPwdActivity.class);
                                intent.putExtra("mSHRView", "mSHRView");
                                startActivityForResult(intent, 200);
                            }
                        } else {
                            String returnMsg = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                            // The error text joins a fixed code with the localized message in the
                            // "ErrorCde=...;ErrorMsg=..." form that is passed to the dialog inside
                            // the Location.
                            String errorCode = "ErrorCde=E90001;ErrorMsg=" + returnMsg;
                            Location mErrLoc = new Location("A3001", "00003", returnMsg, "00004", errorCode);
                            new DialogHandler(StaffClinicBookingConfirmActivity.this).showErrorDialog(mErrLoc, "mSHRView");
                        }

                    }
                });
            }
        } else {
            // Success and "N" outcomes share this setup: the back button always leads to the
            // appointment list using the same three network and login paths as the
            // "MyAppointmentDetail2" case.
            backBtn.setText((String) PreferenceStore.getSetting(2, "ViewMyAppointments", 4, this).getValue());
            backBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    submitRequest("A6004", "00001", "");

                    if (authHelper.isNetworkConnected()) {
                        if (authHelper.isLoggedIn(getBaseContext())) {
                            new AppointmentListTask(StaffClinicBookingConfirmActivity.this, "mSHRView").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Intent intent = new Intent(StaffClinicBookingConfirmActivity.this, SecondPwdActivity.class);
                            intent.putExtra("mSHRView", "mSHRView");
                            startActivityForResult(intent, 200);
                        }
                    } else {
                        String returnMsg = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
                        String errorCode = "ErrorCde=E90001;ErrorMsg=" + returnMsg;
                        Location mErrLoc = new Location("A3001", "00003", returnMsg, "00004", errorCode);
                        new DialogHandler(StaffClinicBookingConfirmActivity.this).showErrorDialog(mErrLoc, "mSHRView");
                    }

                }
            });
        }

        // The home button finishes this screen after starting MSHRViewActivity, so this screen is
        // not kept for going back.
        mshrViewBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //redirect
                submitRequest("A6004", "00003", "");

                Intent intent = new Intent();
                intent.setClass(StaffClinicBookingConfirmActivity.this, MSHRViewActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The calendar, share and details buttons all go through triggerAction, so each choice is
        // stored in pendingArg before AppointmentManager handles it.
        calBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(StaffClinicBookingConfirmActivity.this, "AddCalendar");
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(StaffClinicBookingConfirmActivity.this, "Share");
            }
        });
        viewDetailsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerAction(StaffClinicBookingConfirmActivity.this, "ViewDetails");
            }
        });


        // This runs after the timeout and error hiding above, so for a dependent booking it shows
        // the share button again even when that branch hid it; for any other value, "" included,
        // the button is hidden.
        if (isForDependentValue.equals("Y")) {
            shareBtn.setVisibility(View.VISIBLE);
        } else {
            shareBtn.setVisibility(View.GONE);
        }
    }

}
