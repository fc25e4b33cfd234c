/*
 * Lists how-to-use section titles and opens a detail screen for the one tapped. Each click moves
 * the highlight by rebinding the previous and the new row, logs the row text to analytics, and
 * starts HowToUseDetail with an extra chosen by the row's position. bindItem reads
 * selectedPosition, so highlight state lives in the adapter rather than in the recycled holders.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.Setting.HowToUseDetail;

import java.util.List;

public class HowToUseAdapter extends RecyclerView.Adapter {

    List items;
    Context context;

    /**
     * Each key is used as both the name and the value of the extra for one position. Positions 0
     * to 5 map in order to appointment, staff clinic, clinical alert, radiology reports,
     * medications and laboratory.
     */
    String appointmentKey = "My Appointment";
    String staffClinicKey = "Staff Clinic";
    String clinicalAlertKey = "My Clinical Alert";
    String radiologyReportsKey = "My Radiology Reports";
    String medicationsKey = "My Medications";
    String laboratoryKey = "My Laboratory";

    public HowToUseAdapter(List items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((HowToUseViewHolder)holder, position);
    }

    private SparseBooleanArray checkedStates = new SparseBooleanArray();
    /**
     * -1 means no row has been highlighted yet.
     */
    private int selectedPosition = -1;

    public class HowToUseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;

        public HowToUseViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.bankName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The previous row is notified before selectedPosition changes, so it rebinds
            // unhighlighted; the new row is then rebound highlighted.
            notifyItemChanged(selectedPosition);
            selectedPosition = getAdapterPosition();
            notifyItemChanged(selectedPosition);
            int adapterPosition = getLayoutPosition();

            Analytics.logEvent("A4004", "00002", "SelectedItem="+titleView.getText().toString());

            // Only positions 0 to 5 open a detail screen. A row beyond these is still highlighted
            // and logged but starts nothing, so the order of items must match the key order above.
            switch (adapterPosition) {
                case 0:
                    Intent appointmentIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    appointmentIntent.putExtra(appointmentKey, appointmentKey);
                    v.getContext().startActivity(appointmentIntent);
                    break;
                case 1:
                    Intent staffClinicIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    staffClinicIntent.putExtra(staffClinicKey, staffClinicKey);
                    v.getContext().startActivity(staffClinicIntent);
                    break;
                case 2:
                    Intent clinicalAlertIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    clinicalAlertIntent.putExtra(clinicalAlertKey, clinicalAlertKey);
                    v.getContext().startActivity(clinicalAlertIntent);
                    break;
                case 3:
                    Intent radiologyReportsIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    radiologyReportsIntent.putExtra(radiologyReportsKey, radiologyReportsKey);
                    v.getContext().startActivity(radiologyReportsIntent);
                    break;
                case 4:
                    Intent medicationsIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    medicationsIntent.putExtra(medicationsKey, medicationsKey);
                    v.getContext().startActivity(medicationsIntent);
                    break;
                case 5:
                    Intent laboratoryIntent = new Intent(v.getContext(), HowToUseDetail.class);
                    laboratoryIntent.putExtra(laboratoryKey, laboratoryKey);
                    v.getContext().startActivity(laboratoryIntent);
                    break;
            }
        }
    }

    public void bindItem(HowToUseViewHolder holder, int position) {
        // Items must be Strings. setSelected lets the row's state-based drawables show the
        // highlight.
        String item = (String) items.get(position);
        holder.titleView.setText(item);
        holder.itemView.setSelected(selectedPosition == position);
    }

    @NonNull
    @Override
    public HowToUseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.list_item_user_manual, parent, false);
        return new HowToUseViewHolder(view);
    }


}
