package com.dh.framework.config;

/** Base of the SDK's scheme (key name) classes. */
public class DHScheme {
}
