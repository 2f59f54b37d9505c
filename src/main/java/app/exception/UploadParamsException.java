package app.exception;

import com.cyrobex.tdlink.cs.constant.TDLinkEnum;

/**
 * Unchecked; keeps the UploadParamErrorCode passed in for handlers to read.
 */
public class UploadParamsException extends RuntimeException {

    public TDLinkEnum.UploadParamErrorCode params;

    public UploadParamsException(TDLinkEnum.UploadParamErrorCode params) {
        super("Upload Params Error Exception");
        this.params = params;
    }
}
