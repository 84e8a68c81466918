/*
 * Plots one stored recording as a line chart. Temperatures, and probe temperatures when present,
 * go on the left axis; humidity, when present, goes on the right axis. Dashed lines mark the
 * recording's minimum and maximum temperature limits. onCreate configures the chart and picks the
 * recording from BlutagData by the intent's position extra. drawChart then builds the datasets,
 * converting raw tenths to degrees and to Fahrenheit when the preference asks for it.
 * createDataSet records every plotted temperature in valueRange, and drawChart uses that range to
 * stretch the left axis so both limit lines stay in view. X values are sample indices that the
 * axis formatter turns into timestamps.
 */
package eu.dorvafen.blutagcontrol;

import android.content.res.Configuration;
import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.nfc.BluLineChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.ulmonitor.tagctl.R;

public class ChartActivity extends MainActivity implements OnChartValueSelectedListener {

    /**
     * Tracks the smallest and largest plotted temperature. The starting values of min 1000 and max
     * -1000 make the first add set both; for example, adding 21.5 then 19.0 leaves min 19.0 and
     * max 21.5.
     */
    private static class ValueRange {

        /**
         * If nothing is added, getMin stays 1000 and getMax stays -1000.
         */
        private float min = 1000, max = -1000;

        public void add(float val) {
            if (val > max) {
                max = val;
            }
            if (val < min) {
                min = val;
            }
        }

        public float getMin() {
            return min;
        }

        public float getMax() {
            return max;
        }
    }

    /**
     * Shared by every createDataSet call, so it spans internal and probe temperatures but never
     * humidity.
     */
    private ValueRange valueRange = new ValueRange();

    protected BluLineChart chart;

    private TemperatureRecording recording;
    /**
     * Holds the unit enum; onCreate reads the unit symbol for the axis labels.
     */
    private AppPrefs.TempUnit tempUnit = AppPrefs.getInstance(getApplication()).getTempUnit();
    
    private int[] colors = new int[] {
            ColorTemplate.VORDIPLOM_COLORS[0],
            ColorTemplate.VORDIPLOM_COLORS[1],
            ColorTemplate.VORDIPLOM_COLORS[2],
        };

    public LineChart getChart() {
        return chart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        
        initActionBar();

        // The layout must declare a BluLineChart with id chart, or this cast throws
        // ClassCastException.
        chart = (BluLineChart) findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);
        
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);

        // no description text
        Description description = new Description();
        description.setText("");
        chart.setDescription(description);
        
        YAxis leftAxis = chart.getAxisLeft();

        // set a custom value formatter for the left axis
        String tempUnitSymbol = AppPrefs.getInstance(getApplication()).getTempUnitSymbol(); 
        leftAxis.setValueFormatter(new UnitValueFormatter(tempUnitSymbol));

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
       
        int numX;
        // Shows three x-axis date labels in landscape and two in portrait. Passing false to
        // setLabelCount lets the chart treat the count as approximate.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numX = 3;
        } else {
            numX = 2;
        }
        
        chart.getXAxis().setLabelCount(numX, false);

        // create a custom MarkerView and specify the layout to use for it
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.custom_marker_view);
        chart.setMarker(mv);

        chart.setNoDataText(getString(R.string.data_loading_please_wait));

        // The position defaults to 0 when the extra is missing. An index past the end of the
        // recordings list makes get throw.
        int pos = getIntent().getIntExtra(RecordingDetailFragment.ARG_POSITION, 0);
        this.recording = BlutagData.getInstance().getRecordings().get(pos);

        // drawChart needs recording to be set and the axes configured first; invalidate then
        // redraws with the new data.
        drawChart();

        chart.invalidate();
    }

    /**
     * Values arrive in tenths of a degree. For example, 235 becomes 23.5, or 1.8*23.5 + 32 = 74.3
     * in Fahrenheit. Each value also widens valueRange, and each entry's x is its sample index.
     */
    protected LineDataSet createDataSet(short[] values, String label) {
        
        ArrayList<Entry> data = new ArrayList<Entry>();

        for (int i = 0; i < values.length; i++) {
            float val = (float) values[i] / 10.0f;
            if(tempUnit == AppPrefs.TempUnit.F) {
                val = AppPrefs.toFahrenheit(val);
            }
            valueRange.add(val);
            data.add(new Entry(i, val));
        }

        LineDataSet ds = new LineDataSet(data, label);
        ds.setDrawCircles(false);
        ds.setAxisDependency(YAxis.AxisDependency.LEFT);

        return ds;
    }
    
    protected void drawChart() {
        // create a dataset and give it a type
        LineDataSet temps = createDataSet(recording.getTemperatures(), getResources().getString(R.string.temperature));
        temps.setColor(getResources().getColor(R.color.BluShadow));
        temps.setCircleColor(getResources().getColor(R.color.BluShadow));

        ArrayList<ILineDataSet> dataSets;
        dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(temps);
        
        // The probe series is added only when the recording has external temperatures. It shares
        // the left axis and valueRange with the main series.
        if(recording.getExternalTemperatures() != null) {
            LineDataSet probes = createDataSet(recording.getExternalTemperatures(), getResources().getString(R.string.probeTemp));
            int colorZone = getResources().getColor(R.color.DeepGreen);
            probes.setColor(colorZone);
            probes.setCircleColor(colorZone);
            
            dataSets.add(probes);
        }

        // Humidity is divided by 10 but never unit-converted, is plotted on the right axis, and
        // stays out of valueRange. The legend is configured only in this branch.
        if(recording.getHumidities() != null) {
            ArrayList<Entry> data = new ArrayList<Entry>();
    
            for (int i = 0; i < recording.getHumidities().length; i++) {
                float val = (float) recording.getHumidities()[i] / 10.0f;
                data.add(new Entry(i, val));
            }
            LineDataSet ds = new LineDataSet(data, getResources().getString(R.string.humidity));
            ds.setDrawCircles(false);
            ds.setColor(getResources().getColor(R.color.DarkOrange));
            ds.setCircleColor(getResources().getColor(R.color.DarkOrange));
            ds.setAxisDependency(YAxis.AxisDependency.RIGHT);
    
            dataSets.add(ds);
            
            // The unit text becomes part of a format string, so "%%" renders as a single % after
            // each value.
            chart.getAxisRight().setValueFormatter(new UnitValueFormatter("%%"));
            
            Legend legend = chart.getLegend();
            legend.setEnabled(true);
            legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
            legend.setFormSize(15f);
        }
        
        // create a data object with the datasets
        LineData data = new LineData(dataSets);

        // Limits use the same tenths as the readings; for example, 80 becomes 8.0 in Celsius, or
        // 46.4 in Fahrenheit.
        float limit = recording.getMaxTemp()/10.f;
        if(tempUnit == AppPrefs.TempUnit.F) {
            limit = AppPrefs.toFahrenheit(limit);
        }
        LimitLine maxLimitLine = new LimitLine(limit);
        maxLimitLine.setLineWidth(2f);
        maxLimitLine.setLineColor(getResources().getColor(R.color.maxLimitLine));
        
        maxLimitLine.enableDashedLine(10f, 10f, 0f);
        maxLimitLine.setEnabled(true);
        
        // The label ends with the enum name, for example "8.0 C". String.format uses the default
        // locale, so the decimal separator may be a comma.
        String limitLabel = String.format("%.1f " + tempUnit, limit);
        maxLimitLine.setLabel(limitLabel);
        maxLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

        float minLimit = recording.getMinTemp()/10.f;
        if(tempUnit == AppPrefs.TempUnit.F) {
            minLimit = AppPrefs.toFahrenheit(minLimit);
        }
        
        LimitLine minLimitLine = new LimitLine(minLimit);
        minLimitLine.setLineWidth(2f);
        minLimitLine.setLineColor(getResources().getColor(R.color.minLimitLine));
        
        minLimitLine.enableDashedLine(10f, 10f, 0f);
        
        limitLabel = String.format("%.1f " + tempUnit, minLimit);
        minLimitLine.setLabel(limitLabel);
        minLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.addLimitLine(maxLimitLine);
        leftAxis.addLimitLine(minLimitLine);
        
        // widen the axis so both limit lines stay visible
        if(minLimit < valueRange.getMin()) {
            // Only a limit outside the data range fixes an axis bound. For example, readings from
            // 2.0 to 7.5 with limits 0.0 and 8.0 set the axis to 0.0–8.0, while a limit inside the
            // data leaves that side auto-scaled.
            leftAxis.setAxisMinimum(minLimit);
        }

        // When no values were plotted, valueRange still holds 1000 and -1000, so both checks pass
        // and both limits become the axis bounds.
        if(limit > valueRange.getMax()) {
            leftAxis.setAxisMaximum(limit);
        }
        

        IAxisValueFormatter xAxisFormatter = new IAxisValueFormatter() {
            
            // The start time is captured once, when the formatter is created.
            long startTime = recording.getStartDate().getTime();
            private DateFormat mFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x index is mapped to a time, with the measurement cycle treated as seconds.
                // For example, a cycle of 600 and x = 3 gives start + 1,800,000 ms, which is 30
                // minutes later. The int cast drops fractional x values between samples.
                long millis = startTime + (int)value * 1000L * recording.getMeasurementCycle();
                return mFormat.format(new Date(millis));
            }

        };
        
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(xAxisFormatter);

        // set data
        chart.setData(data);
    }

    /**
     * The listener interface requires the selection callbacks; neither one reacts to selection.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
        
    }

    
    /**
     * Formats an axis value with one decimal followed by the unit; for example, 23.456 with "°C"
     * gives "23.5 °C". A literal % in the unit must be written as %%.
     */
    public static class UnitValueFormatter implements IAxisValueFormatter {

        private String unit;
        
        public UnitValueFormatter(String unit) {
            this.unit = unit;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return String.format("%.1f " + unit, value);
        }
    }

}
