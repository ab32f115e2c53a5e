package hr.zalritro.arthur.common;

/**
 * Checked exception that carries only a message, with no cause.
 */
class ConnectionException extends Exception
{
    /**
     * Constructs a new {@code Exception} that includes the current stack
     * trace.
     */
    public ConnectionException(String detailMessage) {
        super(detailMessage);
    }

}
