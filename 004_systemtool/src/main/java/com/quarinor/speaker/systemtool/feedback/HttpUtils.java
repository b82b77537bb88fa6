/*
 * Builds POST requests, JSON or multipart, and runs them asynchronously on one shared
 * OkHttpClient. Both public methods meet in enqueue, which turns OkHttp's two outcomes into
 * RequestCallback calls. Every callback after onStart runs on OkHttp's dispatcher threads, not on
 * the caller's.
 */
package com.quarinor.speaker.systemtool.feedback;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Requests to the feedback server. The callback hears onStart, then onSuccess with the body on
 * HTTP 200, else onFailed with the status, or -1 for a network error.
 */
public class HttpUtils {

    /**
     * One client for every request, so its connection pool and dispatcher threads are shared.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    public static void doPost(String url, String json, RequestCallback<String> callback) {
        // The charset in the media type makes OkHttp encode the JSON text as UTF-8.
        RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        enqueue(new Request.Builder().url(url).post(body).build(), callback);
    }

    /**
     * Multipart: the file under "file", and each param as a form field.
     */
    public static void upload(String url, File file, Map<String, String> params, RequestCallback<String> callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.parse("application/octet-stream")));
        for (Map.Entry<String, String> param : params.entrySet()) {
            // String.valueOf turns a null value into the text "null" rather than failing.
            builder.addFormDataPart(param.getKey(), String.valueOf(param.getValue()));
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    private static void enqueue(Request request, final RequestCallback<String> callback) {
        // onStart runs on the caller's thread before the call is queued, so it always comes before
        // any result.
        callback.onStart();
        sClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure, timeout or cancellation reports code -1 with the exception's
                // text.
                callback.onFailed(-1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == 200) {
                        // Only 200 counts as success; other 2xx codes such as 201 go to onFailed
                        // with their status.
                        callback.onSuccess(response.body().string());
                    } else {
                        callback.onFailed(response.code(), response.message());
                    }
                } finally {
                    // Closing in finally releases the connection whether or not the callback
                    // throws.
                    response.close();
                }
            }
        });
    }
}
