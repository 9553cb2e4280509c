package com.cyrevik.kissass_anbya2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Custom ImageView that will maintain an aspect ratio when sized in "auto" mode via the layout
 * of the parent layout.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Resource id of the ancestor whose size caps this view; -1 means no ancestor is looked up.
	 */
	private final int ratioTargetId;
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Attribute indices used below: 0 aspect type flags, 1 height ratio, 2 target id, 3 width
        // ratio.
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
	    // bit 1 of the aspect type scales by width, bit 2 by height
	    scaleByWidth = 1 == (1 & arr.getInt(0, 0));
	    scaleByHeight = 2 == (2 & arr.getInt(0, 0));
		ratioTargetId = arr.getResourceId(2, -1);
		// Ratios default to 1, and when both are 1 the ancestor search is skipped entirely.
		widthRatio = arr.getFloat(3, 1f);
		heightRatio = arr.getFloat(1, 1f);
        arr.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		// Space left for the drawable once padding is removed; it can go negative when padding
		// exceeds the spec size.
		double wSize = MeasureSpec.getSize(widthMeasureSpec) - w;
		double hSize = MeasureSpec.getSize(heightMeasureSpec) - h;
		
		// if we're using widthRatio or heightRatio; search for a parent with the id
		// specified in the ratioTargetId attribute; if found, and wSize/wHeight are larger,
		// ratio the smaller of the found dimensions times the ratio of the AspectRatioImageView
		// - example: expecting the ImageView to be 80% of the parent's width - set that
		// on the widthRatio attr and set ratioTargetId to the id of the parent
		if (ratioTargetId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View ancestor = this;
			// Walks up the parent chain and stops at the first match or at the root.
			while (ancestor.getParent() instanceof View) {
				ancestor = (View) ancestor.getParent();
				if (ancestor.getId() == ratioTargetId) {
					// found it
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();

					if (lp != null) {
						// try using the desired size from the LayoutParams; it may
						// only be valid if the layout width/height is fixed, not
						// auto/fill; if it returns <=0 use the measure width/height
						double tw = ((lp.width > 0) ? lp.width : ancestor.getMeasuredWidth()) * widthRatio - w;
						double th = (lp.height > 0) ? lp.height * heightRatio - h : ancestor.getMeasuredHeight() * heightRatio - h;
						// The ancestor can only shrink the available size, never grow it.
						// Non-positive results are ignored.
						if (tw > 0 && wSize > tw) wSize = tw;
						if (th > 0 && hSize > th) hSize = th;
					}
					break;
				}
			}
		}

		Drawable dr = getDrawable();
		if (dr != null) {
			if (scaleByWidth && scaleByHeight) { // fit inside
				double drW = dr.getIntrinsicWidth();
				double drH = dr.getIntrinsicHeight();
				if (drW > 0 && drH > 0) {
					// abs keeps the scale non-negative when padding made the size negative.
					// Example: 300x300 space, 200x100 drawable gives scales 1.5 and 3, so 1.5 is
					// used.
					double scaleW = Math.abs(wSize / drW);
					double scaleH = Math.abs(hSize / drH);
					double scale = Math.min(scaleW, scaleH);
					// Adding 0.5 before the int cast rounds to the nearest pixel; the example
					// above gives 300x150.
					int fitw = (int) (drW * scale + 0.5);
					int fith = (int) (drH * scale + 0.5);
					// Padding is added back because EXACTLY specs describe the whole view, not
					// just its content.
					super.onMeasure(MeasureSpec.makeMeasureSpec(fitw + w, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(fith + h, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1, so the normal ImageView
					// measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByWidth) { // calculate the height from the width
				double drW = dr.getIntrinsicWidth();
				if (drW > 0) {
					double drH = dr.getIntrinsicHeight();
					// Example: width 300, drawable 200x100 gives a height of 150.
					int fith = (int) (0.5 + wSize * drH / drW);
					// Only the height is forced here; the width still follows the parent's
					// original spec.
					super.onMeasure(widthMeasureSpec,
									MeasureSpec.makeMeasureSpec(fith + h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByHeight) { // calculate the width from the height
				double drH = dr.getIntrinsicHeight();
				if (drH > 0) {
					double drW = dr.getIntrinsicWidth();
					int fitw = (int) (0.5 + hSize * drW / drH);
					super.onMeasure(MeasureSpec.makeMeasureSpec(fitw + w, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else { // don't do anything special - let ImageView handle it
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// No drawable
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
