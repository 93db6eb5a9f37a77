/*
 * Shows the splash drawable as the view's background, measured to the full offered width and a
 * height that keeps the drawable's aspect ratio. Every constructor loads the drawable, and
 * onMeasure reads its intrinsic size.
 */
package com.torneto.crackscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageViewCustom extends View {

	private final Drawable splashDrawable;
	 
	public ImageViewCustom(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    splashDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
	    this.setBackgroundDrawable(splashDrawable);
	}

	public ImageViewCustom(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    splashDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
	    this.setBackgroundDrawable(splashDrawable);
	}

	public ImageViewCustom(Context context) {
	    super(context);
	    splashDrawable = context.getResources().getDrawable(R.drawable.splash_icon);
	    this.setBackgroundDrawable(splashDrawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    final int width = MeasureSpec.getSize( widthMeasureSpec);
	    // Multiplying before dividing keeps integer precision. For example, width 720 with a
	    // 400x200 drawable gives 720*200/400 = 360. The height spec is ignored.
	    final int height = width * splashDrawable.getIntrinsicHeight() / splashDrawable.getIntrinsicWidth();

	    setMeasuredDimension(width, height);
	}

	}
