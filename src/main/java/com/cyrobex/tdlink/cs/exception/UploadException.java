/*
 * Unchecked exception for a failed upload that carries, besides its message, the HTTP status code
 * and the server's result code, so callers can branch on either through the two getters.
 */
package com.cyrobex.tdlink.cs.exception;

public class UploadException extends RuntimeException {
    private static final long serialVersionUID = 9161189939238995313L;
    private int mHttpResponseStatusCode;
    private String mResponseResultCode;
    private String mDeviceId;

    public UploadException(String message, int httpResponseStatusCode, String responseResultCode) {
        super(message);
        mHttpResponseStatusCode = httpResponseStatusCode;
        mResponseResultCode = responseResultCode;
    }

    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode() {
        return mResponseResultCode;
    }
}
