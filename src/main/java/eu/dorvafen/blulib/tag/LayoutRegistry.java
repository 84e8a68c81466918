/*
 * Builds TagMemoryMap layouts and answers feature questions about the tag read last. forVersion
 * checks the version, then fills four field lists: the header data fields, the record as stored on
 * the tag, the settings a new recording sends (the record without its two dates and pinsInfo, plus
 * a filler byte), and the update message (a clock DATE followed by those settings); each stored
 * length comes from widthOf. The feature checks read firmware, hardware and layout from the
 * BlutagData singleton, so they answer for whichever tag was read last, and until a read stores a
 * layout every one except supportsStartDelay gives false or null.
 */
package eu.dorvafen.blulib.tag;

import java.util.ArrayList;

import eu.dorvafen.blulib.BluLibResourceIds.StringResourceIds;
import eu.dorvafen.blulib.exceptions.UnsupportedVersionException;
import eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataType;
import eu.dorvafen.blulib.tag.TagMemoryMap.FieldEntry;

/**
 * Memory layouts per firmware/hardware version, and what the version last read supports.
 * <p>
 * NDEF file image: signature (K bytes), firmware, hardware, header data (headerLength - 2 bytes,
 * data fields back to back), 3 reserved bytes, the first record at K + headerLength + 3
 * (recordLength bytes: record fields back to back, then the 2-byte logistics length), the gzip
 * logistics, and from 256*5 on the measurement banks. A FieldEntry's label is the string id of
 * its label; -1 hides the field. Layout 1 serves firmware 3 and 4, layout 2 (from 5.4 on, with
 * logger id, recording update and EEPROM read) firmware 5 and 6, all on hardware 4.
 */
public class LayoutRegistry {
    /**
     * The only hardware version with a layout; forVersion and isSupported both reject any other.
     */
    public static final int HARDWARE = 4;
    /**
     * Label id for fields that are read but get no row of their own.
     */
    private static final int HIDDEN = -1;

    /** Bytes a field of this type takes on the tag (ARRAY takes none). */
    public static int widthOf(DataType type) {
        // Fields sit back to back with no padding, so widths simply add up; a type not listed,
        // ARRAY included, adds 0.
        switch (type) {
            case UBYTE1: return 1;
            case UBYTE2: case SBYTE2: return 2;
            case UBYTE3: return 3;
            case UBYTE4: case DATE: return 4;
            case UBYTE5: return 5;
            default: return 0;
        }
    }

    /**
     * Firmware 5 and up; every caller checks the 3 to 6 range first.
     */
    private static boolean isLayout2(int firmware) {
        return firmware >= 5;
    }

    /** The layout of a version, a new instance per call. */
    public static TagMemoryMap forVersion(int firmware, int hardware) throws UnsupportedVersionException {
        // Firmware outside 3 to 6, or any other hardware, fails here; e.g. firmware 7 on hardware
        // 4 throws.
        if (hardware != HARDWARE || firmware < 3 || firmware > 6)
            throw new UnsupportedVersionException(firmware, hardware);
        boolean v2 = isLayout2(firmware);
        TagMemoryMap map = new TagMemoryMap(4);
        // The map's own list, filled in place; the order of the adds is the order of the fields in
        // the header.
        ArrayList<FieldEntry<DataField>> data = map.getDataFields();
        data.add(new FieldEntry<>(DataField.dataRepresentation, DataType.UBYTE1, HIDDEN));
        data.add(new FieldEntry<>(DataField.calibrationDate, DataType.DATE, StringResourceIds.calibrationDate));
        data.add(new FieldEntry<>(DataField.loggerExpirationDate, DataType.DATE, StringResourceIds.loggerExpirationDate));
        data.add(new FieldEntry<>(DataField.utilizedRecordingsCount, DataType.UBYTE2, StringResourceIds.utilizedRecordingsCount));
        data.add(new FieldEntry<>(DataField.lastRecordingStartDate, DataType.DATE, HIDDEN));
        data.add(new FieldEntry<>(DataField.referenceTemp, DataType.SBYTE2, HIDDEN));
        data.add(new FieldEntry<>(DataField.defaultMeasurementPeriod, DataType.UBYTE2, HIDDEN));
        if (v2) {
            // shown through their own computed rows, not as raw values
            data.add(new FieldEntry<>(DataField.utilizedDaysCount, DataType.UBYTE2, HIDDEN));
            data.add(new FieldEntry<>(DataField.heartbeatDuration, DataType.UBYTE2, HIDDEN));
            data.add(new FieldEntry<>(DataField.timeToLive, DataType.UBYTE2, HIDDEN));
            data.add(new FieldEntry<>(DataField.hardwareConfig, DataType.UBYTE2, HIDDEN));
            data.add(new FieldEntry<>(DataField.loggerId, DataType.UBYTE4, HIDDEN));
        }
        // Layout 1 fields take 1+4+4+2+4+2+2 = 19 bytes, 21 with the firmware and hardware bytes;
        // layout 2 adds 2+2+2+2+4 = 12, giving 33, so with a K-byte signature the first record
        // starts at K + 24 or K + 36.
        int width = 0;
        for (FieldEntry<DataField> e : data) width += widthOf(e.getFieldType());
        map.setHeaderLength(width + 2);

        // the record as decodeRecording reads it; decisionParam1 must precede decisionParam2
        ArrayList<FieldEntry<ConfigParameter>> record = new ArrayList<>();
        record.add(entry(ConfigParameter.registrationStartDate, DataType.DATE, StringResourceIds.registrationStartDate));
        record.add(entry(ConfigParameter.registrationFinishDate, DataType.DATE, StringResourceIds.registrationFinishDate));
        record.add(entry(ConfigParameter.measurementCycle, DataType.UBYTE2, StringResourceIds.measurementCycle));
        record.add(entry(ConfigParameter.minTemp, DataType.SBYTE2, StringResourceIds.minTemp));
        record.add(entry(ConfigParameter.maxTemp, DataType.SBYTE2, StringResourceIds.maxTemp));
        record.add(entry(ConfigParameter.decisionParam1, DataType.UBYTE2, StringResourceIds.decisionParam1));
        record.add(entry(ConfigParameter.decisionParam2, DataType.UBYTE2, StringResourceIds.decisionParam2));
        // Layout 2 fields are inserted mid-list, so every field after them sits at a different
        // offset than in layout 1.
        if (v2) record.add(entry(ConfigParameter.decisionParam3, DataType.UBYTE2, StringResourceIds.decisionParam3));
        record.add(entry(ConfigParameter.pinsInfo, DataType.UBYTE1, HIDDEN));
        record.add(entry(ConfigParameter.readTempPin, DataType.UBYTE2, HIDDEN));
        record.add(entry(ConfigParameter.finishRecordingPin, DataType.UBYTE2, HIDDEN));
        record.add(entry(ConfigParameter.startRecordingDelay, DataType.SBYTE2, StringResourceIds.startRecordingDelay));
        if (v2) record.add(entry(ConfigParameter.activationEnergy, DataType.UBYTE1, StringResourceIds.activationEnergy));
        map.setSecondaryParams(record);
        // Layout 1 fields sum to 25 bytes and layout 2 adds decisionParam3 and activationEnergy
        // for 28; the 2-byte logistics length makes 27 or 30.
        map.setRecordLength(widthOf(record) + 2);

        // what a new recording sends (command 0x00): the settings the start form fills in
        ArrayList<FieldEntry<ConfigParameter>> config = new ArrayList<>();
        // Keeps record order, and the entries are the record's own objects, not copies.
        for (FieldEntry<ConfigParameter> e : record) {
            ConfigParameter p = e.getField();
            if (p != ConfigParameter.registrationStartDate && p != ConfigParameter.registrationFinishDate
                    && p != ConfigParameter.pinsInfo)
                config.add(e);
        }
        // The filler comes last: dropping 4+4+1 bytes and adding 1 gives 25 - 9 + 1 = 17 bytes for
        // layout 1 and 28 - 9 + 1 = 20 for layout 2.
        config.add(entry(ConfigParameter.filler, DataType.UBYTE1, HIDDEN));
        map.setConfigParams(config);
        map.setConfigLength(widthOf(config));

        // what an update sends (command 0x70): the clock, then the same settings
        ArrayList<FieldEntry<ConfigParameter>> header = new ArrayList<>();
        header.add(entry(ConfigParameter.dateTimeForRTC, DataType.DATE, HIDDEN));
        // The clock goes first, so the update is 4 bytes longer than the new-recording settings:
        // 21 for layout 1, 24 for layout 2.
        header.addAll(config);
        map.setHeaderParams(header);
        map.setTrailerLength(widthOf(header));
        return map;
    }

    private static FieldEntry<ConfigParameter> entry(ConfigParameter p, DataType type, int label) {
        return new FieldEntry<>(p, type, label);
    }

    private static int widthOf(ArrayList<FieldEntry<ConfigParameter>> fields) {
        int width = 0;
        for (FieldEntry<ConfigParameter> e : fields) width += widthOf(e.getFieldType());
        return width;
    }

    private static boolean lastReadIsLayout2() {
        // isSupported is checked first, so a firmware number left over from an unsupported read
        // never counts as layout 2.
        return isSupported() && isLayout2(BlutagData.getInstance().getFirmware());
    }

    /** The version last read has a layout here. */
    public static boolean isSupported() {
        BlutagData tag = BlutagData.getInstance();
        // The same hardware and firmware range as forVersion, and the read must also have stored a
        // layout.
        return tag.getLayout() != null && tag.getHardware() == HARDWARE
                && tag.getFirmware() >= 3 && tag.getFirmware() <= 6;
    }

    /** The header carries the logger id that replaces the id read from the chip. */
    public static boolean isLoggerIdSupported() {
        // Only layout 2 lists loggerId, so for layouts made by forVersion this is true exactly for
        // a supported firmware 5 or 6.
        return isSupported() && BlutagData.getInstance().getLayout().findDataField(DataField.loggerId) != null;
    }

    /** Layout 1 tags need a reset (command 0x80) after their logistics were written. */
    public static boolean isResetRequired() {
        // True only for a supported firmware 3 or 4, and false before any read.
        return isSupported() && !lastReadIsLayout2();
    }

    /**
     * EEPROM read, start by button, breach duration and recording update all follow layout 2, that
     * is a supported firmware 5 or 6.
     */
    public static boolean isEepromReadSupported() {
        return lastReadIsLayout2();
    }

    public static boolean isFinishRecordingEnabled() {
        // Any supported tag, of either layout.
        return isSupported();
    }

    public static boolean supportsStartByButton() {
        return lastReadIsLayout2();
    }

    public static boolean supportsBreachDuration() {
        return lastReadIsLayout2();
    }

    /** Every layout has a start delay, so this holds before a tag was read too. */
    public static boolean supportsStartDelay() {
        return true;
    }

    /** Layout 2 starts a recording by an update (command 0x70) carrying the clock. */
    public static boolean supportsRecordingUpdate() {
        return lastReadIsLayout2();
    }

    /** Hint for the lower limit in degrees Celsius, null before a tag was read. */
    public static String getDefaultMinTemp() {
        // The same text for every supported tag, whichever layout it has.
        return isSupported() ? "2.0" : null;
    }

    public static String getDefaultMaxTemp() {
        return isSupported() ? "8.0" : null;
    }
}
