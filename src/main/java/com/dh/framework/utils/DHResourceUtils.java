package com.dh.framework.utils;

import android.content.Context;

/**
 * Resources looked up by name in the app's own package; 0 when there is none.
 */
public class DHResourceUtils {
    public static int getLayout(String name, Context ctx) {
        return getIdentifier(name, "layout", ctx);
    }

    public static int getId(String name, Context ctx) {
        return getIdentifier(name, "id", ctx);
    }

    public static int getDrawable(String name, Context ctx) {
        return getIdentifier(name, "drawable", ctx);
    }

    /** The text of the string resource. */
    public static String getString(String name, Context ctx) {
        return ctx.getString(getIdentifier(name, "string", ctx));
    }

    private static int getIdentifier(String name, String type, Context ctx) {
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
