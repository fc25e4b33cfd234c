/*
 * Starts a phone call to a stored number from one of two clinic screens, first with ACTION_CALL
 * and, if no activity handles that, with ACTION_DIAL. hasTelephony reports whether the device's
 * phone type is anything other than none.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import hk.org.ha.mshr.StaffClinic.StaffClinicActivity;
import hk.org.ha.mshr.StaffClinic.StaffClinicDetailActivity;

public class PhoneCaller extends PhoneStateListener {

    Context context = null;
    StaffClinicActivity staffClinicActivity;
    StaffClinicDetailActivity staffClinicDetailActivity;
    TelephonyManager telephonyManager;
    String phoneNumber;

    public PhoneCaller(Context ctx) {
        this.context = ctx;
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void makeCall(){
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        try {
            // Uri.encode escapes spaces and characters such as '#' so the number survives inside
            // the tel: URI; for example, "12 34" becomes "tel:12%2034".
            callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
            // The list screen starts the intent when it is set; otherwise the detail screen does.
            if(staffClinicActivity != null) {
                staffClinicActivity.startActivity(callIntent);
            } else {
                staffClinicDetailActivity.startActivity(callIntent);
            }
        } catch (ActivityNotFoundException e){
            // No app handles ACTION_CALL; fall back to the dialer if one exists.
            callIntent.setAction(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
            try {
                if(staffClinicActivity != null) {
                    staffClinicActivity.startActivity(callIntent);
                } else {
                    staffClinicDetailActivity.startActivity(callIntent);
                }
            } catch (ActivityNotFoundException ignored) {
                // No app on this device can place or dial the call.
            }
        }
    }

    public boolean hasTelephony() {
        boolean devicesettings;
        if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ){
            devicesettings = false;  //No telephony service
        } else {
            devicesettings = true; //Telephony service
        }
        return devicesettings;
    }

    /**
     * This constructor sets the number and the detail screen, while the Context constructor sets
     * only the telephony manager.
     */
    public PhoneCaller(StaffClinicDetailActivity activity, String phoneNumber){
        this.staffClinicDetailActivity = activity;
        this.phoneNumber = phoneNumber;
        telephonyManager= (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

}
