/*
 * Recomputes, after each global layout of a recycler view, how many items are completely visible,
 * and shows the down icon only when the layout manager reports more items than that. The four
 * one-element arrays are shared with the scroll listener in HAScrollFrame.attachToRecyclerView, so
 * they hold whatever values the callback that ran last wrote.
 */
package hk.org.ha.view;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class GlobalLayoutUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    final int[] firstVisible;
    final LinearLayoutManager layoutManager;
    final int[] firstComplete;
    final int[] lastComplete;
    final int[] itemCount;
    final ImageView icon;
    final RecyclerView recyclerView;

    GlobalLayoutUpdater(int[] firstVisible, LinearLayoutManager layoutManager, int[] firstComplete, int[] lastComplete, int[] itemCount, ImageView icon, RecyclerView recyclerView) {
        this.firstVisible = firstVisible;
        this.layoutManager = layoutManager;
        this.firstComplete = firstComplete;
        this.lastComplete = lastComplete;
        this.itemCount = itemCount;
        this.icon = icon;
        this.recyclerView = recyclerView;
    }

    @Override
    public void onGlobalLayout() {
        firstVisible[0] = layoutManager.findFirstVisibleItemPosition();
        firstComplete[0] = layoutManager.findFirstCompletelyVisibleItemPosition();
        lastComplete[0] = layoutManager.findLastCompletelyVisibleItemPosition();
        itemCount[0] = layoutManager.getItemCount();
        // firstVisible is reused to hold the count of completely visible items: with first
        // complete 2 and last complete 6 it becomes 6 - 2 + 1 = 5.
        firstVisible[0] = lastComplete[0] - firstComplete[0] + 1;
        if (itemCount[0] > firstVisible[0]) {
            icon.setVisibility(View.VISIBLE);
            // A new handler is set on every layout, and it reads itemCount through this updater
            // only when clicked, so it scrolls to the latest stored count.
            icon.setOnClickListener(new ScrollClickListener(this));
        } else {
            icon.setVisibility(View.INVISIBLE);
        }
    }
}
