/*
 * Sends the same request body as AirHttpRequest, but with a blocking HttpURLConnection POST
 * through UrlConnectionHelper on a ThreadUtils worker, then calls onSuccess or onFailed once the
 * call returns. One shared instance holds headers that are built once. There is no timer here: the
 * helper's connect and read limits bound the wait, and onTimeout is never called.
 */
package com.quarinor.speaker.airskill.http;

import com.quarinor.speaker.airskill.log.KLog;
import com.quarinor.speaker.airskill.utils.AppEnv;
import com.quarinor.speaker.airskill.utils.DeviceInfoUtils;
import com.quarinor.speaker.airskill.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AirHttpRequestV2 implements IAirHttpRequest {

    private static final String TAG = "AirHttpRequestV2";

    private static String mUrl;

    private String mDeviceId;
    private Map<String, String> mHeaders;

    private static volatile AirHttpRequestV2 mInstance;

    private UrlConnectionHelper mUrlConnectionHelper = new UrlConnectionHelper();

    /**
     * mDeviceId must be set before getHeaders runs, because the header map copies it. Reversing
     * these two lines would put a null x-device-id value into every request.
     */
    private AirHttpRequestV2() {
        mDeviceId = DeviceInfoUtils.getDeviceId();
        mHeaders = getHeaders();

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
     * Same double-checked singleton as AirHttpRequest, but it needs no context because the helper
     * opens connections itself.
     */
    public static AirHttpRequestV2 getInstance() {
        if (mInstance == null) {
            synchronized (AirHttpRequestV2.class) {
                if (mInstance == null) {
                    mInstance = new AirHttpRequestV2();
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
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device_id", mDeviceId);
                    jsonObject.put("s_platform", "yunzhisheng");
                    jsonObject.put("payload", new JSONObject(payload));

                    KLog.d(TAG, "request json = " + jsonObject.toString());

                    HttpRet result = mUrlConnectionHelper.doPost(mUrl, jsonObject.toString(), mHeaders);
                    KLog.d(TAG, "http err code=" + result.getErrCode() + ", content=" + result.getContent());

                    // With no listener, the result is only logged.
                    if (listener == null) {
                        return;
                    }
                    // Only status 200 counts as success. Any other status, or a helper code such
                    // as 1002 for a connect timeout, goes to onFailed with the network-error text;
                    // for example, a 503 reply gives onFailed(503, ...).
                    if (result.isOk()) {
                        listener.onSuccess(result.getContent());
                    } else {
                        listener.onFailed(result.getErrCode(), buildNetworkErrorResponse());
                    }
                } catch (JSONException e) {
                    KLog.e(TAG, e);
                    // Only a payload that is not JSON object text gets the random advice text,
                    // reported with code 1000.
                    if (listener != null) {
                        listener.onFailed(ErrCode.JSON_EXPCETION, buildOtherErrorResponse());
                    }
                }
            }
        });
    }

    /**
     * 构建标准错误返回json数据
     */
    private String buildErrorResponse(String adviseTxt) {
        // Unlike AirHttpRequest, this error body carries only the text field.
        JSONObject errResponse = new JSONObject();
        try {
            errResponse.put("text", adviseTxt);
        } catch (JSONException e) {
        }
        return errResponse.toString();
    }

    private String buildOtherErrorResponse() {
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
        return buildErrorResponse("网络异常，请重试");
    }

    /**
     * Called once, from the constructor; every request then reuses the map, so its entries are
     * fixed for the life of the instance.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "");
        header.put("x-device-info", "R1");
        header.put("x-device-id", mDeviceId);
        header.put("Content-Type", "application/json");
        return header;
    }
}
