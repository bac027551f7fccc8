/*
 * Groups push configuration constants: meta-data keys for the push service's app id and key, a
 * push plugin scheme, and the custom broadcast action strings for push events.
 */
package com.dh.push.config;

import com.dh.framework.config.DHScheme;
import com.dh.plugin.DHPluginScheme;

public class PushSchemeConfig extends DHScheme{
    public class MiPushKeys{
        public static final String APP_ID="mipush_appId";
        public static final String APP_KEY="mipush_appKey";
    }
    /**
     * Declares no members of its own, so everything it exposes comes from DHPluginScheme.Push.
     */
    public class PushPluginScheme extends DHPluginScheme.Push{}
    /**
     * Action strings for broadcasts announcing a received message, a received notification and an
     * opened notification.
     */
    public class PushIntentActions {
        public static final String ACTION_MESSAGE_RECEIVED = "cn.dh.android.intent.MESSAGE_RECEIVED";
        public static final String ACTION_NOTIFICATION_OPENED = "cn.dh.android.intent.NOTIFICATION_OPENED";
        public static final String ACTION_NOTIFICATION_RECEIVED = "cn.dh.android.intent.NOTIFICATION_RECEIVED";
    }

}
