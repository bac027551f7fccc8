/*
 * Caches the application's meta-data in one shared Conf. getConf loads it on the first call that
 * has a Context. getLoadedConf lets callers without a Context read it, and returns null until that
 * first load.
 */
package com.dh.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dh.logsdk.log.Log;

public class DHFramework {
    private static final DHFramework INSTANCE = new DHFramework();
    private volatile Conf conf;

    public static DHFramework getInstance() {
        return INSTANCE;
    }

    /** The application's meta-data, loaded on first use. */
    public Conf getConf(Context context) {
        if (conf == null) {
            Bundle data = null;
            try {
                data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DHFramework", "no application info: " + e);
            }
            // A missing package or an app without meta-data gives an empty Bundle, so
            // Conf.getString returns null rather than failing.
            conf = new Conf(data == null ? new Bundle() : data);
        }
        return conf;
    }

    /** The config if getConf has loaded it, else null. */
    public Conf getLoadedConf() {
        return conf;
    }

    public static class Conf {
        public final Bundle DATA;

        Conf(Bundle data) {
            DATA = data;
        }

        /** The value as text (ints too), null when absent. */
        public String getString(String key) {
            // Bundle.get returns the raw value, so int meta-data 5 comes back through
            // String.valueOf as "5".
            Object value = DATA.get(key);
            return value == null ? null : String.valueOf(value);
        }
    }
}
