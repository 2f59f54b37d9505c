/*
 * Unchecked, so it passes through callers without throws clauses; only a message is stored.
 */
package device.error;

/**
 * Unchecked exception for a reply whose command byte is not the one requested.
 */
public class CommandException2  extends RuntimeException{
    public CommandException2(String detailMessage) {
        super(detailMessage);
    }
}
