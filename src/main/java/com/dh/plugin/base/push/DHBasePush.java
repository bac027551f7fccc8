/*
 * Supplies empty bodies for each push operation in IDHPush, so a subclass such as DHPush overrides
 * only the calls it needs. Each method here does nothing, and none of them ever invokes the
 * callback it is given.
 */
package com.dh.plugin.base.push;

import android.content.Context;

import com.dh.callback.IDHSDKCallback;
import com.dh.plugin.base.core.PluginBaseConfig;

import java.util.ArrayList;

public abstract class DHBasePush extends PluginBaseConfig implements IDHPush{

    @Override
    public void startPush(Context context) {

    }

    /**
     * A caller that waits on this callback gets no answer unless a subclass overrides the method
     * and answers it.
     */
    @Override
    public void setAlias(Context context, String alias, IDHSDKCallback callback) {

    }

    @Override
    public void delAlias(Context context, String alias) {

    }

    @Override
    public void setTags(Context context, ArrayList<String> tagList, IDHSDKCallback callback) {

    }

    @Override
    public void delTags(Context context, ArrayList<String> tagList) {

    }

    @Override
    public void setAccount(Context context, String account, IDHSDKCallback callback) {

    }

    @Override
    public void delAccount(Context context, String account) {

    }

    /**
     * Closing is a no-op here, as is starting; nothing tracks whether push was started.
     */
    @Override
    public void closePush(Context context) {

    }

}
