/*
 * Thrown for a firmware and hardware pair without a layout; the message names both numbers.
 */
package eu.dorvafen.blulib.exceptions;

public class UnsupportedVersionException extends TagException {

    public UnsupportedVersionException(int firmware, int hardware) {
        super("Unsupported tag version: firmware " + firmware + ", hardware " + hardware);
    }
}
