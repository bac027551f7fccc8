package com.dh.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

public class DHUIHelper {
    public static View findViewById(View view, String name, Context ctx) {
        return view.findViewById(DHResourceUtils.getId(name, ctx));
    }

    public static void ShowToast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies the locale that the app's meta-data dh_language names (a language tag such as
     * "zh-CN") to the activity's resources; without it nothing changes.
     */
    @SuppressWarnings("deprecation")
    public static void setLanguage(Activity activity) {
        String language = DHMetaDataUtils.getString(activity, "dh_language");
        if (DHTextUtils.isEmpty(language)) {
            return;
        }
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(Locale.forLanguageTag(language));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
