package com.dh;

import android.app.Activity;

import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;
import com.dh.manager.PluginsManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DHSDKHelper {
    private static final DHSDKHelper INSTANCE = new DHSDKHelper();
    private final Analysis mAnalysis = new Analysis();

    public static DHSDKHelper getInstance() {
        return INSTANCE;
    }

    public Analysis getAnalysis() {
        return mAnalysis;
    }

    public static class Analysis {
        /**
         * Sends the event to its platform: the map's track_platform, else the app's meta-data
         * dh_analysisName; one that is not tiktok, tenjin or log is adjust. "log" writes the map's log text to DHLogger at its
         * log_level ("e" or "d"); any other platform goes, as JSON {"platform", "event",
         * "params"}, to the analysis plugin that the app's meta-data names under DHAnalysis2.
         */
        public void trackEvent(Activity activity, String event, Map<String, Object> params) {
            Object platform = params.get("track_platform");
            String name = platform != null ? platform.toString() : DHMetaDataUtils.getString(activity, "dh_analysisName");
            if (!"tiktok".equals(name) && !"tenjin".equals(name) && !"log".equals(name)) {
                name = "adjust";
            }
            if ("log".equals(name)) {
                String json = DHLogJson.Json().log(String.valueOf(params.get("log"))).toJson();
                if ("e".equals(params.get("log_level"))) {
                    DHLogger.e(event, "401", json);
                } else {
                    DHLogger.d(event, "401", json);
                }
                return;
            }
            try {
                JSONObject json = new JSONObject().put("platform", name).put("event", event)
                        .put("params", new JSONObject(params));
                PluginsManager.dispatchDetailPlugin(activity, "DHAnalysis2", json.toString(), true, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
