/*
 * Turns touches on a RecyclerView into item click and long-click callbacks, each carrying the
 * touched child view and its adapter position. A GestureDetector, fed from onInterceptTouchEvent,
 * decides whether a gesture is a tap or a long press. Taps are reported and consumed in
 * onInterceptTouchEvent, while long presses are reported from the detector's own callback.
 */
package com.beldario.appid903.listeners;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
    private OnItemClickListener listener;
    GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;

        // onSingleTapUp returns true when the finger lifts after a tap, and that true is what
        // makes onInterceptTouchEvent report a click.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerTouchListener.this.listener != null) {
                    RecyclerTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Find the child view that was touched (perform a hit test)
        View childView = rv.findChildViewUnder(e.getX(), e.getY());

        // The detector sees events only while a child is under the touch and a listener is set.
        // Returning true intercepts the stream, so the child does not handle the tap as well.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        //no-op
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
