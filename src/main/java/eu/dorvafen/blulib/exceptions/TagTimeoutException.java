/*
 * No tag was presented within the wait; the error code stays 0.
 */
package eu.dorvafen.blulib.exceptions;

public class TagTimeoutException extends TagException {

    public TagTimeoutException() {
        super("No tag was presented in time.");
    }
}
