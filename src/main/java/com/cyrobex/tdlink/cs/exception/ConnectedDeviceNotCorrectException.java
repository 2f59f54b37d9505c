/*
 * Unchecked exception for a connected meter that differs from the one chosen in settings; fixed
 * message only.
 */
package com.cyrobex.tdlink.cs.exception;

public class ConnectedDeviceNotCorrectException extends RuntimeException {
    private static final long serialVersionUID = 5046671185256764853L;

    public ConnectedDeviceNotCorrectException() {
        super("connected meter is not the same in setting function.");
    }
}
