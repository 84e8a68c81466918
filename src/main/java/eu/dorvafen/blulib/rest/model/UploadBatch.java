/*
 * Data holder for one measurement upload. BatchUploader serializes its public fields to JSON by
 * name, so the field names form the wire format sent to the server.
 */
package eu.dorvafen.blulib.rest.model;

import java.io.Serializable;

public class UploadBatch implements Serializable {

    /**
     * Arguments are assigned as given. The arrays and authData are kept by reference, so a caller
     * that changes them before the upload changes what gets sent.
     */
    public UploadBatch(long loggerSerialNo, AuthData authData, String genericData,
                       String recordingData, String logisticalData, short[] temps, short[] humids,
                       short[] probeTemps, long firstDownloadedMeasurementDate, boolean uploadForReport) {
        this.authData = authData;
        this.genericData = genericData;
        this.loggerSerialNo = loggerSerialNo;
        this.logisticalData = logisticalData;
        this.recordingData = recordingData;
        this.temps = temps;
        this.humids = humids;
        this.probeTemps = probeTemps;
        this.firstDownloadedMeasurementDate = firstDownloadedMeasurementDate;
        this.uploadForReport = uploadForReport;
    }

    public AuthData authData;
    public String genericData;
    public long loggerSerialNo;
    public String logisticalData;
    public String recordingData;
    
    /**
     * Readings are kept as shorts and are not scaled or converted here.
     */
    public short[] temps;
    public short[] humids;
    public short[] probeTemps;
    
    public long firstDownloadedMeasurementDate;
    
    /**
     * Serialized as a plain JSON boolean beside the measurement fields.
     */
    public boolean uploadForReport;

}
