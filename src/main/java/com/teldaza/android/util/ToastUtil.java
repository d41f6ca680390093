/*
 * Builds Toasts whose view background uses the default_background color and returns them unshown;
 * the resource overload resolves the text first and delegates.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.widget.Toast;

import com.teldaza.android.materialnews.R;

public class ToastUtil {

	public static Toast makeToast(Context context, int textResourceId, int duration) {
		return makeToast(context, context.getResources().getText(textResourceId), duration);
	}
	
	public static Toast makeToast(Context context, CharSequence text, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		toast.getView().setBackgroundColor(context.getResources().getColor(R.color.default_background));
		return toast;
	}
	
}
