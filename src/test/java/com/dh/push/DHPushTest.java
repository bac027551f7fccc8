/*
 * Exercises the DHPush object through ExampleActivity. The tests cover start and close, alias, tag
 * and account state (read back from the JSON a later callback receives), the two exec paths,
 * notification-permission events sent through execExtended, and failed loading of the push
 * implementation. Each PrintingCallback keeps its answer count with the status, request id and
 * data of the last answer, and the assertions read those fields. Robolectric's NotificationManager
 * and activity shadows stand in for user choices; permission results are delivered by calling
 * onRequestPermissionsResult directly. The static PushPermissions.channelCreated flag is reset
 * before each test so channel creation can be checked again.
 */
package com.dh.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.dh.TestHost;
import com.dh.example.ExampleActivity;
import com.dh.example.PrintingCallback;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DHPushTest {
    private final DHPush push = DHPush.getInstance();
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity activity;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        controller = TestHost.start();
        activity = controller.get();
        notifications = activity.getSystemService(NotificationManager.class);
        // Without this reset, a channel made by one test could hide whether another test creates
        // it.
        PushPermissions.channelCreated = false;
    }

    private JSONObject answer(PrintingCallback callback) throws Exception {
        // Requires exactly one successful answer, then parses its data as JSON.
        assertEquals(1, callback.count);
        assertEquals(0, callback.status);
        return new JSONObject(callback.data);
    }

    private PrintingCallback execExtended(String event) {
        PrintingCallback callback = new PrintingCallback(event);
        // The event name is placed into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        push.execExtended(activity, "{\"event_type\":\"" + event + "\"}", callback);
        return callback;
    }

    @Test
    public void initStartAndCloseReachTheLoadedImplementation() throws Exception {
        // pushInit is the callback from the activity's own init at start; status 0 means that init
        // succeeded.
        assertEquals(0, activity.pushInit.status);
        assertEquals("stand-in-push-1.0", push.sdkVersion());
        push.startPush(activity);
        PrintingCallback started = new PrintingCallback("started");
        // setAlias is used as a probe: its answer carries the implementation's state, including
        // whether push is started.
        push.setAlias(activity, "a", started);
        assertTrue(answer(started).getBoolean("started"));
        push.closePush(activity);
        PrintingCallback closed = new PrintingCallback("closed");
        push.setAlias(activity, "a", closed);
        assertFalse(answer(closed).getBoolean("started"));

        Bundle conf = TestHost.conf(activity);
        String key = conf.getString("mipush_appKey");
        // Without mipush_appKey, init answers status 1. The key goes back in finally, so a failed
        // assertion cannot leave the bundle without it.
        conf.remove("mipush_appKey");
        try {
            PrintingCallback init = new PrintingCallback("init without key");
            push.init(activity, init);
            assertEquals(1, init.status);
        } finally {
            conf.putString("mipush_appKey", key);
        }
    }

    @Test
    public void aliasTagsAndAccountAreSetAndDeleted() throws Exception {
        push.setAlias(activity, "alias-1", new PrintingCallback("alias"));
        push.delAlias(activity, "alias-1");
        push.setTags(activity, new ArrayList<>(Arrays.asList("tag-1", "tag-2")), new PrintingCallback("tags"));
        push.delTags(activity, new ArrayList<>(Arrays.asList("tag-1")));
        PrintingCallback account = new PrintingCallback("account");
        push.setAccount(activity, "account-1", account);
        // alias-1 was deleted, so the state has no alias key. delTags removed tag-1 and left
        // tag-2.
        JSONObject state = answer(account);
        assertFalse(state.has("alias"));
        String tags = state.getJSONArray("tags").toString();
        assertTrue(tags.contains("tag-2") && !tags.contains("tag-1"));
        assertEquals("account-1", state.getString("account"));
        push.delAccount(activity, "account-1");
        PrintingCallback after = new PrintingCallback("after delAccount");
        push.setAlias(activity, "alias-2", after);
        // After delAccount, the next answer no longer carries an account.
        assertFalse(answer(after).has("account"));
    }

    @Test
    public void execAndExtendedExecReachTheDHPush2Plugin() {
        PrintingCallback union = new PrintingCallback("exec");
        push.exec(activity, "{\"k\":1}", union);
        // exec hands the request JSON back unchanged as the callback data; execExtended does the
        // same with its own request.
        assertEquals("{\"k\":1}", union.data);
        PrintingCallback extended = new PrintingCallback("execExtended");
        push.execExtended(activity, "{\"plugin_type\":\"mi\"}", extended);
        assertEquals("{\"plugin_type\":\"mi\"}", extended.data);
    }

    @Test
    public void permissionsWithNotificationsOn() {
        // In these tests queryPermission answers with request id 133, activePermission with 132
        // and revokePermission with 134. With notifications on, activePermission answers at once
        // with status 0.
        assertEquals(133, execExtended("queryPermission").requestid);
        PrintingCallback active = execExtended("activePermission");
        assertEquals(132, active.requestid);
        assertEquals(0, active.status);

        // With notifications on, revoking opens the app's notification settings and gives no
        // answer yet.
        PrintingCallback revoke = execExtended("revokePermission");
        assertEquals(0, revoke.count);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(notifications).setNotificationsEnabled(false);
        // The answer arrives only after the activity resumes with notifications now off. Two
        // pause/resume cycles still give one answer, with status 0.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(1, revoke.count);
        assertEquals(134, revoke.requestid);
        assertEquals(0, revoke.status);
    }

    @Test
    public void permissionsWithNotificationsOff() {
        shadowOf(notifications).setNotificationsEnabled(false);
        PrintingCallback query = execExtended("queryPermission");
        // With notifications off, the query answers status 1 and revoking answers at once with
        // status 0.
        assertEquals(1, query.status);
        PrintingCallback revoke = execExtended("revokePermission");
        assertEquals(134, revoke.requestid);
        assertEquals(0, revoke.status);

        PrintingCallback active = execExtended("activePermission");
        // activePermission now requests the runtime permission and waits, so there is no answer
        // until a result arrives.
        assertEquals(0, active.count);
        assertEquals(PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result with empty arrays while notifications are still off answers status 1 and leaves
        // channel "1" uncreated.
        activity.onRequestPermissionsResult(PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION, new String[0], new int[0]);
        assertEquals(1, active.status);
        assertNull(notifications.getNotificationChannel("1"));

        // Below API 33 there is no prompt to wait for, so the request fails at once.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by the whole test run, so it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            PrintingCallback old = execExtended("activePermission");
            assertEquals(1, old.count);
            assertEquals(1, old.status);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void grantedPermissionIsAnsweredOnceAndCreatesTheChannel() {
        shadowOf(notifications).setNotificationsEnabled(false);
        PrintingCallback active = execExtended("activePermission");
        shadowOf(notifications).setNotificationsEnabled(true);
        // A result carrying any other request code is ignored and answers nothing.
        activity.onRequestPermissionsResult(PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION - 1, new String[0], new int[0]);
        assertEquals(0, active.count);
        activity.onRequestPermissionsResult(PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION, new String[0], new int[0]);
        // A second result with the right code does not answer again: the count stays 1. Because
        // notifications are now enabled, the status is 0 and channel "1" exists.
        activity.onRequestPermissionsResult(PushPermissions.REQUEST_CODE_NOTIFICATION_PERMISSION, new String[0], new int[0]);
        assertEquals(1, active.count);
        assertEquals(0, active.status);
        assertNotNull(notifications.getNotificationChannel("1"));
    }

    @Test
    public void failedLoadingAnswersOperationFailAndIsRetried() throws Exception {
        Field impl = DHPush.class.getDeclaredField("pushImpl");
        impl.setAccessible(true);
        // Clearing pushImpl makes the next call load the implementation again from dh_pushName.
        impl.set(push, null);
        Bundle conf = TestHost.conf(activity);
        String name = conf.getString("dh_pushName");
        try {
            // Both a class that does not exist and an empty name fail to load. Every call with a
            // callback then answers status 1 with "operation fail", and startPush, which has no
            // callback, must complete normally.
            for (String missing : new String[]{"com.dh.NoSuchPush", ""}) {
                conf.putString("dh_pushName", missing);
                PrintingCallback init = new PrintingCallback("init");
                push.init(activity, init);
                PrintingCallback tags = new PrintingCallback("tags");
                push.setTags(activity, new ArrayList<>(), tags);
                PrintingCallback account = new PrintingCallback("account");
                push.setAccount(activity, "x", account);
                push.startPush(activity);
                for (PrintingCallback callback : new PrintingCallback[]{init, tags, account}) {
                    assertEquals(1, callback.status);
                    assertEquals("operation fail", callback.data);
                }
            }
            conf.putString("dh_pushName", name);
            PrintingCallback alias = new PrintingCallback("alias");
            // With the name restored, the next call loads successfully, so a failed load is
            // retried rather than remembered.
            push.setAlias(activity, "a", alias);
            assertEquals(0, alias.status);
        } finally {
            conf.putString("dh_pushName", name);
        }
    }
}
