/*
 * Subclass of the MPAndroidChart LineChart with no added behaviour; its three constructors forward
 * to the matching super constructors, so it can be created in code or inflated from layouts.
 */
package eu.dorvafen.blutagcontrol.nfc;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

public class BluLineChart extends LineChart {

    public BluLineChart(Context context) {
        super(context);
    }

    public BluLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BluLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
