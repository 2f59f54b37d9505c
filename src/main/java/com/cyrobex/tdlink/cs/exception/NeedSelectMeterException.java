/*
 * Unchecked exception raised when no meter has been selected for import in settings; fixed message
 * only.
 */
package com.cyrobex.tdlink.cs.exception;

public class NeedSelectMeterException extends RuntimeException {
    private static final long serialVersionUID = -6262437209123761970L;

    public NeedSelectMeterException() {
        super("need select one meter to import in setting function.");
    }
}
