/*
 * Shows BookingSlot items as cards and forwards a card tap to AlertSetupListener with that slot's
 * booking. One adapter-wide enabled flag sets each card's enabled state and background colour at
 * bind time, and again when a card is attached to or detached from the window. setEnabled rebinds
 * every item so a change shows at once.
 */
package app.adapters;

import app.listener.AlertSetupListener;

import app.analytics.model.BookingSlot;

import app.drarevel.BaseActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;

import java.util.List;

public class ServiceCardAdapter extends RecyclerView.Adapter {
    AlertSetupListener clickListener;
    Context context;
    List items;
    int maxCount = 100;
    String subtitle;
    /**
     * This is a boxed Boolean that starts as null. setEnabled must run before any bind, attach or
     * detach, since isEnabled and bindItem unbox it.
     */
    Boolean enabled;

    public class ServiceCardViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView titleView;
        TextView subtitleView;

        public ServiceCardViewHolder(View view) {
            super(view);
            card = (CardView)view.findViewById(R.id.alert_card_view);
            titleView = (TextView)view.findViewById(R.id.booking_slot);
            subtitleView = (TextView)view.findViewById(R.id.booking_time);
        }
    }

    /**
     * On attach, a disabled card gets alertItemHover rather than the alertItemDisabled colour
     * bindItem uses, so its colour depends on which of the two ran last.
     */
    public void applyAttachedState(ServiceCardViewHolder holder){
        super.onViewAttachedToWindow(holder);
        holder.itemView.setEnabled(isEnabled());
        if(isEnabled()){
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemNormal));
        }
        else{
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemHover));
        }
    }

    /**
     * On detach, a disabled card gets alertItemSelected; an enabled card keeps alertItemNormal.
     */
    public void applyDetachedState(ServiceCardViewHolder holder){
        super.onViewDetachedFromWindow(holder);
        holder.itemView.setEnabled(isEnabled());
        if(isEnabled()){
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemNormal));
        }
        else{
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemSelected));
        }
    }

    /**
     * The range covers every position; for example, 5 items rebinds positions 0 to 4 with the new
     * flag.
     */
    public void setEnabled(boolean flag){
        this.enabled = flag;
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setItems(List items){
        this.items = items;
    }

    public ServiceCardAdapter(Context context, List items, AlertSetupListener clickListener) {
        this.context = context;
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so an item's id changes whenever items shift.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvHolder, int position) {
        bindItem((ServiceCardViewHolder) rvHolder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        applyAttachedState((ServiceCardViewHolder)holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        applyDetachedState((ServiceCardViewHolder)holder);
    }

    public List getItems(){
        return items;
    }

    public boolean isEnabled(){
        return this.enabled;
    }

    public void bindItem(ServiceCardViewHolder holder, int position){
        BookingSlot slot = (BookingSlot)items.get(position);
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        BaseActivity.applyTextSize(holder.titleView, densityDpi,
                BaseActivity.ListItemType.Item);
        BaseActivity.applyTextSize(holder.subtitleView, densityDpi,
                BaseActivity.ListItemType.Item);
        if(enabled){
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemNormal));
        }
        else{
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.alertItemDisabled));
        }
        holder.card.setEnabled(enabled);
        holder.titleView.setText(slot.getAlertTitle());
        // A non-null subtitle replaces every slot's reminder label, so all cards then show the
        // same second line.
        if(subtitle!=null) holder.subtitleView.setText(subtitle);
        else holder.subtitleView.setText(slot.getReminderLabel());
        // A new listener is set on each bind and captures this slot, so a recycled card reports
        // the booking it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onAlertSelected(slot.getBooking());
            }
        });
        holder.isRecyclable();
    }

    @Override
    public ServiceCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_appointment_offer_item, parent, false);
        return new ServiceCardViewHolder(view);
    }


}
