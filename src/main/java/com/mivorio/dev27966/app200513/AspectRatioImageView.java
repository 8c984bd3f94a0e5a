/*
 * Sizes an ImageView to follow its drawable's intrinsic aspect ratio, optionally capped to a
 * fraction of a chosen ancestor's size. The constructor reads the adjust mode, the ancestor id and
 * the width and height fractions from styled attributes once. onMeasure then removes padding,
 * applies the ancestor cap, and hands exact specs for the chosen mode to the base measurement. It
 * passes the original specs on when no mode is set or the drawable has no usable size.
 */
package com.mivorio.dev27966.app200513;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean	useHeightRatio;
	private final boolean	useWidthRatio;
	private final double	widthRatio;
	private final double	heightRatio;
	private final int		parentId;

	public AspectRatioImageView (final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView (final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit set. Bit 1 derives height from width and bit 2 derives width from
		// height. With both set, the drawable is fitted inside the available box.
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		// -1 means no limiting ancestor, and onMeasure then skips the cap.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitingParent, -1);
		// Both fractions default to 1.0, and the ancestor cap applies only when at least one of
		// them differs from 1.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		final int hpadding = this.getPaddingLeft() + this.getPaddingRight();
		final int vpadding = this.getPaddingTop() + this.getPaddingBottom();
		final int widthVal = MeasureSpec.getSize(widthMeasureSpec);
		double measuredWidth = widthVal - hpadding;
		final int heightVal = MeasureSpec.getSize(heightMeasureSpec);
		double measuredHeight = heightVal - vpadding;
		// Limit the available size to a fraction of the size of the ancestor with the given id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent p = getParent();
			// Walks up the ancestors to the first one whose id matches; if none matches, the sizes
			// stay as measured.
			while (p != null) {
				if (((View)p).getId() == parentId) {
					final ViewGroup.LayoutParams params = ((View)p).getLayoutParams();
					if (params != null) {
						// A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so the ancestor's last measured width is used, which is 0
						// before it is measured. Example: width 400, widthRatio 0.5 and padding 20
						// give maxw 180.
						final double pw = params.width > 0 ? params.width : ((View)p).getMeasuredWidth();
						final double maxw = pw * widthRatio - hpadding;
						final double ph = params.height > 0 ? params.height : ((View)p).getMeasuredHeight();
						final double maxh = ph * heightRatio - vpadding;
						// A non-positive limit, as from an unmeasured ancestor, leaves the size
						// untouched.
						if (maxw > 0 && measuredWidth > maxw) {
							measuredWidth = maxw;
						}
						if (maxh > 0 && measuredHeight > maxh) {
							measuredHeight = maxh;
						}
					}
					break;
				}
				p = ((View)p).getParent();
			}
		}
		final Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (useHeightRatio && useWidthRatio) {
				final double drawablew = drawable.getIntrinsicWidth();
				final double drawableh = drawable.getIntrinsicHeight();
				if (drawablew > 0 && drawableh > 0) {
					// Taking the smaller scale fits the drawable inside the box. Example: a
					// 300x300 box and a 200x100 drawable give scales 1.5 and 3, so 1.5 and a
					// 300x150 content size, to which the padding is added back.
					final double scaleWidth = Math.abs(measuredWidth / drawablew);
					final double scaleHeight = Math.abs(measuredHeight / drawableh);
					final double minScaleFactor = Math.min(scaleWidth, scaleHeight);
					final double w = drawablew * minScaleFactor;
					final double h = drawableh * minScaleFactor;
					// Adding 0.5 before the int cast rounds the positive size to the nearest
					// pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + hpadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(h + 0.5) + vpadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				final double w = drawable.getIntrinsicWidth();
				if (w > 0) {
					final double h = drawable.getIntrinsicHeight();
					// Example: content width 300 with a 200x100 drawable gives height 150; the
					// width spec passes through unchanged.
					final double apparentheight = measuredWidth * h / w;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(apparentheight + 0.5) + vpadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				final double h = drawable.getIntrinsicHeight();
				if (h > 0) {
					final double w = drawable.getIntrinsicWidth();
					// Example: content height 150 with a 200x100 drawable gives width 300; the
					// height spec is kept.
					final double apparentwidth = measuredHeight * w / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(apparentwidth + 0.5) + hpadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
