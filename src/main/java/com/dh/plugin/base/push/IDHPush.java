/*
 * Describes a push implementation of the kind PushLoader builds by class name. It is initialised
 * with an activity, push is started and closed on a context, and an alias, tags or an account can
 * be bound or unbound. The set calls report through a callback; the del calls take none.
 */
package com.dh.plugin.base.push;

import android.app.Activity;
import android.content.Context;

import com.dh.callback.IDHSDKCallback;

import java.util.ArrayList;

public interface IDHPush {
    String sdkVersion();

    void init(Activity activity, IDHSDKCallback callback);

    void startPush(Context context);

    void setAlias(Context context, String alias, IDHSDKCallback callback);

    void delAlias(Context context, String alias);

    void setTags(Context context, ArrayList<String> tagList, IDHSDKCallback callback);

    void delTags(Context context, ArrayList<String> tagList);

    void setAccount(Context context, String account, IDHSDKCallback callback);

    void delAccount(Context context, String account);

    void closePush(Context context);
}
