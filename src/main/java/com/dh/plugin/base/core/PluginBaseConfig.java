/*
 * Every plugin must name its SDK version and plugin version and implement init. exec answers
 * through the union callback, while execExtended answers through the plain SDK callback.
 */
package com.dh.plugin.base.core;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.callback.IDHUnionSDKCallback;

/**
 * Base of every plugin. The hooks below do nothing unless a plugin overrides them.
 */
public abstract class PluginBaseConfig {

    public abstract String sdkVersion();

    /**
     * The plugin version is a float, unlike the SDK version, which is text.
     */
    public abstract float pluginVersion();

    public abstract void init(Activity activity, IDHSDKCallback callback);

    public void exec(Activity activity, String params, IDHUnionSDKCallback callback) {
    }

    public void execExtended(Activity activity, String params, IDHSDKCallback callback) {
    }

    public void onResume(Activity activity) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }
}
