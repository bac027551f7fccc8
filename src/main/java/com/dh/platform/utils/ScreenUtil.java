package com.dh.platform.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtil {
    /** A length in pixels of a 1080-px-wide design, scaled to this screen's shorter side. */
    public static int px2abpx(Activity activity, float px) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return (int) (px * Math.min(metrics.widthPixels, metrics.heightPixels) / 1080f);
    }
}
