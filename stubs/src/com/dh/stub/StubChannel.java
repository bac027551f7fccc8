// Stand-in for a sign-in channel's login SDK (stubs/, see README): no sign-in service is reached.
package com.dh.stub;

import android.app.Activity;
import android.net.Uri;

import com.dh.callback.IDHSDKCallback;
import com.dh.platform.DHPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in at once and answers request id 1, status 0, with the account JSON (account, accountid,
 * channelType): the account a parameter "?account=A&accountid=ID" names, else this device's own.
 */
public class StubChannel extends DHPlatform {
    private final String channel;

    protected StubChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public void login(Activity activity, IDHSDKCallback callback) {
        login(activity, null, callback);
    }

    @Override
    public void login(Activity activity, String param, IDHSDKCallback callback) {
        Uri uri = Uri.parse("login://" + channel + (param == null ? "" : param));
        String account = uri.getQueryParameter("account");
        String accountid = uri.getQueryParameter("accountid");
        if (account == null || accountid == null) {
            accountid = Integer.toString(Math.abs((channel + deviceId(activity)).hashCode()));
            account = channel + "_" + accountid;
        }
        try {
            callback.onDHSDKResult(1, 0, new JSONObject().put("account", account).put("accountid", accountid)
                    .put("channelType", channel).toString());
        } catch (JSONException e) {
            callback.onDHSDKResult(1, 1, e.toString());
        }
    }
}
