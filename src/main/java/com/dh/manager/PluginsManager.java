/*
 * Loads plugins by class name from the app's meta-data and caches one instance per meta-data key
 * for the process. Each call is then routed to execExtended with the IDHSDKCallback, or to exec
 * with the IDHUnionSDKCallback.
 */
package com.dh.manager;

import android.app.Activity;

import com.dh.callback.IDHSDKCallback;
import com.dh.callback.IDHUnionSDKCallback;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.plugin.base.core.PluginBaseConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginsManager {
    private static final Map<String, PluginBaseConfig> PLUGINS = new ConcurrentHashMap<>();

    /**
     * Hands the call to the plugin whose class the app's meta-data names under name, created
     * once: execExtended when extended, else exec. Logged when there is none.
     */
    public static void dispatchDetailPlugin(Activity activity, String name, String params, boolean extended,
                                            IDHSDKCallback callback, IDHUnionSDKCallback unionCallback) {
        PluginBaseConfig plugin = PLUGINS.get(name);
        if (plugin == null) {
            String className = DHMetaDataUtils.getString(activity, name);
            if (DHTextUtils.isEmpty(className)) {
                Log.e("PluginsManager", "no plugin named " + name);
                return;
            }
            try {
                // The class needs a no-argument constructor reachable here. Any failure, including
                // a class that is not a PluginBaseConfig, is only logged, and the call is dropped
                // without answering either callback.
                plugin = (PluginBaseConfig) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (Throwable e) {
                Log.e("PluginsManager", "plugin " + name + " not loaded: " + e);
                return;
            }
            // Only loaded plugins are cached, so a missing or failing name is looked up again on
            // every call.
            PLUGINS.put(name, plugin);
        }
        if (extended) {
            plugin.execExtended(activity, params, callback);
        } else {
            plugin.exec(activity, params, unionCallback);
        }
    }
}
