/*
 * Sizes an image view so its picture keeps the drawable's aspect ratio along the axes picked by
 * the fitMode attribute, and can first cap the space by a fraction of an ancestor view's size. The
 * constructor reads the styled attributes once into final fields. onMeasure takes the incoming
 * specs minus padding as a content box and may shrink it to the ancestor limit. It then turns the
 * box into exact specs that it hands to ImageView's own measuring.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final int constraintViewId;
	private final boolean matchHeight;
	private final boolean matchWidth;
	/**
	 * Fractions of the limiting view's width and height used as caps; both default to 1, and when
	 * both are 1 the limiting view is ignored.
	 */
	private final double heightRatio;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// fitMode is a bit mask: 1 matches width, 2 matches height, 3 does both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
		// NO_ID means there is no constraint view.
		constraintViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitingView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		 int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		 int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		 int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		double desiredWidth = 0.0;
		double desiredHeight = 0.0;
		double constraintWidth = 0.0;
		double constraintHeight = 0.0;
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// The limit applies only when a limiting view id is set and at least one ratio differs
		// from 1; otherwise the ancestors are not searched at all.
		if ((constraintViewId != View.NO_ID)
				&& ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walk up the parents to find the view that limits our size
			View constraintView = null;
			ViewParent parent = getParent();
			// Only ancestors are searched, nearest first; if none carries the id, constraintView
			// stays null and no cap applies.
			while (parent instanceof View) {
				View v = (View) parent;
				if (constraintViewId == v.getId()) {
					constraintView = v;
					break;
				}
				parent = v.getParent();
			}
			if (constraintView != null) {
				ViewGroup.LayoutParams lp = constraintView.getLayoutParams();
				if (lp != null) {
					// A positive layout size is used as is, while match_parent and wrap_content
					// (negative values) fall back to the measured size. Example: lp.width 400,
					// widthRatio 0.5 and 20 px of horizontal padding give a cap of 180.
					constraintWidth = (lp.width > 0 ? (double) lp.width : constraintView
							.getMeasuredWidth())
							* widthRatio - horizontalPadding;
					constraintHeight = lp.height > 0 ? (lp.height * heightRatio
							- verticalPadding) : (constraintView.getMeasuredHeight()
							* heightRatio - verticalPadding);
					// A cap of 0 or less is ignored, and a cap only ever lowers the desired size,
					// never raises it.
					if (constraintWidth > 0 && desiredWidth > constraintWidth) {
						desiredWidth = constraintWidth;
					}
					if (constraintHeight > 0
							&& desiredHeight > constraintHeight) {
						desiredHeight = constraintHeight;
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (matchWidth && matchHeight) {
				int intrinsicWidth = d.getIntrinsicWidth();
				int intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// The smaller scale factor makes the image fit inside both bounds. Example: a
					// 300x300 box and a 100x50 drawable give factors 3 and 6, so ratio 3 and a
					// 300x150 result.
					double ratio = Math.min(Math.abs(desiredWidth
							/ intrinsicWidth), Math.abs(desiredHeight
							/ intrinsicHeight));
					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					int newWidth = (int) ((intrinsicWidth * ratio) + 0.5);
					int newHeight = (int) ((intrinsicHeight * ratio) + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									horizontalPadding + newWidth, 
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									verticalPadding + newHeight,
									MeasureSpec.EXACTLY));
				} else {
					// A drawable without a positive intrinsic size gives no ratio, so the incoming
					// specs are used unchanged.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Width keeps the parent's spec and only height is forced. Example:
					// desiredWidth 200 and a 100x50 drawable give 200*50/100 = 100, plus vertical
					// padding.
					int newHeight = (int) ((desiredWidth * intrinsicHeight
							/ intrinsicWidth)
							+ 0.5)
							+ verticalPadding;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the width case: height keeps its spec and width is derived from
					// it, then padded.
					int newWidth = (int) (0.5 + (desiredHeight * intrinsicWidth)
							/ intrinsicHeight);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth
							+ horizontalPadding, MeasureSpec.EXACTLY),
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
