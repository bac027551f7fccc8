// Stand-in for a vendor push plugin (MiPush) (stubs/, see README): no push service is reached.
package com.dh.stub;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.callback.IDHUnionSDKCallback;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.plugin.base.push.DHBasePush;
import com.dh.push.config.PushSchemeConfig;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the push state (started, alias, tags, account) that a vendor's service would keep and
 * answers each call that has a callback with status 0 and the resulting state. init answers
 * status 1 when the app's meta-data lacks the vendor app id or key. exec and execExtended answer
 * with the params they got.
 */
public class StubPushPlugin extends DHBasePush {
    private boolean started;
    private String alias;
    private final Set<String> tags = new LinkedHashSet<>();
    private String account;

    @Override
    public String sdkVersion() {
        return "stand-in-push-1.0";
    }

    @Override
    public float pluginVersion() {
        return 1f;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback callback) {
        if (DHTextUtils.isEmpty(DHMetaDataUtils.getString(activity, PushSchemeConfig.MiPushKeys.APP_ID))
                || DHTextUtils.isEmpty(DHMetaDataUtils.getString(activity, PushSchemeConfig.MiPushKeys.APP_KEY))) {
            callback.onDHSDKResult(0, 1, "missing " + PushSchemeConfig.MiPushKeys.APP_ID + " or " + PushSchemeConfig.MiPushKeys.APP_KEY);
            return;
        }
        answer(callback);
    }

    @Override
    public void startPush(Context context) {
        started = true;
    }

    @Override
    public void closePush(Context context) {
        started = false;
    }

    @Override
    public void setAlias(Context context, String alias, IDHSDKCallback callback) {
        this.alias = alias;
        answer(callback);
    }

    @Override
    public void delAlias(Context context, String alias) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
    }

    @Override
    public void setTags(Context context, ArrayList<String> tagList, IDHSDKCallback callback) {
        tags.addAll(tagList);
        answer(callback);
    }

    @Override
    public void delTags(Context context, ArrayList<String> tagList) {
        tags.removeAll(tagList);
    }

    @Override
    public void setAccount(Context context, String account, IDHSDKCallback callback) {
        this.account = account;
        answer(callback);
    }

    @Override
    public void delAccount(Context context, String account) {
        if (account != null && account.equals(this.account)) {
            this.account = null;
        }
    }

    @Override
    public void exec(Activity activity, String params, IDHUnionSDKCallback callback) {
        callback.onDHSDKResult(0, 0, params);
    }

    @Override
    public void execExtended(Activity activity, String params, IDHSDKCallback callback) {
        callback.onDHSDKResult(0, 0, params);
    }

    private void answer(IDHSDKCallback callback) {
        try {
            callback.onDHSDKResult(0, 0, new JSONObject().put("started", started).put("alias", alias)
                    .put("tags", new JSONArray(tags)).put("account", account).toString());
        } catch (JSONException e) {
            callback.onDHSDKResult(0, 1, e.toString());
        }
    }
}
