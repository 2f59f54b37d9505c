/*
 * Unchecked exception signalling that no paired meter is available; fixed message only.
 */
package com.cyrobex.tdlink.cs.exception;

public class NoPairMeterException extends RuntimeException {
    private static final long serialVersionUID = 1588355691711556733L;

    public NoPairMeterException() {
        super("no pair meter exception.");
    }
}
