/*
 * Vertical picker on a ScrollView. Its rows live in itemsLayout, one per adapter item and in the
 * same order, so a row's child index is its item index. setViewAdapter rebuilds the rows,
 * setCurrentItem moves the selection, scrolls after layout and reports the change, and
 * onTouchEvent turns a drag into one start and one finish notification. The listener lists are
 * public and are walked in order whenever an event fires.
 */
package com.cyrobex.tdlink.cs.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyrobex.tdlink.cs.widget.wheel.adapter.WheelViewAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * Scrolling list of the adapter's rows. The current row is shown selected. A tap on a row goes to
 * clickingListeners, a change of the current row to changingListeners, and the start and end of a
 * drag to scrollingListeners.
 */
public class WheelView extends ScrollView {

    public final List<OnWheelClickedListener> clickingListeners = new LinkedList<OnWheelClickedListener>();
    public final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    public final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
    /**
     * A ScrollView takes a single direct child, so all rows go into this layout rather than into
     * the view itself.
     */
    public final LinearLayout itemsLayout;
    public WheelViewAdapter viewAdapter;
    public int currentItem;
    public boolean isScrollingPerformed;

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Index of the tapped row within itemsLayout, which equals its adapter position; every
            // clicking listener gets it, in list order.
            int index = itemsLayout.indexOfChild(view);
            for (OnWheelClickedListener listener : clickingListeners) {
                listener.onItemClicked(WheelView.this, index);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        addView(itemsLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * Builds one row per item of the adapter.
     */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        itemsLayout.removeAllViews();
        // A null adapter fails here with NullPointerException. Old rows have already been removed,
        // and the listener lists are kept.
        for (int i = 0; i < viewAdapter.getItemsCount(); i++) {
            View item = viewAdapter.getItem(i, null, itemsLayout);
            item.setOnClickListener(itemClickListener);
            // The selection follows the currentItem already stored; a rebuild never notifies
            // changingListeners.
            item.setSelected(i == currentItem);
            itemsLayout.addView(item);
        }
    }

    public List<OnWheelClickedListener> getClickingListeners() {
        return clickingListeners;
    }

    /**
     * Marks the row at index as current and scrolls it to the top.
     */
    public void setCurrentItem(int index) {
        // There is no range check. An index with no row leaves every row unselected and skips the
        // scroll, but it is still stored and reported.
        int oldValue = currentItem;
        currentItem = index;
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            itemsLayout.getChildAt(i).setSelected(i == index);
        }
        // Posted so the scroll runs after layout, when getTop is valid. It reads currentItem at
        // run time, so two quick calls scroll only to the later index.
        post(new Runnable() {
            @Override
            public void run() {
                View item = itemsLayout.getChildAt(currentItem);
                if (item != null) {
                    scrollTo(0, item.getTop());
                }
            }
        });
        // Listeners hear only real changes, and they hear them before the posted scroll. E.g.
        // going from 2 to 5 calls onChanged(this, 2, 5); setting 5 again calls nothing, but the
        // row is still reselected and scrolled to.
        if (oldValue != index) {
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, oldValue, index);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Only the first move of a gesture reports a start; later moves do nothing until
                // the gesture ends.
                if (!isScrollingPerformed) {
                    isScrollingPerformed = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap with no move fires neither a start nor a finish.
                if (isScrollingPerformed) {
                    isScrollingPerformed = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        // The event always reaches ScrollView, so scrolling and row clicks keep working.
        return super.onTouchEvent(event);
    }
}
