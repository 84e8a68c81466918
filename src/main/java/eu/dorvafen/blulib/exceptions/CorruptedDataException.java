/*
 * Tag data that do not decode, thrown either bare or wrapping the decoding failure.
 */
package eu.dorvafen.blulib.exceptions;

public class CorruptedDataException extends TagException {

    public CorruptedDataException() {
        super("The data read from the tag do not decode.");
    }

    public CorruptedDataException(Throwable cause) {
        super(cause);
    }
}
