/*
 * The tag left the field mid-command; the error code stays 0.
 */
package eu.dorvafen.blulib.exceptions;

public class BlutagLostException extends TagException {

    public BlutagLostException() {
        super("The tag left the field before the command was done.");
    }
}
