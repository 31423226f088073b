/*
 * Each call builds a new OkHttpClient with the given timeout for connect, read and write, sends
 * one request synchronously and closes the response afterwards. A GET answer is reduced to its
 * body or null. A POST answer keeps its status code, so callers can tell a server error from a
 * network failure.
 */
package org.torvodor.support;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP calls; run them off the main thread.
 */
public class ServerRequests {

    /**
     * Returns the body of a successful answer, else null.
     */
    public String getRequest(String url, int timeoutMs) {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client(timeoutMs).newCall(request).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the answer's "ResponseCode" and "Response" body, or null on a network error.
     */
    public HashMap<String, Object> postJsonRequestWithResponseMap(String url, int timeoutMs, JSONObject json) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = client(timeoutMs).newCall(request).execute()) {
            HashMap<String, Object> map = new HashMap<>();
            // Any status is returned, including 4xx and 5xx; only an IOException gives null.
            map.put("ResponseCode", response.code());
            map.put("Response", response.body().string());
            return map;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With a timeoutMs of 0, OkHttp applies no timeout.
     */
    private OkHttpClient client(int timeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }
}
