/*
 * Runs each NFC exchange with a tag through the shared TagSession and an NfcLogger, keeping
 * results in the shared BlutagData. readTagData connects, reads the tag id, checks the application
 * signature at the start of the NDEF file and reads the two version bytes after it. Setting the
 * version there selects the layout that every later offset depends on. readFullTag builds on that:
 * it parses the header, decodes the first recording and its logistics block, and may append the
 * current location to that block and write it back. The recording operations wrap their work in
 * try/finally so finishInteraction runs afterwards, with any failure there only logged.
 */
package eu.dorvafen.blulib.tag;

import android.location.Location;
import android.nfc.Tag;
import android.util.Log;

import java.util.Date;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.exceptions.CorruptedDataException;
import eu.dorvafen.blulib.exceptions.InvalidSignatureException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.exceptions.TagWrapperException;
import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.DataList;
import eu.dorvafen.blulib.nfc.TagSession;

public class TagReader {

    private static TagReader instance = null;
    /**
     * Nothing here changes it, so readTagData always compares the signature.
     */
    private boolean checkSignature = true;

    private TagReader() {
    }

    public static TagReader getInstance() {
        if (instance == null) instance = new TagReader();
        return instance;
    }

    /**
     * Always clears earlier recordings before reading.
     */
    protected void readTag(TagSession session) throws TagException {
        readTagData(session, true);
    }

    /**
     * The session is closed in finally, even when the signature check or the version lookup
     * throws. Recordings are cleared before the id is stored, and only when clearRecordings is
     * true.
     */
    protected void readTagData(TagSession session, boolean clearRecordings) throws TagException {
        try {
            session.connect();
            int version;
            BlutagData blutagData = BlutagData.getInstance();
            long tempBlueTagId = session.readLongValue();
            if (clearRecordings) blutagData.getRecordings().clear();
            blutagData.setBlueTagId(tempBlueTagId);
            session.selectNdefFile();
            // The signature takes knownTagKey1.length bytes from offset 0; the version bytes
            // follow at that offset.
            byte[] appSig = session.readBytesWithRetry((short) 0, TagSession.knownTagKey1.length);
            boolean check;
            if (checkSignature) check = TagSession.isKnownTag(appSig);
            else check = true;
            if (!check) {
                throw new InvalidSignatureException();
            }
            int offset = TagSession.knownTagKey1.length;
            byte[] result = session.readBytesWithRetry((short) offset, 2);
            Log.i("hardware,firmware(hex)", BinaryUtils.toHexString(result, ' '));

            // Masking makes each byte unsigned, so 0xF0 gives 240 rather than -16.
            version = result[0] & 0xFF;
            final int hardwareVersion = result[1] & 0xFF;
            blutagData.setVersion(version, hardwareVersion);
        } finally {
            session.closeTag();
        }
    }

    public void readGenericTag(Tag tag) throws TagException {
        readGenericTag(tag, false);
    }

    private void readGenericTag(Tag tag, boolean initiallyConnected) throws TagException {
        TagSession session = TagSession.getInstance();
        session.reset();
        session.offerTag(tag);
        readFullTag(initiallyConnected);
    }

    public void readFullTag(boolean initiallyConnected) throws TagException {
        TagSession session = TagSession.getInstance();
        NfcLogger logger = new NfcLogger(session);
        try {
            session.waitForTag();
            int offset;
            byte[] result;
            BlutagData blutagData = BlutagData.getInstance();
            readTag(session);
            // Reconnects because readTag closes the session in its finally block.
            session.connect();
            session.selectNdefFile();


            // With a K-byte signature and headerLength 20, the header is read as 18 bytes from K +
            // 2, and offset becomes K + 23, where the first recording is then read.
            offset = blutagData.getLayout().getHeaderLength();
            byte[] headerData = session.readBytesWithRetry((short) (TagSession.knownTagKey1.length + 2), offset - 2);
            offset += TagSession.knownTagKey1.length + 3;


            blutagData.parseData(headerData);

            Log.i("generic tag info", blutagData.toString());

            // When supported, the header's loggerId replaces the id that readTagData stored.
            if (LayoutRegistry.isLoggerIdSupported()) {
                blutagData.setBlueTagId(blutagData.getData().getLong(TagMemoryMap.DataField.loggerId.name()));
            }

            long totalRecordings = blutagData.getData().getLong(TagMemoryMap.DataField.utilizedRecordingsCount.name());
            // Only the first recording is read; readTag has cleared the list, so afterwards it
            // holds one recording or none.
            if (totalRecordings > 0) {
                TemperatureRecording recording;
                result = session.readBytesWithRetry((short) offset, blutagData.getLayout().getRecordLength());
                recording = new TemperatureRecording();
                recording.setLayout(blutagData.getLayout());
                recording.decodeRecording(result);
                blutagData.getRecordings().add(recording);
                // True reads the measurement for the recording's probe count; false reads all
                // measurements.
                if (initiallyConnected) {
                    int probes = recording.getPinCount();
                    // referenceTemp is scaled by 10 and cast to short, so 25 becomes 250.
                    logger.readMeasurement(blutagData, recording, (short) (blutagData.getData().getLong(TagMemoryMap.DataField.referenceTemp.name()) * 10), probes);
                } else {
                    logger.readAllMeasurements(blutagData, recording, (short) (blutagData.getData().getLong(TagMemoryMap.DataField.referenceTemp.name()) * 10));
                }
                BlutagData.getInstance().setChanged(false);

                Log.i("recording", BinaryUtils.toHexString(result, ' '));

                // The record's last two bytes give the logistics block length; 0 to 1024 is
                // accepted, and anything else throws CorruptedDataException.
                int circBufLen = (int) BinaryUtils.bytesToLong(result, result.length - 2, 2);
                if (circBufLen < 0 || circBufLen > 1024) {
                    throw new CorruptedDataException();
                }

                // After this step, offset - 2 points at that same length word, which the later
                // write and read-back use.
                offset += blutagData.getLayout().getRecordLength();
                recording.loadLogistics(session.readBytesWithRetry((short) offset, circBufLen));

                Location location = null;
                long lastRecordingStart = blutagData.getData().getLong(TagMemoryMap.DataField.lastRecordingStartDate.name());
                // A location is attached only while the recording is running: the finish date is
                // null or 0, lastRecordingStartDate is above 0, and the start date is above 0,
                // below Integer.MAX_VALUE * 1000 ms and before now.
                if (((recording.getRegistrationFinishDate() == null || recording.getRegistrationFinishDate().getTime() == 0))
                        && lastRecordingStart > 0 && recording.getRegistrationStartDate().getTime() < Integer.MAX_VALUE * 1000L
                        && recording.getRegistrationStartDate().getTime() > 0 && recording
                        .getRegistrationStartDate().getTime() < new Date()
                        .getTime()
                        ) {
                    location = blutagData.getLocation();
                }
                if (location != null) {
                    CertificateData cd = new CertificateData();
                    cd.put("lat", location.getLatitude());
                    cd.put("lon", location.getLongitude());
                    // Timestamp in seconds, compared with the previous point's d below.
                    cd.put("d", new Date().getTime() / 1000);
                    CertificateData ld = recording.getLogistics();
                    DataList positions = ld.getList("$$pos");
                    // The first point creates the $$pos list. Later points are added only when
                    // more than 10 seconds after the last one, so a last d of 1000 admits 1011 but
                    // not 1010.
                    if (positions == null) {
                        positions = new DataList();
                        positions.add(cd);
                        ld.put("$$pos", positions);
                    } else {
                        long lastPointTime = positions.get(positions.size() - 1).getLong("d");
                        long pointTime = cd.getLong("d");
                        if (pointTime - lastPointTime > 10) {
                            positions.add(cd);
                        }
                    }
                    Log.i("logisticalData", ld.format(1));
                }
                // Tests location again, so the block is written back even when the 10-second rule
                // skipped the new point.
                if (location != null) {
                    Log.i("recording", "saving logisticalData");
                    logger.writeData(recording, offset - 2);
                    try {
                        // Reads back the length word and the block just written, applying the same
                        // 0 to 1024 limit; a TagException here is rethrown wrapped in
                        // TagWrapperException.
                        result = session.readBytesWithRetry((short) (offset - 2), 2);
                        short logisticalDataLen = (short) BinaryUtils.bytesToLong(result, 0, 2);
                        Log.i("logisticalDataLen", Integer.toString(logisticalDataLen));

                        if (logisticalDataLen < 0 || logisticalDataLen > 1024) {
                            throw new CorruptedDataException();
                        }
                        result = session.readBytesWithRetry((short) offset, logisticalDataLen);
                        recording = new TemperatureRecording();
                        recording.loadLogistics(result);
                        logger.recoverIfNeeded();
                    } catch (TagException e) {
                        throw new TagWrapperException(e);
                    }
                }
            }

        } finally {
            session.closeTag();
        }
    }

    public void updateRecording(Tag tag, final TemperatureRecording recording) throws TagException {
        writeRecording(tag, recording, true);
    }

    /**
     * A newRecording of true resets the session and clears stored recordings in readTagData; false
     * keeps both. The write needs a supported layout, and dateTimeForRTC is set to the current
     * time in seconds before resumeRecording. An exception from finishInteraction is only logged,
     * so one thrown in the try still reaches the caller.
     */
    public void writeRecording(Tag tag, final TemperatureRecording recording, boolean newRecording) throws TagException {
        TagSession session = TagSession.getInstance();
        if (newRecording) {
            session.reset();
        }
        session.offerTag(tag);
        NfcLogger logger = new NfcLogger(session);
        try {
            session.waitForTag();
            readTagData(session, newRecording);
            BlutagData.getInstance();
            if (!LayoutRegistry.isSupported())
                throw new TagException("Operation is not supported by this Blutag version");
            recording.setLayout(BlutagData.getInstance().getLayout());

            long currentTime = new Date().getTime() / 1000;
            recording.getValues().put(TagMemoryMap.ConfigParameter.dateTimeForRTC.name(), currentTime);
            logger.resumeRecording(recording);
        } finally {
            try {
                logger.finishInteraction();
            } catch (Exception e) {
                Log.w("BlutagHanler", "Unsuccessful finish of interaction");
            }
        }
    }

    /**
     * Always starts from a reset session; the logger's clock is set to now before the new
     * recording is started.
     */
    public void startNewRecording(Tag tag, final TemperatureRecording recording) throws TagException {
        TagSession session = TagSession.getInstance();
        session.reset();
        session.offerTag(tag);
        NfcLogger logger = new NfcLogger(session);
        try {
            session.waitForTag();
            readTag(session);
            recording.setLayout(BlutagData.getInstance().getLayout());
            logger.setDateTime(new Date());
            logger.startNewRecording(recording);
        } finally {
            try {
                logger.finishInteraction();
            } catch (Exception e) {
                Log.w("BlutagHanler", "Unsuccessful finish of interaction");
            }
        }
    }

    /**
     * Unlike the other operations, no waitForTag or readTag runs first; the logger gets 0xFFFF
     * directly.
     */
    public void finishRecording(Tag tag) throws TagException {
        TagSession.getInstance().reset();
        TagSession.getInstance().offerTag(tag);
        NfcLogger logger = new NfcLogger(TagSession.getInstance());
        try {
            logger.finishRecording(0xFFFF);
        } finally {
            try {
                logger.finishInteraction();
            } catch (Exception e) {
                Log.w("BlutagHanler", "Unsuccessful finish of interaction");
            }
        }
    }

    /**
     * setSessionMode(false) runs only when readTemperature returns normally.
     */
    public void readTemperatures(Tag tag, int position, int pin) throws TagException {
        TagSession.getInstance().reset();
        TagSession.getInstance().offerTag(tag);
        NfcLogger logger = new NfcLogger(TagSession.getInstance());
        try {
            logger.readTemperature(position, pin, BlutagData.getInstance());
            setSessionMode(false);
        } finally {
            try {
                logger.finishInteraction();
            } catch (Exception e) {
                Log.w("BlutagHanler", "Unsuccessful finish of interaction");
            }
        }
    }

    /**
     * Neither this nor prepareTag resets the session or calls finishInteraction, so session state
     * from earlier calls carries over.
     */
    public void recoverAar(Tag tag) throws TagException {
        TagSession.getInstance().offerTag(tag);
        NfcLogger logger = new NfcLogger(TagSession.getInstance());
        logger.recoverAar();
    }

    public void prepareTag(Tag tag) throws TagException {
        TagSession.getInstance().offerTag(tag);
        NfcLogger logger = new NfcLogger(TagSession.getInstance());
        logger.endSession();
    }

    public void connectTag(Tag tag) {
        TagSession.getInstance().offerTag(tag);
    }

    /**
     * Only offers the tag, exactly as connectTag does.
     */
    public void updateTag(Tag tag) {
        connectTag(tag);
    }

    /**
     * Returns 0 when maxProgress is -1 or 0. Otherwise it returns (progress + 1) * 100 /
     * (maxProgress + 1) in integer division, so progress 4 of max 9 gives 50 and progress 9 gives
     * 100.
     */
    public int getProgress() {
        int progressPercent;
        int maxProgress = TagSession.getInstance().getMaxProgress();
        if (maxProgress == -1 || maxProgress == 0) {
            progressPercent = 0;
        } else {
            progressPercent = (TagSession.getInstance().getProgress() + 1) * 100 / (maxProgress + 1);
        }
        return progressPercent;
    }

    public void setSessionMode(boolean sessionMode) {
        TagSession ts = TagSession.getInstance();
        ts.setInSession(sessionMode);
    }
}
