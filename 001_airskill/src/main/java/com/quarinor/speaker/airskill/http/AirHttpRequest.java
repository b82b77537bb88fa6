/*
 * Sends a skill request as a JSON POST through a Volley queue and reports one outcome per call to
 * an AirRequestListener: success with the raw reply, failure with a code and advice JSON, or
 * timeout. One shared instance holds the queue, the device id and an endpoint picked from AppEnv
 * at construction. Each call runs on a ThreadUtils worker that queues the Volley request and then
 * polls until a Volley callback finishes or three seconds pass. A per-call flag, guarded by a
 * per-call lock, decides which of these racing paths notifies the listener.
 */
package com.quarinor.speaker.airskill.http;

import android.content.Context;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quarinor.speaker.airskill.log.KLog;
import com.quarinor.speaker.airskill.utils.AppEnv;
import com.quarinor.speaker.airskill.utils.DeviceInfoUtils;
import com.quarinor.speaker.airskill.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AirHttpRequest implements IAirHttpRequest {

    private static final String TAG = "AirHttpRequest";

    /**
     * Milliseconds the worker waits for a Volley callback before reporting a timeout. It is
     * measured from the start of the worker's run, so building the JSON body counts toward it.
     */
    private static final long REQUEST_TIMEOUT = 3000L;

    private static String mUrl;

    private RequestQueue mRequestQueue;

    private Context mContext;
    private String mDeviceId;

    private static volatile AirHttpRequest mInstance;

    /**
     * Only getInstance calls this, so the context, device id and queue come from the first caller
     * and are kept by the static instance.
     */
    private AirHttpRequest(Context context) {
        mContext = context;
        mDeviceId = DeviceInfoUtils.getDeviceId();
        mRequestQueue = Volley.newRequestQueue(mContext);

        // Only DEVELOP and TEST get their own endpoints; every other environment type falls
        // through to the production URL.
        switch (AppEnv.getEnvType()) {
            case DEVELOP:
                mUrl = "http://dev.api.example/v1/phiai/semantic/skill";
                break;
            case TEST:
                mUrl = "https://test.api.example/v1/phiai/semantic/skill";
                break;
            default:
                mUrl = "https://api.example/v1/phiai/semantic/skill";
                break;

        }
        KLog.d(TAG, "envType=" + AppEnv.getEnvType() + ", URL=" + mUrl);
    }

    /**
     * Double-checked locking on a volatile field. The unlocked check skips synchronization once
     * the instance exists, and the locked check stops two threads that both saw null from building
     * two queues. A context passed on later calls is ignored.
     */
    public static AirHttpRequest getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AirHttpRequest.class) {
                if (mInstance == null) {
                    mInstance = new AirHttpRequest(context);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void request(final String payload, final AirRequestListener listener) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                // finished and lockObj are created per call, so concurrent requests share no
                // state. The check-then-set on finished happens inside lockObj so that a Volley
                // callback (delivered on the main thread by default) and this worker's timeout
                // check cannot both notify the listener.
                final AtomicBoolean finished = new AtomicBoolean(false);
                final Object lockObj = new Object();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device_id", mDeviceId);
                    jsonObject.put("s_platform", "yunzhisheng");
                    // Parsing the payload here means text that is not a JSON object throws
                    // JSONException. That is reported as JSON_EXPCETION (1000) without any network
                    // call.
                    jsonObject.put("payload", new JSONObject(payload));

                    KLog.d(TAG, "request json = " + jsonObject.toString());

                    // A non-null body makes Volley's JsonObjectRequest use POST. The reply is
                    // parsed as a JSON object before onResponse sees it, so a 200 reply whose body
                    // is not JSON lands in the error listener instead.
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(mUrl, jsonObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    synchronized (lockObj) {
                                        if (!finished.get()) {
                                            if (listener != null) {
                                                listener.onSuccess(response.toString());
                                            }
                                            finished.set(true);
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // 500 is used when Volley has no HTTP response at all, such as a
                            // connection failure or Volley's own timeout. Otherwise the server's
                            // status is passed on, so a 404 reply gives onFailed(404, ...).
                            int errCode = 500;
                            if (error.networkResponse != null) {
                                errCode = error.networkResponse.statusCode;
                                byte[] data = error.networkResponse.data;
                                if (data != null && data.length > 0) {
                                    KLog.e(TAG, "request failed, code=" + errCode + ", msg=" +
                                            new String(data));
                                }
                            }
                            synchronized (lockObj) {
                                if (!finished.get()) {
                                    if (listener != null) {
                                        listener.onFailed(errCode, buildOtherErrorResponse());
                                    }
                                    finished.set(true);
                                }
                            }
                        }
                    }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> header = new HashMap<>();
                            header.put("Authorization", "");
                            header.put("x-device-info", "R1");
                            header.put("x-device-id", mDeviceId);
                            header.put("Content-Type", "application/json");
                            return header;
                        }
                    };
                    // Turns off Volley's response cache so that each call reaches the server
                    // instead of replaying an earlier reply.
                    jsonRequest.setShouldCache(false);
                    mRequestQueue.add(jsonRequest);
                } catch (JSONException e) {
                    KLog.e(TAG, e);
                    synchronized (lockObj) {
                        if (!finished.get()) {
                            if (listener != null) {
                                listener.onFailed(ErrCode.JSON_EXPCETION, buildOtherErrorResponse());
                            }
                            finished.set(true);
                        }
                    }
                }
                // 超时发送
                while (!finished.get()) {
                    // Polls every 1 ms instead of blocking. Example: a reply at 1200 ms sets
                    // finished, and the loop exits on the next poll; with no reply by 3000 ms, the
                    // loop breaks here.
                    if(System.currentTimeMillis() - startTime < REQUEST_TIMEOUT) {
                        SystemClock.sleep(1);
                    } else {
                        break;
                    }
                }

                // Fires onTimeout with the network-error text only if no other path has notified
                // yet. A Volley reply arriving after this, say at 3500 ms, finds finished set and
                // is dropped.
                synchronized (lockObj) {
                    if (!finished.get()) {
                        if (listener != null) {
                            listener.onTimeout(buildNetworkErrorResponse());
                        }
                        finished.set(true);
                    }
                }
            }
        });
    }

    /**
     * 构建标准错误返回json数据
     */
    private String buildErrorResponse(String adviseTxt) {
        // A fixed status 20001 plus the advice text forms the body handed to onFailed and
        // onTimeout. put only throws for null keys or non-finite numbers, and neither is used
        // here, so the empty catch is never reached.
        JSONObject errResponse = new JSONObject();
        try {
            errResponse.put("status", 20001);
            errResponse.put("message", "");
            errResponse.put("text", adviseTxt);
        } catch (JSONException e) {
        }
        return errResponse.toString();
    }

    private String buildOtherErrorResponse() {
        // nextInt(3) returns 0, 1 or 2, so one of the three advice texts is always chosen and the
        // empty default never reaches the response.
        Random random = new Random();
        String adviseTxt = "";
        switch (random.nextInt(3)) {
            case 0:
                adviseTxt = "抱歉，我还在努力成长中";
                break;
            case 1:
                adviseTxt = "Emm, 我暂时还不会";
                break;
            case 2:
                adviseTxt = "抱歉，暂时还帮不到你";
                break;
        }

        return buildErrorResponse(adviseTxt);
    }

    private String buildNetworkErrorResponse() {
        // This timeout advice is fixed, unlike the randomly chosen texts used for server errors
        // and payload parse failures.
        return buildErrorResponse("网络连接失败，请检查");
    }
}
