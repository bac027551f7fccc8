package com.dh.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dh.callback.IDHSDKCallback;
import com.dh.callback.IDHUnionSDKCallback;

import java.util.function.BooleanSupplier;

/**
 * The example's callback: prints each answer (request id, status, data) and keeps the last one.
 */
public class PrintingCallback implements IDHSDKCallback, IDHUnionSDKCallback {
    private final String name;
    public volatile int count;
    public volatile int requestid;
    public volatile int status;
    public volatile String data;

    public PrintingCallback(String name) {
        this.name = name;
    }

    @Override
    public void onDHSDKResult(int requestid, int resultcode, String data) {
        this.requestid = requestid;
        this.status = resultcode;
        this.data = data;
        count++;
        System.out.println(name + ": request " + requestid + ", status " + resultcode + ", data " + data);
    }

    /** Runs the main looper until an answer has come, 10 s at most. */
    public PrintingCallback await() {
        idleUntil(() -> count > 0);
        return this;
    }

    /** Runs the main looper (where the SDK's answers arrive) until condition holds, 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
