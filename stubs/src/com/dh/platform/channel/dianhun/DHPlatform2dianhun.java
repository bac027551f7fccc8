// Stand-in for the dianhun sign-in channel (stubs/, see README).
package com.dh.platform.channel.dianhun;

import com.dh.stub.StubChannel;

public class DHPlatform2dianhun extends StubChannel {
    private static final DHPlatform2dianhun INSTANCE = new DHPlatform2dianhun();

    private DHPlatform2dianhun() {
        super("dianhun");
    }

    public static DHPlatform2dianhun getInstance() {
        return INSTANCE;
    }
}
