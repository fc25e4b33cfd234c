/*
 * Recycles the platform two-line row layout: getView reuses convertView when one is given and
 * fills text1 and text2 from a NotificationItem.
 */
package app.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import notification.NotificationItem;

import java.util.ArrayList;

/**
 * Rows of MyNotificationActivity: the title, then the send time and the content.
 */
public class NotificationAdapter extends BaseAdapter {
    private Context context;
    /**
     * A raw list whose elements getView casts to NotificationItem; an element of any other type
     * fails with ClassCastException when its row is drawn.
     */
    private ArrayList items;

    public NotificationAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the rows carry no ids of their own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflates only when no recycled row is offered; attachToRoot false leaves adding the
            // row to the list.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        NotificationItem item = (NotificationItem) items.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.getSendTime() + "\n" + item.getContent());
        return view;
    }
}
