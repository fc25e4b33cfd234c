/*
 * Handles a tap on a record row. It logs the tap with the record's title, then runs CheckAliveTask
 * and leaves the rest to PasswordVerifyCallback, which reads this listener's adapter, position and
 * appUtils fields.
 */
package app.medication.list;

import android.os.AsyncTask;
import android.view.View;

import app.core.AppUtils;
import app.drarevel.BaseActivity;
import app.task.CheckAliveTask;

/**
 * Reveals medication details when an item is tapped.
 */
class ExpandClickListener implements View.OnClickListener {
    final DispensingDetailsAdapter adapter;
    final BaseActivity baseActivity;
    final int position;
    final AppUtils appUtils;

    ExpandClickListener(DispensingDetailsAdapter adapter, BaseActivity baseActivity, int position, AppUtils appUtils) {
        this.adapter = adapter;
        this.baseActivity = baseActivity;
        this.position = position;
        this.appUtils = appUtils;
    }

    @Override
    public void onClick(View v) {
        // position is the adapter position, so subtracting one gives the record index, and
        // position 1 reads title 0.
        baseActivity.submitRequest("A1104", "00001", "drugName=" + DispensingDetailsAdapter.getDataHolder(adapter).getTitles().get(position - 1).toString());
        CheckAliveTask task = new CheckAliveTask(DispensingDetailsAdapter.getActivity(adapter), new PasswordVerifyCallback(this));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
