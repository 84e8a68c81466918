/*
 * Two public fields, written directly; before they are set they read 0 and false.
 */
package eu.dorvafen.blulib.rest.model;

/**
 * The portal's reply to an upload: errCode 0 is success, 1 a wrong account; anonymousUpload tells
 * whether the batch was kept without an account.
 */
public class RestStatus {
    public int errCode;
    public boolean anonymousUpload;
}
