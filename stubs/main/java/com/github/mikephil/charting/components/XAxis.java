// Stand-in for the chart library's XAxis (the library is not served).
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** The stand-in always draws the x labels below the chart, the one position offered. */
    public void setPosition(XAxisPosition position) {
    }
}
