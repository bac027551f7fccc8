package com.dh.platform;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.dh.callback.IDHSDKCallback;

/**
 * The platform, and the base of every login channel (com.dh.platform.channel.NAME.DHPlatform2NAME).
 * A channel answers a login with request id 1.
 */
public class DHPlatform {
    private static final DHPlatform INSTANCE = new DHPlatform();
    private static final DHSDKConfig SDK_CFG = new DHSDKConfig();

    public static DHPlatform getInstance() {
        return INSTANCE;
    }

    public DHSDKConfig getSDKCfg() {
        return SDK_CFG;
    }

    /** The platform itself has no login of its own; each channel overrides this. */
    public void login(Activity activity, IDHSDKCallback callback) {
    }

    /** A login with a channel's parameter; by default the parameter is not needed. */
    public void login(Activity activity, String param, IDHSDKCallback callback) {
        login(activity, callback);
    }

    /** This device's id (ANDROID_ID). */
    public static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
