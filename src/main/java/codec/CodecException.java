/*
 * Checked exception that carries a message about a failed encode or decode.
 */
package codec;

/**
 * 编解码异常
 */
public class CodecException extends Exception {
    private static final long serialVersionUID = 2762109849013951310L;

    public CodecException(String message) {
        super(message);
    }
}
