/*
 * Wraps the DH server's HTTP API. request builds the URL from meta-data, runs call on a new thread
 * and posts one JSON answer back on the UI thread. requestOrder and c build on it and turn
 * answers, through data, into OrderCallback or c results. requestOrder also stores the order in
 * TransDataStore before answering.
 */
package com.dh.platform;

import android.app.Activity;

import com.dh.framework.utils.DHJsonUtils;
import com.dh.framework.utils.DHMetaDataUtils;
import com.dh.logsdk.log.Log;
import com.dh.platform.a.c;
import com.dh.platform.callback.OrderCallback;
import com.dh.platform.entities.DHPlatformOrderResult;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.entities.DHTransData;
import com.dh.platform.utils.ChannelFactory;
import com.dh.platform.utils.TransDataStore;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the DH server, whose address is the app's meta-data dh_serverUrl. Each call runs off
 * the UI thread and answers on it. The server answers {"result":0,"data":{...}} on success, else
 * a non-zero result with "msg"; a call that fails to reach it answers result -1.
 */
public class DHSDKConfig {

    public interface Answer {
        void onAnswer(JSONObject answer);
    }

    /** Asks the server for an order for payInfo and saves it in TransDataStore. */
    public void requestOrder(final Activity activity, final DHPlatformPayInfo payInfo, final OrderCallback callback) {
        // The pay info's own fields plus channel form the POST body.
        JsonObject body = DHJsonUtils.toJsonTree(payInfo);
        body.addProperty("channel", ChannelFactory.getChannelId(activity));
        request(activity, "/order", body, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                // A failed answer keeps the server's result code, or -1 when there is none; msg is
                // "" when absent.
                JSONObject data = data(answer);
                if (data == null) {
                    callback.onFailed(answer.optInt("result", -1), answer.optString("msg"));
                    return;
                }
                DHTransData transData = DHJsonUtils.fromJson(data.toString(), DHTransData.class);
                // The original pay info is kept on the order as JSON, and the order is saved
                // before onResult runs.
                transData.setOriPayInfo(DHJsonUtils.toJson(payInfo));
                TransDataStore.getInstance(activity).save(transData);
                callback.onResult(transData);
            }
        });
    }

    /** Asks the server to verify the purchase that transData carries in its sdkmemo. */
    public void c(Activity activity, DHTransData transData, final c callback) {
        // transData itself, serialised by Gson, is the POST body.
        request(activity, "/verify", transData, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                JSONObject data = data(answer);
                if (data == null) {
                    callback.onFailed(answer.optInt("result", -1), answer.optString("msg"));
                    return;
                }
                callback.onResult(DHJsonUtils.fromJson(data.toString(), DHPlatformOrderResult.class));
            }
        });
    }

    /** The data of a successful answer, else null. */
    public static JSONObject data(JSONObject answer) {
        // Example: {"result":0,"data":{"id":1}} gives {"id":1}. {"result":2,"msg":"x"} gives null,
        // and so does a result 0 without a data object.
        return answer.optInt("result", -1) == 0 ? answer.optJSONObject("data") : null;
    }

    /** GETs path, or POSTs body as JSON when there is one; the answer comes on the UI thread. */
    public void request(final Activity activity, final String path, final Object body, final Answer answer) {
        // The path carries its own leading slash and any query, as guestLogin's does.
        final String url = DHMetaDataUtils.getString(activity, "dh_serverUrl") + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject json;
                try {
                    // A null body means GET. A network error and a non-JSON reply both land in the
                    // catch.
                    json = new JSONObject(call(url, body == null ? null : DHJsonUtils.toJson(body)));
                } catch (Exception e) {
                    Log.e("DHSDKConfig", url + " failed: " + e);
                    // The failure becomes an ordinary answer {"result":-1,"msg":...}, so callers
                    // handle it through data like any failed server answer.
                    json = new JSONObject();
                    try {
                        json.put("result", -1).put("msg", e.toString());
                    } catch (JSONException ignored) {
                    }
                }
                final JSONObject result = json;
                // Answers are posted to the UI thread, so Answer implementations may touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answer.onAnswer(result);
                    }
                });
            }
        }).start();
    }

    private static String call(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The 10 s limits on connecting and on each read keep the thread from hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply becomes result
            // -1 rather than the server's JSON.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    text.write(buffer, 0, length);
                }
            }
            // The bytes are decoded as UTF-8 only after all have been read, so multi-byte
            // characters split across buffers stay whole.
            return text.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }
}
