/*
 * Small round button that slides up into view or down out of view by animating its own bottom
 * margin. Inflation fills it with an icon on a circular background. XML attributes or the setters
 * pick the icon and the fill colour, with a fixed light-blue fill while pressed. The animations
 * read the parent's layout params, so the view must sit in a RelativeLayout. Each call moves the
 * margin from wherever it currently is, so shows and hides should alternate to return it to its
 * starting place.
 */
package com.beldario.appid903.map_module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.Helper;

public class CircleSmallView extends RelativeLayout {

    Context context;
    ImageView icon;
    RelativeLayout mainLayout;
    final String LOG_TAG = "CircleSmallView";

    /**
     * Inflation must come before setAttrs, because the setters use icon and mainLayout.
     */
    public CircleSmallView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        setAttrs(attrs);
    }

    public CircleSmallView(Context context) {
	this(context, null);
    }

    public CircleSmallView(Context context, AttributeSet attrs) {
	this(context, attrs, 0);
    }

    private void init(Context context) {
	this.context = context;
	inflate(this.context, R.layout.circle_small, this);
	icon = (ImageView) findViewById(R.id.circle_small_icon);
	mainLayout = (RelativeLayout) findViewById(R.id.circle_small_main);
    }


    public void showCircleWithAnimate() {
	Log.d(LOG_TAG, "showCircleWithAnimate");
	
	this.setVisibility(View.VISIBLE);
	// Distance to travel is 80 dp in pixels; at density 2.0 that is 160 px.
	final int height = (int) Helper.dipToPixels(this.context, 80.0f);
	final int startBottomMargin = ((RelativeLayout.LayoutParams) this.getLayoutParams()).bottomMargin;

	Animation myAnimation = new Animation() {
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {

		LayoutParams curentLayoutParams = (RelativeLayout.LayoutParams) CircleSmallView.this.getLayoutParams();

		// The offset grows with interpolated time. With a start margin of 20 px and a height of
		// 160 px, time 0.5 gives 20 + 80 = 100 px. Setting the params on each frame forces a new
		// layout pass.
		curentLayoutParams.bottomMargin = startBottomMargin + (int)(height * interpolatedTime);
		CircleSmallView.this.setLayoutParams(curentLayoutParams);

	    }
	};

	myAnimation.setDuration(500); // miliseconds
	// The animation runs on the inner layout only to drive frames. The visible movement comes from
	// the margin changes on this whole view.
	this.mainLayout.startAnimation(myAnimation);

    }

    public void hideCircleWithAnimate() {
	Log.d(LOG_TAG, "showCircleWithAnimate");

	this.setVisibility(View.VISIBLE);
	final int height = (int) Helper.dipToPixels(this.context, 80.0f);
	final int startBottomMargin = ((RelativeLayout.LayoutParams) this.getLayoutParams()).bottomMargin;

	Animation myAnimation = new Animation() {
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {

		LayoutParams curentLayoutParams = (RelativeLayout.LayoutParams) CircleSmallView.this.getLayoutParams();

		curentLayoutParams.bottomMargin = startBottomMargin - (int)(height * interpolatedTime);
		CircleSmallView.this.setLayoutParams(curentLayoutParams);

		// Interpolated time reaches 1 only on the final frame, so the view turns GONE once it has
		// moved the full distance down.
		if (interpolatedTime == 1){
		    CircleSmallView.this.setVisibility(View.GONE);
		}

	    }
	};

	myAnimation.setDuration(500); // miliseconds
	this.mainLayout.startAnimation(myAnimation);

    }

    private void setAttrs(AttributeSet attrs) {
	if (attrs != null) {
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleSmallView, 0, 0);
	    setIcon(a.getDrawable(R.styleable.CircleSmallView_circleIcon));
	    setCircleBackGround(a.getColor(R.styleable.CircleSmallView_circleBackgroundColor, Color.BLUE));

	    a.recycle();
	}
    }

    @SuppressWarnings("deprecation")
    public void setCircleBackGround(int colorNormal) {
	// mutate gives this view its own drawable state, so recolouring does not change other users of
	// the shared circle drawable.
	GradientDrawable normal = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
	if (normal != null) {

	    normal.setColor(colorNormal);

	    // A second, independent copy for the pressed state, cloned from the normal shape and then
	    // mutated so its colour stays separate.
	    GradientDrawable pressed = (GradientDrawable) normal.getConstantState().newDrawable().mutate();
	    pressed.setColor(context.getResources().getColor(R.color.LightBlue));

	    StateListDrawable drawable = new StateListDrawable();
	    // Pressed must be added before the wildcard, because the state list uses the first
	    // matching entry and the wildcard matches every state.
	    drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
	    drawable.addState(StateSet.WILD_CARD, normal);

	    // setBackground exists from API 16; older releases need the deprecated
	    // setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		mainLayout.setBackground(drawable);
	    else
		mainLayout.setBackgroundDrawable(drawable);
	}
    }

    public void setIcon(Drawable drawable) {
	icon.setImageDrawable(drawable);

    }
}
