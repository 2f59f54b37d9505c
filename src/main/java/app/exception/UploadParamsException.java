package app.exception;

import app.model.UploadResult;

/**
 * Unchecked; keeps the UploadResult passed in for handlers to read.
 */
public class UploadParamsException extends RuntimeException {

    public UploadResult params;

    public UploadParamsException(UploadResult params) {
        super("Upload Params Error Exception");
        this.params = params;
    }
}
