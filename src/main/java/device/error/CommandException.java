/*
 * Unchecked error for a command problem, with a caller-supplied message.
 */
package device.error;

public class CommandException  extends RuntimeException{
    public CommandException(String detailMessage) {
        super(detailMessage);
    }
}
