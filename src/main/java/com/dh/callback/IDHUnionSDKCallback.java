package com.dh.callback;

/**
 * Answer of a union plugin call, in the same shape as IDHSDKCallback.
 */
public interface IDHUnionSDKCallback {
    void onDHSDKResult(int requestid, int resultcode, String data);
}
