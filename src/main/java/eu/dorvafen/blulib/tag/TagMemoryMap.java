/*
 * Describes where data sits in a tag of one version: section lengths, plus ordered lists of
 * entries for header data fields and for configuration, header and secondary parameters. Each
 * FieldEntry ties an enum constant to its encoding. BlutagData.parseData decodes header bytes by
 * walking dataFields in list order, while TagReader uses headerLength and recordLength to place
 * its reads. BlutagData gets its instance from LayoutRegistry.forVersion. The find methods scan a
 * list linearly and compare constants by identity.
 */
package eu.dorvafen.blulib.tag;

import java.util.ArrayList;

public class TagMemoryMap {
    /**
     * TagReader reads headerLength - 2 header bytes after the signature and the two version bytes.
     */
    private int headerLength;
    private int recordLength;
    private int trailerLength;
    private int configLength;
    private int blockSize;

    /**
     * List order is byte order on the tag; reordering entries shifts every later field in
     * parseData.
     */
    private ArrayList<FieldEntry<DataField>> dataFields;
    private ArrayList<FieldEntry<ConfigParameter>> configParams;
    private ArrayList<FieldEntry<ConfigParameter>> headerParams;
    private ArrayList<FieldEntry<ConfigParameter>> secondaryParams;

    /**
     * Every list starts empty rather than null; the setters may replace the three parameter lists
     * later.
     */
    public TagMemoryMap(int blockSize) {

        this.blockSize = blockSize;

        dataFields = new ArrayList<>();
        configParams = new ArrayList<>();
        headerParams = new ArrayList<>();
        secondaryParams = new ArrayList<>();

    }

    /**
     * Returns the first entry for the constant, so with duplicates the earlier one wins; returns
     * null when absent.
     */
    public FieldEntry<DataField> findDataField(DataField df) {
        for (FieldEntry<DataField> fe : dataFields) {
            if (fe.getField() == df) return fe;
        }
        return null;
    }

    public FieldEntry<ConfigParameter> findConfigParam(ConfigParameter df) {
        for (FieldEntry<ConfigParameter> fe : configParams) {
            if (fe.getField() == df) return fe;
        }
        return null;
    }

    public FieldEntry<ConfigParameter> findSecondaryParam(ConfigParameter df) {
        for (FieldEntry<ConfigParameter> fe : secondaryParams) {
            if (fe.getField() == df) return fe;
        }
        return null;
    }

    public int getConfigLength() {
        return configLength;
    }

    public void setConfigLength(int configLength) {
        this.configLength = configLength;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    /**
     * Returns the list itself, so entries a caller adds become part of what parseData decodes.
     */
    public ArrayList<FieldEntry<DataField>> getDataFields() {
        return dataFields;
    }

    public void setConfigParams(ArrayList<TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter>> configParams) {
        this.configParams = configParams;
    }

    public ArrayList<FieldEntry<ConfigParameter>> getSecondaryParams() {
        return secondaryParams;
    }

    public void setSecondaryParams(ArrayList<FieldEntry<ConfigParameter>> secondaryParams) {
        this.secondaryParams = secondaryParams;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public ArrayList<TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter>> getConfigParams() {
        return configParams;
    }

    public void setTrailerLength(int trailerLength) {
        this.trailerLength = trailerLength;
    }

    public ArrayList<TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter>> getHeaderParams() {
        return headerParams;
    }

    public void setHeaderParams(ArrayList<FieldEntry<ConfigParameter>> headerParams) {
        this.headerParams = headerParams;
    }

    public int getTrailerLength() {
        return trailerLength;
    }

    /**
     * Binds an enum constant to its encoding and the string resource of its label (-1 hides the
     * field). parseData relies on list order.
     */
    public static class FieldEntry<T extends Enum> {

        private T field;
        private DataType fieldType;
        int labelRes;

        public FieldEntry(T field, DataType fieldType, int labelRes) {
            this.field = field;
            this.fieldType = fieldType;
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public T getField() {
            return field;
        }

        public DataType getFieldType() {
            return fieldType;
        }
    }

    /**
     * Widths as parseData reads them: UBYTE1 to UBYTE5 take 1 to 5 unsigned bytes, SBYTE2 takes
     * two sign-extended bytes and DATE takes four bytes. ARRAY has no case there and takes none.
     */
    public enum DataType {
        UBYTE1,
        UBYTE2,
        UBYTE3,
        UBYTE4,
        UBYTE5,
        DATE,
        ARRAY,
        SBYTE2
    }


    public enum BreachMode {
        Cumulative(0),
        ResetByBreach(1);

        private final int code;

        BreachMode(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than 0 or 1, for example 2.
         */
        public static BreachMode fromCode(int code) {
            for (BreachMode mode : values()) {
                if (mode.code == code) return mode;
            }
            return null;
        }
    }


    /**
     * Constant names serve as keys: TagReader stores dateTimeForRTC under its name in a
     * recording's values, so renaming a constant changes the stored key.
     */
    public enum ConfigParameter {
        registrationStartDate,
        registrationFinishDate,
        measurementCycle,
        minTemp,
        maxTemp,
        decisionParam1,
        decisionParam2,
        decisionParam3,
        pinsInfo,
        readTempPin,
        finishRecordingPin,
        startRecordingDelay,
        filler,
        activationEnergy,
        dateTimeForRTC,
        breachDurationType,
        limitBreach
    }

    /**
     * parseData stores each value under the constant's name, and TagReader reads referenceTemp,
     * loggerId and others the same way, so these names must stay stable.
     */
    public enum DataField {
        firmware,
        hardware,
        dataRepresentation,
        calibrationDate,
        loggerExpirationDate,
        utilizedRecordingsCount,
        utilizedDaysCount,
        lastRecordingStartDate,
        referenceTemp,
        defaultMeasurementPeriod,
        heartbeatDuration,
        timeToLive,
        hardwareConfig,
        loggerId
    }
}
