// Stand-in for the chart library's CandleEntry (the library is not served): a point whose value is its high.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    public CandleEntry(float x, float high) {
        // Here the y value is the high, whereas the library's CandleEntry uses the midpoint of the
        // high and the low.
        super(x, high);
    }

    public float getHigh() {
        return getY();
    }
}
