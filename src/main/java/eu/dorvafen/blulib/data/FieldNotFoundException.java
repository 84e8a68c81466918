/*
 * Unchecked error whose message is "Field not found: " plus the key, e.g. "Field not found: name".
 */
package eu.dorvafen.blulib.data;

/**
 * A strict getter of CertificateData asked for a key the document does not hold (or holds with a
 * value of another kind). Unchecked, so lenient callers need no try.
 */
public class FieldNotFoundException extends RuntimeException {
    public FieldNotFoundException(String key) {
        super("Field not found: " + key);
    }
}
