/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio. Bits of the
 * fixedDimension attribute choose what is derived: both sides scaled together, height derived from
 * width, or width derived from height. onMeasure first works out the space offered minus padding.
 * It can shrink that space to a fraction of a chosen ancestor's size, then passes EXACTLY specs
 * for the derived sides to ImageView's own measuring. With no drawable, no flag, or no usable
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev758665.app890630;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    // Bit flags to specify which dimensions to be measured according to the aspect ratio
    private final boolean widthFixed;
    private final boolean heightFixed;
    
    // Values of the AspectRatioImageView attributes.
    private final int parentId;         // The ID of the ancestor view to measure against.
    private final double widthRatio;    // The ratio of the width.
    private final double heightRatio;   // The ratio of the height.

    /**
     * Delegates with a default style of 0, so the attribute defaults read in the three-argument
     * constructor apply.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }   
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs,
        									R.styleable.AspectRatioImageView, defStyle, 0);
        
        int fixedDimension = a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0);
        
        // Bit 0x01 sets widthFixed and bit 0x02 sets heightFixed; a value of 3 sets both and
        // selects the scale-both-sides branch in onMeasure.
        widthFixed = ((fixedDimension & 0x01) == 0x01);
        heightFixed = ((fixedDimension & 0x02) == 0x02);
        
        // -1 means no ancestor is searched, so the space offered by the measure specs is never
        // capped.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        
        // Both ratios default to 1.0, and onMeasure only searches for the ancestor when at least
        // one ratio differs from 1.0, even if parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        // Returns the TypedArray to the framework's pool; every attribute read has to come before
        // this call.
        a.recycle();
	}
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Space left for the image itself; both values can go negative when the padding exceeds
        // the offered size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        
        // Walks up the parent chain to the first ancestor whose ID matches parentId and caps the
        // available space by a fraction of that ancestor's size.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The top of the hierarchy is a ViewParent that is not a View
            ViewParent parent = getParent();
            View ancestor = parent instanceof View ? (View) parent : null;
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    double ancestorMaxWidth;
                    double ancestorMaxHeight;
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's latest measured width is
                        // used instead. Example: width 400, widthRatio 0.5, horizontal padding 20
                        // gives a cap of 180.
                        if (params.width > 0)
                            ancestorMaxWidth = widthRatio * params.width - horizontalPadding;
                        else
                            ancestorMaxWidth = widthRatio * ancestor.getMeasuredWidth() - horizontalPadding;
                        if (params.height > 0)
                            ancestorMaxHeight = heightRatio * params.height - verticalPadding;
                        else
                            ancestorMaxHeight = heightRatio * ancestor.getMeasuredHeight() - verticalPadding;
                        // The cap can only shrink the space, never widen it, and a non-positive
                        // cap is ignored.
                        if (ancestorMaxWidth > 0 && maxWidth > ancestorMaxWidth) maxWidth = ancestorMaxWidth;
                        if (ancestorMaxHeight > 0 && maxHeight > ancestorMaxHeight) maxHeight = ancestorMaxHeight;
                    }
                    // The search stops at the first match; if that ancestor has no layout params,
                    // no cap is applied.
                    break;
                }
                else {
                    parent = ancestor.getParent();
                    ancestor = parent instanceof View ? (View) parent : null;
                }
            }
        }
        
        Drawable drawable = getDrawable();
        if (drawable != null) {
		    // If both width and height are to be modified to keep the aspect ratio
		    if (widthFixed && heightFixed) {
		    	double imageWidth = drawable.getIntrinsicWidth();
		    	double imageHeight = drawable.getIntrinsicHeight();
		    	// A drawable without an intrinsic size reports -1, so the aspect ratio is unknown
		    	// and normal ImageView measuring is used.
		    	if (imageWidth <= 0 || imageHeight <= 0) {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}
		        // The smaller scale fits the image inside both limits; abs keeps the scale
		        // non-negative when padding exceeds the offered size. Example: a 200x100 image in
		        // 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding.
		        double scale = Math.min(
		        		Math.abs(maxWidth / imageWidth),
		        		Math.abs(maxHeight / imageHeight));
		        // Adding 0.5 before the int cast rounds to the nearest pixel.
		        int newWidth = (int)(imageWidth * scale + 0.5) + horizontalPadding;
                int newHeight = (int)(imageHeight * scale + 0.5) + verticalPadding;
                super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            // If only the height is to be derived from the width to keep the aspect ratio
		    } else if (widthFixed) {
		    	double imageWidth = drawable.getIntrinsicWidth();
		    	if (imageWidth <= 0) {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}
		    	// Example: maxWidth 300 and an intrinsic size of 200x100 give 300 * 100 / 200 +
		    	// 0.5, cast to 150, plus vertical padding.
		    	int newHeight = (int)(maxWidth * drawable.getIntrinsicHeight() / imageWidth + 0.5)
		    						+ verticalPadding;
		        // Only the height is forced; the incoming width spec is kept as it was.
		        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
		    // If only the width is to be derived from the height to keep the aspect ratio
		    } else if (heightFixed) {
		    	double imageHeight = drawable.getIntrinsicHeight();
		    	if (imageHeight <= 0) {
		    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    		return;
		    	}
		    	// Mirror of the width-fixed case: maxHeight times the intrinsic width/height
		    	// ratio, rounded, plus horizontal padding.
		    	int newWidth = (int)(maxHeight * drawable.getIntrinsicWidth() / imageHeight + 0.5)
		    						+ horizontalPadding;
		        super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		    } else {
			    // This indicates that no dimension is to be modified
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
