package com.welrovan.os10;

import android.content.Context;

import com.welrovan.os10.ultil.Ultility;

/**
 * Screen figures shared by the overlay windows. Created by MainActivity and MainService, each of
 * which may run without the other.
 */
public class Config {

    /** Height in px of the system status bar, which the app's own status bar copies. */
    public static int STATUS_BAR_DEFAULT_HEIGHT;

    /**
     * The figure is static, so whichever of MainActivity and MainService builds a Config last sets
     * it. When the platform has no such dimension, it falls back to 24dp.
     */
    public Config(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        STATUS_BAR_DEFAULT_HEIGHT = resourceId > 0
                ? context.getResources().getDimensionPixelSize(resourceId)
                : Ultility.dpToPx(context, 24);
    }
}
