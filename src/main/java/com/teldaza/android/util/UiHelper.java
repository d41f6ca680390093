package com.teldaza.android.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.teldaza.android.fragment.DialogFragmentLoading;

public class UiHelper {

    private static UiHelper instance;

    public static synchronized UiHelper getInstance() {
        if (instance == null) {
            instance = new UiHelper();
        }
        return instance;
    }

    /**
     * Dismisses the loading dialog shown in this activity, if there is one.
     */
    public void hideLoading(FragmentActivity activity) {
        if (activity != null) {
            Fragment loading = activity.getSupportFragmentManager().findFragmentByTag(DialogFragmentLoading.CLASS_NAME);
            if (loading instanceof DialogFragment) {
                ((DialogFragment) loading).dismissAllowingStateLoss();
            }
        }
    }
}
