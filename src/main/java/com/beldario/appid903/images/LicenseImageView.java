/*
 * Composite view that shows one picture, either a drawable or an image fetched by URL with
 * Picasso, plus an info icon and a photo-count badge. Construction inflates the layout into this
 * RelativeLayout and caches the child views, then applies any XML attributes, so every setter
 * relies on init having run first. The info icon stays hidden until setImageInfo is called. After
 * that, tapping it opens a dialog whose text fields render HTML with clickable links. The badge
 * and count text appear only once setPhotoAmount is called.
 */
package com.beldario.appid903.images;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.squareup.picasso.Picasso;

public class LicenseImageView extends RelativeLayout
{
    
    /**
     * Kept so that Picasso and the info dialog can use it after construction.
     */
    Context context;
    ImageView image;
    ImageView info;
    ImageView morePhotoIcon;
    TextView photoAmount;
    
    public LicenseImageView(Context context)
    {
        this(context, null);
    }

    public LicenseImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LicenseImageView(Context context, AttributeSet attrs, int defStyle)
    {
	super(context, attrs, defStyle);
	init(context);
	setAttrs(attrs);
    }    
    
    private void init(Context context)
    {
	this.context = context;	
        // Attaches the layout's children directly to this view, so the findViewById calls below
        // search this view's own subtree.
        inflate(this.context, R.layout.license_imageview, this);
        image = (ImageView)findViewById(R.id.license_imageview_image);
        info = (ImageView)findViewById(R.id.license_imageview_info);
        morePhotoIcon = (ImageView)findViewById(R.id.license_imageview_more_photo);
        photoAmount = (TextView)findViewById(R.id.license_imageview_photo_amount);
    }    
    
    private void setAttrs(AttributeSet attrs)
    {	
	if (attrs != null)
	{
	    // Styleable entries are read by position: index 0 is the main image and index 1 the info
	    // icon. An unset attribute yields a null drawable, which clears that image.
	    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LicenseImageView, 0, 0);    	    
	    setDefaultImage(a.getDrawable(0));
	    setInfoImage(a.getDrawable(1));
	    // Returns the TypedArray to the framework pool, so it must not be read after this.
	    a.recycle();
	}
    }
    
    public void setDefaultImage(Drawable drawable)
    {
	image.setImageDrawable(drawable);
    }
    
    public void setPhotoAmount(String amount)
    {
	// This only shows the badge. Nothing in this class hides it again, so an empty string still
	// leaves the icon visible.
	morePhotoIcon.setVisibility(View.VISIBLE);
	photoAmount.setVisibility(View.VISIBLE);
	photoAmount.setText(amount);
    }
    
    public void setInfoImage(Drawable drawable)
    {
	info.setImageDrawable(drawable);
    }
    
    public void setImageByUrl(String link)
    {	
	// The no-image drawable fills the view while loading and replaces the picture if the load
	// fails.
	Picasso.with(context)
               .load(link)               
               .error(R.drawable.ic_noimage_big)
               .placeholder(R.drawable.ic_noimage_big)
               .into(image);	 
    }
    
    public void setImageInfo(final String author, final String imageDescUrl, final String licenseUrl)
    {
	info.setVisibility(View.VISIBLE);
	info.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		View layout = View.inflate(context, R.layout.license_imageview_alert, null);
		TextView author_tv = (TextView)layout.findViewById(R.id.license_imageview_alert_author);
		TextView licenseType_tv = (TextView)layout.findViewById(R.id.license_imageview_alert_license);
		TextView licenseUrl_tv = (TextView)layout.findViewById(R.id.license_imageview_alert_link);
		
		// LinkMovementMethod makes anchors in the HTML text tappable. Without it the links would
		// render but not respond.
		author_tv.setMovementMethod(LinkMovementMethod.getInstance());
		author_tv.setText(Html.fromHtml(author));
		licenseType_tv.setMovementMethod(LinkMovementMethod.getInstance());
		licenseType_tv.setText(Html.fromHtml(licenseUrl));
		licenseUrl_tv.setMovementMethod(LinkMovementMethod.getInstance());
		licenseUrl_tv.setText(Html.fromHtml(imageDescUrl));
		
		alert.setView(layout);
		// The OK button needs no action, because clicking an AlertDialog button dismisses the
		// dialog.
		alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
		{	
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
			
		    }
		});
		alert.show();
	    }
	});
    }    
    
    public void setImageScaleType(int scaleType)
    {
	// Codes 0 to 3 map to crop, centre, centre-inside and fit-centre. Any other value leaves the
	// current scale type unchanged.
	if (scaleType == 0)
	{
	    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	else if (scaleType == 1)
	{
	    image.setScaleType(ImageView.ScaleType.CENTER);
	}
	else if (scaleType == 2)
	{
	    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
	else if (scaleType == 3)
	{
	    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}
    }
    
}
