/*
 * Immutable pair of a status text and a flag, both set once in the constructor and only read back
 * through the two getters.
 */
package eu.dorvafen.blutagcontrol;

/**
 * A message for the screen in front, shown as a snackbar; informational ones in the info colour,
 * the rest as warnings.
 */
public class StatusEvent {
    private final String message;
    private final boolean informational;

    public StatusEvent(String message, boolean informational) {
        this.message = message;
        this.informational = informational;
    }

    public String getMessage() {
        return message;
    }

    public boolean isInformational() {
        return informational;
    }
}
