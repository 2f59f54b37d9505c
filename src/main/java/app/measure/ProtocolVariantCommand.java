/*
 * Adds nothing of its own: passes all six constructor arguments unchanged to
 * ProtocolVariantOneCommand and inherits its behavior.
 */
package app.measure;

import app.bluetooth.connection.DeviceConnection;
import device.model.UserMode;

public class ProtocolVariantCommand extends ProtocolVariantOneCommand {
    public ProtocolVariantCommand(DeviceConnection arg1, UserMode arg2, int arg3, int arg4, int arg5, int arg6) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
    }
}
