/*
 * Logger lifecycle states; BlutagData.updateStatus assigns every one except STARTED_BY_BUTTON.
 */
package eu.dorvafen.blulib.tag;

public enum LoggerStatus {
    NEW,
    STARTED,
    STARTED_WITH_DELAY,
    STARTED_BY_BUTTON,
    FINISHED;
}
