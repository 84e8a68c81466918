package eu.dorvafen.blulib.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import eu.dorvafen.blulib.exceptions.InvalidSignatureException;
import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;

@RunWith(RobolectricTestRunner.class)
public class TagReaderTest {

    /** A stand-in tag read through readGenericTag fills BlutagData: id, version, header, the running recording, its samples and logistics; once finished, the finish date. */
    @Test
    public void readGenericTagFillsBlutagData() throws Exception {
        long start = System.currentTimeMillis() / 1000 - 3600;
        SimulatedLogger tag = new SimulatedLogger(0x12345678L, 5, 4)
                .recording(start, 600, 20, 80, "{\"driver\":\"Anna\"}")
                .samples((short) 45, (short) -12, (short) 61);
        BlutagData data = BlutagData.getInstance();

        TagReader.getInstance().readGenericTag(tag.newTag());
        assertEquals(0x12345678L, data.getBlueTagId());
        assertEquals(5, data.getFirmware());
        assertEquals(4, data.getHardware());
        assertEquals(1, data.getData().getLong(DataField.utilizedRecordingsCount.name()));
        assertEquals(1, data.getRecordings().size());
        TemperatureRecording recording = data.getRecordings().get(0);
        assertEquals(start * 1000, recording.getRegistrationStartDate().getTime());
        assertNull(recording.getRegistrationFinishDate());
        assertEquals(600, recording.getMeasurementCycle());
        assertArrayEquals(new short[]{45, -12, 61}, recording.getTemperatures());
        assertEquals("Anna", recording.getLogistics().getString("driver"));

        tag.finish();
        TagReader.getInstance().readGenericTag(tag.newTag());
        assertEquals((start + 1200) * 1000, data.getRecordings().get(0).getRegistrationFinishDate().getTime());
    }

    /** A tag carrying another application's signature is rejected before anything but its id is taken. */
    @Test
    public void unknownSignatureIsRejected() throws Exception {
        SimulatedLogger tag = new SimulatedLogger(0x42L, 5, 4).recording(1_700_000_000L, 600, 20, 80, "{}")
                .signature("\u0000\u0021\u00d4\u000f\u000fandroid.com:pkgorg.example.other".getBytes(StandardCharsets.ISO_8859_1));
        try {
            TagReader.getInstance().readGenericTag(tag.newTag());
            fail("read a foreign tag");
        } catch (InvalidSignatureException expected) {
        }
        assertEquals(0x42L, BlutagData.getInstance().getBlueTagId());
        assertTrue(BlutagData.getInstance().getRecordings().isEmpty());
    }
}
