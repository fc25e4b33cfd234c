/*
 * Stand-in for the MuPDF reader view (the renderer is not available, see MuPDFCore). It holds one
 * child view per page from its adapter and shows the displayed page; there is no zoom and no
 * link layer, so the scale is always 1 and setLinksEnabled does nothing. The tap, motion and hit
 * hooks are there for subclasses to override.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {
    private Adapter adapter;
    private int displayedViewIndex = 0;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setDisplayedViewIndex(0);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setDisplayedViewIndex(int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        displayedViewIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        onMoveToChild(index);
    }

    public int getDisplayedViewIndex() {
        return displayedViewIndex;
    }

    public View getDisplayedView() {
        return getChildAt(displayedViewIndex);
    }

    public View getView(int index) {
        return getChildAt(index);
    }

    public void moveToNext() {
        setDisplayedViewIndex(displayedViewIndex + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(displayedViewIndex - 1);
    }

    public float getmScale() {
        return 1.0f;
    }

    public void setLinksEnabled(boolean enabled) {
    }

    protected void onMoveToChild(int index) {
    }

    protected void onTapMainDocArea() {
    }

    protected void onDocMotion(float x1, float y1, float x2, float y2) {
    }

    protected void onHit(Hit item) {
    }
}
