/*
 * Serializable record that pairs an UploadBatch with its recording number, start date and last
 * downloaded measurement date. uploadForReport is stored here independently of the batch's own
 * flag, so the two can differ.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;
import java.util.Date;

public class UploadInfo implements Serializable {
    
    public UploadInfo(Date lastDownloadedMeasurementDate, int recordingNo, Date recordingStartDate,
            UploadBatch uploadBatch, boolean uploadForReport) {
        this.lastDownloadedMeasurementDate = lastDownloadedMeasurementDate;
        this.recordingNo = recordingNo;
        this.recordingStartDate = recordingStartDate;
        this.uploadBatch = uploadBatch;
        this.uploadForReport = uploadForReport;
    }

    public Date lastDownloadedMeasurementDate;
    public int recordingNo;
    public Date recordingStartDate;
    public UploadBatch uploadBatch;

    public boolean uploadForReport;

}
