/*
 * Sizes an ImageView so it keeps its drawable's intrinsic aspect ratio. The constructor reads the
 * mode, an optional ancestor id and two ratios from XML attributes. onMeasure starts from the
 * space offered by the measure specs minus padding, and may cap that space at a fraction of the
 * named ancestor's size. It then picks a scaling branch from the mode and passes EXACTLY specs to
 * ImageView.onMeasure, or the original specs when no ratio applies.
 */
package com.mivorio.dev476632.app636535;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size caps the available space; -1, the default when the attribute
	 * is absent, turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of the ancestor's width and height that may be used. Both default to 1, and when
	 * both are 1 no ancestor is searched.
	 */
	private final double widthRatio;
	private final double heightRatio;
    
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is passed as the default style attribute, so a theme attribute given to the
        // three-argument constructor can supply values the XML omits; the two-argument constructor
        // passes 0.
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioMode is a bit set: 0x01 makes width drive height, 0x02 makes height drive width,
        // and a value of 3 sets both, which fits the drawable inside the available box.
        this.useWidthRatio  = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x01) == 0x01);
        this.useHeightRatio = ((styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x02) == 0x02);
        this.parentViewId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
        // Recycle only after every attribute has been read; the TypedArray must not be used
        // afterwards.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    	final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    	
    	final int horizPadding = (getPaddingLeft() + getPaddingRight());
    	final int vertPadding = (getPaddingTop() + getPaddingBottom());
    	// Padding is removed first so later sizes describe the drawable area only; it is added
    	// back when the final specs are built.
    	double maxAvailWidth = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
    	double maxAvailHeight = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
    	
    	// Limit the available space to a fraction of the size of the configured ancestor view
    	if (parentViewId != -1 && (widthRatio != 1D || heightRatio != 1D)) {
    		final ViewParent parent = getParent();
    		View parentView = (parent instanceof View) ? (View)parent : null;
    		while (parentView != null) {
    			if (parentView.getId() == parentViewId) {
    				final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
    				if (parentLayoutParams != null) {
    					// A positive explicit layout size wins. Otherwise the ancestor's size from
    					// its last measure pass is used, which is 0 before it has been measured; a
    					// non-positive cap is ignored below.
    					double parentWidth = (parentLayoutParams.width > 0) ? (double)parentLayoutParams.width : parentView.getMeasuredWidth();
    					double parentHeight = (parentLayoutParams.height > 0) ? (double)parentLayoutParams.height : parentView.getMeasuredHeight();
    					
    					// For example, an ancestor 1000 px wide, widthRatio 0.5 and 20 px of
    					// horizontal padding give a width cap of 480.
    					final double parentMaxAvailWidth = (parentWidth * widthRatio) - (double)horizPadding;
    					final double parentMaxAvailHeight = (parentHeight * heightRatio) - (double)vertPadding;
    					// The cap can only shrink the available space, never grow it.
    					if (parentMaxAvailWidth > 0D && maxAvailWidth > parentMaxAvailWidth) maxAvailWidth = parentMaxAvailWidth;
    					if (parentMaxAvailHeight > 0D && maxAvailHeight > parentMaxAvailHeight) maxAvailHeight = parentMaxAvailHeight;
    				}
    				// The first ancestor with the matching id ends the search, with or without
    				// layout params; if none matches, the space stays as the specs gave it.
    				break;
    			} else {
    				// The window root's parent is not a View, which ends the walk.
    				final ViewParent next = parentView.getParent();
    				parentView = (next instanceof View) ? (View)next : null;
    			}
    		}
    	}
    	
        final Drawable d = getDrawable();

        if (d != null) {
        	if (useWidthRatio && useHeightRatio) {
    	        double intrinsicDrawableWidth = (double)d.getIntrinsicWidth();
    	        double intrinsicDrawableHeight = (double)d.getIntrinsicHeight();
    	        
	        	// Drawables without an intrinsic size report a non-positive value, and that case
	        	// falls back to plain ImageView measuring.
	        	if (intrinsicDrawableWidth > 0D && intrinsicDrawableHeight > 0D) {
	        		final double widthRatioScale = Math.abs(maxAvailWidth / intrinsicDrawableWidth);
	        		final double heightRatioScale = Math.abs(maxAvailHeight / intrinsicDrawableHeight);
	        		// The smaller scale keeps both sides inside the box. For example, 300x300
	        		// available and a 200x100 drawable give scales 1.5 and 3, so the result is
	        		// 300x150. An unspecified side, as in a scrolling container, sets no limit.
	        		final double adjustBy = (heightSpecMode == MeasureSpec.UNSPECIFIED) ? widthRatioScale : (widthSpecMode == MeasureSpec.UNSPECIFIED) ? heightRatioScale : Math.min(widthRatioScale, heightRatioScale);
	        		intrinsicDrawableWidth = intrinsicDrawableWidth * adjustBy;
	        		intrinsicDrawableHeight = intrinsicDrawableHeight * adjustBy;
    	        	// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
    	        	int reportWidth = (int)(intrinsicDrawableWidth + 0.5);
    	        	int reportHeight = (int)(intrinsicDrawableHeight + 0.5);
    	        	reportWidth += horizPadding;
    	        	reportHeight += vertPadding;
    	        	// With both specs EXACTLY, ImageView takes this size regardless of the modes
    	        	// the parent asked for.
    	        	super.onMeasure(MeasureSpec.makeMeasureSpec(reportWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(reportHeight, MeasureSpec.EXACTLY));
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	} else if (useWidthRatio) {              
    	        double intrinsicDrawableWidth = (double)d.getIntrinsicWidth();
    	        double intrinsicDrawableHeight = (double)d.getIntrinsicHeight();
    	        
	        	if (intrinsicDrawableWidth > 0D) {
	        		// Width drives height: the width spec is kept and the height becomes available
	        		// width times h/w plus padding, so 300 px and a 200x100 drawable give 150 plus
	        		// padding.
	        		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(maxAvailWidth * intrinsicDrawableHeight / intrinsicDrawableWidth + 0.5) + vertPadding, MeasureSpec.EXACTLY));
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	}else if (useHeightRatio) {             
    	        double intrinsicDrawableWidth = (double)d.getIntrinsicWidth();
    	        double intrinsicDrawableHeight = (double)d.getIntrinsicHeight();
    	        
	        	if (intrinsicDrawableHeight > 0D) {
	        		// Height drives width: the height spec is kept and the width becomes available
	        		// height times w/h plus horizontal padding.
	        		super.onMeasure(MeasureSpec.makeMeasureSpec((int)(maxAvailHeight * intrinsicDrawableWidth / intrinsicDrawableHeight + 0.5) + horizPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	        	} else {
	        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        	}
        	} else {
        		// Mode 0, the default, leaves measuring to ImageView.
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
