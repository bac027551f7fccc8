package com.dh.push.loader;

import com.dh.framework.utils.DHTextUtils;
import com.dh.logsdk.log.Log;
import com.dh.plugin.base.push.IDHPush;

public class PushLoader {
    /**
     * Creates the push implementation whose class the name gives; null (logged) when the name is
     * empty or the class does not load.
     */
    public static IDHPush load(String name) {
        if (DHTextUtils.isEmpty(name)) {
            Log.e("PushLoader", "no push implementation named");
            return null;
        }
        try {
            return (IDHPush) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            Log.e("PushLoader", "push implementation " + name + " not loaded: " + e);
            return null;
        }
    }
}
