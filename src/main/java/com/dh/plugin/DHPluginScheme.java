package com.dh.plugin;

/** Scheme (key name) classes of the plugins. */
public class DHPluginScheme {
    public static class Push {
    }
}
