/*
 * Decodes an image resource at a reduced sample size, then scales it to the exact requested width
 * and height. This keeps large drawables from being decoded at full size first. A fixed store name
 * used in the rate dialog text also lives here.
 */
package com.torneto.crackscreen;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapScaler {
 
	/**
	 * Example: a 2000x1000 image asked for at 500x400 gives heightRatio round(2.5)=3 and
	 * widthRatio 4. Width exceeds height, so 3 is used, the ratio of the shorter side. Images
	 * already within both limits keep 1.
	 */
	private static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int result = 1;
		final int height = options.outHeight;
	    final int width = options.outWidth;
	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        result = width>height? heightRatio : widthRatio;
	    }
	    return result;
	}
 
	private static Bitmap decodeSampledBitmap(Resources r, int resId, int reqWidth, int reqHeight) {
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first pass reads only the dimensions into options without allocating pixels, so
	    // computeSampleSize can see outWidth and outHeight.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(r, resId, options);
	    options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
	    options.inJustDecodeBounds = false;
	    // The decoder rounds inSampleSize down to a power of two, so a size of 3 decodes the
	    // 2000x1000 example at 1000x500.
	    return BitmapFactory.decodeResource(r, resId, options);
	}
	
	public static final String getStoreName() {
		return "Google Play";
	}
	
	public static Bitmap loadScaledBitmap(Resources res, int resourceId, int width, int height) {
		// The final scale does not keep the aspect ratio; the result is always exactly width x
		// height, with filtering on.
		return Bitmap.createScaledBitmap(decodeSampledBitmap(res, resourceId, width, height), width, height, true);
	}

}
