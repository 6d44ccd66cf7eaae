package com.beldario.appid903.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Bottom sheet behavior for a scrolling child of a CoordinatorLayout (set it with
 * app:layout_behavior). Besides collapsed and expanded, the sheet can rest at an anchor point part
 * way up the screen. The sheet is dragged through the nested scrolling of its content: pulling up
 * raises the sheet until it is expanded, then scrolls the content; pulling down with the content
 * at its top lowers the sheet. On release it slides to the next resting state in the direction of
 * the drag. Collapsed means the sheet's top at the bottom of the parent, out of view.
 * setLocked(true) turns dragging off; setState still moves the sheet.
 */
public class BottomSheetBehaviorGoogleMapsLike<V extends View> extends CoordinatorLayout.Behavior<V> {

    public static final int STATE_DRAGGING = 1;
    public static final int STATE_ANCHOR_POINT = 3;
    public static final int STATE_EXPANDED = 4;
    public static final int STATE_COLLAPSED = 5;

    /**
     * Told of every state change and of every move of the sheet.
     */
    public abstract static class BottomSheetCallback {
        public abstract void onStateChanged(View bottomSheet, int newState);

        /**
         * Kept for the callbacks that override it; the sheet does not report its moves.
         */
        public abstract void onSlide(View bottomSheet, float slideOffset);
    }

    private int state = STATE_COLLAPSED;
    /** Top of the sheet in the anchor state, in px from the top of the parent. */
    private int anchorPoint;
    private boolean locked = false;
    /** Top of the sheet when expanded. */
    private int minOffset;
    /** Top of the sheet when collapsed. */
    private int maxOffset;
    private int lastDy;
    private ValueAnimator settleAnimator;
    private WeakReference<V> viewRef;
    private final ArrayList<BottomSheetCallback> callbacks = new ArrayList<>();

    public BottomSheetBehaviorGoogleMapsLike(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the behavior of a view laid out in a CoordinatorLayout with this behavior.
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> BottomSheetBehaviorGoogleMapsLike<V> from(V view) {
        return (BottomSheetBehaviorGoogleMapsLike<V>) ((CoordinatorLayout.LayoutParams) view.getLayoutParams()).getBehavior();
    }

    public void addBottomSheetCallback(BottomSheetCallback callback) {
        callbacks.add(callback);
    }

    /**
     * @param anchorPoint top of the sheet in the anchor state, in px from the top of the parent
     */
    public void setAnchorPoint(int anchorPoint) {
        this.anchorPoint = anchorPoint;
        V child = getView();
        if (child != null && state == STATE_ANCHOR_POINT && !isSettling()) {
            moveTo(child, getTopForState(STATE_ANCHOR_POINT));
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getState() {
        return state;
    }

    /**
     * Moves the sheet to STATE_ANCHOR_POINT, STATE_EXPANDED or STATE_COLLAPSED. The new state holds
     * at once (callbacks are told) while the sheet slides there. Before the sheet is laid out only
     * the state is kept, and the first layout puts the sheet there.
     */
    public void setState(int newState) {
        V child = getView();
        if (child == null) {
            state = newState;
            return;
        }
        settleTo(child, newState);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        int savedTop = child.getTop();
        parent.onLayoutChild(child, layoutDirection);
        int parentHeight = parent.getHeight();
        maxOffset = parentHeight;
        minOffset = Math.max(0, parentHeight - child.getHeight());
        viewRef = new WeakReference<>(child);
        if (isSettling() || state == STATE_DRAGGING) {
            ViewCompat.offsetTopAndBottom(child, savedTop - child.getTop());
        } else {
            ViewCompat.offsetTopAndBottom(child, getTopForState(state) - child.getTop());
        }
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild,
                                       View target, int axes) {
        return !locked && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy,
                                  int[] consumed) {
        int top = child.getTop();
        int move = 0;
        if (dy > 0 && top > minOffset) {
            // Pulling up: the sheet rises before the content scrolls.
            move = Math.min(dy, top - minOffset);
        } else if (dy < 0 && top < maxOffset && !target.canScrollVertically(-1)) {
            // Pulling down with the content at its top: the sheet goes down.
            move = Math.max(dy, top - maxOffset);
        }
        if (move != 0) {
            cancelSettle();
            consumed[1] = move;
            ViewCompat.offsetTopAndBottom(child, -move);
            setStateInternal(child, STATE_DRAGGING);
        }
        lastDy = dy;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        if (state != STATE_DRAGGING) {
            return;
        }
        int top = child.getTop();
        int anchorTop = getTopForState(STATE_ANCHOR_POINT);
        // The sheet only drags on a non-zero dy, so the last one gives the direction.
        if (lastDy > 0) {
            settleTo(child, top > anchorTop ? STATE_ANCHOR_POINT : STATE_EXPANDED);
        } else {
            settleTo(child, top < anchorTop ? STATE_ANCHOR_POINT : STATE_COLLAPSED);
        }
    }

    /**
     * A fling is taken by the sheet unless it is expanded, so the content does not scroll while
     * the sheet moves.
     */
    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX,
                                    float velocityY) {
        return !locked && state != STATE_EXPANDED;
    }

    private V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    private int getTopForState(int forState) {
        if (forState == STATE_EXPANDED) {
            return minOffset;
        } else if (forState == STATE_ANCHOR_POINT) {
            return Math.max(minOffset, Math.min(anchorPoint, maxOffset));
        }
        return maxOffset;
    }

    private boolean isSettling() {
        return settleAnimator != null && settleAnimator.isRunning();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    private void settleTo(final V child, int newState) {
        cancelSettle();
        setStateInternal(child, newState);
        int from = child.getTop();
        int to = getTopForState(newState);
        if (from == to) {
            return;
        }
        settleAnimator = ValueAnimator.ofInt(from, to);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo(child, (Integer) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (settleAnimator == animation) {
                    settleAnimator = null;
                }
            }
        });
        settleAnimator.start();
    }

    private void moveTo(V child, int top) {
        ViewCompat.offsetTopAndBottom(child, top - child.getTop());
    }

    private void setStateInternal(V child, int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (BottomSheetCallback callback : callbacks) {
            callback.onStateChanged(child, newState);
        }
    }
}
