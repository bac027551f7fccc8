// Stand-in for the ad attribution plugins adjust, tiktok and tenjin (stubs/, see README): no
// attribution service is reached.
package com.dh.stub;

import android.app.Activity;
import android.util.Log;

import com.dh.callback.IDHSDKCallback;
import com.dh.plugin.base.core.PluginBaseConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Logs and keeps each event it gets, as the JSON {"platform", "event", "params"}. */
public class StubAnalysisPlugin extends PluginBaseConfig {
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Override
    public String sdkVersion() {
        return "stand-in-analysis-1.0";
    }

    @Override
    public float pluginVersion() {
        return 1f;
    }

    /** Nothing to set up. */
    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
    }

    @Override
    public void execExtended(Activity activity, String params, IDHSDKCallback callback) {
        Log.d("StubAnalysisPlugin", "event: " + params);
        EVENTS.add(params);
    }
}
