/*
 * A refused command: the message shows both status bytes in hex, and the error code is sw1 read as
 * 0 to 255, so byte 0x6A gives 106, not a negative value.
 */
package eu.dorvafen.blulib.exceptions;

/**
 * The tag answered a command with a status word other than 90 00.
 */
public class CommandStatusException extends TagException {

    public CommandStatusException(String action, byte sw1, byte sw2) {
        super(String.format("%s failed, status %02X %02X", action, sw1 & 0xFF, sw2 & 0xFF), sw1 & 0xFF);
    }
}
