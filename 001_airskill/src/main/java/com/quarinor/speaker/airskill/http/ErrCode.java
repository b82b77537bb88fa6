/*
 * Failure codes reported through onFailed and HttpRet. All are 1000 or above, outside the
 * three-digit HTTP status range they share a parameter with.
 */
package com.quarinor.speaker.airskill.http;

public class ErrCode {
    /***
     * json解析错误
     */
    public static final int JSON_EXPCETION = 1000;
    /***
     * url地址非法
     */
    public static final int ERR_HTTP_ILLEGAL_URL = 1001;
    /***
     * http 连接超时
     */
    public static final int ERR_HTTP_CONNECT_TIMEOUT = 1002;
    /***
     * http read 数据超时
     */
    public static final int ERR_HTTP_TIMEOUT = 1003;
    /***
     * IO 异常
     */
    public static final int ERR_HTTP_IO_ERR = 1004;
}
