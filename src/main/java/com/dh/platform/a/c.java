package com.dh.platform.a;

import com.dh.platform.entities.DHPlatformOrderResult;

/** Answer of a purchase verification. */
public interface c {
    void onResult(DHPlatformOrderResult orderResult);

    void onFailed(int resultCode, String resultMsg);
}
