/*
 * Circular ImageView whose setPressedBackground builds a two-state background: the circle drawable
 * tinted with the given color normally, and the untinted circle_pressed drawable while pressed.
 * Each constructor passes its arguments to ImageView and then keeps the given context through
 * initContext.
 */
package com.beldario.appid903.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.beldario.appid903.R;

public class SmallCircleView extends ImageView {
    final String tag = "SmallCircleView";
    Context context;

    public SmallCircleView(Context context) {

        super(context);
        initContext(context);

    }

    public SmallCircleView(Context context, AttributeSet attrs) {

        super(context, attrs);
        initContext(context);


    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);


    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initContext(context);


    }

    private void initContext(Context context) {
        this.context = context;
    }

    public void setPressedBackground(final int c) {
        // mutate() gives this view its own copy, so setColor does not recolor other users of the
        // same circle resource.
        GradientDrawable circle = (GradientDrawable) getResources().getDrawable(R.drawable.circle).mutate();
        if (circle != null) {
            circle.setColor(c);
            GradientDrawable circlePressed = (GradientDrawable) getResources().getDrawable(R.drawable.circle_pressed);
            StateListDrawable drawable = new StateListDrawable();
            // The pressed state comes first because StateListDrawable picks the first matching
            // entry, and WILD_CARD matches any state.
            drawable.addState(new int[]{android.R.attr.state_pressed}, circlePressed);
            drawable.addState(StateSet.WILD_CARD, circle);
            // setBackground needs API 16; earlier versions fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        }
    }

}
