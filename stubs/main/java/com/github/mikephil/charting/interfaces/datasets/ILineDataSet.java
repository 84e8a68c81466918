// Stand-in for the chart library's ILineDataSet (the library is not served): what the chart draws of a line.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    /**
     * Takes no index here, while the library's getCircleColor takes the entry's index and gives
     * one colour per circle.
     */
    int getCircleColor();

    boolean isDrawCirclesEnabled();

    YAxis.AxisDependency getAxisDependency();
}
