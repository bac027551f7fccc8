package com.dh.platform.callback;

import com.dh.platform.entities.DHTransData;

/** Answer of an order request. */
public interface OrderCallback {
    void onResult(DHTransData transData);

    void onFailed(int errCode, String errMsg);
}
