package hk.org.ha.view;

import android.view.View;

// Moves the recycler view to the last known item count position on click
class ScrollClickListener implements View.OnClickListener{

    final GlobalLayoutUpdater updater;

    ScrollClickListener(GlobalLayoutUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void onClick(View view) {
        // Reads the shared slot at click time, so it uses the latest count written by either
        // listener.
        updater.recyclerView.smoothScrollToPosition(updater.itemCount[0]);
    }
}
