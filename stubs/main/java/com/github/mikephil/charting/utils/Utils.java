// Stand-in for the chart library's Utils (the library is not served): number formatting.
package com.github.mikephil.charting.utils;

import java.util.Locale;

public class Utils {
    /** Formats with '.' as the decimal point and, if asked, ',' between thousands: 12345.67, 1 -> "12,345.7". */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.ENGLISH, (separateThousands ? "%,." : "%.") + digitCount + "f", number);
    }
}
