/*
 * Shows one staff clinic's details from encrypted intent extras and offers calling and online
 * booking. onCreate NFKC-normalizes and decrypts the extras and rebuilds a ClinicInfo from an
 * encrypted serialized form. It then fills the views with text read from PreferenceStore, using
 * the decrypted values as keys. Tapping the phone number opens a call dialog at the bottom of the
 * screen. Tapping the booking label starts StaffClinicBookingTask at once when the session reports
 * a login; otherwise it opens SecondPwdActivity with request code 200 and starts the task in
 * onActivityResult.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.ClinicInfo;
import app.analytics.model.Location;
import app.analytics.model.SessionState;
import app.adapters.StaffClinicAdapter;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.IntentWrapper;
import app.core.LanguageSetting;
import app.core.PhoneCaller;
import app.dialogs.DialogHandler;
import app.drarevel.TimeoutActivity;
import app.task.StaffClinicBookingTask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.Normalizer;

public class StaffClinicDetailActivity extends TimeoutActivity
{
    /**
     * Application context, assigned in onCreate before setupToolbar because setupToolbar reads it;
     * used for PreferenceStore lookups and colors.
     */
    Context context;
    /**
     * Encrypted array from the "Encrypted_Staff_Item" extra, read by decryptArguments in the order
     * title key, role key, location key, phone number; forwarded unchanged to SecondPwdActivity.
     */
    String[] staffItem;
    MyApplication app;
    Activity activity;
    private Toolbar toolbar;
    private TextView roleView;
    private TextView locationView;
    private TextView titleView;
    private TextView phoneView;
    private TextView bookOnlineView;
    Dialog callDialog;
    PhoneCaller phoneCaller;
    RelativeLayout contentLayout;
    RelativeLayout footerLayout;

    /**
     * titleKey, roleKey and locationKey are decrypted PreferenceStore keys, not display text;
     * phoneNumber is decrypted text shown as it is.
     */
    String titleKey;
    String roleKey;
    String locationKey;
    String phoneNumber;

    /**
     * Value stored under titleKey; sent with the open and book events.
     */
    private String hospitalName;
    TextView toolbarTitle;
    /**
     * Rebuilt from the "StaffClinicItem" extra. It stays null when that extra is absent or fails
     * to deserialize, yet both booking paths read its clinic and hospital codes.
     */
    ClinicInfo clinicInfo;
    String language;
    String clinicShortName;
    /**
     * These three hold decrypted extras from onCreate and are passed through unchanged to each
     * StaffClinicBookingTask this screen starts; the empty defaults only hold before onCreate
     * assigns them.
     */
    private String isForDependent = "";
    private String encryptedDependentId = "";
    private String dependentName = "";

    /**
     * Must run after setContentView; populateViews and the listeners set up in onCreate rely on
     * these fields being non-null.
     */
    private void bindViews() {
        this.roleView = findViewById(R.id.staffDetailRole);
        this.locationView  = findViewById(R.id.staffDetailLocation);
        this.titleView = findViewById(R.id.staffDetailTitle);
        this.phoneView = findViewById(R.id.staffDetailPhone);
        this.bookOnlineView  = findViewById(R.id.bookOnlineLabel);
    }

    /**
     * Installs the toolbar as the action bar and hides the built-in title in favour of the custom
     * title view. The navigation icon serves as the back action. It reads this.context, so
     * onCreate assigns context before calling this.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.detailToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle = this.toolbar.findViewById(R.id.toolbarTitleText);

        String currentLanguage = new LanguageSetting(this).getLanguage();
        toolbarTitle.setText((String) PreferenceStore.getSetting(2, "ClinicDetails", 4, context).getValue());

        toolbar.setNavigationIcon(R.drawable.app_next);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sends the back event A6002/00001 before the activity closes.
                submitRequest("A6002", "00001", "");

                // An empty user id in SessionState picks the first branch; getUserId must not
                // return null here or length() throws. Either branch ends this activity with
                // finish().
                String userId = SessionState.getInstance().getUserId();
                int length = userId.length();
                if(length == 0)
                {
                    Intent i = new Intent();
                    i.setClass(StaffClinicDetailActivity.this, StaffClinicActivity.class);
                    finish();
                }

                else
                {
                    finish();
                }
            }
        });

        toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.ColorPrimary));
        toolbarTitle.setTextColor(ContextCompat.getColor(context, R.color.ColorBookoutWhite));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Each of the first four elements is NFKC-normalized and then passed to
     * CryptoHelper.decryptString, so the array needs at least four elements or indexing throws.
     * hospitalName is looked up with the decrypted title key, so it must come after titleKey is
     * set.
     */
    private void decryptArguments(String[] encryptedStaffItem) {

        CryptoHelper cryptoHelper = new CryptoHelper();

        titleKey = cryptoHelper.decryptString(Normalizer.normalize(encryptedStaffItem[0], Normalizer.Form.NFKC));
        roleKey = cryptoHelper.decryptString(Normalizer.normalize(encryptedStaffItem[1], Normalizer.Form.NFKC));
        locationKey = cryptoHelper.decryptString(Normalizer.normalize(encryptedStaffItem[2], Normalizer.Form.NFKC));
        phoneNumber = cryptoHelper.decryptString(Normalizer.normalize(encryptedStaffItem[3], Normalizer.Form.NFKC));
        hospitalName = (String) PreferenceStore.getSetting(2, titleKey, 4, this.context).getValue();

    }

    /**
     * Needs bindViews and decryptArguments to have run. The three label views show the
     * PreferenceStore values stored under the decrypted keys, while the phone view shows the
     * decrypted number directly.
     */
    private void populateViews() {

        String language = new LanguageSetting(this).getLanguage();
        titleView.setText((String) PreferenceStore.getSetting(2, titleKey, 4, this.context).getValue());
        roleView.setText((String) PreferenceStore.getSetting(2, roleKey, 4, this.context).getValue());
        locationView.setText((String) PreferenceStore.getSetting(2, locationKey, 4, this.context).getValue());

        phoneView.setText(phoneNumber);
        bookOnlineView.setText((String) PreferenceStore.getSetting(2, "BookOnlineNow", 4, context).getValue());

    }

    /**
     * Builds a new untitled Dialog on each call, reusing the shown title and phone text. Call
     * sends the number as an event, asks phoneCaller to place the call, then dismisses. Cancel
     * sends A6002/00004 and dismisses.
     */
    private void showCallDialog() {

        View dialogView = getLayoutInflater().inflate(R.layout.app_call_dialog, null);
        callDialog = new Dialog(this);
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(dialogView);


        TextView title = dialogView.findViewById(R.id.titleText);
        title.setText(titleView.getText());

        Button callButton = dialogView.findViewById(R.id.btnCall);
        Button cancelButton = dialogView.findViewById(R.id.btnCancel);

        // The label is the stored call text, a space, then the shown number; for example, stored
        // text T and number 12345678 give "T 12345678".
        callButton.setText(PreferenceStore.getSetting(2,"StaffClinicTableViewController_CallText", 4, context).getValue() +" "+ phoneView.getText().toString());
        callButton.setTextColor(getResources().getColor(R.color.link_blue));

        cancelButton.setText((String) PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());
        cancelButton.setTextColor(getResources().getColor(R.color.link_blue));

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String phoneNumber = phoneView.getText().toString();
                submitRequest("A6002", "00003", "phoneNo=" + phoneNumber);
                // phoneCaller was created in onCreate with this same phone text.
                phoneCaller.makeCall();

                callDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRequest("A6002", "00004", "");
                callDialog.dismiss();
            }
        });

        final Window window = callDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // With BOTTOM gravity, y is a pixel offset up from the bottom edge: the phone view's
        // scroll offset plus 20, which is 20 when the view is not scrolled.
        wlp.gravity = Gravity.BOTTOM;

        wlp.verticalWeight = 1f;
        // Width is taken from the default display so the dialog spans the whole screen.
        wlp.width = callDialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();

        wlp.y = phoneView.getScrollY() + 20;
        // Assigning flags replaces any flags already on the window with FLAG_DIM_BEHIND alone, so
        // the activity behind is dimmed.
        wlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(wlp);

        // Finally we add animation for the dialog
        window.getAttributes().windowAnimations = R.style.AppThemeDialogAnimation;

        callDialog.show();
    }
    /**
     * Java-serializes obj into bytes; obj and everything it references must be Serializable or
     * writeObject throws NotSerializableException. Used to pass ClinicInfo, then encrypted, to
     * SecondPwdActivity.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_staff_clinic_detail);

        this.app = (MyApplication) getApplication();
        LanguageSetting langSetting = new LanguageSetting(this);
        this.language = langSetting.getLanguage();
        this.activity = this;
        // Assigned before setupToolbar on the next line, which reads context for the title and
        // colors.
        this.context = getApplicationContext();
        setupToolbar();

        if (getIntent() != null) {
            CryptoHelper cryptoHelper = new CryptoHelper();
            // Each string extra below is NFKC-normalized and then decrypted. All four must be
            // present, because Normalizer.normalize throws on a null input.
            this.staffItem = getIntent().getStringArrayExtra("Encrypted_Staff_Item");
            String encryptedClinicShortName = getIntent().getExtras().getString("Clinic_Short_Name");
            this.clinicShortName = cryptoHelper.decryptString(Normalizer.normalize(encryptedClinicShortName, Normalizer.Form.NFKC));

            String encryptedIsForDependent = getIntent().getExtras().getString("IsForDependent");
            this.isForDependent = cryptoHelper.decryptString(Normalizer.normalize(encryptedIsForDependent, Normalizer.Form.NFKC));

            String encryptedDependentID = getIntent().getExtras().getString("EncryptedDependentID");
            this.encryptedDependentId = cryptoHelper.decryptString(Normalizer.normalize(encryptedDependentID, Normalizer.Form.NFKC));

            String encryptedDependentName = getIntent().getExtras().getString("DependentName");
            this.dependentName = cryptoHelper.decryptString(Normalizer.normalize(encryptedDependentName, Normalizer.Form.NFKC));
            try {
                // This extra carries an encrypted, Java-serialized ClinicInfo. decryptBytes gives
                // the raw bytes, and deserializeClinicInfo accepts only a ClinicInfo root. Read
                // and class errors, including InvalidClassException, are only logged, which leaves
                // clinicInfo null.
                if (getIntent().hasExtra("StaffClinicItem")) {
                    IntentWrapper intentWrapper = new IntentWrapper(getIntent());
                    intentWrapper.setWrappedIntent(getIntent());
                    Intent intent = intentWrapper.requireExtra("StaffClinicItem");
                    CharSequence encryptedObjectString = (CharSequence) intent.getExtras().get("StaffClinicItem");
                    byte[] encryptedByteArray = cryptoHelper.decryptBytes(Normalizer.normalize(encryptedObjectString, Normalizer.Form.NFKC));
                    this.clinicInfo =  deserializeClinicInfo(encryptedByteArray);
                }
            }catch (IOException e){
                AppUtils.logError(e.toString());
            }catch (ClassNotFoundException e){
                AppUtils.logError(e.toString());
            }
        }

        // Runs after the extras are read because staffItem comes from them; the hospitalName it
        // sets goes into the open event on the next call.
        decryptArguments(staffItem);



        super.submitRequest("A6002", "00000", "hospName=" + hospitalName);
        contentLayout = findViewById(R.id.staff_clinic_detail_content_layout);

        footerLayout = findViewById(R.id.layoutfooter);

        // Views are bound only after decryption, so populateViews has both the views and the
        // decrypted keys it needs.
        bindViews();

        populateViews();

        // Created with the displayed text, which populateViews just set to the decrypted
        // phoneNumber.
        phoneCaller = new PhoneCaller(this, phoneView.getText().toString());

        // Without telephony the number appears as plain black text and is not clickable, so the
        // call dialog cannot be opened.
        if(phoneCaller.hasTelephony()) {

            phoneView.setTextColor(getResources().getColor(R.color.link_blue));
            phoneView.setClickable(true);

            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String phoneNumber = phoneView.getText().toString();
                    submitRequest("A6002", "00002", "phoneNo=" + phoneNumber);
                    showCallDialog();

                }
            });
        }else{
            phoneView.setTextColor(getResources().getColor(android.R.color.black));

            phoneView.setClickable(false);
        }

        bookOnlineView.setTextColor(getResources().getColor(R.color.link_blue));
        bookOnlineView.setClickable(true);

        bookOnlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StaffClinicAdapter adapter = new StaffClinicAdapter("StaffClinic");

                submitRequest("A6002", "00005", "hospName=" + hospitalName);
                // Token and user id in SessionState are cleared on every booking tap, before the
                // network check, whichever branch follows.
                SessionState.getInstance().setToken("");
                SessionState.getInstance().setUserId("");

                // Online, the session's login state picks the path. Logged in starts the booking
                // task directly, passing true where the post-password call in onActivityResult
                // passes false. Otherwise SecondPwdActivity is started.
                if (session.isNetworkConnected()) {
                    final String pwd = String.valueOf(session.isLoggedIn(getBaseContext()));
                    boolean isUserloggedIn = session.isLoggedIn(getBaseContext());
                    if (isUserloggedIn) {
                        StaffClinicBookingTask bookingTask = new StaffClinicBookingTask(StaffClinicDetailActivity.this, clinicInfo.getClinicCode(), clinicInfo.getHospitalCode(), clinicInfo, "StaffClinicDetail", isForDependent, encryptedDependentId, dependentName, true,"");
                        // THREAD_POOL_EXECUTOR lets the task run in parallel rather than on
                        // AsyncTask's default serial executor.
                        bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        CryptoHelper cryptoHelper = new CryptoHelper();
                        Context ct = getBaseContext();
                        String pwdval = String.valueOf(session.isLoggedIn(ct));

                        // The extras needed to restore the booking state are re-encrypted for
                        // SecondPwdActivity: the codes and short name through encryptString,
                        // staffItem as received, and ClinicInfo serialized then passed through
                        // encryptBytes. If serialization throws, "StaffClinicItem" is left out and
                        // the error is only logged.
                        Intent i = new Intent(StaffClinicDetailActivity.this, SecondPwdActivity.class);
                        i.setClass(StaffClinicDetailActivity.this.context, SecondPwdActivity.class);
                        i.putExtra("StaffClinic", "StaffClinic");
                        i.putExtra("Clinic_Code", cryptoHelper.encryptString(clinicInfo.getClinicCode()));
                        i.putExtra("Hospital_Code", cryptoHelper.encryptString(clinicInfo.getHospitalCode()));
                        i.putExtra("Encrypted_Staff_Item", staffItem);
                        i.putExtra("Clinic_Short_Name", cryptoHelper.encryptString(clinicShortName));

                        try{
                            i.putExtra("StaffClinicItem", cryptoHelper.encryptBytes(serialize(clinicInfo)));
                        }catch (IOException e){
                            AppUtils.logError(e.toString());
                        }
                        i.putExtra("StaffClinicDetail", "StaffClinicDetail");
                        // Request code 200 is the one onActivityResult matches to start the
                        // booking once this step returns RESULT_OK.
                        StaffClinicDetailActivity.this.startActivityForResult(i, 200);
                    }
                } else {
                    // Offline: the stored connection-failed message M is built into a Location
                    // with the detail string "ErrorCde=E90001;ErrorMsg=M" and shown through
                    // DialogHandler.
                    String connectionErrorMessage = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();

                    Location location = new Location("A3001", "00003", connectionErrorMessage, "00004" ,"ErrorCde=E90001;ErrorMsg=" + connectionErrorMessage);

                    DialogHandler dialogHandler = new DialogHandler(StaffClinicDetailActivity.this);
                    dialogHandler.showErrorDialog(location, "StaffClinic");
                }
            }});
    }

    /**
     * Ignores the eventInfo it receives and sends the same back event as the toolbar navigation,
     * A6002/00001, then finishes by the same user-id check.
     */
    @Override
    public void submitDefaults(String[] eventInfo) {

        String [] eventInfoDefault = new String[] {"A6002", "00001", ""};
        super.submitDefaults(eventInfoDefault);
        String userId = SessionState.getInstance().getUserId();
        int length = userId.length();
        if(length == 0)
        {
            Intent i = new Intent();
            i.setClass(StaffClinicDetailActivity.this, StaffClinicActivity.class);
            finish();
        }

        else
        {
            finish();
        }
    }

    /**
     * Reads back one object from bytes written by serialize; unlike deserializeClinicInfo it
     * places no limit on the class read.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    /**
     * resolveClass runs for each class descriptor in stream order, and the first one resolved is
     * the root object's class, so the flag limits the check to that one. A root that is not
     * ClinicInfo or a subclass raises InvalidClassException before any instance is created.
     * Classes resolved after it, such as field types, pass unchecked.
     */
    private static ClinicInfo deserializeClinicInfo(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data)) {
            private boolean rootResolved = false;

            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> cl = super.resolveClass(desc);
                if (!rootResolved) {
                    rootResolved = true;
                    if (!ClinicInfo.class.isAssignableFrom(cl)) {
                        throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                    }
                }
                return cl;
            }
        };
        return (ClinicInfo) is.readObject();
    }

    /**
     * Only request 200 with RESULT_OK starts the booking; any other result leaves the screen as it
     * is. The task uses the clinicInfo rebuilt in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the second password screen: book now
        if (requestCode == 200 && resultCode == RESULT_OK) {

            Intent i = new Intent();
            StaffClinicBookingTask bookingTask = new StaffClinicBookingTask(StaffClinicDetailActivity.this, clinicInfo.getClinicCode(), clinicInfo.getHospitalCode(), clinicInfo,"StaffClinicDetail",isForDependent,encryptedDependentId,dependentName,false,"");
            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }
}
