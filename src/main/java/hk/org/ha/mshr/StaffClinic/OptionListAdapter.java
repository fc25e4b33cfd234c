/*
 * Turns a list of Department objects into clickable rows in a RecyclerView and reports the chosen
 * department code to a listener. The constructor copies each department's code into an OptionItem
 * whose value and display text start out equal. At bind time the display text is passed through
 * PreferenceStore to get the string shown, while the raw code is what a click reports. Each view
 * holder sizes its text from the screen density of the adapter's context.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.Department;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseRecyclerAdapter;
import app.config.PreferenceStore;
import app.drarevel.BaseActivity;

import hk.org.ha.mshr.R;

import java.util.ArrayList;

/**
 * 選項列表的適配器
 */
public class OptionListAdapter extends BaseRecyclerAdapter {
    Context context;
    /**
     * Holds only OptionItem objects built in the constructor; the input list itself is not kept.
     */
    ArrayList items;
    OnOptionSelectedListener listener;

    /**
     * 選項選擇監聽介面
     */
    interface OnOptionSelectedListener {
        void onOptionSelected(String value);
    }

    public OptionListAdapter(Context context, ArrayList input, OnOptionSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        items = new ArrayList();

        for (Object obj : input) {
            // Every input element must be a Department, since any other type makes this cast throw
            // ClassCastException.
            Department dept = (Department) obj;
            // The department code is the value reported on click, and also the key translated
            // through PreferenceStore at bind time.
            items.add(new OptionItem(dept.getCode(), dept.getCode()));
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        OptionItem item = (OptionItem) items.get(pos);
        if (holder instanceof OptionViewHolder) {
            ((OptionViewHolder) holder).bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.staff_option_item, parent, false);
        return new OptionViewHolder(v, context);
    }

    /**
     * 選項資料封裝類別
     */
    static class OptionItem {
        String value;
        String displayText;

        OptionItem(String val, String text) {
            value = val;
            displayText = text;
        }
    }

    /**
     * 選項項目的view holder
     */
    public class OptionViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        public OptionViewHolder(View itemView, Context context) {
            super(itemView);
            // Text size comes from the density of the adapter's context, not from the
            // constructor's own context argument.
            int screenDensity = OptionListAdapter.this.context.getResources().getDisplayMetrics().densityDpi;
            TextView textView = itemView.findViewById(R.id.name);
            nameText = textView;
            BaseActivity.applyTextSize(textView, screenDensity, BaseActivity.ListItemType.Item);
        }

        public void bind(OptionItem item) {
            String displayText = (String) PreferenceStore.getSetting(
                    2,
                    item.displayText,
                    4,
                    context
            ).getValue();
            nameText.setText(displayText);
            // The listener is set again on every bind, so a recycled row reports the item it
            // currently shows. With a null listener, clicks do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionSelected(item.value);
                    }
                }
            });
        }
    }
}
