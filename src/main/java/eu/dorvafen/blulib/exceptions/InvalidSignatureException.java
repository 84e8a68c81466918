/*
 * The tag carries no known application signature; the error code stays 0.
 */
package eu.dorvafen.blulib.exceptions;

public class InvalidSignatureException extends TagException {

    public InvalidSignatureException() {
        super("The tag does not carry a known application signature.");
    }
}
