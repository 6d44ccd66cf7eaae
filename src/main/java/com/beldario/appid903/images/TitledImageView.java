/*
 * Compound view with an image and a title over a coloured background layout. It is built from one
 * inflated layout and configured from XML attributes or the public setters.
 */
package com.beldario.appid903.images;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid903.R;

public class TitledImageView extends RelativeLayout
{
    
    private ImageView image;
    private TextView title;
    private RelativeLayout layout;

    public TitledImageView(Context context)
    {
        this(context, null);
    }

    public TitledImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TitledImageView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	
	// The cast requires the view to be created with an Activity context. Any other context throws
	// ClassCastException here.
	Activity activity = (Activity)getContext();
        activity.getLayoutInflater().inflate(R.layout.titled_image_view, this, true);
        
        setUpViews();
        // Must follow setUpViews, since the setters write into the cached child views.
        setAttrs(attrs);
    }
    
    private void setUpViews()
    {
	image = (ImageView)findViewById(R.id.image);
        title = (TextView)findViewById(R.id.title);
        layout = (RelativeLayout)findViewById(R.id.layout);
    }
    
    private void setAttrs(AttributeSet attrs)
    {	
	if (attrs != null)
	{
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitledImageView, 0, 0);    	    
	    // Indices are positional: 0 is the background colour, defaulting to white, 2 the title
	    // text and 1 the image. A missing title or image yields null.
	    setColor(a.getColor(0, Color.WHITE));
	    setTitle(a.getString(2));
	    setImage(a.getDrawable(1));
	    
	    a.recycle();
	}
    }
    
    public void setImage(Drawable drawable)
    {
	image.setImageDrawable(drawable);
    }
    
    public void setTitle(String text)
    {
	title.setText(text);
    }
        
    public void setColor(int color)
    {
	layout.setBackgroundColor(color);
    }
}
