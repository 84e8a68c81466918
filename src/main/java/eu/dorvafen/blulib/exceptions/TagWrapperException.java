/*
 * Takes over a tag error's message and code, and links the error as its cause.
 */
package eu.dorvafen.blulib.exceptions;

/**
 * Wraps a failure that happened while writing back to the tag, keeping its error code.
 */
public class TagWrapperException extends TagException {

    public TagWrapperException(TagException cause) {
        super(cause.getMessage(), cause.getErrorCode());
        // initCause is needed because the message-and-code constructor sets no cause.
        initCause(cause);
    }
}
