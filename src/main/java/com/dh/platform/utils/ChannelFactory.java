package com.dh.platform.utils;

import android.app.Activity;

import com.dh.framework.DHFramework;
import com.dh.logsdk.log.Log;
import com.dh.platform.DHPlatform;

public class ChannelFactory {
    /**
     * The channel named name: the static getInstance() of class
     * com.dh.platform.channel.NAME.DHPlatform2NAME, null when there is none.
     */
    public static DHPlatform getChannel(String name) {
        try {
            Class<?> channel = Class.forName("com.dh.platform.channel." + name + ".DHPlatform2" + name);
            return (DHPlatform) channel.getMethod("getInstance").invoke(null);
        } catch (Throwable e) {
            Log.d("no channel " + name + ": " + e);
            return null;
        }
    }

    /** The app's meta-data dh_channelId. */
    public static int getChannelId(Activity activity) {
        return DHFramework.getInstance().getConf(activity).DATA.getInt("dh_channelId");
    }
}
