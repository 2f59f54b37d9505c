/*
 * Unchecked exception signalling that Bluetooth is switched off; it carries only a fixed message.
 */
package com.cyrobex.tdlink.cs.exception;

public class BluetoothNotEnabledException extends RuntimeException {

    private static final long serialVersionUID = -3911852874840315254L;

    public BluetoothNotEnabledException() {
        super("Bluetooth was not enalbed.");
    }
}
