package eu.dorvafen.blutagcontrol;

import eu.dorvafen.blulib.rest.model.UploadInfo;

/**
 * Holds one upload result: whether the portal kept it as anonymous, what was uploaded, and the
 * temperature unit for the report. It has no setters, and the no-argument constructor leaves
 * anonymousUpload false and both references null.
 */
public class UploadState {
    private boolean anonymousUpload;
    private UploadInfo uploadInfo;
    private String unit;

    public UploadState() {}

    public UploadState(boolean anonymousUpload, UploadInfo uploadInfo, String unit) {
        this();
        this.anonymousUpload = anonymousUpload;
        this.uploadInfo = uploadInfo;
        this.unit = unit;
    }

    public boolean isAnonymousUpload() {
        return anonymousUpload;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public String getUnit() {
        return unit;
    }
}
