// Stand-in for the NFC temperature-logger tag (a device): a simulated logger that holds the tag's
// memory, answers the APDUs TagSession sends (through ShadowLoggerIsoDep) and carries out the
// mailbox commands NfcLogger writes at offset 0. Like the phone's NFC service, it presents the tag
// to the foreground activity and presents it again when the tag comes back after an interrupt.
package eu.dorvafen.blulib.nfc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.exceptions.UnsupportedVersionException;
import eu.dorvafen.blulib.tag.LayoutRegistry;
import eu.dorvafen.blulib.tag.MeasurementSummary;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import eu.dorvafen.blulib.tag.TagMemoryMap.FieldEntry;
import eu.dorvafen.blulib.tag.TagReader;
import eu.dorvafen.blulib.tag.TemperatureRecording;

import static eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data file (0x0001) is 8 KB: signature, firmware, hardware, header, record and gzip
 * logistics in LayoutRegistry's layout, measurement banks 5..31 at 256*bank. The system file
 * (0xE101) holds the 7-byte UID at 8, so the 5-byte id is at 10. The logger keeps its own image
 * of the data file; a write at offset 0 opens an interaction (the mailbox), replies are left over
 * the memory from offset 0, and ending the interaction (0x30, 0x80) shows the image again.
 * Samples are stored in the data representation of the header: 1 (default) keeps a flag value
 * after each sample, set to FLAG_FINISHED on the last sample of a finished recording.
 */
public class SimulatedLogger {
    static final int K = TagSession.knownTagKey1.length, SIZE = 8192, OK = 0x9000;
    private static final byte[] AID = {(byte) 0xD2, 0x76, 0, 0, (byte) 0x85, 1, 1};
    private static final byte[] CC = {0, 0x0F, 0x20, 0, (byte) 0xF6, 0, (byte) 0xF6, 4, 6, 0, 1, 0x20, 0, 0, 0};
    private static final Map<String, SimulatedLogger> tags = new ConcurrentHashMap<>();

    private final byte[] uid = new byte[7], sys = new byte[18], img = new byte[SIZE];
    private byte[] mem = new byte[SIZE];
    private final TagMemoryMap layout;
    private short[] samples = new short[0];
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    private long clockOffset, cookie;
    private int file, lostAfter = -1, maxRead = 255;
    private boolean appSelected, busy, mailbox, comesBack, lost;

    /** A logger with this id (5 bytes; layout 2 also keeps it as a 4-byte logger id), firmware and hardware, and no recording yet. */
    public SimulatedLogger(long id, int firmware, int hardware) {
        uid[0] = 0x02;
        uid[1] = (byte) 0x8C;
        System.arraycopy(BinaryUtils.longToBytes(id, 5), 0, uid, 2, 5);
        sys[1] = 0x12;
        sys[7] = 1;
        System.arraycopy(uid, 0, sys, 8, 7);
        sys[15] = 0x1F;
        sys[16] = (byte) 0xFF;
        TagMemoryMap map = null;
        try {
            map = LayoutRegistry.forVersion(firmware, hardware);
        } catch (UnsupportedVersionException e) {
            // an unknown version: signature and version bytes only
        }
        layout = map;
        System.arraycopy(TagSession.knownTagKey9, 0, img, 0, K);
        img[K] = (byte) firmware;
        img[K + 1] = (byte) hardware;
        long now = now();
        if (layout != null) {
            set(img, layout.getDataFields(), K + 2, DataField.dataRepresentation, 1);
            set(img, layout.getDataFields(), K + 2, DataField.calibrationDate, now - 30 * 86400L);
            set(img, layout.getDataFields(), K + 2, DataField.loggerExpirationDate, now + 730 * 86400L);
            set(img, layout.getDataFields(), K + 2, DataField.defaultMeasurementPeriod, 600);
            set(img, layout.getDataFields(), K + 2, DataField.loggerId, id);
            writeBanks();
        }
        view();
        tags.put(BinaryUtils.toHexString(uid, ':'), this);
        enableNfc();
    }

    /** Gives the Robolectric phone an NFC adapter that is switched on. */
    public static void enableNfc() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    static SimulatedLogger of(Tag tag) {
        return tags.get(BinaryUtils.toHexString(tag.getId(), ':'));
    }

    // ---------------------------------------------------------------- setup and inspection

    /** Puts a recording on the tag as if it had been started at start (epoch seconds). Limits in tenths of a degree, logistics as JSON text. */
    public synchronized SimulatedLogger recording(long start, int cycle, int minTenths, int maxTenths, String logistics) throws TagException {
        TemperatureRecording r = new TemperatureRecording();
        r.setLayout(layout);
        r.setLogisticalData(new CertificateData(logistics));
        CertificateData v = r.getValues();
        v.setLongValue(measurementCycle.name(), cycle);
        v.setLongValue(minTemp.name(), minTenths);
        v.setLongValue(maxTemp.name(), maxTenths);
        v.setLongValue(activationEnergy.name(), 0x53); // kJ/mol, as the start form writes it
        for (FieldEntry<ConfigParameter> e : layout.getConfigParams())
            if (!v.has(e.getField().name())) v.setLongValue(e.getField().name(), 0);
        begin(r.encodeRecords(), layout.getConfigParams(), start);
        view();
        return this;
    }

    /** The samples (tenths of a degree) taken so far, one per cycle from the start. Banks 5..31 keep the first 27 banks' worth (96 samples each with flags, else 192); command 0x20 gives them all. */
    public synchronized SimulatedLogger samples(short... tenths) {
        samples = tenths.clone();
        writeBanks();
        view();
        return this;
    }

    /** Protects the recording's temperature read with a PIN, as the start form's read PIN does. */
    public synchronized SimulatedLogger readPin(int pin) {
        record(readTempPin, pin);
        record(pinsInfo, 2);
        view();
        return this;
    }

    /** Finishes the running recording as command 0x01 does (finish date: the last sample's time, or now without samples); false when none runs. */
    public synchronized boolean finish() {
        if (!running()) return false;
        int n = samples.length;
        record(registrationFinishDate, n > 0 ? record(registrationStartDate) + (n - 1) * record(measurementCycle) : now());
        writeBanks();
        view();
        return true;
    }

    /** The NDEF record the logger shows at offset 0 (and restores when an interaction ends). */
    public synchronized SimulatedLogger signature(byte[] aar) {
        Arrays.fill(img, 0, K, (byte) 0);
        System.arraycopy(aar, 0, img, 0, Math.min(K, aar.length));
        view();
        return this;
    }

    public synchronized SimulatedLogger header(DataField f, long value) {
        set(img, layout.getDataFields(), K + 2, f, value);
        writeBanks();
        view();
        return this;
    }

    public synchronized long header(DataField f) {
        return get(img, layout.getDataFields(), K + 2, f);
    }

    public synchronized long record(ConfigParameter p) {
        return get(img, layout.getSecondaryParams(), recordBase(), p);
    }

    public synchronized CertificateData logistics() throws TagException {
        TemperatureRecording r = new TemperatureRecording();
        int at = recordBase() + layout.getRecordLength();
        r.loadLogistics(Arrays.copyOfRange(img, at, at + (int) BinaryUtils.bytesToLong(img, at - 2, 2)));
        return r.getLogistics();
    }

    public synchronized short[] getSamples() {
        return samples.clone();
    }

    /** The logger's clock, epoch seconds (set by 0x40 and by the clock an update carries). */
    public long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized boolean running() {
        return header(DataField.utilizedRecordingsCount) > 0 && record(registrationStartDate) != 0
                && record(registrationFinishDate) == 0;
    }

    /** Reads longer than this answer 67 00 (wrong length), as a weak link does. */
    public synchronized SimulatedLogger maxRead(int bytes) {
        maxRead = bytes;
        return this;
    }

    /** The tag leaves the field after this many more APDUs, until it is presented again. */
    public synchronized SimulatedLogger loseAfter(int apdus) {
        lostAfter = apdus;
        return this;
    }

    /** Writes into the data file as an update binary does (at 0 it opens an interaction). */
    public synchronized void write(int offset, byte... data) {
        System.arraycopy(data, 0, mem, offset, data.length);
        if (offset == 0) busy = mailbox = true;
        if (!busy) System.arraycopy(data, 0, img, offset, data.length);
    }

    // ---------------------------------------------------------------- the phone's NFC service

    /** A new Tag object for this logger, as the NFC service makes one at each discovery. */
    public Tag newTag() {
        // The NFC service fills the ISO-DEP extras (historical bytes or higher-layer response) of
        // a real Tag, but this mock tag gets an empty Bundle, so an IsoDep made from it has
        // neither.
        return Tag.createMockTag(uid.clone(), new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, ++cookie);
    }

    /**
     * Holds the tag to the phone (on the main thread). The resumed activity that enabled foreground
     * dispatch gets a TAG_DISCOVERED intent in onNewIntent and is returned; otherwise the activity
     * whose manifest filter takes TECH_DISCOVERED is started (Robolectric records it:
     * shadowOf(app).getNextStartedActivity()) and null is returned.
     */
    public Activity present() {
        synchronized (this) {
            lost = false;
            lostAfter = -1;
        }
        Tag tag = newTag();
        Activity a = foreground();
        if (a != null) {
            deliver(a, tag);
            return a;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Only TECH_DISCOVERED is tried here, while Android's dispatch tries NDEF_DISCOVERED first
        // and falls back to TAG_DISCOVERED. This intent is also started when no activity resolves,
        // where Android starts nothing for an unclaimed tag.
        Intent i = intent(NfcAdapter.ACTION_TECH_DISCOVERED, tag).setPackage(app.getPackageName());
        ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        if (r != null) i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return null;
    }

    private Intent intent(String action, Tag tag) {
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    private void deliver(Activity a, Tag tag) {
        // The action is always TAG_DISCOVERED here, whatever filters the activity gave
        // enableForegroundDispatch. Android matches those filters and may send NDEF_DISCOVERED or
        // TECH_DISCOVERED instead, and sends TAG_DISCOVERED for every tag only when the filters
        // are null.
        Intent i = intent(NfcAdapter.ACTION_TAG_DISCOVERED, tag).setClass(a, a.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, i);
    }

    private static NfcAdapter adapter() {
        return NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    }

    private static Activity foreground() {
        NfcAdapter nfc = adapter();
        Activity a = nfc == null ? null : shadowOf(nfc).getEnabledActivity();
        return a != null && !a.isFinishing()
                && ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).contains(a) ? a : null;
    }

    /** After an interrupt the tag drops the link and is found again: a new tag intent, or, with no activity dispatching, straight to TagReader as a busy activity hands it. */
    private void comeBack() {
        final Tag tag = newTag();
        NfcAdapter nfc = adapter();
        if (Looper.myLooper() == Looper.getMainLooper() || nfc == null || shadowOf(nfc).getEnabledActivity() == null) {
            TagReader.getInstance().connectTag(tag);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Activity a = foreground();
            if (a != null) deliver(a, tag);
            else TagReader.getInstance().connectTag(tag);
        });
    }

    // ---------------------------------------------------------------- the link (ShadowLoggerIsoDep)

    synchronized void connect() throws IOException {
        if (lost) throw new TagLostException("Tag was lost.");
        file = 0;
        appSelected = false;
    }

    void closed() {
        boolean again;
        synchronized (this) {
            again = comesBack && !lost;
            comesBack = false;
        }
        if (again) comeBack();
    }

    synchronized byte[] transceive(byte[] c) throws IOException {
        if (lost || lostAfter == 0) {
            lost = true;
            throw new TagLostException("Tag was lost.");
        }
        if (lostAfter > 0) lostAfter--;
        int ins = c[1] & 0xFF, p = (c[2] & 0xFF) << 8 | (c[3] & 0xFF), n = c.length > 4 ? c[4] & 0xFF : 0;
        if (ins == 0xA4) {
            if (c[2] == 4) {
                file = 0;
                appSelected = c.length >= 12 && Arrays.equals(Arrays.copyOfRange(c, 5, 12), AID);
                return sw(appSelected ? OK : 0x6A82);
            }
            int f = (c[5] & 0xFF) << 8 | (c[6] & 0xFF);
            if (!appSelected || (f != 1 && f != 0xE101 && f != 0xE103)) return sw(0x6A82);
            file = f;
            return sw(OK);
        }
        byte[] buf = file == 1 ? mem : file == 0xE101 ? sys : file == 0xE103 ? CC : null;
        if (buf == null) return sw(0x6986);
        if (ins == 0xB0) {
            if (n == 0) n = 256;
            if (n > maxRead) return sw(0x6700);
            if (p + n > buf.length) return sw(0x6B00);
            return sw(OK, Arrays.copyOfRange(buf, p, p + n));
        }
        if (ins == 0xD6 && c[0] == (byte) 0xA2) return sw(file == 0xE101 ? interrupt() : 0x6986);
        if (ins == 0xD6) {
            if (file != 1) return sw(0x6982);
            if (p + n > SIZE || c.length < 5 + n) return sw(0x6B00);
            write(p, Arrays.copyOfRange(c, 5, 5 + n));
            return sw(OK);
        }
        return sw(0x6D00);
    }

    private static byte[] sw(int sw, byte... data) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    // ---------------------------------------------------------------- the logger's firmware

    /** Carries out the command left at offset 0 and puts the reply there (F0 done, F1 refused, F2 unknown). */
    private int interrupt() {
        if (!mailbox) return OK;
        mailbox = false;
        int cmd = mem[0] & 0xFF;
        comesBack = cmd != 0x80;
        byte[] reply = {(byte) 0xF0, 0, 0};
        switch (cmd) {
            case 0x00:
            case 0x70:
                reply = chunk(cmd);
                break;
            case 0x40:
                setClock(BinaryUtils.bytesToLong(mem, 3, 4));
                reply = Arrays.copyOf(reply, 7);
                System.arraycopy(BinaryUtils.longToBytes(now(), 4), 0, reply, 3, 4);
                break;
            case 0x01:
                if (!finish()) reply[0] = (byte) 0xF1;
                break;
            case 0x20:
                dataRead();
                return OK;
            case 0x30:
            case 0x80:
                busy = false;
                view();
                return OK;
            default:
                reply[0] = (byte) 0xF2;
        }
        System.arraycopy(reply, 0, mem, 0, reply.length);
        return OK;
    }

    /** One chunk [cmd, index, last index, length, payload] of a new recording (0x00 settings, 0x70 clock and settings). */
    private byte[] chunk(int cmd) {
        int i = mem[1] & 0xFF, last = mem[2] & 0xFF;
        if (running() || layout == null) return new byte[] {(byte) 0xF1, 0, 0};
        if (i == 0) chunks.reset();
        chunks.write(mem, 4, mem[3] & 0xFF);
        if (i == last) {
            List<FieldEntry<ConfigParameter>> fields = cmd == 0 ? layout.getConfigParams() : layout.getHeaderParams();
            if (cmd == 0x70) setClock(get(chunks.toByteArray(), fields, 0, dateTimeForRTC));
            begin(chunks.toByteArray(), fields, 0);
        }
        return new byte[] {(byte) 0xF0, (byte) i, (byte) last};
    }

    /** Stores a new recording from an encoded settings list (fields, then length and gzip logistics). */
    private void begin(byte[] doc, List<FieldEntry<ConfigParameter>> fields, long start) {
        int base = recordBase(), w = 0;
        Arrays.fill(img, base, 256 * 5, (byte) 0);
        for (FieldEntry<ConfigParameter> e : fields) w += LayoutRegistry.widthOf(e.getFieldType());
        for (FieldEntry<ConfigParameter> e : layout.getSecondaryParams())
            for (FieldEntry<ConfigParameter> s : fields)
                if (s.getField() == e.getField()) record(e.getField(), get(doc, fields, 0, e.getField()));
        long s = start != 0 ? start : now() + Math.max(0, record(startRecordingDelay)) * 60;
        record(registrationStartDate, s);
        record(pinsInfo, (pinSet(readTempPin) ? 2 : 0) | (pinSet(finishRecordingPin) ? 1 : 0));
        System.arraycopy(doc, w, img, base + layout.getRecordLength() - 2, 2 + (int) BinaryUtils.bytesToLong(doc, w, 2));
        set(img, layout.getDataFields(), K + 2, DataField.utilizedRecordingsCount, header(DataField.utilizedRecordingsCount) + 1);
        set(img, layout.getDataFields(), K + 2, DataField.lastRecordingStartDate, s);
        samples = new short[0];
        writeBanks();
    }

    /** 0 and 65535 (what the new-recording form writes for an empty field) are no PIN. */
    private boolean pinSet(ConfigParameter pin) {
        long v = record(pin);
        return v != 0 && v != 65535;
    }

    /** Command 0x20 [seq, recording, read PIN]: from chunk seq on, up to 32 chunks at 256-byte steps, each F0, chunk, last chunk, 241 sample bytes; F1 for a wrong PIN. */
    private void dataRead() {
        if (pinSet(readTempPin) && BinaryUtils.bytesToLong(mem, 5, 2) != record(readTempPin)) {
            mem[0] = (byte) 0xF1;
            return;
        }
        int seq = (int) BinaryUtils.bytesToLong(mem, 1, 2), k = perBlock(), last = Math.max(0, (samples.length - 1) / k);
        for (int j = 0; j < 32 && seq + j <= last; j++) {
            byte[] chunk = new byte[246];
            chunk[0] = (byte) 0xF0;
            System.arraycopy(BinaryUtils.longToBytes(seq + j, 2), 0, chunk, 1, 2);
            System.arraycopy(BinaryUtils.longToBytes(last, 2), 0, chunk, 3, 2);
            pack(chunk, 5, (seq + j) * k, k);
            System.arraycopy(chunk, 0, mem, 256 * j, chunk.length);
        }
    }

    private int perBlock() {
        return header(DataField.dataRepresentation) == 1 ? 96 : 192;
    }

    /** Banks 5..31: samples packed as 10-bit values, ended by 0x200 when the bank is not full, then the last sample's time. */
    private void writeBanks() {
        if (layout == null) return;
        int k = perBlock();
        long start = record(registrationStartDate), cycle = record(measurementCycle);
        for (int b = 5; b < 32; b++) {
            int from = (b - 5) * k, to = Math.min(from + k, samples.length);
            Arrays.fill(img, 256 * b, 256 * (b + 1), (byte) 0);
            pack(img, 256 * b, from, k);
            long last = from < samples.length ? start + (to - 1) * cycle : 0;
            System.arraycopy(BinaryUtils.longToBytes(last, 4), 0, img, 256 * b + 240, 4);
        }
    }

    private void pack(byte[] buf, int at, int from, int k) {
        boolean flags = k == 96, finished = record(registrationFinishDate) != 0;
        long ref = header(DataField.referenceTemp) * 10;
        int bit = at * 8;
        for (int i = from; i < from + k; i++) {
            if (i >= samples.length) {
                put10(buf, bit, 0x200);
                return;
            }
            bit = put10(buf, bit, samples[i] - ref);
            if (flags) bit = put10(buf, bit, finished && i == samples.length - 1 ? MeasurementSummary.FLAG_FINISHED : 0);
        }
    }

    private static int put10(byte[] buf, int bit, long v) {
        for (int i = 0; i < 10; i++, bit++)
            if ((v >> i & 1) != 0) buf[bit >> 3] |= 1 << (bit & 7);
        return bit;
    }

    private void setClock(long epochSeconds) {
        clockOffset = epochSeconds - System.currentTimeMillis() / 1000;
    }

    private void view() {
        if (!busy) mem = img.clone();
    }

    private int recordBase() {
        return K + layout.getHeaderLength() + 3;
    }

    private void record(ConfigParameter p, long v) {
        set(img, layout.getSecondaryParams(), recordBase(), p, v);
    }

    /** Offset of field f in fields packed from base (-1 if absent); w gets its width and signedness. */
    private static int at(List<? extends FieldEntry<?>> fields, int base, Enum<?> f, int[] w) {
        for (FieldEntry<?> e : fields) {
            w[0] = LayoutRegistry.widthOf(e.getFieldType());
            w[1] = e.getFieldType() == TagMemoryMap.DataType.SBYTE2 ? 1 : 0;
            if (e.getField() == f) return base;
            base += w[0];
        }
        return -1;
    }

    private static long get(byte[] buf, List<? extends FieldEntry<?>> fields, int base, Enum<?> f) {
        int[] w = new int[2];
        int o = at(fields, base, f, w);
        if (o < 0) return 0;
        long v = BinaryUtils.bytesToLong(buf, o, w[0]);
        return w[1] == 1 && v >= 0x8000 ? v - 0x10000 : v;
    }

    private static void set(byte[] buf, List<? extends FieldEntry<?>> fields, int base, Enum<?> f, long v) {
        int[] w = new int[2];
        int o = at(fields, base, f, w);
        if (o >= 0) System.arraycopy(BinaryUtils.longToBytes(v, w[0]), 0, buf, o, w[0]);
    }
}
