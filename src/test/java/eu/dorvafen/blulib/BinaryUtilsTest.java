/*
 * Builds a packed sample block by hand and checks how decodeSamples splits it into temperature,
 * flag and humidity arrays.
 */
package eu.dorvafen.blulib;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import eu.dorvafen.blulib.tag.MeasurementSummary;

/** Decoding the 10-bit packed samples of a data bank. */
public class BinaryUtilsTest {

    /** Samples as x,z,y triples: only x (the temperature) carries the sign and the end marker. */
    @Test
    public void tripletsSignAndEndOnTheTemperatureOnly() {
        int[] values = {-5, 1, 600, 30, 0, 0x200, 0x200};
        byte[] block = new byte[10];
        // Writes each value as 10 bits, least significant first, at consecutive bit positions, so
        // 7 values take 70 of the 80 bits; -5 is stored as its low 10 two's-complement bits.
        for (int v = 0, bit = 0; v < values.length; v++)
            for (int i = 0; i < 10; i++, bit++)
                if ((values[v] >> i & 1) != 0) block[bit >> 3] |= 1 << (bit & 7);
        MeasurementSummary m = BinaryUtils.decodeSamples(block, (short) 0, true, true);
        // The first two triples give two samples. 0x200 in the y slot reads back as 512, but in
        // the x slot of the third triple it yields no sample.
        assertArrayEquals(new short[] {-5, 30}, m.getTemperatures());
        assertArrayEquals(new short[] {1, 0}, m.getFlags());
        assertArrayEquals(new short[] {600, 512}, m.getHumidities());
    }
}
