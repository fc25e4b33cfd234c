/*
 * Shows up and down arrow icons over a list, scroll, recycler or PDF reader view, and wires them
 * to jump toward the start or the end. Each attach method looks up the two icons by id from the
 * target view's root. It then registers layout and scroll listeners that, on every event, reset
 * the icons' visibility and replace their click handlers according to whether the view is at the
 * top, at the bottom or in between. The scroll-view path shares the static scrollRange with
 * updateScrollRange, and that method also drives the static downIcon, which addIconViews, the
 * setters or the attach-time lookups fill. The icons must already be in the hierarchy when an
 * attach method runs, because the lookup happens only once.
 */
package hk.org.ha.view;

import hk.org.ha.mshr.R;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFReaderView;

public class HAScrollFrame extends FrameLayout {

    /**
     * All state is static: the application context of the most recently constructed frame and the
     * latest icons are shared by every attached view.
     */
    private static Context context;
    /**
     * Written only by updateScrollRange and read by the scroll-view handlers. A single value is
     * shared, so with two scroll views attached, the one measured last wins.
     */
    private static int scrollRange;
    private static ImageView upIcon;
    private static ImageView downIcon;

    /**
     * Keeps the application context rather than the activity. attachToRecyclerView builds its
     * layout manager from it, so a frame must be constructed before that method is called.
     */
    public HAScrollFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        HAScrollFrame.context = context.getApplicationContext();
        if (isInEditMode()) {
            return;
        }
    }

    /**
     * Fills a shared icon from this frame's own descendants only while that icon is unset, so
     * icons already set by addIconViews or the setters are kept.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (upIcon == null) {
            upIcon = findViewById(R.id.arrow_list_view_up);
        }
        if (downIcon == null) {
            downIcon = findViewById(R.id.arrow_list_view_down);
        }
    }

    /**
     * Clears a shared icon only when it is the one found inside this frame, so detaching one frame
     * does not drop icons that belong to another.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (upIcon != null && findViewById(R.id.arrow_list_view_up) == upIcon) {
            upIcon = null;
        }
        if (downIcon != null && findViewById(R.id.arrow_list_view_down) == downIcon) {
            downIcon = null;
        }
    }

    /**
     * Returns the range last stored by updateScrollRange, or 0 before any scroll view has been
     * measured.
     */
    static int getScrollRange(){
        return scrollRange;
    }

    /**
     * setOnScrollListener takes the list's single scroll-listener slot and replaces any listener
     * set there earlier; the layout listener is registered separately.
     */
    public static void attachToListView(ListView view){
        ImageView ivDown = view.getRootView().findViewById(R.id.arrow_list_view_down);
        ImageView ivUp = view.getRootView().findViewById(R.id.arrow_list_view_up);
        // A one-element array so the anonymous listener can write the value, since captured locals
        // must be effectively final.
        int [] overflowHeight = new int[1];
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Adapter mAdapter = view.getAdapter();
                if(mAdapter != null) {
                    if (mAdapter.getCount() > 0) {
                        // Sums the unconstrained heights of the rows until the sum exceeds the
                        // list height. With rows of 100 px in a 250 px list, overflow appears at
                        // the third row: 300 - 250 = 50.
                        int heightSum = 0;
                        for (int i = 0; i < mAdapter.getCount(); i++) {
                            // Each row is built fresh without a recycled view, so the cost grows
                            // with every row measured before overflow is found.
                            View mView = mAdapter.getView(i, null, view);
                            try {
                                mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            } catch (Exception e) {
                            }
                            heightSum += mView.getMeasuredHeight();
                            overflowHeight[0] = heightSum - view.getHeight();
                            if (overflowHeight[0] > 0) {
                                ivDown.setVisibility(View.VISIBLE);
                                // The listener removes itself only once overflow is found; if the
                                // rows never overflow, it stays and measures again on every
                                // layout.
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                break;
                            }
                        }
                    }
                }
            }
        });
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Partly shown rows count as visible, so both icons hide whenever every row is at
                // least partly on screen.
                if(totalItemCount > visibleItemCount){
                    // At the top: 20 rows with 8 visible and first row 0 show only the down icon.
                    if(firstVisibleItem == 0){
                        ivUp.setVisibility(View.INVISIBLE);
                        ivDown.setVisibility(View.VISIBLE);
                        ivDown.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                // Uses the count captured when this callback ran; a later change
                                // in the row count is only seen once the next scroll event
                                // replaces the handler.
                                view.smoothScrollToPosition(totalItemCount);
                            }
                        });
                    } else if(firstVisibleItem + visibleItemCount == totalItemCount){
                        // Reached when the last row is on screen: first row 12 plus 8 visible
                        // equals 20 rows, so only the up icon shows.
                        ivUp.setVisibility(View.VISIBLE);
                        ivDown.setVisibility(View.INVISIBLE);
                        ivUp.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollToPosition(0);
                            }
                        });
                    } else {
                        // Any position between the ends shows both icons, each with a fresh
                        // handler.
                        ivUp.setVisibility(View.VISIBLE);
                        ivDown.setVisibility(View.VISIBLE);
                        ivUp.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollToPosition(0);
                            }
                        });
                        ivDown.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollToPosition(totalItemCount);
                            }
                        });
                    }
                } else {
                    ivUp.setVisibility(View.INVISIBLE);
                    ivDown.setVisibility(View.INVISIBLE);
                }

                new StringBuilder().append("firstVisibleItem: ").append(firstVisibleItem);
                new StringBuilder().append("visibleItemCount: ").append(visibleItemCount);
                new StringBuilder().append("totalItemCount: ").append(totalItemCount);
            }
        });
    }

    /**
     * These local icons shadow the static fields. The scroll listener uses the locals, while
     * updateScrollRange sets the visibility of the static downIcon.
     */
    public static void attachToScrollView(ScrollView view){
        ImageView upIcon = view.getRootView().findViewById(R.id.arrow_list_view_up);
        ImageView downIcon = view.getRootView().findViewById(R.id.arrow_list_view_down);
        // Recomputes the shared scrollRange on every layout, so changes in content size reach the
        // scroll handler and the delayed click below.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateScrollRange(view);
            }
        });
        // Set up front so the down icon works before any scroll event; the scroll listener
        // replaces this handler later.
        downIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scroll to the bottom smoothly with a delay of 200ms
                Handler handler = new Handler();
                // A Handler created in onClick uses the main looper. scrollRange is read when the
                // runnable runs 200 ms later, not at the moment of the click.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.smoothScrollTo(0, scrollRange);
                    }
                }, 200);
            }
        });
        // A tree-observer scroll listener fires for scroll changes anywhere in the window, so each
        // call reads this view's scrollY again.
        view.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = view.getScrollY();
                // A range of 0 or less means the content fits, so both icons hide.
                if(scrollRange > 0){
                    // 3 scenarios
                    if(scrollY == 0){
                        upIcon.setVisibility(View.INVISIBLE);
                        downIcon.setVisibility(View.VISIBLE);
                        downIcon.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollTo(0, scrollRange);
                            }
                        });
                    } else if(scrollY == scrollRange) {
                        // Needs exact equality: with a range of 800, scrollY 800 shows only the up
                        // icon, while 799 falls through to the case with both icons.
                        upIcon.setVisibility(View.VISIBLE);
                        downIcon.setVisibility(View.INVISIBLE);
                        upIcon.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollTo(0, 0);
                            }
                        });
                    } else {
                        upIcon.setVisibility(View.VISIBLE);
                        downIcon.setVisibility(View.VISIBLE);
                        upIcon.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollTo(0, 0);
                            }
                        });
                        downIcon.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                view.smoothScrollTo(0, scrollRange);
                            }
                        });
                    }
                } else {
                    upIcon.setVisibility(View.INVISIBLE);
                    downIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Replaces the recycler's layout manager with a new vertical LinearLayoutManager built from
     * the static context, so any manager set earlier is dropped.
     */
    public static void attachToRecyclerView(RecyclerView rv){
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        rv.setLayoutManager(layoutManager);
        ImageView mArrowImageView = (ImageView) rv.getRootView().findViewById(R.id.arrow_list_view_down);
        ImageView mArrowImageViewUpper = (ImageView) rv.getRootView().findViewById(R.id.arrow_list_view_up);
        // These arrays let the scroll listener and GlobalLayoutUpdater write the same values. Both
        // reuse firstVisibleItemPosition to hold the count of completely visible items.
        int [] firstVisibleItemPosition = new int[1];
        int [] firstCompletelyVisibleItemPosition =  new int[1];
        int [] lastCompletelyVisibleItemPosition = new int[1];
        int [] itemCount = new int[1];

        // The layout listener only sets the down icon, so the up icon keeps its earlier visibility
        // until the first scroll.
        rv.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutUpdater(firstVisibleItemPosition, layoutManager, firstCompletelyVisibleItemPosition, lastCompletelyVisibleItemPosition, itemCount, mArrowImageView, rv));
        // Removes every scroll listener already on the recycler, including one from an earlier
        // attach call, so only the listener below stays.
        rv.clearOnScrollListeners();

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                firstVisibleItemPosition[0] = layoutManager.findFirstVisibleItemPosition();
                firstCompletelyVisibleItemPosition[0] = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastCompletelyVisibleItemPosition[0] = layoutManager.findLastCompletelyVisibleItemPosition();
                itemCount[0] = layoutManager.getItemCount();
                // Example: last complete 9 minus first complete 4 plus 1 gives 6, and with 20
                // items the arrows show. When no item is completely visible, both positions are -1
                // and the count comes out as 1.
                firstVisibleItemPosition[0] = lastCompletelyVisibleItemPosition[0] - firstCompletelyVisibleItemPosition[0] + 1;
                if(itemCount[0] > firstVisibleItemPosition[0]){
                    // The top case requires item 0 to be completely visible, not just partly
                    // shown.
                    if(firstCompletelyVisibleItemPosition[0] == 0){
                        mArrowImageViewUpper.setVisibility(View.INVISIBLE);
                        mArrowImageView.setVisibility(View.VISIBLE);
                        mArrowImageView.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                // Reads itemCount[0] at click time, so it uses the latest count
                                // stored by either listener.
                                recyclerView.smoothScrollToPosition(itemCount[0]);
                            }
                        });
                    } else if(firstCompletelyVisibleItemPosition[0] + firstVisibleItemPosition[0] >= itemCount[0]){
                        // Bottom case: first complete 14 plus 6 visible reaches 20 items, and >=
                        // also accepts sums past the count.
                        mArrowImageViewUpper.setVisibility(View.VISIBLE);
                        mArrowImageView.setVisibility(View.INVISIBLE);
                        mArrowImageViewUpper.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });
                    } else {
                        mArrowImageViewUpper.setVisibility(View.VISIBLE);
                        mArrowImageView.setVisibility(View.VISIBLE);
                        mArrowImageView.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                recyclerView.smoothScrollToPosition(itemCount[0]);
                            }
                        });
                        mArrowImageViewUpper.setOnClickListener(new OnClickListener(){
                            @Override
                            public void onClick(View view) {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });
                    }
                } else {
                    mArrowImageViewUpper.setVisibility(View.INVISIBLE);
                    mArrowImageView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Picks one of two layout-change strategies from the page count read once at attach time. A
     * document with no pages gets no listeners, and the choice is not made again if the count
     * changes. Unlike the other attach methods, the icons here move one page at a time with
     * moveToNext and moveToPrevious instead of scrolling to an end.
     */
    public static void attachToPdfView(MuPDFReaderView pdfView){
        ImageView upIcon = pdfView.getRootView().findViewById(R.id.arrow_list_view_up);
        ImageView downIcon = pdfView.getRootView().findViewById(R.id.arrow_list_view_down);

        // get the total number of pages
        int total = pdfView.getAdapter().getCount();

        // With a single page, the icons show only when zoomed in past 1.1, and then they follow
        // the page's vertical offset.
        if( total == 1) {
            pdfView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // get the total number of pages
                    int total = pdfView.getAdapter().getCount();
                    // get the view index
                    int index = pdfView.getDisplayedViewIndex();
                    // get the height of the displayed view
                    int height = pdfView.getDisplayedView().getMeasuredHeight();
                    // get the absolute vertical offset of the displayed view
                    int scrollHeight = (int) Math.abs(pdfView.getDisplayedView().getY());

                    // currentY is the signed offset and scrollHeight its absolute value: a page
                    // shifted up 300 px has currentY -300 and scrollHeight 300.
                    int currentY = (int) pdfView.getDisplayedView().getY();

                    // check and show the upIcon & downIcon
                    if(pdfView.getmScale() <= 1.1F) {
                        upIcon.setVisibility(View.INVISIBLE);
                        downIcon.setVisibility(View.INVISIBLE);
                    }
                    else {
                        // at the top: only the down icon is shown
                        if(currentY >= 0){
                            upIcon.setVisibility(View.INVISIBLE);
                            downIcon.setVisibility(View.VISIBLE);
                            downIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pdfView.moveToNext();
                                }
                            });
                        }
                        else if (scrollHeight + bottom >= height) {
                            // Bottom case: the part hidden above plus the layout's bottom reaches
                            // the page height, for example 300 + 1200 >= 1500.
                            upIcon.setVisibility(View.VISIBLE);
                            downIcon.setVisibility(View.INVISIBLE);
                            upIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pdfView.moveToPrevious();
                                }
                            });
                        }
                        else {
                            upIcon.setVisibility(View.VISIBLE);
                            downIcon.setVisibility(View.VISIBLE);
                            upIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pdfView.moveToPrevious();
                                }
                            });
                            downIcon.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pdfView.moveToNext();
                                }
                            });
                        }
                    }
                }
            });
        }
        else if( total > 1 ) {
            // detect the initial view position of current view
            final int[] firstPos = {0};
            // Records the displayed view's Y after the first layout only, as the baseline for the
            // unzoomed top check; the listener removes itself after one call.
            pdfView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int currentY = (int) pdfView.getDisplayedView().getY();
                    firstPos[0] = currentY;
                    // detach the event
                    pdfView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

            // layout change (refresh) on scrolling
            pdfView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // get the total number of pages
                    final int total = pdfView.getAdapter().getCount();
                    // get the view index
                    int index = pdfView.getDisplayedViewIndex();
                    // get the height of the displayed view
                    int height = pdfView.getDisplayedView().getMeasuredHeight();
                    // get the absolute vertical offset of the displayed view
                    int scrollHeight = (int) Math.abs(pdfView.getDisplayedView().getY());

                    int currentY = (int) pdfView.getDisplayedView().getY();

                    // At zoom 1.1 or less, the top test compares Y against the first-layout
                    // baseline; when zoomed in, it tests Y >= 0 directly. Both tests also require
                    // the first page.
                    final float pivotY = pdfView.getDisplayedView().getPivotY();
                    final float scale = pdfView.getmScale();

                    // The down handler is set before the case checks, and each branch then sets
                    // the handlers it needs.
                    downIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pdfView.moveToNext();
                        }
                    });

                    // check and show the upIcon & downIcon
                    if(scale <= 1.1F &&
                            currentY-firstPos[0] >= 0
                            && index == 0
                    ) {
                        // first page at the top: only the down icon is shown
                        upIcon.setVisibility(View.INVISIBLE);
                        downIcon.setVisibility(View.VISIBLE);
                        downIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToNext();
                            }
                        });
                    }
                    else
                    if(scale <= 1.1F &&
                            scrollHeight + bottom >= height
                            && index + 1 == total
                    ) {
                        // last page at the bottom: only the up icon is shown
                        upIcon.setVisibility(View.VISIBLE);
                        // Example: on a 5-page document, index 4 makes index + 1 equal total.
                        downIcon.setVisibility(View.INVISIBLE);
                        upIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToPrevious();
                            }
                        });
                    }
                    else if (scale > 1.1F &&
                            currentY >= 0
                            && index == 0
                    ) {
                        // first page at the top: only the down icon is shown
                        upIcon.setVisibility(View.INVISIBLE);
                        downIcon.setVisibility(View.VISIBLE);
                        downIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToNext();
                            }
                        });
                    }
                    else if (
                            scale > 1.1F &&
                                    scrollHeight + bottom >= height &&
                                    ++index == total) { // currently viewing, plus 1
                        // last page at the bottom: only the up icon is shown
                        upIcon.setVisibility(View.VISIBLE);
                        // The pre-increment runs only if the two earlier conditions hold, because
                        // of short-circuit evaluation, and it changes index in place: index 4 of 5
                        // becomes 5 and matches total.
                        downIcon.setVisibility(View.INVISIBLE);
                        upIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToPrevious();
                            }
                        });
                    }
                    else {
                        // Every state not matched above, such as a middle page at any zoom, shows
                        // both icons and wires both to page moves.
                        upIcon.setVisibility(View.VISIBLE);
                        downIcon.setVisibility(View.VISIBLE);
                        upIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToPrevious();
                            }
                        });
                        downIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pdfView.moveToNext();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Measures at the current width with unbounded height, e.g. 2400 - 1600 gives a range of 800.
     * It sets the static downIcon, which is null once the frame holding it has left its window.
     */
    public static int updateScrollRange(ScrollView view)
    {
        view.measure(
                View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        scrollRange = view.getMeasuredHeight() - view.getHeight();
        // Skips the visibility change when no down icon is set, but the range is still stored for
        // the scroll-view listeners.
        if (downIcon == null) {
            return scrollRange;
        }
        if (scrollRange > 0){
            downIcon.setVisibility(View.VISIBLE);
        } else {
            downIcon.setVisibility(View.INVISIBLE);
        }
        return scrollRange;
    }

    /**
     * Adds a RelativeLayout overlay to the frame with the up icon at the top right and the down
     * icon at the bottom right. Both start hidden and carry the ids the attach methods look up,
     * and both overwrite the shared static icons.
     */
    public static void addIconViews(Context context, FrameLayout vFrame) {
        RelativeLayout proxyLayout = new RelativeLayout(context);
        vFrame.addView(proxyLayout);
        upIcon = new ImageView(context);
        upIcon.setImageResource(R.drawable.arrow_up);
        upIcon.setVisibility(View.INVISIBLE);
        upIcon.setId(R.id.arrow_list_view_up);
        RelativeLayout.LayoutParams upParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not dp, so their size on screen depends on density.
        upParams.setMargins(50, 50, 50, 50);
        upParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        upParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        proxyLayout.addView(upIcon, upParams);

        // down icon, hidden until the content is scrollable
        downIcon = new ImageView(context);
        downIcon.setImageResource(R.drawable.arrow_down_p);
        downIcon.setVisibility(View.INVISIBLE);
        downIcon.setId(R.id.arrow_list_view_down);
        RelativeLayout.LayoutParams downParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        downParams.setMargins(50, 50, 50, 50);
        downParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        downParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        proxyLayout.addView(downIcon, downParams);
    }

    /**
     * Replaces the shared down icon used by updateScrollRange; with null, that method only stores
     * the range.
     */
    public static void setmDownIcon(ImageView iv){
        HAScrollFrame.downIcon = iv;
    }

    /**
     * Replaces the shared up icon; onAttachedToWindow then keeps it, since it is no longer null.
     */
    public static void setmUpIcon(ImageView iv){
        HAScrollFrame.upIcon = iv;
    }
}
