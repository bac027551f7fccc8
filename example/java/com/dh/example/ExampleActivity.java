/*
 * Wires the push SDK and the Google pay channel into the activity's lifecycle. onCreate starts
 * push with pushInit as its callback and then initialises pay; push also gets the resume and
 * permission-result events.
 */
package com.dh.example;

import android.app.Activity;
import android.os.Bundle;

import com.dh.platform.channel.google.DHGooglePay;
import com.dh.push.DHPush;

/** The example game's activity, doing the host's part of the SDK. */
public class ExampleActivity extends Activity {
    /**
     * Public because ExampleRun awaits it for the push init answer before it uses push.
     */
    public final PrintingCallback pushInit = new PrintingCallback("push init");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DHPush.getInstance().init(this, pushInit);
        DHGooglePay.initPay(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DHPush.getInstance().onResume(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DHPush.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
