// Stand-in for the chart library's Legend (the library is not served): a row of colour boxes and data set labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendPosition { ABOVE_CHART_CENTER }

    private float formSize = 8f;

    /** The legend is always drawn centred above the chart, the one position offered. */
    public void setPosition(LegendPosition position) {
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }
}
