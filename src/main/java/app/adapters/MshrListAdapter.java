/*
 * Fills a list with icon-and-label rows, one per IconItem. Each row's views are cached in a holder
 * stored as the view's tag, so recycled rows skip the view lookups.
 */
package app.adapters;

import app.analytics.model.IconItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.R;

import java.util.List;

public class MshrListAdapter extends BaseAdapter {
    Context context;
    List items;

    public MshrListAdapter(MSHRViewActivity context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the IconItem; callers that need the item must read it
        // from the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        MshrRowHolder holder;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.list_item_mshr, parent, false);

            holder = new MshrRowHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.img);
            holder.labelView = (TextView) view.findViewById(R.id.label);
            view.setTag(holder);

        } else {
            holder = (MshrRowHolder) view.getTag();
        }

        // Items must be IconItem instances. Each bind overwrites both the icon and the label, so
        // no stale content survives recycling.
        IconItem iconItem = (IconItem) items.get(position);
        holder.iconView.setImageResource(iconItem.getIconResId());
        holder.labelView.setText(iconItem.getLabel());

        return view;
    }

    class MshrRowHolder {
        ImageView iconView;
        TextView labelView;
    }

}
