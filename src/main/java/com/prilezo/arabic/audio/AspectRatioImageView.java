/*
 * Sizes an ImageView from its drawable's intrinsic proportions during measurement. The constructor
 * reads the XML attributes once into final fields: which dimensions follow the drawable's ratio,
 * an optional ancestor view id, and width and height fractions of that ancestor. onMeasure takes
 * the space the parent offers minus padding, may cap it by the scaled size of that ancestor, then
 * derives the other dimension(s) from the drawable and passes exact specs to ImageView's own
 * measuring. With no drawable, no usable intrinsic size or no match flag, it measures like a plain
 * ImageView.
 */
package com.prilezo.arabic.audio;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that maintains the aspect ratio defined by the Drawable
 * so that it grows to fill the specified dimension while maintaining
 * the original Drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView
{
    private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * View.NO_ID when no ancestor is named; in that case the ratios below are never used.
	 */
	private final int relativeViewId;
	/**
	 * Fractions of the ancestor's size that cap this view. Both default to 1.0, and when both are
	 * 1.0 the ancestor lookup is skipped entirely, even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(android.content.Context context, android.util.AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(android.content.Context context, android.util.AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        final android.content.res.TypedArray attributes = context.obtainStyledAttributes(attrs,
        	R.styleable.AspectRatioImageView, defStyle, 0);
        
        final int aspectRatioFlags = attributes.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0);
        // The aspectRatio attribute is a bit set: 1 matches width, 2 matches height, 3 sets both,
        // and 0 (the default) leaves measurement to ImageView.
        matchWidth = (aspectRatioFlags & 0x1) == 0x1;
        matchHeight = (aspectRatioFlags & 0x2) == 0x2;
        relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeView, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        attributes.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        
        final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        final int paddingVertical = getPaddingTop() + getPaddingBottom();

        // These are content sizes in pixels. They can go negative when padding exceeds the offered
        // size, which is why the scales further down take Math.abs.
        double width = (measuredWidth - paddingHorizontal);
        double height = (measuredHeight - paddingVertical);
        
        if ((relativeViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
        	ViewParent parent = getParent();
        	
        	// The window root above the top view is a ViewParent but no View.
        	while (parent instanceof View)
        	{
        		final View relativeView = (View) parent;
        		if (relativeView.getId() == relativeViewId)
        		{
        			final ViewGroup.LayoutParams relativeLayoutParams = relativeView.getLayoutParams();
        			if (relativeLayoutParams != null)
        			{
        				// A positive layout size is an explicit pixel value and wins. MATCH_PARENT
        				// and WRAP_CONTENT are negative constants, so they fall back to the
        				// ancestor's last measured size. E.g. a 400 px ancestor with widthRatio
        				// 0.5 and 20 px of horizontal padding gives maxWidth 180, so a 300 px
        				// offer is cut to 180.
        				final double relativeWidth = (((relativeLayoutParams.width > 0)?
        					relativeLayoutParams.width : relativeView.getMeasuredWidth()) * widthRatio);
        				final double relativeHeight = (((relativeLayoutParams.height > 0)?
    					    relativeLayoutParams.height : relativeView.getMeasuredHeight()) * heightRatio);
        				
        				final double maxWidth = (relativeWidth - paddingHorizontal);
        				final double maxHeight = (relativeHeight - paddingVertical);
        				
        				// A non-positive limit means no cap; this covers an ancestor not yet
        				// measured or padding larger than its share. The cap only ever shrinks the
        				// size, never grows it.
        				if ((maxWidth > 0.0) && (width > maxWidth))
        				{
        					width = maxWidth;
        				}
        				
        				if ((maxHeight > 0.0) && (height > maxHeight))
        				{
        					height = maxHeight;	
        				}
        			}
        			
        			// The search stops at the first ancestor with the id, even when that ancestor
        			// had no layout params.
        			break;
        		}
        		
        		parent = relativeView.getParent();
        	}
        }
        
        final Drawable drawable = getDrawable();
        if (drawable != null)
        {
        	if (matchWidth && matchHeight)
        	{
        		final double intrinsicWidth = drawable.getIntrinsicWidth();
        		final double intrinsicHeight = drawable.getIntrinsicHeight();
        		
        		// Drawables without an intrinsic size report -1, so those measure as an ordinary
        		// ImageView.
        		if ((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0))
        		{
        			// E.g. a 200x100 drawable in a 300x300 box gives scales 1.5 and 3.0; the
        			// smaller wins, giving 300x150 plus padding.
        			final double widthScale = (width / intrinsicWidth);
        			final double heightScale = (height / intrinsicHeight);
        			final double ratio = Math.min(Math.abs(widthScale), Math.abs(heightScale));
        			
        			// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
        			// back because an EXACTLY spec covers the whole view, not just its content.
        			super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * ratio) + 0.5) +
        				paddingHorizontal), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int)
        				((intrinsicHeight * ratio) + 0.5) + paddingVertical), MeasureSpec.EXACTLY));
        			
        			return;
        		}
        		else
        		{
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			
        			return;
        		}
        	}
        	else if (matchWidth)
        	{
        		final double intrinsicWidth = drawable.getIntrinsicWidth();
        		if (intrinsicWidth > 0.0)
        		{
        			// Height follows the content width; e.g. 300 px wide with a 200x100 drawable
        			// gives 150, plus vertical padding. The width spec is passed on unchanged, so
        			// an ancestor cap on the width only shows up in the computed height.
        			final double calculatedHeight = (width * drawable.getIntrinsicHeight()) / intrinsicWidth;
        			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)
        				(calculatedHeight + 0.5) + paddingVertical), MeasureSpec.EXACTLY));
        			return;
        		}
        		else
        		{
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			return;
        		}
        	}
        	else if (matchHeight)
        	{
        		final double intrinsicHeight = drawable.getIntrinsicHeight();
        		if (intrinsicHeight > 0.0)
        		{
        			// Mirror of the width case: width follows the content height, and the height
        			// spec is kept as given. E.g. 100 px high with a 200x100 drawable gives 200,
        			// plus horizontal padding.
        			final double calculatedWidth = (height * drawable.getIntrinsicWidth()) / intrinsicHeight;
        			super.onMeasure(MeasureSpec.makeMeasureSpec(((int)
        				(calculatedWidth + 0.5) + paddingHorizontal), MeasureSpec.EXACTLY), heightMeasureSpec);
        			return;
        		}
        		else
        		{
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        			return;
        		}
        	}
        }
        
        // Reached when there is no drawable or when neither match flag is set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
