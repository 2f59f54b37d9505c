/*
 * Unchecked exception signalling that no Internet connection is available; fixed message only.
 */
package com.cyrobex.tdlink.cs.exception;

public class NoInternetException extends RuntimeException {
    private static final long serialVersionUID = -4367686906003892334L;

    public NoInternetException() {
        super("No Internet Exception");
    }
}
