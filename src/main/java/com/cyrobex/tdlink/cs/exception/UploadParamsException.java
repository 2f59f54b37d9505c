/*
 * Unchecked exception for invalid upload parameters; the message is fixed, so the specific problem
 * is carried only by the UploadParamErrorCode passed in and read back through getErrorCode.
 */
package com.cyrobex.tdlink.cs.exception;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException {
    private static final long serialVersionUID = -6154959608717839835L;
    private TDLinkEnum.UploadParamErrorCode mErrorCode;

    public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode) {
        super("Upload Params Error Exception");
        mErrorCode = errorCode;
    }

    public TDLinkEnum.UploadParamErrorCode getErrorCode() {
        return mErrorCode;
    }
}
