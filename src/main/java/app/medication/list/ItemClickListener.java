/*
 * Handles a tap on one order row of MedicationListAdapter. If the adapter's loading flag is clear,
 * it sets the flag and submits a request with the order's MOEOrderNo. It then stores that order as
 * the current selection and starts CheckAliveTask on the thread pool. Meanwhile it greys the row
 * and records its position. When the task calls back, the callback checks the network and login
 * state. It opens SecondPwdActivity, opens MyPrescriptionActivity, or shows an error dialog, then
 * clears the loading flag so the next tap is accepted.
 */
package app.medication.list;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import app.analytics.model.Location;
import app.callback.JsonCallback;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.dialogs.DialogHandler;
import app.drarevel.BaseActivity;
import app.task.CheckAliveTask;

import hk.org.ha.mshr.MyMedicationsActivity.MyPrescriptionActivity;
import hk.org.ha.mshr.SecondPwdActivity;

import org.json.JSONObject;

class ItemClickListener implements View.OnClickListener {
    final BaseActivity baseActivity;
    /**
     * Index into the adapter's item list, fixed when the row was bound; onClick reads the order at
     * this index each time.
     */
    final int position;
    final AppUtils appUtils;
    final MedicationListAdapter.MedicationViewHolder holder;
    final MedicationListAdapter adapter;

    ItemClickListener(final MedicationListAdapter adapter, final BaseActivity baseActivity, final int position, final AppUtils appUtils, final MedicationListAdapter.MedicationViewHolder holder) {
        super();
        this.adapter = adapter;
        this.baseActivity = baseActivity;
        this.position = position;
        this.appUtils = appUtils;
        this.holder = holder;
    }

    @Override
    public void onClick(final View view) {
        // Ignore taps while a previous selection is still being processed
        if (!MedicationListAdapter.isLoading(this.adapter)) {
            // Set before anything else starts, so a second tap arriving before the task's callback
            // clears the flag is dropped.
            MedicationListAdapter.setLoading(this.adapter, true);
            // The order number is sent as one key=value string, for example MOEOrderNo=12345.
            this.baseActivity.submitRequest("A1101", "00001", "MOEOrderNo=" + ((MedicationOrder) MedicationListAdapter.getItems(this.adapter).get(this.position)).getMoeOrderNo());
            MedicationStore.setSelection((MedicationOrder) MedicationListAdapter.getItems(this.adapter).get(this.position));
            new CheckAliveTask(MedicationListAdapter.getActivity(this.adapter), new JsonCallback() {
                @Override
                public void onResult(final JSONObject jsonObject) {
                    // Connectivity is checked only once the task has reported back, not at tap
                    // time.
                    if (ItemClickListener.this.appUtils.isNetworkConnected()) {
                        if (!ItemClickListener.this.appUtils.isLoggedIn(MedicationListAdapter.getContext(ItemClickListener.this.adapter))) {
                            // Not logged in: start SecondPwdActivity for a result with request
                            // code 200, tagging the intent with the MyPrescriptionActivity extra.
                            final Intent intent = new Intent(MedicationListAdapter.getContext(ItemClickListener.this.adapter), SecondPwdActivity.class);
                            intent.putExtra("MyPrescriptionActivity", "MyPrescriptionActivity");
                            ((Activity) MedicationListAdapter.getContext(ItemClickListener.this.adapter)).startActivityForResult(intent, 200);
                        } else {
                            final Intent prescriptionIntent = new Intent();
                            ActivityOptions.makeCustomAnimation(MedicationListAdapter.getContext(ItemClickListener.this.adapter), 2130772006, 2130772005);
                            prescriptionIntent.setClass(MedicationListAdapter.getContext(ItemClickListener.this.adapter), MyPrescriptionActivity.class);
                            MedicationListAdapter.getContext(ItemClickListener.this.adapter).startActivity(prescriptionIntent);
                        }
                    } else {
                        // Offline: the message text comes from PreferenceStore and is reused both
                        // as the dialog text and inside the ErrorMsg field.
                        final String s = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, MedicationListAdapter.getContext(ItemClickListener.this.adapter)).getValue();
                        new DialogHandler(MedicationListAdapter.getActivity(ItemClickListener.this.adapter)).showErrorDialog(new Location("A3001", "00003", s, "00004", "ErrorCde=E90001;ErrorMsg=" + s), "mSHRView");
                        ItemClickListener.this.adapter.notifyDataSetChanged();
                    }
                    // Runs after every branch above, so taps are re-enabled only once the task has
                    // called back.
                    MedicationListAdapter.setLoading(ItemClickListener.this.adapter, false);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            // The grey highlight is applied right away, before the task finishes; recording the
            // position lets bindItem repaint the same grey if this row is rebound.
            MedicationListAdapter.MedicationViewHolder.getListItem(this.holder).setBackgroundColor(Color.parseColor("#d4d4d4"));
            MedicationListAdapter.MedicationViewHolder.getContainer(this.holder).setBackgroundColor(Color.parseColor("#d4d4d4"));
            MedicationListAdapter.setHighlightedPosition(this.adapter, this.position);
        }
    }
}
