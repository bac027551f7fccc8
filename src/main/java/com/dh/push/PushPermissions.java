/*
 * Notification-permission helpers behind three flows, each keeping its callback in one slot of
 * pendingCallbacks: apply (slot 0), query (slot 1) and revoke (slot 2). A flow answers at once
 * when it can; otherwise the callback waits for DHPush.onRequestPermissionsResult (slot 0) or
 * DHPush.onResume (slot 2). Every answer takes the callback with getAndSet(null), so each stored
 * callback is answered at most once. Result codes are 132 for apply, 133 for query and 134 for
 * revoke, with status 0 meaning success and 1 failure. isNotificationEnabled is the check that all
 * three flows rely on.
 */
package com.dh.push;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class PushPermissions {
    private PushPermissions() {
    }

    /**
     * DHPush.onRequestPermissionsResult matches this value to find the answer to the
     * POST_NOTIFICATIONS request.
     */
    static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 1696674719;
    /**
     * Passed to startActivityForResult for the settings screens; the revoke outcome is read later
     * in DHPush.onResume, not from an activity result.
     */
    static final int REQUEST_CODE_NOTIFICATION_SETTINGS = 1696674720;

    // 0: 申请, 1: 查询, 2: 撤销
    static final AtomicReferenceArray<IDHSDKCallback> pendingCallbacks = new AtomicReferenceArray<>(3);

    /**
     * Skips repeat channel lookups after the first success; it stays false after an exception, so
     * the next call tries again.
     */
    static boolean channelCreated = false;

    static void createNotificationChannel(Activity activity) {
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                String id = "1";
                String name = "系统默认通道";
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // An existing channel "1" is left as it is, and the flag below is still set.
                if (notificationManager.getNotificationChannel(id) == null) {
                    NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(channel);
                }
                channelCreated = true;
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("createNotificationChannel exception:" + e.toString());
            }
        }
    }

    /**
     * Returns true when notifications are already enabled or the runtime permission is already
     * granted. Returns false when a request was just issued (API 33+) or when notifications are
     * disabled below API 33, where there is nothing to ask.
     */
    public static boolean requestNotificationPermission(Activity activity) {
        boolean allow = isNotificationEnabled(activity);
        if (allow) {
            return true;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String perm = "android.permission.POST_NOTIFICATIONS";
            // A granted permission counts as success even though isNotificationEnabled just
            // reported notifications disabled.
            if (activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            activity.requestPermissions(new String[]{perm}, REQUEST_CODE_NOTIFICATION_PERMISSION);
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * 申请,索要权限
     *
     * @param activity 游戏Activity
     * @param callback 回调
     * @return 申请流程是否已结束
     */
    public static boolean activePermission(Activity activity, IDHSDKCallback callback) {
        try {
            // The callback must be stored before the request, because the system result can arrive
            // later through DHPush.
            pendingCallbacks.set(0, callback);
            // Already enabled or granted: answered at once with 132, status 0.
            if (requestNotificationPermission(activity)) {
                IDHSDKCallback cb = pendingCallbacks.getAndSet(0, null);
                if (cb != null) cb.onDHSDKResult(132, 0, "无需申请");
                return true;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Below API 33 nothing was asked, so no result will answer slot 0 later.
                IDHSDKCallback cb = pendingCallbacks.getAndSet(0, null);
                if (cb != null) cb.onDHSDKResult(132, 1, "申请失败");
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            IDHSDKCallback cb = pendingCallbacks.getAndSet(0, null);
            if (cb != null) cb.onDHSDKResult(132, 1, "申请异常");
        }
        // A false return means slot 0 stays pending for onRequestPermissionsResult (API 33+ path);
        // the exception path also returns false, after answering with 132, status 1.
        return false;
    }

    public static boolean isNotificationEnabled(Activity context) {
        Log.d("DHPushKit query(Activity context)");
        boolean allow = false;
        // From API 24, NotificationManager answers directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            allow = manager.areNotificationsEnabled();
        } else {
            try {
                // Below API 24, OP_POST_NOTIFICATION is read by reflection. Any failure counts as
                // disabled.
                Class<?> c = AppOpsManager.class;
                Field f = c.getDeclaredField("OP_POST_NOTIFICATION");
                Method method = c.getMethod("checkOpNoThrow", int.class, int.class, String.class);
                Object res = method.invoke(context.getSystemService(Context.APP_OPS_SERVICE), f.get(null), context.getApplicationInfo().uid, context.getApplicationContext().getPackageName());
                allow = ((Integer) res).intValue() == AppOpsManager.MODE_ALLOWED;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return allow;
    }


    /**
     * 查询权限
     *
     * @param activity 游戏Activity
     * @param callback IDHSDKCallback
     * @return 通知权限是否开启
     */
    public static boolean queryPermission(Activity activity, IDHSDKCallback callback) {
        try {
            Log.d("DHPushKit query(Activity context, IDHSDKCallback callback)");
            // Both outcomes clear slot 1 before returning, so a query never leaves a callback
            // pending.
            pendingCallbacks.set(1, callback);
            boolean allow = isNotificationEnabled(activity);
            if (allow) {
                IDHSDKCallback cb = pendingCallbacks.getAndSet(1, null);
                if (cb != null) {
                    // As with apply, the default channel is created only when notifications are
                    // enabled.
                    createNotificationChannel(activity);
                    cb.onDHSDKResult(133, 0, "权限开启");
                }
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Disabled notifications and exceptions both end here, answering 133 with status 1.
        IDHSDKCallback cb = pendingCallbacks.getAndSet(1, null);
        if (cb != null) {
            cb.onDHSDKResult(133, 1, "权限关闭");
        }
        return false;
    }

    /**
     * The return value is inverted relative to the name: true means notifications are already
     * disabled, so there is nothing to revoke. False means a settings screen was opened and the
     * outcome is checked on resume.
     */
    public static boolean openNotificationSettings(Activity activity) {
        boolean allow = isNotificationEnabled(activity);
        if (!allow) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_SETTINGS);
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent localIntent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            localIntent.putExtra("app_package", activity.getPackageName());
            localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
            activity.startActivityForResult(localIntent, REQUEST_CODE_NOTIFICATION_SETTINGS);
            return false;
        } else {
            // Older versions fall back to the app's general details screen.
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(localIntent, REQUEST_CODE_NOTIFICATION_SETTINGS);
            return false;
        }

    }


    /**
     * 注销
     *
     * @return 注销流程是否已结束
     */
    public static boolean revokePermission(Activity activity, IDHSDKCallback callback) {
        try {
            pendingCallbacks.set(2, callback);
            // Already disabled counts as revoked at once (134, status 0). Otherwise slot 2 keeps
            // the callback until DHPush.onResume rechecks.
            if (openNotificationSettings(activity)) {
                IDHSDKCallback cb = pendingCallbacks.getAndSet(2, null);
                if (cb != null) cb.onDHSDKResult(134, 0, "撤销成功");
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            IDHSDKCallback cb = pendingCallbacks.getAndSet(2, null);
            if (cb != null) cb.onDHSDKResult(134, 1, "撤销失败");
        }
        return false;
    }
}
