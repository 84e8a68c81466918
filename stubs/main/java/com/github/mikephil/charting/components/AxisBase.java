// Stand-in for the chart library's AxisBase (the library is not served): labels, limit lines and fixed bounds of an axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {
    protected IAxisValueFormatter valueFormatter;
    protected int labelCount = 5;
    protected final List<LimitLine> limitLines = new ArrayList<>();
    /** NaN while the bound follows the data. */
    protected float axisMinimum = Float.NaN, axisMaximum = Float.NaN;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public String getFormattedLabel(float value) {
        // Without a formatter this stub always prints one decimal. The library's default formatter
        // chooses its number of decimals from the axis range.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.format("%.1f", value);
    }

    /** Labels are always spread evenly over the axis here, so force is not needed. */
    public void setLabelCount(int count, boolean force) {
        // Only the lower limit of 2 is kept here, whereas the library also caps the label count at
        // 25.
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
