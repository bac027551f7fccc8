package com.dh.platform.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.platform.entities.DHTransData;

/** The orders the DH server issued to this app, by their order id (dhorder). */
public class TransDataStore {
    private final SharedPreferences mPrefs;

    private TransDataStore(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("dh_trans_data", Context.MODE_PRIVATE);
    }

    /** Reads and writes the app's own preferences; cheap to get. */
    public static TransDataStore getInstance(Context context) {
        return new TransDataStore(context);
    }

    public void save(DHTransData transData) {
        mPrefs.edit().putString(transData.dhorder, DHJsonUtils.toJson(transData)).apply();
    }

    /** The saved order whose dhorder is payload, null when there is none. */
    public DHTransData queryByPayload(String payload) {
        String json = payload == null ? null : mPrefs.getString(payload, null);
        return json == null ? null : DHJsonUtils.fromJson(json, DHTransData.class);
    }
}
