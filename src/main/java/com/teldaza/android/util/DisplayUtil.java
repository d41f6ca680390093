package com.teldaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;

/**
 * A class that aids in display density-independent pixel calculations.
 */
public class DisplayUtil {

	/**
	 * Converts DIP measurements to the corresponding pixel size.
	 * 
	 * @return Value in pixels corresponding to the dimension passed in 'dp'.
	 */
	public static int dpToPx(Context context, float dp) {
		// Without a context the value is only rounded, as at density 1.
		return (context != null) ? Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics())) : Math.round(dp);
	}
	
	public static int getDefaultPadding(Context context) {
		// 6 dp, for example 18 px at density 3.
		return dpToPx(context, 6);
	}
	
	
	/**
	 * context must be an Activity, or the cast throws. Returns "widthxheight" in pixels.
	 */
	public static String getScreenSize(Context context){
		Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		String res = size.x + "x" + size.y;
		return res;
	}

}
