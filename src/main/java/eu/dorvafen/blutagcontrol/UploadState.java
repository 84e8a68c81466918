package eu.dorvafen.blutagcontrol;

import eu.dorvafen.blulib.rest.model.UploadInfo;

/**
 * Holds one upload result. It has no setters, and the no-argument constructor leaves valid false
 * and both references null.
 */
public class UploadState {
    private boolean valid;
    private UploadInfo uploadInfo;
    private String message;

    public UploadState() {}

    public UploadState(boolean valid, UploadInfo uploadInfo, String message) {
        this();
        this.valid = valid;
        this.uploadInfo = uploadInfo;
        this.message = message;
    }

    public boolean isValid() {
        return valid;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public String getMessage() {
        return message;
    }
}
