package com.dh.callback;

/**
 * Answer of an SDK call: the request id, the status (0 success, 1 failure) and its data.
 */
public interface IDHSDKCallback {
    void onDHSDKResult(int requestid, int resultcode, String data);
}
