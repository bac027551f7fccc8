package com.dh.example;

import android.widget.ListView;

import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.channel.dhunion.ui.DHSigninUnionDialog;
import com.dh.platform.channel.dhunion.ui.WelcomeDialog;
import com.dh.platform.channel.google.DHGooglePay;
import com.dh.platform.channel.google.DHUploadPayInfo;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.push.DHPush;
import com.dh.stub.StubAnalysisPlugin;
import com.dh.stub.StubDHServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example game under Robolectric, with the DH server stand-in running, and makes one
 * call of each job: push, sign-in, payment and tracking. Each callback's answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubDHServer.main(new String[]{"18080"});
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        activity.pushInit.await();

        // Push
        DHPush push = DHPush.getInstance();
        System.out.println("push sdkVersion: " + push.sdkVersion());
        push.startPush(activity);
        push.setAlias(activity, "player-1", new PrintingCallback("push setAlias"));
        push.setTags(activity, new ArrayList<>(Arrays.asList("vip", "eu")), new PrintingCallback("push setTags"));
        push.setAccount(activity, "account-1", new PrintingCallback("push setAccount"));
        push.delAlias(activity, "player-1");
        push.delTags(activity, new ArrayList<>(Arrays.asList("eu")));
        push.delAccount(activity, "account-1");
        push.closePush(activity);
        push.setAlias(activity, "player-2", new PrintingCallback("push state after del* and closePush"));
        push.exec(activity, "{\"plugin_type\":\"mipush\",\"action\":\"exec\"}", new PrintingCallback("push exec"));
        PrintingCallback extended = new PrintingCallback("push execExtended");
        push.execExtended(activity, "{\"plugin_type\":\"mipush\"}", extended);
        extended.await();
        for (String event : new String[]{"queryPermission", "activePermission", "revokePermission"}) {
            PrintingCallback callback = new PrintingCallback("push " + event);
            push.execExtended(activity, "{\"event_type\":\"" + event + "\"}", callback);
            if (event.equals("revokePermission")) {
                // The settings screen opens; the player comes back with notifications still on.
                controller.pause().resume();
            }
            callback.await();
        }

        // Sign-in: the chooser, a login through its first channel, then the welcome banner
        PrintingCallback login = new PrintingCallback("sign-in");
        DHSigninUnionDialog dialog = DHSigninUnionDialog.newInstance(new String[]{"esoul", "dianhun"}, "esoul", true);
        dialog.showDialog(activity, login);
        PrintingCallback.idleUntil(() -> dialog.getView() != null);
        ListView list = dialog.getView().findViewById(DHResourceUtils.getId("dh_signin_list", activity));
        list.performItemClick(null, 0, 0);
        login.await();
        WelcomeDialog.launch(login.data, activity);
        PrintingCallback.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("welcome") != null);
        System.out.println("welcome banner shown for " + login.data);

        // Payment: the catalogue, then one payment (the store stand-in answers unpaid)
        PrintingCallback skus = new PrintingCallback("pay querySkus");
        DHGooglePay.querySkus(new ArrayList<>(Arrays.asList("gem_100", "gem_500")), skus);
        skus.await();
        PrintingCallback pay = new PrintingCallback("pay startPay");
        DHGooglePay.startPay(activity, new DHPlatformPayInfo("gem_100", "100 Gems", 99, "USD", "player1", "example memo"), pay);
        pay.await();
        DHGooglePay.queryHistoryPurchaseByLogin(activity);

        // Tracking: an order kept from an earlier session is uploaded again (the server refuses
        // it: it carries no purchase), then a verified order is tracked as its verify does
        DHTransData order = new DHTransData();
        order.dhorder = "player1_99_3_1";
        DHUploadPayInfo.uploadHistoryDhServer(activity, order.dhorder, order.toString());
        DHUploadPayInfo.doTrack(order.dhorder, 0, order, new DHPlatformOrderResult(order.dhorder, "gem_100", "100 Gems", 99, "USD"));
        System.out.println("tracked: " + StubAnalysisPlugin.EVENTS);
        DHGooglePay.release();
    }
}
