package com.teldaza.android.util;

import android.content.Context;

public class DisplayHelper {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Thumbnail width: the screen width, halved on tablets.
     */
    public static int getImageWidth(Context context) {
        return DisplayUtils.isTablet(context) ? getScreenWidth(context) / 2 : getScreenWidth(context);
    }
}
