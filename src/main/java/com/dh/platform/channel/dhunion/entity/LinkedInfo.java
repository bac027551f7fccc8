package com.dh.platform.channel.dhunion.entity;

import android.app.Activity;

/** A channel account that a guest account is linked to. */
public class LinkedInfo {
    public String channel;
    public String account;
    public String accountid;

    /** The linked channels' display names (string dh_signin_CHANNEL, else the name), space-separated. */
    public static String getHint(Activity activity, LinkedInfo[] infos) {
        StringBuilder hint = new StringBuilder();
        for (LinkedInfo info : infos) {
            int id = activity.getResources().getIdentifier("dh_signin_" + info.channel, "string", activity.getPackageName());
            hint.append(id == 0 ? info.channel : activity.getString(id)).append(' ');
        }
        return hint.toString();
    }
}
