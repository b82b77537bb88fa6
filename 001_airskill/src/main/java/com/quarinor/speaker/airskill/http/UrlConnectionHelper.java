/*
 * Sends one POST over HttpURLConnection and folds every outcome into an HttpRet instead of
 * throwing. A reply gives its HTTP status, with the body read only for 200. A bad URL, connect
 * timeout, read timeout or other IO failure each become an ErrCode value. The caller's headers are
 * applied after Content-Length, so they can override it.
 */
package com.quarinor.speaker.airskill.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

public class UrlConnectionHelper {

    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Milliseconds allowed to open the connection; going over maps to ERR_HTTP_CONNECT_TIMEOUT
     * (1002).
     */
    private static final int CONN_TIMEOUT = 5000;
    /**
     * Milliseconds a single read may block, covering the wait for the reply and each body read;
     * going over maps to ERR_HTTP_TIMEOUT (1003).
     */
    private static final int SOCKET_TIMEOUT = 30000;

    /**
     * Collects 1024-byte chunks until read returns -1, then decodes the whole buffer once. A
     * multibyte UTF-8 character split across two chunks therefore still decodes correctly.
     */
    private String getStringFromInputStream(InputStream inputStream, String charsetName)
            throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        String result = new String(outputStream.toByteArray(), charsetName);
        outputStream.close();
        return result;
    }

    public HttpRet doPost(String url, String postBody, Map<String, String> headers) {
        HttpRet retVal = new HttpRet();

        InputStream inputStream = null;
        OutputStream outputStream = null;

        // A null body is sent as an empty one with Content-Length 0.
        if (postBody == null) {
            postBody = "";
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android. Content-Length
        // counts bytes, not characters: a two-character Chinese body is 6 bytes.
        byte[] bytes = postBody.getBytes();
        int contentLength = bytes.length;

        try {
            URL u = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(CONN_TIMEOUT);
            connection.setReadTimeout(SOCKET_TIMEOUT);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", String.valueOf(contentLength));
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }
            // ConnectTimeoutException is an IOException subtype. Rethrowing it here lets the
            // catches below map connect failures to 1002, while read timeouts keep 1003.
            try {
                connection.connect();
            } catch (SocketTimeoutException e) {
                // HttpURLConnection reports a connect timeout as a SocketTimeoutException.
                throw new ConnectTimeoutException(e.getMessage());
            }
            outputStream = connection.getOutputStream();
            outputStream.write(bytes);
            outputStream.flush();
            // getResponseCode blocks until the reply arrives, so a slow server surfaces here as
            // SocketTimeoutException (1003). Bodies of non-200 replies are left unread.
            retVal.setErrCode(connection.getResponseCode());
            if (retVal.isOk()) {
                inputStream = connection.getInputStream();
                retVal.setContent(getStringFromInputStream(inputStream, DEFAULT_CHARSET));
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is also an IOException. The specific catches come first, so
            // only the remaining IO failures get 1004.
            retVal.setErrCode(ErrCode.ERR_HTTP_ILLEGAL_URL);
        } catch (ConnectTimeoutException e) {
            retVal.setErrCode(ErrCode.ERR_HTTP_CONNECT_TIMEOUT);
        } catch (SocketTimeoutException e) {
            retVal.setErrCode(ErrCode.ERR_HTTP_TIMEOUT);
        } catch (IOException e) {
            retVal.setErrCode(ErrCode.ERR_HTTP_IO_ERR);
        } finally {
            // Streams are closed quietly so that a failure on close cannot replace the code
            // already stored in retVal.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return retVal;
    }
}
