/*
 * Sets the red style as the given context's theme.
 */
package com.teldaza.android.util;

import android.content.Context;

import com.teldaza.android.materialnews.R;

public class ThemeUtil {

	public static void applyRedTheme(Context context) {
		context.setTheme(R.style.red);
	}
}
