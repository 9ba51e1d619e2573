package com.velbeno.beta.sdk.utils;

import com.google.gson.JsonObject;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One OkHttp client for every request of the SDK. Requests run asynchronously and report to the
 * given callback off the main thread.
 */
public class HttpClient {
    private static HttpClient instance = null;
    private OkHttpClient client = new OkHttpClient();

    public static synchronized HttpClient getInstance() {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    private HttpClient() {
    }

    public void postAsyncHttp(String url, RequestBody requestBody, Callback callback) {
        Request request = new Request.Builder().url(url).post(requestBody).build();
        client.newCall(request).enqueue(callback);
    }

    public void postJsonAsyncHttp(String url, JsonObject json, Callback callback) {
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        postAsyncHttp(url, RequestBody.create(JSON, json.toString()), callback);
    }
}
