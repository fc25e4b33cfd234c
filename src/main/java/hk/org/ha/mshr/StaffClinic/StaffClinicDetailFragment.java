/*
 * Shows the detail screen for one clinic entry, built entirely in onCreateView from the fragment
 * arguments. Encrypted strings are NFKC-normalized and decrypted with CryptoHelper. Name, position
 * and department then pass through PreferenceStore lookups, while the phone number is shown
 * exactly as decrypted. A tappable number opens a bottom call dialog whose call button runs
 * PhoneCaller.call, and onRequestPermissionsResult repeats that call when request code 1 is
 * granted. The booking link hands the ClinicInfo to the DetailListener if one is set, otherwise to
 * the hosting StaffClinicMasterActivity. The fragment casts its host to that activity in several
 * places, so it must run inside it.
 */
package hk.org.ha.mshr.StaffClinic;

import appointment.PhoneCaller;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import hk.org.ha.mshr.R;
import app.analytics.model.ClinicInfo;
import app.drarevel.BaseActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.Normalizer;

public class StaffClinicDetailFragment extends Fragment {

    private TextView nameView;
    private  TextView positionView;
    private TextView departmentView;
    private TextView phoneView;
    private TextView bookOnlineView;
    TextView serviceNoteView;
    TextView remarkLinkView;
    RelativeLayout detailLayout;
    RelativeLayout phoneLayout;
    ClinicInfo staffItem;
    String name;
    String department;
    String position;
    String phone;
    private String isForDependent = "";
    private String encryptedDependentId = "";
    private String dependentName = "";
    PhoneCaller phoneCallHelper;
    String clinicShortName;
    /**
     * decryptStaffFields reads indexes 0 to 3 of this array into name, position, department and
     * phone, so it needs at least four entries.
     */
    String[] encryptedStaffItem;
    private String localizedName;
    final int mode = 1;
    /**
     * Created directly here and used only to send submitRequest event codes.
     */
    final BaseActivity logger = new BaseActivity();
    Context context;
    /**
     * A new dialog is assigned on every showCallDialog call. The button listeners dismiss
     * whichever instance the field holds at that moment.
     */
    Dialog callDialog;
    /**
     * Must be set before the view is created for onDetailShown to fire. Without it, booking falls
     * back to the activity's bookClinic.
     */
    private DetailListener listener;

    interface DetailListener {
        void onDetailShown(ClinicInfo staffItem);
        void onBookRequested(ClinicInfo item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sc_staff_clinic, container, false);
        context = getActivity();
        // Records that the detail screen was opened, before any argument is read.
        logger.submitRequest("A6002", "00000", "");

        ((StaffClinicMasterActivity) getActivity()).markDetailShown();

        nameView = (TextView) view.findViewById(R.id.staffclinic_staffshortname);
        departmentView = (TextView) view.findViewById(R.id.staffclinic_staffdepartment);
        positionView = (TextView) view.findViewById(R.id.staffclinic_staff_position);
        phoneView = (TextView) view.findViewById(R.id.staffclinic_staffphone);
        bookOnlineView = (TextView) view.findViewById(R.id.staffclinic_bookonline);
        serviceNoteView = (TextView) view.findViewById(R.id.staffclinic_remark);
        remarkLinkView =  (TextView) view.findViewById(R.id.staffclinic_remark_title);

        // Every string key read below must be present in the arguments, because
        // Normalizer.normalize throws NullPointerException on null input.
        CryptoHelper aesHelper = new CryptoHelper();
        Bundle extras = getArguments();
        encryptedStaffItem = extras.getStringArray("Encrypted_Staff_Item");
        clinicShortName = extras.getString("Clinic_Short_Name");
        clinicShortName = aesHelper.decryptString(Normalizer.normalize(clinicShortName, Normalizer.Form.NFKC));

        String isForDependentEnc = extras.getString("IsForDependent");
        isForDependent = aesHelper.decryptString(Normalizer.normalize(isForDependentEnc, Normalizer.Form.NFKC));

        String encryptedDependentIdEnc = extras.getString("EncryptedDependentID");
        encryptedDependentId = aesHelper.decryptString(Normalizer.normalize(encryptedDependentIdEnc, Normalizer.Form.NFKC));

        String dependentNameEnc = extras.getString("DependentName");
        dependentName = aesHelper.decryptString(Normalizer.normalize(dependentNameEnc, Normalizer.Form.NFKC));

        // The unencrypted ClinicInfo is the source for the remark, the link and booking requests.
        staffItem = (ClinicInfo) extras.getSerializable("StaffClinicItem");
        // Must run after context is assigned above, because decryptStaffFields uses it for the
        // localized name lookup.
        decryptStaffFields(encryptedStaffItem);

        phoneLayout = (RelativeLayout) view.findViewById(R.id.layout_phone);
        detailLayout = (RelativeLayout) view.findViewById(R.id.layout_appt_detail);

        nameView.setText((String)PreferenceStore.getSetting(2, name, 4, context).getValue());
        positionView.setText((String)PreferenceStore.getSetting(2, position, 4, context).getValue());
        departmentView.setText((String)PreferenceStore.getSetting(2, department, 4, context).getValue());
        // The phone is shown as decrypted, with no PreferenceStore lookup, so PhoneCaller below
        // receives the raw number.
        phoneView.setText(phone);
        bookOnlineView.setText((String) PreferenceStore.getSetting(2, "BookOnlineNow", 4, context).getValue());

        // A blank or missing number hides the whole phone row. PhoneCaller is still created, with
        // the empty text.
        if (phone == null || phone.trim().isEmpty()){
            phoneLayout.setVisibility(View.GONE);
        }
        // Built from the displayed text, so it dials the same number the user sees. hasPhone
        // decides whether the number becomes a link.
        phoneCallHelper =  new PhoneCaller((StaffClinicMasterActivity)getContext(), phoneView.getText().toString());
        if (phoneCallHelper.hasPhone()){
            phoneView.setTextColor(getResources().getColor(R.color.app_icon_color));
            phoneView.setClickable(true);
            phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs the tapped number before the confirmation dialog opens; the actual call
                    // is logged separately under 00003.
                    logger.submitRequest("A6002", "00002", "phoneNo="+phoneView.getText().toString());// 00002  -   on click listener of phone
                    showCallDialog();
                }
            });
        }else {
            phoneView.setTextColor(getResources().getColor(android.R.color.black));
            phoneView.setClickable(false);
        }


        bookOnlineView.setTextColor(getResources().getColor(R.color.app_icon_color));
        bookOnlineView.setClickable(true);
        bookOnlineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A registered listener takes precedence. Otherwise the activity books directly
                // with mode 1.
                if (listener != null) {
                    listener.onBookRequested(staffItem);
                } else {
                    ((StaffClinicMasterActivity) getActivity()).bookClinic(staffItem, getActivity(), 1);
                }
            }
        });

        ((StaffClinicMasterActivity)getActivity()).setStaffType("StaffClinicDetail");
        // The remark is looked up through PreferenceStore, and a blank result hides the remark
        // section instead of showing an empty box.
        String remark = (String) PreferenceStore.getSetting(2, staffItem.getRemark(), 4, context).getValue();
        if (remark.trim().isEmpty()){
            view.findViewById(R.id.layout_remark).setVisibility(View.GONE);
        }else{
            serviceNoteView.setText(remark);
        }

        // Declared final because the click listener below captures it and passes it to
        // StaffClinicDetailRemarkActivity as the "link" extra.
        final String link = (String) PreferenceStore.getSetting(2, staffItem.getLink(), 4, context).getValue();
        if (link.trim().isEmpty()){
            view.findViewById(R.id.layout_remark_title).setVisibility(View.GONE);
        }else{
            remarkLinkView.setText(link);
            remarkLinkView.setTextColor(getResources().getColor(R.color.app_icon_color));
            remarkLinkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logger.submitRequest("A6002", "00025", "");
                    Intent intent = new Intent(context, StaffClinicDetailRemarkActivity.class);
                    intent.putExtra("link", link);
                    startActivity(intent);
                }
            });
        }
        return view;
    }

    /**
     * Each entry is NFKC-normalized before decryption, in the same way as the other arguments.
     * localizedName is looked up from the decrypted name using context, so context must be
     * assigned first.
     */
    private void decryptStaffFields(String[] items) {
        CryptoHelper crypto = new CryptoHelper();
        name = crypto.decryptString(Normalizer.normalize(items[0], Normalizer.Form.NFKC));
        position = crypto.decryptString(Normalizer.normalize(items[1], Normalizer.Form.NFKC));
        department = crypto.decryptString(Normalizer.normalize(items[2], Normalizer.Form.NFKC));
        phone = crypto.decryptString(Normalizer.normalize(items[3], Normalizer.Form.NFKC));
        localizedName = (String) PreferenceStore.getSetting(2, name, 4, context).getValue();
    }

    /**
     * Builds a fresh dialog on each tap. Its title copies nameView, which already holds the
     * localized name.
     */
    private void showCallDialog() {
        View dialogView = this.getLayoutInflater().inflate(R.layout.sc_phone_call_dialog, null);
        callDialog = new Dialog(getContext());
        callDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callDialog.setContentView(dialogView);
        
        TextView dialogName = (TextView) dialogView.findViewById(R.id.phone_dialog_hospname);
        dialogName.setText(nameView.getText());
        Button callButton = (Button) dialogView.findViewById(R.id.btn_call);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        
        // The button text is the looked-up call label, a space, then the shown number; for
        // example, label L and number N produce "L N".
        callButton.setText(PreferenceStore.getSetting(2, "StaffClinicTableViewController_CallText", 4, context).getValue() + " " + phoneView.getText().toString());
        callButton.setTextColor(getResources().getColor(R.color.app_icon_color));
        cancelButton.setText((String)PreferenceStore.getSetting(2, "Cancel", 4, context).getValue());
        cancelButton.setTextColor(getResources().getColor(R.color.app_icon_color));
        
        // onClick listener for call button
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = phoneView.getText().toString();
                logger.submitRequest("A6002", "00003", "phoneNo="+phoneNumber);//00003  -   call
                // Dials first, then dismisses the dialog, whether or not the call could start
                // right away.
                phoneCallHelper.call();
                callDialog.dismiss();
            }
        });
        
        // onClick listener for cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.submitRequest("A6002", "00004", "");//00004  -   cancel
                callDialog.dismiss();
            }
        });

        // The dialog sits at the bottom, spans the display width, and is lifted by phoneView's
        // scroll offset plus 20 pixels (20 when the phone view is not scrolled). Assigning flags
        // replaces the previous flag set with just the dim-behind flag.
        Window dialogWindow = callDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.verticalWeight = 1f;
        lp.width = callDialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
        lp.y = phoneView.getScrollY()+20;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(lp);
        callDialog.getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        callDialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1 is handled, and only the first result is checked. A grant retries
        // the call that was waiting for permission.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted
                phoneCallHelper.call();
            }
        }
    }

    /**
     * Runs after onCreateView has filled every view, so the listener is told about a fully built
     * screen.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (listener != null) {
            listener.onDetailShown(staffItem);
        }
    }

    public void setListener(DetailListener listener) {
        this.listener = listener;
    }

  }
