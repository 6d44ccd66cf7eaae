/*
 * Round badge with an icon and a text label on a circular background, plus animations that shake
 * or spin the circle. Layout inflation fills this LinearLayout and caches the children, and XML
 * attributes then set the icon, fill colour and text colour. The background is a state list that
 * shows a fixed light-blue fill while pressed.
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
import android.util.StateSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid903.R;

public class CircleView extends LinearLayout
{

    Context context;
    ImageView icon;
    RelativeLayout mainLayout;
    TextView textView;

    public CircleView(Context context)
    {
	super(context);
	// No attributes exist on this path, so the icon, fill and text colour keep the inflated
	// layout's values until a setter runs.
	init(context);
    }

    public CircleView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init(context);
	setAttrs(attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	init(context);
	setAttrs(attrs);
    }

    private void init(Context context)
    {
	this.context = context;
	inflate(this.context, R.layout.circle, this);
	icon = (ImageView) findViewById(R.id.circle_icon);
	mainLayout = (RelativeLayout) findViewById(R.id.circle_main);
	textView = (TextView) findViewById(R.id.circle_text);
    }

    private void setAttrs(AttributeSet attrs)
    {
	if (attrs != null)
	{
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleView, 0, 0);
	    setIcon(a.getDrawable(R.styleable.CircleView_circleIcon));
	    // Unset attributes fall back to a blue fill and white text.
	    setCircleBackGround(a.getColor(R.styleable.CircleView_circleBackgroundColor, Color.BLUE));
	    setCircleTextColor(a.getColor(R.styleable.CircleView_circleTextColor, Color.WHITE));

	    a.recycle();
	}
    }

    @SuppressWarnings("deprecation")
    public void setCircleBackGround(int colorNormal)
    {
	// mutate keeps the recolouring local to this view rather than changing every user of the
	// shared circle drawable.
	GradientDrawable normal = (GradientDrawable) context.getResources().getDrawable(R.drawable.circle).mutate();
	if (normal != null)
	{

	    normal.setColor(colorNormal);

	    GradientDrawable pressed = (GradientDrawable) normal.getConstantState().newDrawable().mutate();
	    pressed.setColor(context.getResources().getColor(R.color.LightBlue));

	    StateListDrawable drawable = new StateListDrawable();
	    drawable.addState(new int[]
	    { android.R.attr.state_pressed }, pressed);
	    drawable.addState(StateSet.WILD_CARD, normal);

	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		mainLayout.setBackground(drawable);
	    else
		mainLayout.setBackgroundDrawable(drawable);
	}
    }

    public void setCircleTextColor(int colorNormal)
    {
	textView.setTextColor(colorNormal);
    }

    public void setCircleText(String text)
    {
	textView.setText(text);
    }

    public void setCircleTextWithAnimate(String text)
    {

	// The new text is set straight away; the rotations only animate the circle layout and do not
	// delay the change.
	startRotateTo180();
	textView.setText(text);
	startRotateTo360();
    }

    public void startVibration()
    {
	// The shake is loaded from a resource and applied to the circle layout only; a view animation
	// leaves the layout's real position and size unchanged.
	Animation translateAnimation = AnimationUtils.loadAnimation(context, R.anim.vibrate);
	mainLayout.startAnimation(translateAnimation);
    }

    private void startRotateTo180()
    {
	Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_180);
	mainLayout.startAnimation(rotateAnimation);
    }

    private void startRotateTo360()
    {
	Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point_360);
	mainLayout.startAnimation(rotateAnimation);
    }

    public void setIcon(Drawable drawable)
    {
	icon.setImageDrawable(drawable);
    }
}
