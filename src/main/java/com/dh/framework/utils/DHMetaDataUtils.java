package com.dh.framework.utils;

import android.content.Context;

import com.dh.framework.DHFramework;

public class DHMetaDataUtils {
    /** The application's meta-data value as text, null when absent. */
    public static String getString(Context context, String key) {
        return DHFramework.getInstance().getConf(context).getString(key);
    }
}
