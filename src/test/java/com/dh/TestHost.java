package com.dh;

import android.content.Context;
import android.os.Bundle;

import com.dh.example.ExampleActivity;
import com.dh.framework.DHFramework;
import com.dh.stub.StubDHServer;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the example host, as the tests' game, with the DH server stand-in running. */
public final class TestHost {
    /** A device whose guest account the server stand-in links to a dianhun account. */
    public static final String LINKED_DEVICE = "linked-device";

    public static ActivityController<ExampleActivity> start() {
        try {
            StubDHServer.main(new String[]{"18080", LINKED_DEVICE + "=dianhun:acc1:7"});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /** The app's meta-data as the SDK loaded it; a test that changes it puts it back. */
    public static Bundle conf(Context context) {
        return DHFramework.getInstance().getConf(context).DATA;
    }
}
