/*
 * Holds the one shared in-memory picture of a tag: its identifier, firmware and hardware numbers,
 * the memory layout chosen for that version, header values decoded into a CertificateData, the
 * list of recordings and a location. setVersion has to run before parseData, because parseData
 * walks the layout's data fields. parseData in turn fills the values that isCumulative and
 * isResetByBreach read. updateStatus derives a LoggerStatus from the first recording's dates, and
 * getInstance hands out the single instance, creating it on first use.
 */
package eu.dorvafen.blulib.tag;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.exceptions.UnsupportedVersionException;

public class BlutagData {

    private static final String TAG = BlutagData.class.getCanonicalName();

    /**
     * Created by getInstance; updateStatus reads recordings through this static reference, not
     * through the receiver.
     */
    private static BlutagData instance = null;
    /**
     * Decoded header values, keyed by DataField constant names.
     */
    CertificateData data = new CertificateData();
    private boolean changed = false;
    protected ArrayList<TemperatureRecording> recordings = new ArrayList<>();

    private LoggerStatus status;

    protected long blueTagId;
    protected int firmware = 0;
    protected int hardware = 0;

    /**
     * Null until setVersion succeeds; parseData and callers of getLayout need it set.
     */
    TagMemoryMap layout;
    /**
     * A field rather than a local, so it survives between parseData calls: a field with no
     * matching case at the start of a call stores the value left by the previous call, or 0 on a
     * fresh instance.
     */
    long lastValue;


    private Location location;



    private BlutagData() {

    }

    /**
     * Looks only at the first recording. No recordings gives NEW. A finish date that is null or 0
     * ms gives STARTED when the start lies before now, and STARTED_WITH_DELAY otherwise. Any other
     * finish date gives FINISHED. Example: a start one hour ago with finish 0 gives STARTED. The
     * result is also kept in status.
     */
    public LoggerStatus updateStatus() {
        if (instance.getRecordings() == null || instance.getRecordings().size() == 0) {
            status = LoggerStatus.NEW;
        } else {
            TemperatureRecording recording = instance.getRecordings().get(0);
            if (recording.getRegistrationFinishDate() == null || recording.getRegistrationFinishDate()
                    .getTime() == 0) {
                if (recording.getRegistrationStartDate().getTime() < new Date().getTime()) {
                    status = LoggerStatus.STARTED;
                } else {
                    if (recording.getRegistrationStartDate().getTime() < Integer.MAX_VALUE * 1000L) {
                        status = LoggerStatus.STARTED_WITH_DELAY;
                    } else {
                        status = LoggerStatus.STARTED_WITH_DELAY;
                    }
                }
            } else {
                status = LoggerStatus.FINISHED;
            }
        }
        return status;
    }



    public LoggerStatus getStatus() {
        return status;
    }

    public void setStatus(LoggerStatus status) {
        this.status = status;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }



    /**
     * Both accessors lock on this object, so a location set on one thread is seen by a later get
     * on another.
     */
    public synchronized Location getLocation() {
        return location;
    }

    public synchronized void setLocation(Location location) {
        this.location = location;
    }


    /**
     * The hardware number is compared first, then firmware. With stored firmware 5 and hardware 2,
     * (4, 2) gives true, (6, 2) gives false and (0, 3) gives false.
     */
    public boolean isVersionAtLeast(int firmware, int hardware) {
        if (hardware > this.hardware) return false;
        if (hardware == this.hardware && firmware > this.firmware) return false;
        return true;
    }

    /**
     * The layout lookup comes first, so when it throws UnsupportedVersionException the stored
     * layout and version numbers stay unchanged.
     */
    public void setVersion(int firmware, int hardware) throws UnsupportedVersionException {
        this.layout = LayoutRegistry.forVersion(firmware, hardware);
        this.firmware = firmware;
        this.hardware = hardware;
    }

    /**
     * Fields are read back to back in dataFields order, each advancing the cursor by its type's
     * width. FieldEntry labels are not used. A type with no case, such as ARRAY, consumes no
     * bytes and stores the previous field's value again.
     */
    public void parseData(byte[] raw) {
        int currentIndex = 0;
        for (TagMemoryMap.FieldEntry<TagMemoryMap.DataField> df : layout.getDataFields()) {
            TagMemoryMap.DataField field = df.getField();
            TagMemoryMap.DataType dataType = df.getFieldType();
            switch (dataType) {
                case UBYTE1:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 1);
                    currentIndex += 1;
                    break;
                case UBYTE2:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 2);
                    currentIndex += 2;
                    break;
                case SBYTE2:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 2);
                    // sign-extend the 16-bit value
                    if ((lastValue & 0x8000) == 0x8000){
                        // Example: bytes decoding to 0xFF38 (65336) have bit 15 set, so the high
                        // bits are filled and the stored value becomes -200.
                        lastValue = lastValue | 0xFFFFFFFFFFFF0000L;
                    }
                    currentIndex += 2;
                    break;
                case UBYTE3:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 3);
                    currentIndex += 3;
                    break;
                case UBYTE4:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 4);
                    currentIndex += 4;
                    break;
                case UBYTE5:
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 5);
                    currentIndex += 5;
                    break;
                case DATE:
                    // DATE is read as a plain 4-byte unsigned number, the same as UBYTE4.
                    lastValue = BinaryUtils.bytesToLong(raw, currentIndex, 4);
                    currentIndex += 4;
                    break;
                default:
                    break;

            }
            data.put(field.name(), lastValue);
        }
    }


    @Override
    public String toString() {
        // No newline separates the hardware number from the data text that follows it.
        return "blueTagId: " + blueTagId + '\n' +
                "firmware: " + firmware + '\n' +
                "hardware: " + hardware +
                data.toString();
    }

    public CertificateData getData() {
        return data;
    }

    public int getFirmware() {
        return firmware;
    }

    public int getHardware() {
        return hardware;
    }

    public long getBlueTagId() {
        return blueTagId;
    }

    public void setBlueTagId(long blueTagId) {
        this.blueTagId = blueTagId;
    }

    public ArrayList<TemperatureRecording> getRecordings() {
        return recordings;
    }

    public TagMemoryMap getLayout() {
        return layout;
    }

    public static BlutagData getInstance() {
        if (instance == null) instance = new BlutagData();
        return instance;
    }

    /**
     * A dataRepresentation of 1 means cumulative and 2 means reset-by-breach; any other value,
     * such as 0, makes both methods return false.
     */
    public boolean isCumulative() {
        return data.getInt(TagMemoryMap.DataField.dataRepresentation.name()) == 1;
    }

    public boolean isResetByBreach() {
        return data.getInt(TagMemoryMap.DataField.dataRepresentation.name()) == 2;
    }


}
