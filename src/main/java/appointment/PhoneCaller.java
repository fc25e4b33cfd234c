/*
 * Places a phone call to a stored number from a StaffClinicMasterActivity. call first checks the
 * CALL_PHONE permission; if it is missing, call only requests it, so call must be repeated after
 * the user grants it. A direct call intent is tried first, falling back to the dialer, and
 * hasPhone reports whether the device has telephony.
 */
package appointment;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import hk.org.ha.mshr.StaffClinic.StaffClinicMasterActivity;

public class PhoneCaller extends PhoneStateListener {

    /**
     * Identifies this permission request when the activity receives the result.
     */
    int requestCode=1;

    StaffClinicMasterActivity activity;
    StaffClinicMasterActivity hostActivity;
    TelephonyManager telephonyManager;
    String phoneNumber;
    Context context;

    /**
     * Sets only context and the telephony manager, which is what hasPhone needs.
     */
    public PhoneCaller(Context c){
        context=c;
        telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void requestPermission(){

        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(activity,Manifest.permission.CALL_PHONE)){
            androidx.core.app.ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CALL_PHONE},requestCode);
        }else{
            androidx.core.app.ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CALL_PHONE},requestCode);
        }
    }


    public void call(){

        // The permission check and the request both go through activity, so it must be set.
        if ( androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            requestPermission();
            return;
        }


        Intent callIntent = new Intent(Intent.ACTION_CALL);
        try {
            // Uri.encode escapes characters such as spaces or '#' so the number survives in the
            // tel: URI.
            callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));

            if (hostActivity!=null){
                hostActivity.startActivity(callIntent);
            }else{
                activity.startActivity(callIntent);
            }

        }catch (ActivityNotFoundException e){
            // When nothing handles ACTION_CALL, the same intent is retried as ACTION_DIAL, which
            // opens the dialer without placing the call.
            callIntent.setAction(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + Uri.encode(phoneNumber)));
            // With no dialer either, the method returns silently.
            if (callIntent.resolveActivity(activity.getPackageManager()) == null){
                return;
            }

            if (hostActivity!=null){
                hostActivity.startActivity(callIntent);
            }else{
                activity.startActivity(callIntent);
            }
        }

    }

    public boolean hasPhone(){
        // PHONE_TYPE_NONE means no telephony radio, e.g. a Wi-Fi-only tablet.
        return (telephonyManager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE);

    }

    public PhoneCaller(StaffClinicMasterActivity c, String phoneNumber){
        activity=c;
        this.phoneNumber = phoneNumber;
        telephonyManager = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
