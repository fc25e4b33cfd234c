package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import types.DisplayMode;

/**
 * Base of the staff clinic list adapters. The old list (app.adapters.StaffClinicAdapter) sets its
 * display mode here.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected DisplayMode displayMode;

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }
}
