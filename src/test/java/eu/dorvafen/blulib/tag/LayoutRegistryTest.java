/*
 * Round-trips the tag's binary formats through the TagMemoryMap layouts from LayoutRegistry.
 * Header fields are written as raw bytes and parsed by BlutagData, and one TemperatureRecording
 * encodes parameters and logistics that another decodes. Values come from sample by position, so
 * the writing and the checking loops must walk the same field list in the same order. The
 * BlutagData singleton's version is set to match each layout, and the logger id check reads it
 * from there. A second test covers version lookup and comparison.
 */
package eu.dorvafen.blulib.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.exceptions.UnsupportedVersionException;
import eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataType;
import eu.dorvafen.blulib.tag.TagMemoryMap.FieldEntry;

@RunWith(RobolectricTestRunner.class)
public class LayoutRegistryTest {

    /** A value that fits the type, negative for signed fields. */
    private static long sample(DataType type, int i) {
        // SBYTE2 gets negatives to exercise the signed path, and UBYTE1 gets 0x80 + i, which sets
        // the top bit of its byte and would read back wrong if decoded as signed; this holds only
        // while i stays below 0x80.
        switch (type) {
            case DATE: return 1_700_000_000L + i;
            case SBYTE2: return -10 - i;
            case UBYTE1: return 0x80 + i;
            default: return 0x7000 + i;
        }
    }

    /** Header and first record written as the tag holds them decode to the values written, in both layouts. */
    @Test
    public void headerAndRecordRoundTripInEachLayout() throws Exception {
        // Each firmware number selects its own layout, and the same version is set on the tag so
        // both sides agree.
        for (int firmware : new int[]{3, 5}) {
            TagMemoryMap layout = LayoutRegistry.forVersion(firmware, 4);
            BlutagData tag = BlutagData.getInstance();
            tag.setVersion(firmware, 4);

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            int i = 0;
            for (FieldEntry<DataField> e : layout.getDataFields())
                header.write(BinaryUtils.longToBytes(sample(e.getFieldType(), i++), LayoutRegistry.widthOf(e.getFieldType())));
            // The listed fields fill two bytes fewer than getHeaderLength, and parseData is given
            // only those field bytes.
            assertEquals(layout.getHeaderLength() - 2, header.size());
            tag.parseData(header.toByteArray());
            i = 0;
            for (FieldEntry<DataField> e : layout.getDataFields())
                assertEquals(e.getField().name(), sample(e.getFieldType(), i++), tag.getData().getLong(e.getField().name()));
            // isLoggerIdSupported takes no argument, so it answers from the version last set on
            // the tag: true only for firmware 5.
            assertEquals(firmware == 5, LayoutRegistry.isLoggerIdSupported());

            TemperatureRecording written = new TemperatureRecording();
            written.setLayout(layout);
            i = 0;
            for (FieldEntry<ConfigParameter> e : layout.getSecondaryParams())
                written.getValues().setLongValue(e.getField().name(), sample(e.getFieldType(), i++));
            // Bit 15 is set on top of 100, which is 32868 in all; the reader must report
            // decisionParam1 as 100 and breachDurationType as 1, so that bit travels as its own
            // parameter.
            written.setDecisionParam1(0x8000 | 100);
            CertificateData logistics = new CertificateData();
            logistics.put("__shippingBill", "SB-1");
            written.setLogisticalData(logistics);
            // The image holds the parameters in getRecordLength() - 2 bytes, then a 2-byte
            // logistics length at recordLength - 2, then the logistics; the reads below rely on
            // those offsets.
            byte[] image = written.encodeRecordList(layout.getRecordLength() - 2, layout.getSecondaryParams());

            TemperatureRecording read = new TemperatureRecording();
            read.setLayout(layout);
            int recordLength = layout.getRecordLength();
            // Only the first recordLength bytes are decoded as the record; the logistics are
            // loaded on their own below.
            read.decodeRecording(Arrays.copyOf(image, recordLength));
            i = 0;
            for (FieldEntry<ConfigParameter> e : layout.getSecondaryParams()) {
                long expected = e.getField() == ConfigParameter.decisionParam1 ? 100 : sample(e.getFieldType(), i);
                assertEquals(e.getField().name(), expected, read.getValues().getLongValue(e.getField().name()));
                i++;
            }
            assertEquals(1, read.getValues().getLongValue(ConfigParameter.breachDurationType.name()));
            int logisticsLength = (int) BinaryUtils.bytesToLong(image, recordLength - 2, 2);
            read.loadLogistics(Arrays.copyOfRange(image, recordLength, recordLength + logisticsLength));
            assertEquals("SB-1", read.getLogistics().getString("__shippingBill"));

            // what a new recording and an update send: the fields in list order, then the logistics
            written.getValues().setLongValue(ConfigParameter.dateTimeForRTC.name(), 1_700_000_500L);
            // encodeHeader must begin with dateTimeForRTC in 4 bytes and carry the logistics
            // length at getTrailerLength(), while encodeRecords carries it at getConfigLength().
            byte[] update = written.encodeHeader();
            assertEquals(1_700_000_500L, BinaryUtils.bytesToLong(update, 0, 4));
            assertEquals(logisticsLength, BinaryUtils.bytesToLong(update, layout.getTrailerLength(), 2));
            assertEquals(logisticsLength, BinaryUtils.bytesToLong(written.encodeRecords(), layout.getConfigLength(), 2));
        }
    }

    @Test
    public void versionRules() throws Exception {
        try {
            // Firmware 9 has no layout, so forVersion must throw UnsupportedVersionException
            // rather than return one.
            LayoutRegistry.forVersion(9, 1);
            fail("unknown version accepted");
        } catch (UnsupportedVersionException expected) {
        }
        BlutagData tag = BlutagData.getInstance();
        tag.setVersion(3, 4);
        // Version 3,4 ranks below 5,4, so the check is false, and the firmware 3 layout still
        // offers pinsInfo.
        assertFalse(tag.isVersionAtLeast(5, 4));
        assertNotNull(tag.getLayout().findSecondaryParam(ConfigParameter.pinsInfo));
        tag.setVersion(5, 4);
        assertTrue(tag.isVersionAtLeast(5, 4));
    }
}
