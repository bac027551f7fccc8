package com.dh.framework.manager;

import com.dh.framework.DHFramework;

public class CacheManager {
    /** A config value as text (ints too); null when absent or the config is not loaded yet. */
    public static String getString(String key) {
        DHFramework.Conf conf = DHFramework.getInstance().getLoadedConf();
        return conf == null ? null : conf.getString(key);
    }
}
