/*
 * Callbacks through which a request reports success, failure or timeout.
 */
package com.quarinor.speaker.airskill.http;

public interface AirRequestListener {
    public void onSuccess(String response);
    public void onFailed(int errCode, String errMsg);
    public void onTimeout(String errMsg);
}
