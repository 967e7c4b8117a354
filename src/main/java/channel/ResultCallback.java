/*
 * Callback through which MainActivity reports failures back to its caller.
 */
package channel;

/** Answers the caller of MainActivity's methods; the caller hands it in. */
public interface ResultCallback {
    /**
     * Receives an error code, a readable message and optional details.
     */
    void error(String code, String message, Object details);
}
