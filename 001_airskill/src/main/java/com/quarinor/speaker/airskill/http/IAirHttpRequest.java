package com.quarinor.speaker.airskill.http;

/**
 * Implementations return at once and deliver the result later through the listener.
 */
public interface IAirHttpRequest {

    /**
     * 发送请求, 该接口为异步发送
     * @param payload 请求体
     * @param listener 返回结果监听器
     */
    void request(String payload, AirRequestListener listener);
}
