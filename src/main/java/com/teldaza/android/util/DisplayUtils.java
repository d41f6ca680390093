package com.teldaza.android.util;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

    /**
     * True on large screens. Sent as the data flag of thumbnail URLs.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
