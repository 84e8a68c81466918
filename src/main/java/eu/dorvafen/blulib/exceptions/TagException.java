/*
 * Checked base of all the tag errors; only the message-and-code constructor sets an error code,
 * and every other constructor leaves it 0.
 */
package eu.dorvafen.blulib.exceptions;

/**
 * Base of every failure in talking to a tag. The error code is the tag's reply byte where the tag
 * refused a command, else 0.
 */
public class TagException extends Exception {

    private int errorCode;

    public TagException() {
        super();
    }

    public TagException(String message) {
        super(message);
    }

    public TagException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public TagException(Throwable cause) {
        // The cause's message becomes this message, null if the cause has none.
        super(cause.getMessage(), cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
