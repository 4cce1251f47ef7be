/*
 * Unchecked exception with an optional integer cause code, which only the message-and-int
 * constructor sets; hasSessionExpired compares that code with CAUSE_SESSION_EXPIRED.
 */
package in.co.dradatro.app.core;

public class ApplicationException extends RuntimeException {

    public static final int CAUSE_SESSION_EXPIRED = 0;

    /**
     * Starts at -1, so exceptions built without a code never report an expired session.
     */
    private int cause = -1;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, int cause) {
        super(message);
        this.cause = cause;
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public boolean hasSessionExpired() {
        return (cause == CAUSE_SESSION_EXPIRED);
    }
}
