/*
 * Singleton facade that loads a concrete push implementation on first use and forwards each push
 * call to it. The implementation is chosen by the "dh_pushName" meta-data value through
 * PushLoader. execExtended parses a JSON request and, on the UI thread, either passes it on to the
 * "DHPush2" plugin or starts a notification-permission flow in PushPermissions. Those flows can
 * leave their callback in PushPermissions.pendingCallbacks; onRequestPermissionsResult answers
 * slot 0 and onResume answers slot 2.
 */
package com.dh.push;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.callback.IDHUnionSDKCallback;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.logsdk.log.Log;
import com.dh.manager.PluginsManager;
import com.dh.plugin.base.push.DHBasePush;
import com.dh.plugin.base.push.IDHPush;
import com.dh.push.loader.PushLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DHPush extends DHBasePush {

    @Override
    public String sdkVersion() {
        // Reads the volatile field once, so the null check and the call use the same value.
        IDHPush push = pushImpl;
        // Before any implementation has loaded, the version is the string "1.0f", not a number.
        return push == null ? "1.0f" : push.sdkVersion();
    }

    @Override
    public float pluginVersion() {
        return 1f;
    }

    private static final DHPush INSTANCE = new DHPush();

    public static DHPush getInstance() {
        return INSTANCE;
    }

    private DHPush() {
    }

    /**
     * Stays null until ensurePushLoaded succeeds; volatile so a value written on one thread is
     * visible to the others.
     */
    private volatile IDHPush pushImpl;

    /**
     * Returns true when an implementation is ready. While loading keeps failing, every call
     * retries the load, and each failure answers the callback (if any) with code 0, status 1.
     */
    private boolean ensurePushLoaded(Context context, IDHSDKCallback callback) {
        if (pushImpl == null) {
            // The meta-data value names which implementation PushLoader should build.
            pushImpl = PushLoader.load(DHMetaDataUtils.getString(context, "dh_pushName"));
        }
        if (pushImpl == null) {
            if (callback != null) {
                callback.onDHSDKResult(0, 1, "operation fail");
            }
            return false;
        }
        return true;
    }

    @Override
    public void init(Activity context, IDHSDKCallback callback) {
        if (ensurePushLoaded(context, callback)) {
            pushImpl.init(context, callback);
        }
    }

    @Override
    public void startPush(Context context) {
        // The no-callback operations pass null, so a failed load is silent for them and the call
        // is dropped.
        if (ensurePushLoaded(context, null)) {
            pushImpl.startPush(context);
        }
    }

    @Override
    public void closePush(Context context) {
        if (ensurePushLoaded(context, null)) {
            pushImpl.closePush(context);
        }
    }

    @Override
    public void setAlias(Context context, String alias, IDHSDKCallback callback) {
        if (ensurePushLoaded(context, callback)) {
            pushImpl.setAlias(context, alias, callback);
        }
    }

    @Override
    public void delAlias(Context context, String alias) {
        if (ensurePushLoaded(context, null)) {
            pushImpl.delAlias(context, alias);
        }
    }

    @Override
    public void setTags(Context context, ArrayList<String> tagList, IDHSDKCallback callback) {
        if (ensurePushLoaded(context, callback)) {
            pushImpl.setTags(context, tagList, callback);
        }
    }

    @Override
    public void delTags(Context context, ArrayList<String> tagList) {
        if (ensurePushLoaded(context, null)) {
            pushImpl.delTags(context, tagList);
        }
    }

    @Override
    public void setAccount(Context context, String account, IDHSDKCallback callback) {
        if (ensurePushLoaded(context, callback)) {
            pushImpl.setAccount(context, account, callback);
        }
    }

    @Override
    public void delAccount(Context context, String account) {
        if (ensurePushLoaded(context, null)) {
            pushImpl.delAccount(context, account);
        }
    }

    @Override
    public void exec(Activity context, String params, IDHUnionSDKCallback callback) {
        // Sends the raw params to the "DHPush2" plugin with flag false and the union callback;
        // this class does not parse them here.
        PluginsManager.dispatchDetailPlugin(context, "DHPush2", params, false, null, callback);
    }

    @Override
    public void execExtended(final Activity activity, final String param, final IDHSDKCallback callback) {
        try {
            // Parsing happens before the thread switch, so malformed JSON lands in the outer catch
            // and the callback is never answered.
            final JSONObject data = new JSONObject(param);
            Log.d("push call exec:"+param);
            // All dispatching runs on the activity's UI thread, because the permission flows
            // request permissions or start activities.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A non-empty "plugin_type" wins over "event_type": the whole request goes
                        // to the next plugin instead of the permission flows.
                        if (data.has("plugin_type") && !TextUtils.isEmpty(data.getString("plugin_type"))) {
                            Log.d("call DHPush2 next plugin");
                            PluginsManager.dispatchDetailPlugin(activity, "DHPush2", param, true, callback, null);
                        } else {
                            Log.d("call DHPushKit");
                            // optString yields "" for a missing key, so a missing or unknown
                            // event_type matches no case and leaves the callback unanswered.
                            switch (data.optString("event_type")) {
                                case "queryPermission":
                                    PushPermissions.queryPermission(activity, callback);
                                    break;
                                case "activePermission":
                                    PushPermissions.activePermission(activity, callback);
                                    break;
                                case "revokePermission":
                                    PushPermissions.revokePermission(activity, callback);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(e.getMessage());
        }
    }

    @Override
    public void onResume(Activity context) {
        Log.d("回到游戏DHPush");
        // Slot 2 holds the callback that revokePermission left after opening settings. getAndSet
        // clears it, so only the first resume answers it: status 0 if notifications are now
        // disabled (revoked), 1 otherwise.
        IDHSDKCallback callback = PushPermissions.pendingCallbacks.getAndSet(2, null);
        if (callback != null) { //注销回调不为空
            Log.d("取消通知回调不为空");
            boolean flag = !PushPermissions.isNotificationEnabled(context);
            callback.onDHSDKResult(134, flag ? 0 : 1, flag ? "撤销成功" : "撤销失败");
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.d("receive onRequestPermissionsResult DHPush");
        // Other request codes are ignored, so results for other permissions pass through
        // untouched.
        if (requestCode == PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION) {
            // getAndSet clears slot 0, so a repeated permission result cannot answer the same
            // callback twice.
            IDHSDKCallback callback = PushPermissions.pendingCallbacks.getAndSet(0, null);
            if (callback != null) {
                boolean flag = PushPermissions.isNotificationEnabled(activity);
                if (flag) {
                    // The default notification channel is created only once notifications are
                    // confirmed enabled.
                    PushPermissions.createNotificationChannel(activity);
                }
                callback.onDHSDKResult(132, flag ? 0 : 1, flag ? "申请成功" : "申请失败");
            }
        }
    }
}
