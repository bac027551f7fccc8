/*
 * Logs the start of a login, with its channel, as a debug DHLogger event with code 401.
 */
package com.dh.platform.channel.dhunion.utils;

import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;

public class UploadLogUtils {
    public static void uploadLoginStart(String channel) {
        DHLogger.d("000000::SDK_CLIENT_LOGIN_START", "401", DHLogJson.Json().log("login start, channel:" + channel).toJson());
    }
}
