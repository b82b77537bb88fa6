/*
 * Mutable outcome of one POST, holding an HTTP status or ErrCode value plus the body text. It
 * starts as 200 with an empty body, and only exactly 200 counts as ok.
 */
package com.quarinor.speaker.airskill.http;

public class HttpRet {
    private int errCode = 200;
    private String content = "";

    public String getContent() {
        return content;
    }

    public int getErrCode() {
        return errCode;
    }

    public boolean isOk() {
        return errCode == 200;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
