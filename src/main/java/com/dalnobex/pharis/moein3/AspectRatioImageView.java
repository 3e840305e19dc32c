/*
 * Sizes an ImageView from its drawable's aspect ratio. The driveBy bits choose which side drives
 * the other. Width-driven takes the available width and derives the height, height-driven does the
 * reverse, and both fits the image inside both limits. The available size comes from the parent's
 * measure spec minus padding. It can be capped further by a fraction of a named ancestor's size.
 * The result goes to ImageView.onMeasure as EXACTLY specs. Without a drawable, or when its needed
 * intrinsic sizes are not positive, the incoming specs pass through unchanged.
 */
package com.dalnobex.pharis.moein3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of an ancestor whose size caps this view; -1, the default, means no ancestor is looked
	 * up.
	 */
	private final int relativeToId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of driveBy marks width-driven and bit 2 height-driven; a value of 3 sets both,
		// so the image is fitted inside both limits.
		this.widthDriven = (a.getInt(
				R.styleable.AspectRatioImageView_driveBy, 0) & 1) == 1;
		this.heightDriven = (a.getInt(
				R.styleable.AspectRatioImageView_driveBy, 0) & 2) == 2;
		this.relativeToId = a.getResourceId(
				R.styleable.AspectRatioImageView_relativeTo, -1);
		// The ratios scale the ancestor's size, not the drawable's; both default to 1, and when
		// both are 1 the ancestor is not consulted at all.
		this.widthRatio = a.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Available content size is the spec size minus padding, e.g. a 500 px spec with 10 px of
		// padding on each side leaves 480.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// If we are to check a relative view dimension
		if (this.relativeToId != -1
				&& (this.widthRatio != 1 || this.heightRatio != 1)) {
			// Get parents and check if one matches the id given
			ViewParent parent = this.getParent();
			// Walks up the ancestors until one has relativeToId; only the nearest match is used,
			// and with no match the limits stay at the spec sizes.
			while (parent instanceof View) {
				if (((View) parent).getId() == this.relativeToId) {
					// If the view exists, get it's layout size
					ViewGroup.LayoutParams lp = ((View) parent).getLayoutParams();
					if (lp != null) {
						double widthLimit;
						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so they fall back to the ancestor's
						// last measured width, e.g. 1000 px times 0.5 minus 20 px padding gives
						// 480.
						if (lp.width > 0)
							widthLimit = lp.width * this.widthRatio
									- paddingWidth;
						else
							widthLimit = ((View) parent).getMeasuredWidth()
									* this.widthRatio - paddingWidth;
						double heightLimit;
						if (lp.height > 0)
							heightLimit = lp.height * this.heightRatio
									- paddingHeight;
						else
							heightLimit = ((View) parent).getMeasuredHeight()
									* this.heightRatio - paddingHeight;
						// And limit the maximum available width
						if (widthLimit > 0 && maxWidth > widthLimit)
							maxWidth = widthLimit;
						if (heightLimit > 0 && maxHeight > heightLimit)
							maxHeight = heightLimit;
					}
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.widthDriven && this.heightDriven) {
				// Get the ratio
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall through to the
				// default measure.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// We calculate the ratio for driving our layout
					double aspectRatio = Math.min(
							Math.abs(maxWidth / intrinsicWidth),
							Math.abs(maxHeight / intrinsicHeight));
					// The smaller scale keeps both sides inside their limits: 400x300 available
					// with a 200x100 drawable gives min(2, 3) = 2, so 400x200 plus padding.
					double width = intrinsicWidth * aspectRatio;
					double height = intrinsicHeight * aspectRatio;
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) (width + 0.5) + paddingWidth,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) (height + 0.5) + paddingHeight,
							MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.widthDriven) {
				double intrinsicWidth = d.getIntrinsicWidth();
				// The width spec passes through unchanged; the height becomes maxWidth times the
				// drawable's height-to-width ratio, e.g. 300 px available with a 600x400 drawable
				// gives 200 plus vertical padding.
				if (intrinsicWidth > 0) {
					// Scale the intrinsic height by the available width
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + maxWidth
											* d.getIntrinsicHeight()
											/ intrinsicWidth)
											+ paddingHeight,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.heightDriven) {
				double intrinsicHeight = d.getIntrinsicHeight();
				// The mirror of the width-driven case: the height spec is kept and the width
				// follows maxHeight times the drawable's width-to-height ratio.
				if (intrinsicHeight > 0) {
					// Scale the intrinsic width by the available height
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + maxHeight
											* d.getIntrinsicWidth()
											/ intrinsicHeight)
											+ paddingWidth,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				// No adjusting is needed
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
