package eu.dorvafen.blulib;

import eu.dorvafen.blulib.tag.MeasurementSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for big-endian byte conversion, hex output and unpacking of 10-bit measurement
 * samples.
 */
public class BinaryUtils
{
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Conversion of a long value to bytes
     */
    public static byte[] longToBytes(long x, int length)
    {
        // Big-endian: the last byte takes the lowest 8 bits, e.g. longToBytes(0x0102, 3) gives
        // {0x00, 0x01, 0x02}. A length below 8 drops the high bytes.
        byte[] ret = new byte[length];
        for(byte i = 0; i < length; i++)
            ret[(length - 1) - i] = (byte) ((x >>> (i*8)) & 0x00000000000000FF);

        return ret;
    }

    /**
     * Conversion of bytes to a long value
     */
    public static long bytesToLong(byte[] bytes, int startIndex, int length)
    {
        // Big-endian and unsigned per byte: {0x01, (byte) 0xFF} gives 0x01FF = 511. The mask stops
        // a negative byte from sign-extending over earlier bits, and more than 8 bytes push the
        // first ones out.
        long ret = 0;
        for(int i = startIndex, end = startIndex + length; i < end; i++) {
            ret <<= 8;
            ret |= bytes[i] & 0x00000000000000FF;
        }

        return ret;
    }

    /**
     * Converts a byte array to a hexadecimal string (digits separated with given separator)
     */
    public static String toHexString(byte[] arr, char separator)
    {
        // Three chars per byte, so the separator also follows the last byte: {0x0A, (byte) 0xFF}
        // with ':' gives "0A:FF:". An empty array gives an empty string.
        char[] hexChars = new char[arr.length * 3];
        for (int i = 0; i < arr.length; i++)
        {
            int v = arr[i] & 0xFF;
            hexChars[i * 3] = HEX_DIGITS[v >>> 4];
            hexChars[i * 3 + 1] = HEX_DIGITS[v & 0x0F];
            hexChars[i * 3 + 2] = separator;
        }
        return new String(hexChars);
    }

    /**
     * Dekodiraj meritve po blokih
     * @param data               podatki
     * @param offset             offset
     * @param singleBlockLength  dolzina enega bloka
     * @param zAxisPresent       ali je vklopljena z os
     * @param yAxisPresent       ali je vklopljena y os
     * @return                   sumarni objekt vseh blokov
     */
    public static MeasurementSummary decodeBlocks(final byte[] data, short offset, int singleBlockLength, boolean zAxisPresent, boolean yAxisPresent)
    {
        // tocno toliko blokov lahko dobim
        int size = data.length / singleBlockLength;

        // blok ravno prave dolzine
        byte[] block = new byte[singleBlockLength];

        // seznam dekodiranih blokov
        List<MeasurementSummary> singleMeas = new ArrayList<MeasurementSummary>();
        int totalCount = 0;

        // Only whole blocks are decoded and trailing bytes short of a block are ignored. Each
        // block is decoded on its own, so an end marker stops only its own block. Reusing block is
        // fine because the decoded values land in new arrays.
        for(int i = 0; i < size; i++)
        {
            // iz podatkov kopiraj en blok
            System.arraycopy(data, i * singleBlockLength, block, 0, singleBlockLength);

            // dekodiraj blok
            MeasurementSummary curMs = decodeSamples(block, offset, zAxisPresent, yAxisPresent);

            // dodaj meritev v listo vseh meritev
            singleMeas.add(curMs);

            // povecaj stevec vrednosti
            totalCount += curMs.getCount();
        }

        // ustvari sumarni objekt...
        return new MeasurementSummary(singleMeas, totalCount, zAxisPresent, yAxisPresent, true);
    }

    /**
     * Dekodira posamezne meritve in ustvari objekt z zbranimi podatki
     * @param data            podatki
     * @param offset          offset
     * @param zAxisPresent    ali je vklopljena z os
     * @param yAxisPresent    ali je vklopljena y os
     */
    public static MeasurementSummary decodeSamples(final byte[] data, short offset, boolean zAxisPresent, boolean yAxisPresent)
    {
        MeasurementSummary measSummary = new MeasurementSummary();

        // dekodiraj vhodne podatke
        short[] decodedData = unpackTenBitValues(data, (short) 0, (zAxisPresent ? 2 : 1) + (yAxisPresent ? 1 : 0));

        // The values per sample (x, then z and y when present) were passed above, so the
        // end-marker check and sign extension apply to the x values only. Offset 0 there keeps
        // the offset from being added twice.
        int len = decodedData.length;
        short[] xAxis;
        short[] zAxis;
        short[] yAxis = null;

        if(!zAxisPresent && !yAxisPresent)
        {
            xAxis = decodedData;
            zAxis = null;
        }
        else
        {
            // stevilo vrednosti na eno meritev
            int valuesPerSample = zAxisPresent ? 2 : 1;
            // Values per sample are x, plus z, plus y. decodedData.length must be a multiple of
            // this, otherwise the copy loop below runs past the end of the axis arrays.
            len /= yAxisPresent ? valuesPerSample + 1 : valuesPerSample;

            if(zAxisPresent)
                zAxis = new short[len];
            else
                zAxis = null;

            if(yAxisPresent)
                yAxis = new short[len];
            else
                yAxis = null;

            xAxis = new short[len];

            for(int i = 0, j = 0; i < decodedData.length; )
            {
                // premaknemo vrednosti dekodiranih podatkov v svoje tabele
                xAxis[j] = decodedData[i++];
                if(zAxisPresent)
                    zAxis[j] = decodedData[i++];

                if(yAxisPresent)
                    yAxis[j] = decodedData[i++];

                j++;
            }
        }

        // dodaj se offset
        for(int i = 0; i < len; i++)
            xAxis[i] += offset;

        // offset tudi za y os
        if(yAxisPresent)
            for(int i = 0; i < len; i++)
                yAxis[i] += offset;

        // The offset was added to x and y but never to z.
        measSummary.setXAxis(xAxis);
        measSummary.setZAxis(zAxis);
        measSummary.setYAxis(yAxis);

        return measSummary;
    }

    /**
     * Dekodira 10-bit binarno predstavitev podatkov v 16-bit integerje
     */
    public static short[] unpackTenBitValues(byte[] data, short offset, int valuesPerSample)
    {
        // This is the ceiling of 8n/10, e.g. 5 bytes give 40 bits and 4 values. The array is
        // trimmed to the values actually read at the end.
        int rangeCnt = (8 * data.length) / 10;
        // preverimo, ce je natancno ali pa so se ostanki
        if ((8 * data.length) % 10 != 0)
            rangeCnt++;

        int mask = 0x00000000000003FF;
        short[] retValues = new short[rangeCnt];
        int ptr = -1;
        byte carry = 0;

        int shift = 0;
        for (int i = 0; i < data.length; i++)
        {
            if (shift != 0)
            {
                ptr++;
                // Values are packed least significant bit first: the low shift bits of this byte
                // go above the 10 - shift bits held in carry, e.g. the first value is data[0] |
                // (data[1] & 0x03) << 8.
                retValues[ptr] = (short) ((carry & 0xFF) | (((byte) (data[i] & ~(mask << shift)) & 0xFF) << (10 - shift)));
                if(ptr % valuesPerSample == 0)
                {
                    // vrednost 0x200 oznacuje konec podatkov
                    if((retValues[ptr] & 0x3FF) == 0x200)
                    {
                        // The marker is dropped and all remaining bytes are ignored.
                        ptr--;
                        break;
                    }
                    // negativna vrednost: razsiri predznak
                    if((retValues[ptr] & 0x200) == 0x200)
                        retValues[ptr] |= 0xFE00;
                }
                // This is added to every stored value, including the z and y positions that
                // skipped the checks above.
                retValues[ptr] += offset;
                carry = (byte) ((((byte) (data[i] & mask << shift)) & 0xFF) >> shift);
                shift += 2;
                shift %= 10;
            }
            else
            {
                // A shift of 0 means the previous byte was fully used, so this byte starts a new
                // value; every 5 bytes hold exactly 4 values.
                carry = data[i];
                shift += 2;
                shift %= 10;
            }
        }

        short[] ret;
        if(ptr < 0)
            ret = new short[0];

        else
        {
            ret = new short[ptr + 1];
            System.arraycopy(retValues, 0, ret, 0, ret.length);
        }
        return ret;
    }

    /**
     * Navzgor zaokrozeno deljenje
     */
    public static int ceilDiv(int y, int x)
    {
        // Valid for y >= 0 and x > 0, e.g. ceilDiv(7, 2) = 4; x = 0 throws ArithmeticException.
        return y / x + (y % x == 0 ? 0 : 1);
    }

    /**
     * Returns absolute value
     */
    public static int abs(int x) {
        // Integer.MIN_VALUE has no positive counterpart and is returned unchanged.
        return (x < 0) ? -x : x;
    }

    /**
     * Returns given time duration in seconds formatted in pretty textual form.
     */
    public static String formatDuration(int timeInSecs)
    {
        StringBuilder durationString = new StringBuilder();

        int sec = timeInSecs % 60;
        int min = (timeInSecs / 60) % 60;
        int hours = (timeInSecs / (60 * 60)) % 24;
        int days = (timeInSecs / (60 * 60 * 24)) ;

        // Leading zero units are omitted but inner ones are kept: 90061 gives "1d 1h 1min 1s",
        // 3600 gives "1h 0min 0s", and 59 gives "59s".
        if(days > 0)
            durationString.append(days + "d ");
        if(days > 0 || hours > 0)
            durationString.append(hours + "h ");
        if(days > 0 || hours > 0 || min > 0)
            durationString.append(min + "min ");

        durationString.append(sec + "s");

        return durationString.toString();
    }

}
