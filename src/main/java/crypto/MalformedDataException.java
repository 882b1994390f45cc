/*
 * IOException for malformed encoded input; getCause returns the stored cause, or null when built
 * with a message only.
 */
package crypto;

import java.io.IOException;

/**
 * 格式错误
 */
public class MalformedDataException extends IOException {
    private Throwable cause;

    public MalformedDataException(String msg) {
        super(msg);
    }

    public MalformedDataException(String msg, Throwable cause) {
        super(msg);

        this.cause = cause;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }
}
