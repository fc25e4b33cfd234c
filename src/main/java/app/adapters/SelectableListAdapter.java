/*
 * Shows a single-choice list of Option labels with one checked box, tracked by selectedPosition
 * and mirrored into the Booking model through setCount. The initially checked row comes from the
 * model's count. Checking a box moves the check mark and notifies the listener, while tapping the
 * row or its title only updates the model and notifies the listener. setItems must be called
 * before the list is laid out, because getItemCount reads items directly.
 */
package app.adapters;

import app.analytics.model.Option;
import listeners.SelectionListener;
import app.model.Booking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;

import java.util.List;

public class SelectableListAdapter extends RecyclerView.Adapter {
    Context context;

    int selectedPosition = 0;
    List items;
    private SelectionListener listener;
    private Booking selectionModel;


    public SelectableListAdapter(Context context, Booking selectionModel) {
        this.context = context;
        this.selectionModel = selectionModel;
        // The model's count holds the chosen index, so a count of 2 starts with the third row
        // checked.
        this.selectedPosition = selectionModel.getCount();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }


    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectableViewHolder) holder, position);
    }

    @NonNull
    @Override
    public SelectableListAdapter.SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_radio_button, null);
        SelectableViewHolder viewHolder = new SelectableViewHolder(view);

        return viewHolder;
    }

    public class SelectableViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CheckBox checkBox;

        public SelectableViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text);
            checkBox = itemView.findViewById(R.id.checkbox);

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This path leaves selectedPosition and the check boxes as they are. The
                    // listener receives the model with its count set to the tapped position.
                    int position = getAdapterPosition();

                    selectionModel.setCount(position);
                    if (listener != null) {
                        listener.onAlertSelected(selectionModel);
                    }
                }
            };
            titleView.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Unchecking is ignored. Because bindItem calls setChecked, which also fires
                    // this listener, the position check keeps a rebind of the selected row from
                    // reporting it again. A checked row becomes selectedPosition, and the old one
                    // is rebound unchecked.
                    if (isChecked) {
                        int position = getAdapterPosition();
                        if (position != selectedPosition) {
                            selectionModel.setCount(position);
                            if (listener != null) {
                                listener.onAlertSelected(selectionModel);
                            }
                            notifyItemChanged(selectedPosition);
                            selectedPosition = position;
                            // The row is rebound at once instead of waiting for a notify. Calling
                            // setChecked(true) on a box that is already checked does not fire this
                            // listener again.
                            bindItem(SelectableViewHolder.this, position);
                        }
                    }
                }
            });
        }
    }

    public void bindItem(SelectableListAdapter.SelectableViewHolder holder, int position) {
        Option option = (Option) items.get(position);
        holder.titleView.setText(option.getLabel());
        // Every bind writes the check state, so a recycled holder never keeps the previous row's
        // check.
        if (position != selectedPosition) {
            holder.checkBox.setChecked(false);
        } else {
            holder.checkBox.setChecked(true);
        }
    }
}
