/*
 * Shows settings entries as rows and handles taps inside the view holder. A tap moves the
 * adapter-wide selectedIndex, rebinds the old and new rows and logs an analytics event. It then
 * dispatches on the item's numeric id to one of several actions: fetch notifications, open a
 * settings screen, log out or log in, or open a configured web link. FeatureFlags is switched off
 * on each tap and back on only for the preferences entry. The logout entry needs network access;
 * without it an error dialog appears.
 */
package app.adapters;

import model.SettingItem;

import app.analytics.model.FeatureFlags;
import app.analytics.model.Location;
import app.core.AppUtils;
import app.task.MyNotificationTask;
import app.dialogs.DialogHandler;
import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import analytics.Analytics;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.Setting.AboutmSHRActivity;
import hk.org.ha.mshr.Setting.ContactUsActivity;
import hk.org.ha.mshr.Setting.FAQ_Activity;
import hk.org.ha.mshr.Setting.HowToUseActivity;
import hk.org.ha.mshr.Setting.MyFeedBackActivity;
import hk.org.ha.mshr.Setting.MyPreferenceActivity;
import hk.org.ha.mshr.Setting.SettingsActivity;
import hk.org.ha.mshr.Setting.TermOfServiceActivity;

import java.util.List;

import org.json.JSONObject;

import app.callback.JsonCallback;

public class SettingsListAdapter extends RecyclerView.Adapter {

    List items;
    int layoutId;
    SettingsActivity activity;
    AppUtils connectivity;
    MyApplication app;
    /**
     * -1 means no row has been tapped yet.
     */
    private int selectedIndex = -1;

    public SettingsListAdapter(SettingsActivity activity, List items, int layoutId){
        this.activity = activity;
        this.items = items;
        this.layoutId = layoutId;
        this.connectivity = AppUtils.getInstance(activity);
        this.app = (MyApplication)activity.getApplication();
    }

    public class SettingsViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        TextView labelView;
        ImageView iconView;
        SettingsActivity activity;
        private SparseBooleanArray checkedStates = new SparseBooleanArray();

        public SettingsViewHolder(View view, SettingsActivity activity){
            super(view);
            labelView = (TextView)view.findViewById(R.id.settings_category_label);
            iconView = (ImageView) view.findViewById(R.id.settings_category_icon);
            view.setOnClickListener(this);
            this.activity = activity;
        }

        /**
         * Runs MyNotificationTask on the thread pool. On a result it marks notifications read by
         * writing "hasUnreadNoti" = "N" and refreshes the toolbar arrow when the application has a
         * registered view activity. It then clears the activity's message and hands the JSON to
         * handleNotificationList.
         */
        private void loadUserInfo(){
            MyNotificationTask notificationTask = new MyNotificationTask(this.activity, this.activity, new JsonCallback() {
                @Override
                public void onResult(JSONObject json) {
                    json.toString();
                    PreferenceStore.writeSetting(1, new PreferenceEntry(false, "hasUnreadNoti", "N"), 2, activity);
                    if(SettingsListAdapter.this.app.getMshrViewActivity() != null){
                        SettingsListAdapter.this.app.getMshrViewActivity().updateToolbarArrow();
                    }
                    activity.showMessage("");
                    if(activity instanceof SettingsActivity){
                        activity.handleNotificationList(json, activity);
                    }
                }
            });
            notificationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        private void openWebLink(){
            // The target URL comes from the "CompatibleActionLink" setting. ACTION_VIEW lets
            // whichever installed app handles that URL open it.
            String url = (String) PreferenceStore.getSetting(2, "CompatibleActionLink", 2, activity).getValue();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
        }

        /**
         * Offline path for the logout entry. It uses event code A4001 and the "Setting" screen tag
         * for the dialog.
         */
        private void showConnectionError(){
            String customError = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, activity).getValue();
            Location errorLocation = new Location("A4001", "00100", customError, "00101", "ErrorCde=E90001;ErrorMsg=" + customError);
            DialogHandler dialogHandler = new DialogHandler(activity);
            dialogHandler.showErrorDialog(errorLocation, "Setting");
        }

        /**
         * Both branches log A4008 with the row's label. When logged in, a localized confirmation
         * dialog is shown. Otherwise the settings activity is registered on the application and
         * SecondPwdActivity is started for a result with request code 1000, which comes back to
         * that settings activity.
         */
        private void confirmLogout(){
            if(SettingsListAdapter.this.connectivity.isLoggedIn(activity)) {
                Analytics.logEvent("A4008", "00000", "CurrentDisplay="+labelView.getText().toString());
                String logoutMessage = (String) PreferenceStore.getSetting(2, "ConfirmToLogout", 4, activity).getValue();
                String logout = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_Logout_Name", 4, activity).getValue();
                String cancel = (String) PreferenceStore.getSetting(2, "Cancel", 4, activity).getValue();
                String confirm = (String) PreferenceStore.getSetting(2, "Confirm", 4, activity).getValue();
                Location confirmLocation = new Location("A4008", "00001", logoutMessage, "00002", "");
                DialogHandler dialogHandler = new DialogHandler(activity);
                dialogHandler.showConfirmDialog(confirmLocation, logout, logoutMessage, cancel, confirm,activity);
            }else{
                Analytics.logEvent("A4008", "00000", "CurrentDisplay="+labelView.getText().toString());
                app.setSettingsActivity(activity);
                Intent intent = new Intent(activity, SecondPwdActivity.class);
                intent.putExtra("Setting", "Setting");
                activity.startActivityForResult(intent, 1000);
            }
        }

        @Override
        public void onClick(View view) {
            // The previous row is rebound before the index changes and the new row after, so both
            // redraw. On the first tap the previous index is -1.
            notifyItemChanged(selectedIndex);
            selectedIndex=getAdapterPosition();
            notifyItemChanged(selectedIndex);
            // Switched off for every tap; only id 1 switches it back on before opening the
            // preferences screen.
            FeatureFlags.setEnabled(false);
            Analytics.logEvent("A4001", "00002", "func="+labelView.getText().toString());
            // Dispatch uses the item's own id, not its position, so reordering the list does not
            // change actions. Ids outside 0 to 9 only log and select.
            switch(((SettingItem) items.get(selectedIndex)).getId()){
                case 0:
                    loadUserInfo();
                    break;
                case 1:
                    FeatureFlags.setEnabled(true);
                    view.getContext().startActivity(new Intent(view.getContext(), MyPreferenceActivity.class));
                    break;
                case 2:
                    view.getContext().startActivity(new Intent(view.getContext(), AboutmSHRActivity.class));
                    break;
                case 3:
                    view.getContext().startActivity(new Intent(view.getContext(), HowToUseActivity.class));
                    break;
                case 4:
                    view.getContext().startActivity(new Intent(view.getContext(), FAQ_Activity.class));
                    break;
                case 5:
                    view.getContext().startActivity(new Intent(view.getContext(), TermOfServiceActivity.class));
                    break;
                case 6:
                    view.getContext().startActivity(new Intent(view.getContext(), ContactUsActivity.class));
                    break;
                case 7:
                    // Logout or login is attempted only with network; otherwise the connection
                    // error dialog is shown.
                    if(connectivity.isNetworkConnected())confirmLogout();
                    else showConnectionError();
                    break;
                case 8:
                    openWebLink();
                    break;
                case 9:
                    view.getContext().startActivity(new Intent(view.getContext(), MyFeedBackActivity.class));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so no rows are requested.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SettingsViewHolder) holder, position);
    }

    public void bindItem(SettingsViewHolder holder, int position) {
        SettingItem info = (SettingItem) items.get(position);
        holder.labelView.setText(info.getTitle());
        // The icon is set as the view's background, not its image source.
        holder.iconView.setBackgroundResource(info.getIconResId());
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the layout id given to the constructor; viewType is ignored.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new SettingsViewHolder(view, activity);
    }
}
