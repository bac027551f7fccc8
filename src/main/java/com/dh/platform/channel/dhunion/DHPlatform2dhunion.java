package com.dh.platform.channel.dhunion;

import android.app.Activity;
import android.net.Uri;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.DHPlatform;
import com.dh.platform.DHSDKConfig;
import com.dh.platform.utils.ChannelFactory;

import org.json.JSONObject;

/**
 * The union channel: logs in through the channel the player picks, or as this device's guest.
 */
public class DHPlatform2dhunion extends DHPlatform {
    private static final DHPlatform2dhunion INSTANCE = new DHPlatform2dhunion();

    public static DHPlatform2dhunion getInstance() {
        return INSTANCE;
    }

    /** Logs in through the channel named channel. */
    @Override
    public void login(Activity activity, String channel, IDHSDKCallback callback) {
        DHPlatform platform = ChannelFactory.getChannel(channel);
        if (platform == null) {
            callback.onDHSDKResult(1, 1, "no channel " + channel);
            return;
        }
        platform.login(activity, callback);
    }

    /**
     * Asks the DH server for this device's guest account. Request id 1: status 0 with the
     * account JSON, else status 1 with the server's answer (result 5 and bindChannel when the
     * guest account is linked to other channels).
     */
    public void guestLogin(Activity activity, final IDHSDKCallback callback) {
        String path = "/guest?device=" + Uri.encode(deviceId(activity));
        getSDKCfg().request(activity, path, null, new DHSDKConfig.Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                JSONObject data = DHSDKConfig.data(answer);
                if (data != null) {
                    callback.onDHSDKResult(1, 0, data.toString());
                } else {
                    callback.onDHSDKResult(1, 1, answer.toString());
                }
            }
        });
    }
}
