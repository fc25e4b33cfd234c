/*
 * Finishes the tap flow when CheckAliveTask reports back, choosing a path by the network and login
 * state read from AppUtils. When offline it shows an error dialog. When online but not logged in
 * it starts SecondPwdActivity and only records the selected index. When logged in it records the
 * index and opens the details dialog at once. In both online paths the index is the listener's
 * adapter position minus one.
 */
package app.medication.list;

import android.app.Activity;
import android.content.Intent;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.dialogs.DialogHandler;
import app.callback.JsonCallback;
import hk.org.ha.mshr.SecondPwdActivity;

import org.json.JSONObject;

class PasswordVerifyCallback implements JsonCallback {
    final ExpandClickListener expandListener;

    PasswordVerifyCallback(ExpandClickListener expandListener) {
        this.expandListener = expandListener;
    }

    @Override
    public void onResult(JSONObject jsonObject) {
        Intent intent;
        Object[] args;
        if (expandListener.appUtils.isNetworkConnected()) {
            if (!expandListener.appUtils.isLoggedIn(DispensingDetailsAdapter.getContext(expandListener.adapter))) {
                // The adapter's context is cast to Activity to start this for a result with
                // request code 200, so that context must be an Activity.
                intent = new Intent(DispensingDetailsAdapter.getContext(expandListener.adapter), SecondPwdActivity.class);
                intent.putExtra("MyMedicationsDetailsDialog", "MyMedicationsDetailsDialog");
                ((Activity) DispensingDetailsAdapter.getContext(expandListener.adapter)).startActivityForResult(intent, 200);
                expandListener.adapter.setSelectedIndex(expandListener.position - 1);
            } else {
                expandListener.adapter.setSelectedIndex(expandListener.position - 1);
                expandListener.adapter.showDrugDetailsDialog(expandListener.adapter.getSelectedIndex());
            }
        } else {
            String msg = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, DispensingDetailsAdapter.getContext(expandListener.adapter)).getValue();
            // The five strings are passed to Location in this order, and the message appears both
            // as display text and inside the error detail string.
            args = new Object[]{"A3001", "00003", msg, "00004", "ErrorCde=E90001;ErrorMsg=" + msg};
            new DialogHandler(DispensingDetailsAdapter.getActivity(expandListener.adapter)).showErrorDialog(new Location((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4]), "mSHRView");
        }
    }
}
