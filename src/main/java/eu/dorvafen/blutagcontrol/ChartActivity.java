package eu.dorvafen.blutagcontrol;

import android.content.res.Configuration;
import android.os.Bundle;

import com.github.mikephil.charting.data.Entry;

import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.nfc.BluLineChart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.ulmonitor.tagctl.R;

public class ChartActivity extends MainActivity implements com.github.mikephil.charting.h.d {

    private static class ValueRange {

        /**
         * Start values are chosen so the first add sets both bounds. With no values added, min
         * stays above max.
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

    private ChartActivity.ValueRange valueRange = new ChartActivity.ValueRange();

    protected BluLineChart chart;

    private TemperatureRecording recording;
    /**
     * Holds the unit enum. It is separate from the local tempUnit symbol string used in onCreate.
     */
    private AppPrefs.TempUnit tempUnit = AppPrefs.getInstance(getApplication()).getTempUnit();
    
    private int[] colors = new int[] {
            com.github.mikephil.charting.j.a_2.e[0],
            com.github.mikephil.charting.j.a_2.e[1],
            com.github.mikephil.charting.j.a_2.e[2],
        };

    public com.github.mikephil.charting.c.e startCertificateDownload() {
        return chart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        
        initActionBar();

        chart = (BluLineChart) findViewById(R.id.chart);
        chart.setOnChartValueSelectedListener(this);
        
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);

        // no description text
        com.github.mikephil.charting.d.c description = new com.github.mikephil.charting.d.c();
        description.a("");
        chart.setDescription(description);
        
        com.github.mikephil.charting.d.j leftAxis = chart.getAxisLeft();

        // set a custom value formatter for the left axis
        String tempUnit = AppPrefs.getInstance(getApplication()).getTempUnitSymbol(); 
        leftAxis.a(new UnitValueFormatter(tempUnit));

        com.github.mikephil.charting.d.i xAxis = chart.getXAxis();
        xAxis.a(com.github.mikephil.charting.d.i.a_2.BOTTOM);
       
        int numX;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape shows three x-axis labels, portrait two.
            numX = 3;
        } else {
            numX = 2;
        }
        
        chart.getXAxis().a(numX, false);

        // create a custom MarkerView and specify the layout to use for it
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.custom_marker_view);

        chart.setNoDataText(getString(R.string.data_loading_please_wait));

        int pos = getIntent().getIntExtra(RecordingDetailFragment.ARG_POSITION, 0);
        // pos defaults to 0 when the intent lacks ARG_POSITION.
        this.recording = (TemperatureRecording) (BlutagData.getInstance().getRecordings().get(pos));

        drawChart();

        chart.invalidate();
    }

    /**
     * Raw values are tenths of a degree: 235 becomes 23.5 °C, or 74.3 °F when Fahrenheit is
     * selected. Each value also widens valueRange.
     */
    protected com.github.mikephil.charting.data.i createDataSet(short[] values, String label) {
        
        ArrayList<Entry> data = new ArrayList<Entry>();

        for (int i = 0; i < values.length; i++) {
            float val = (float) values[i] / 10.0f;
            if(tempUnit == AppPrefs.TempUnit.F) {
                val = AppPrefs.toFahrenheit(val);
            }
            valueRange.add(val);
            data.add(new Entry(i, val));
        }

        com.github.mikephil.charting.data.i ds = new com.github.mikephil.charting.data.i(data, label);
        ds.a(false);
        ds.a(com.github.mikephil.charting.d.j.a_2.LEFT);

        return ds;
    }
    
    protected void drawChart() {
        // create a dataset and give it a type
        com.github.mikephil.charting.data.i temps = createDataSet(recording.getTemperatures(), getResources().getString(R.string.temperature));
        temps.f(getResources().getColor(R.color.BluShadow));
        temps.b(getResources().getColor(R.color.BluShadow));

        ArrayList<com.github.mikephil.charting.g.b.e> dataSets;
        dataSets = new ArrayList<com.github.mikephil.charting.g.b.e>();
        dataSets.add(temps);
        
        if(recording.getExternalTemperatures() != null) {
            com.github.mikephil.charting.data.i probes = createDataSet(recording.getExternalTemperatures(), getResources().getString(R.string.probeTemp));
            int colorZone = getResources().getColor(R.color.DeepGreen);
            probes.f(colorZone);
            probes.b(colorZone);
            
            dataSets.add(probes);
        }

        // Humidity is also in tenths, uses the right axis and is not added to valueRange, so it
        // never widens the left axis.
        if(recording.getHumidities() != null) {
            ArrayList<Entry> data = new ArrayList<Entry>();
    
            for (int i = 0; i < recording.getHumidities().length; i++) {
                float val = (float) recording.getHumidities()[i] / 10.0f;
                data.add(new Entry(i, val));
            }
            com.github.mikephil.charting.data.i ds = new com.github.mikephil.charting.data.i(data, getResources().getString(R.string.humidity));
            ds.a(false);
            ds.f(getResources().getColor(R.color.DarkOrange));
            ds.b(getResources().getColor(R.color.DarkOrange));
            ds.a(com.github.mikephil.charting.d.j.a_2.RIGHT);
    
            dataSets.add(ds);
            
            // The "%%" survives String.format as a literal percent sign, giving labels like "45.0
            // %".
            chart.getAxisRight().a(new UnitValueFormatter("%%"));
            
            com.github.mikephil.charting.d.e legend = chart.getLegend();
            legend.a(true);
            legend.a(com.github.mikephil.charting.d.e.e_2.ABOVE_CHART_CENTER);
            legend.a(15f);
        }
        
        // create a data object with the datasets
        com.github.mikephil.charting.data.h data = new com.github.mikephil.charting.data.h(dataSets);

        float limit = recording.getMaxTemp()/10.f;
        if(tempUnit == AppPrefs.TempUnit.F) {
            limit = AppPrefs.toFahrenheit(limit);
        }
        com.github.mikephil.charting.d.g maxLimitLine = new com.github.mikephil.charting.d.g(limit);
        maxLimitLine.a(2f);
        maxLimitLine.a(getResources().getColor(R.color.maxLimitLine));
        
        maxLimitLine.a(10f, 10f, 0f);
        maxLimitLine.a(true);
        
        // The label uses the enum name, e.g. "8.0 C", not the degree symbol used on the axis.
        String limitLabel = String.format("%.1f " + tempUnit, limit);
        maxLimitLine.a(limitLabel);
        maxLimitLine.a(com.github.mikephil.charting.d.g.a_2.RIGHT_TOP);

        float minLimit = recording.getMinTemp()/10.f;
        if(tempUnit == AppPrefs.TempUnit.F) {
            minLimit = AppPrefs.toFahrenheit(minLimit);
        }
        
        com.github.mikephil.charting.d.g minLimitLine = new com.github.mikephil.charting.d.g(minLimit);
        minLimitLine.a(2f);
        minLimitLine.a(getResources().getColor(R.color.minLimitLine));
        
        minLimitLine.a(10f, 10f, 0f);
        
        limitLabel = String.format("%.1f " + tempUnit, minLimit);
        minLimitLine.a(limitLabel);
        minLimitLine.a(com.github.mikephil.charting.d.g.a_2.RIGHT_TOP);

        com.github.mikephil.charting.d.j leftAxis = chart.getAxisLeft();
        leftAxis.a(maxLimitLine);
        leftAxis.a(minLimitLine);
        
        // widen the axis so both limit lines stay visible
        if(minLimit < valueRange.getMin()) {
            // With no data, min is still 1000, so the axis minimum is always set to the limit.
            leftAxis.b(minLimit);
        }

        if(limit > valueRange.getMax()) {
            leftAxis.d(limit);
        }
        

        com.github.mikephil.charting.e.d xAxisFormatter = new com.github.mikephil.charting.e.d() {
            
            long startTime = recording.getStartDate().getTime();
            private DateFormat mFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            
            @Override
            public String a(float value, com.github.mikephil.charting.d.a_2 axis) {
                // The entry index counts measurement cycles, and the cycle is multiplied by 1000
                // to get milliseconds. Example: index 3 with a 600 s cycle is 1,800,000 ms, i.e.
                // 30 min after start. The cast drops fractional axis positions.
                long millis = startTime + (int)value * 1000L * recording.getMeasurementCycle();
                return mFormat.format(new Date(millis));
            }

        };
        
        com.github.mikephil.charting.d.i xAxis = chart.getXAxis();
        xAxis.a(xAxisFormatter);

        // set data
        chart.setData(data);
    }

    @Override
    public void a(Entry e, com.github.mikephil.charting.f.c h) {
    }

    @Override
    public void g_() {
        
    }

    
    public static class UnitValueFormatter implements com.github.mikephil.charting.e.d {

        private String unit;
        
        public UnitValueFormatter(String unit) {
            this.unit = unit;
        }

        @Override
        public String a(float value, com.github.mikephil.charting.d.a_2 axis) {
            // Example: 23.46 with unit "°C" gives "23.5 °C".
            return String.format("%.1f " + unit, value);
        }
    }

}
