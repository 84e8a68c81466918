// Stand-in for the chart library's LimitLine (the library is not served): a labelled horizontal line at a value.
package com.github.mikephil.charting.components;

public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition { RIGHT_TOP }

    private final float limit;
    private float lineWidth = 2f;
    private int lineColor = 0xFFED5B5B;
    /** Dash and gap lengths in dp, null for a solid line. */
    private float[] dash;
    private String label = "";

    public LimitLine(float limit) {
        this.limit = limit;
    }

    public float getLimit() {
        return limit;
    }

    public void setLineWidth(float width) {
        // No range check is made here, whereas the library clamps the width to between 0.2 and 12
        // dp.
        lineWidth = width;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[] {lineLength, spaceLength, phase};
    }

    public float[] getDash() {
        return dash;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The label is always drawn above the line at its right end, the one position offered. */
    public void setLabelPosition(LimitLabelPosition position) {
    }
}
