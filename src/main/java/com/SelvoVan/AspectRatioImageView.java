/*
 * Sizes an ImageView so its content keeps the drawable's aspect ratio, as set by XML attributes.
 * The constructor reads the fit flags, an optional ancestor id and two ratios once, and onMeasure
 * uses them on every pass. onMeasure takes the spec sizes minus padding as the available box and
 * may shrink it to a fraction of a named ancestor's size. It then fixes one or both sides from the
 * drawable and passes exact specs to ImageView's own measuring.
 */
package com.SelvoVan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags set scales the drawable to fit inside the available box; one flag alone derives
	 * the other side from it.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int relativeToViewId;
	private final double widthRatio;
	/**
	 * Fractions of the ancestor's size used as caps; if both stay at their default of 1, the
	 * ancestor cap is skipped even when an id is set.
	 */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);

	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

	    // Bit 1 of the fit flags fits the width, bit 2 fits the height
	    int fitFlags = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
	    fitWidth = ((fitFlags & 1) == 1);
	    fitHeight = ((fitFlags & 2) == 2);

	    // NO_ID means no ancestor was named, which turns off the ancestor cap.
	    relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeToViewId, View.NO_ID);
	    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
	    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

	    // All values were copied into fields, so the array goes back to the shared pool and is not
	    // read again.
	    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    int viewWidth = widthSize;
	    int viewHeight = heightSize;
	    int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
	    int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
	    // The box the drawable is fitted into: the spec size minus padding on that axis, possibly
	    // capped by the ancestor below.
	    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
	    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
	    if (relativeToViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
	        // Walks up the parents until the id matches or a parent is not a View, and stops at
	        // the first match.
	        for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
	            View view = (View)parent;
	            if (view.getId() == relativeToViewId) {
	                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
	                if (layoutParams != null) {
	                    double relWidth = 0, relHeight = 0;
	                    // A positive layout width is a fixed pixel size; MATCH_PARENT and
	                    // WRAP_CONTENT are negative, so they use the ancestor's last measured
	                    // width. Example: width 600, widthRatio 0.5 and padding 20 give relWidth
	                    // 280, which cuts a maxWidth of 380 to 280.
	                    if (layoutParams.width > 0)
	                        relWidth = layoutParams.width * widthRatio - paddingWidth;
	                    else
	                        relWidth = view.getMeasuredWidth() * widthRatio - paddingWidth;
	                    if (layoutParams.height > 0)
	                        relHeight = layoutParams.height * heightRatio - paddingHeight;
	                    else
	                        relHeight = view.getMeasuredHeight() * heightRatio - paddingHeight;
	                    // The cap only shrinks the box, and a result of zero or less is ignored.
	                    if (relWidth > 0 && maxWidth > relWidth)
	                        maxWidth = relWidth;
	                    if (relHeight > 0 && maxHeight > relHeight)
	                        maxHeight = relHeight;
	                }
	                break;
	            }
	        }
	    }


	    Drawable d = getDrawable();

	    if (d != null) {
	        if (fitWidth && fitHeight) {
	            double intrinsicWidth = d.getIntrinsicWidth();
	            double intrinsicHeight = d.getIntrinsicHeight();
	            // A drawable without an intrinsic size reports -1, so no ratio can be formed and
	            // ImageView measures normally.
	            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }
	            double widthScale = maxWidth / intrinsicWidth;
	            double heightScale = maxHeight / intrinsicHeight;
	            // The smaller scale makes the image fit both ways. Example: a 400x320 spec with 20
	            // padding per axis gives a 380x300 box; a 200x100 drawable gives scales 1.9 and
	            // 3.0, so content 380x190 and an exact view of 400x210.
	            double scale = Math.min(Math.abs(widthScale), Math.abs(heightScale));
	            viewWidth = (int)(intrinsicWidth * scale + 0.5); // round
	            viewHeight = (int)(intrinsicHeight * scale + 0.5); // round
	            viewWidth += paddingWidth; // add padding
	            viewHeight += paddingHeight; // add padding
	            super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
	                            MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	            return;
	        }
	        else if (fitWidth) {
	            double intrinsicWidth = d.getIntrinsicWidth();
	            if (intrinsicWidth <= 0) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }
	            double intrinsicHeight = d.getIntrinsicHeight();
	            // With 380 available and a 200x100 drawable, the height is 190 plus vertical
	            // padding; the width spec passes on unchanged.
	            viewHeight = (int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
	            viewHeight += paddingHeight; // add padding
	            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
	            return;
	        }
	        else if (fitHeight) {
	            double intrinsicHeight = d.getIntrinsicHeight();
	            if (intrinsicHeight <= 0) {
	                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	                return;
	            }
	            double intrinsicWidth = d.getIntrinsicWidth();
	            // Mirror of the width-only case: width follows the available height at the
	            // drawable's ratio.
	            viewWidth = (int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
	            viewWidth += paddingWidth; // add padding
	            super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
	            return;
	        }
	        else {
	            // Without a fit flag the view measures like a plain ImageView.
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	            return;
	        }
	    }
	    else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}

}
