/*
 * Shows FAQ entries as numbered questions and narrows them with a case-insensitive search. items
 * is what the list displays, and allItems keeps the full list given to the constructor; both start
 * as the same list. The filter builds its result from allItems, and publishing it swaps items and
 * refreshes the list. getCount, getItem and getView therefore always follow the latest filter.
 */
package app.adapters;

import app.analytics.model.FaqItem;
import app.config.CryptoHelper;
import app.listeners.FaqListener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import hk.org.ha.mshr.R;
import hk.org.ha.mshr.Setting.FAQ_Activity;

import java.util.ArrayList;
import java.util.List;

public class FaqListAdapter extends BaseAdapter implements Filterable {

    List allItems;
    List items;
    FaqListener listener;
    FAQ_Activity activity;
    private CryptoHelper helper;

    public FaqListAdapter(FAQ_Activity activity, List items, FaqListener listener) {
        this.activity = activity;
        this.items = items;
        allItems = items;
        this.listener = listener;
        helper = new CryptoHelper();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FaqItem getItem(int position) {
        return (FaqItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FaqRowHolder holder;

        // A new row is inflated and its two text views are cached in a holder set as the view's
        // tag. Recycled rows reuse that holder instead of looking the views up again.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.list_item_faq, parent, false);
            holder = new FaqRowHolder();
            holder.numberView = view.findViewById(R.id.question_number);
            holder.textView = view.findViewById(R.id.question);

            view.setTag(holder);
        } else {
            holder = (FaqRowHolder) view.getTag();
        }

        FaqItem faqItem = (FaqItem) items.get(position);
        String number = faqItem.getTitle();
        // The title is shown as the question number, so a title of "3" displays "3)".
        holder.numberView.setText(number+")");
        String qa = faqItem.getQuestion();
        holder.textView.setText(qa);

        return view;
    }

    private class FaqRowHolder {
        TextView numberView;
        TextView textView;
    }

    @Override
    public Filter getFilter() {
        // Created lazily on the first request and reused afterwards.
        if (filter == null)
            filter = new FaqListAdapter.FaqFilter();
        return filter;
    }

    private String filterQuery = "";
    public void setFilterQuery(String query){
        this.filterQuery = query;
    }

    FaqListAdapter.FaqFilter filter;

    private class FaqFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null or empty constraint shows the whole list again. Otherwise an entry is kept
            // when its question or title contains the constraint, ignoring case: "pin" matches
            // "Reset PIN?" because both sides are upper-cased. Matches are added as new FaqItem
            // objects built from the original's fields.
            if ((constraint != null) && (constraint.length() > 0)) {
                ArrayList<FaqItem> filteredItems = new ArrayList<FaqItem>();

                for (int i = 0; i < allItems.size(); i++) {
                    if (((FaqItem)allItems.get(i)).getQuestion().toUpperCase().contains(constraint.toString().toUpperCase())
                            || ((FaqItem)allItems.get(i)).getTitle().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filteredItems.add(new FaqItem(((FaqItem) allItems.get(i)).getId(), ((FaqItem) allItems.get(i)).getAnswer(), ((FaqItem) allItems.get(i)).getQuestion(), ((FaqItem) allItems.get(i)).getTitle()));
                    }
                }
                results.count = filteredItems.size();
                results.values = filteredItems;
            } else {
                results.count = allItems.size();
                results.values = allItems;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the displayed list with the filter result, which is either the filtered
            // copy or allItems itself.
            items =  (ArrayList<FaqItem>) results.values;
            notifyDataSetChanged();
        }
    }

}
