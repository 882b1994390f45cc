package crypto;

public class CryptoException extends Exception {
    /**
     * The cause is kept here rather than passed to super, and getCause returns it.
     */
    private Throwable cause;

    public CryptoException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    /**
     * Return the underlying cause of this exception if present.
     *
     * @return the underlying cause if present, null otherwise.
     */
    @Override
    public Throwable getCause() {
        return cause;
    }
}
