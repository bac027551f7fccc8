// Stand-in for the esoul sign-in channel (stubs/, see README).
package com.dh.platform.channel.esoul;

import com.dh.stub.StubChannel;

public class DHPlatform2esoul extends StubChannel {
    private static final DHPlatform2esoul INSTANCE = new DHPlatform2esoul();

    private DHPlatform2esoul() {
        super("esoul");
    }

    public static DHPlatform2esoul getInstance() {
        return INSTANCE;
    }
}
