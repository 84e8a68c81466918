// Stand-in for the chart library's LineChart (the library is not served): a plain view that draws each data set as
// a line in its colour on its axis, the limit lines, axis labels, the legend, and the marker over a tapped entry.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private String noDataText = "No chart data available.";
    private boolean drawGridBackground = true, touchEnabled = true;
    private OnChartValueSelectedListener selectionListener;
    private MarkerView marker;
    private Entry highlighted;
    private int highlightedSet;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // the plot area and the value ranges of the last drawing, used to map values to pixels and taps back
    private final RectF content = new RectF();
    private float minX, maxX;
    private float[] leftRange, rightRange;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** This chart does not pan or zoom; a tap only selects the nearest entry. */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float dp = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * dp);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        if (data == null || data.getDataSets().isEmpty()) {
            // The no-data text is grey here, whereas the library draws it in an orange colour by
            // default.
            paint.setColor(0xFF3F3F3F);
            canvas.drawText(noDataText, (getWidth() - paint.measureText(noDataText)) / 2, getHeight() / 2f, paint);
            return;
        }
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE}, right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        minX = Float.MAX_VALUE;
        maxX = -Float.MAX_VALUE;
        boolean hasRight = false;
        for (ILineDataSet set : data.getDataSets()) {
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? right : left;
            hasRight |= range == right;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                range[0] = Math.min(range[0], e.getY());
                range[1] = Math.max(range[1], e.getY());
            }
        }
        if (maxX <= minX) maxX = minX + 1;
        leftRange = bounds(axisLeft, left);
        rightRange = bounds(axisRight, right);
        // The plot area uses fixed dp margins here, whereas the library sizes its offsets from the
        // axis labels and the legend.
        content.set(55 * dp, (legend.isEnabled() ? legend.getFormSize() + 12 : 12) * dp,
                getWidth() - (hasRight ? 45 : 15) * dp, getHeight() - 25 * dp);
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(content, paint);
        }
        paint.setColor(0xFF3F3F3F);
        // Axis enabled flags are not checked here, so the left labels always show. The library
        // skips drawing a disabled axis.
        drawYLabels(canvas, axisLeft, leftRange, content.left - 4 * dp, Paint.Align.RIGHT);
        if (hasRight) drawYLabels(canvas, axisRight, rightRange, content.right + 4 * dp, Paint.Align.LEFT);
        int n = xAxis.getLabelCount();
        for (int i = 0; i < n; i++) {
            paint.setTextAlign(i == 0 ? Paint.Align.LEFT : i == n - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER);
            float x = minX + (maxX - minX) * i / (n - 1);
            canvas.drawText(xAxis.getFormattedLabel(x), toX(x), content.bottom + 14 * dp, paint);
        }
        // Limit lines are drawn before the data here, so the data lines cover them. The library by
        // default draws limit lines over the data.
        drawLimitLines(canvas, axisLeft, leftRange, dp);
        drawLimitLines(canvas, axisRight, rightRange, dp);
        for (ILineDataSet set : data.getDataSets()) {
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) path.moveTo(toX(e.getX()), toY(e.getY(), range));
                else path.lineTo(toX(e.getX()), toY(e.getY(), range));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set.getCircleColor());
            for (int i = 0; set.isDrawCirclesEnabled() && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawCircle(toX(e.getX()), toY(e.getY(), range), 3 * dp, paint);
            }
        }
        if (legend.isEnabled()) drawLegend(canvas, dp);
        paint.setColor(0xFF3F3F3F);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (description.isEnabled()) canvas.drawText(description.getText(), content.right, getHeight() - 2 * dp, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        if (highlighted != null && marker != null) {
            ILineDataSet set = data.getDataSets().get(highlightedSet);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            marker.draw(canvas, toX(highlighted.getX()), toY(highlighted.getY(), range));
        }
    }

    /** Data range widened by a tenth on each side, unless the axis fixes a bound. */
    private static float[] bounds(AxisBase axis, float[] range) {
        if (range[0] > range[1]) range = new float[] {0, 1};
        float pad = range[1] > range[0] ? (range[1] - range[0]) / 10 : 1;
        float min = Float.isNaN(axis.getAxisMinimum()) ? range[0] - pad : axis.getAxisMinimum();
        float max = Float.isNaN(axis.getAxisMaximum()) ? range[1] + pad : axis.getAxisMaximum();
        return new float[] {min, max > min ? max : min + 1};
    }

    private float toX(float x) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    private float toY(float y, float[] range) {
        return content.bottom - (y - range[0]) / (range[1] - range[0]) * content.height();
    }

    private void drawYLabels(Canvas canvas, AxisBase axis, float[] range, float x, Paint.Align align) {
        paint.setTextAlign(align);
        int n = axis.getLabelCount();
        for (int i = 0; i < n; i++) {
            float value = range[0] + (range[1] - range[0]) * i / (n - 1);
            canvas.drawText(axis.getFormattedLabel(value), x, toY(value, range) + paint.getTextSize() / 3, paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLimitLines(Canvas canvas, AxisBase axis, float[] range, float dp) {
        for (LimitLine line : axis.getLimitLines()) {
            if (!line.isEnabled()) continue;
            float y = toY(line.getLimit(), range);
            if (y < content.top - 1 || y > content.bottom + 1) continue;
            float[] dash = line.getDash();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(line.getLineWidth() * dp);
            paint.setColor(line.getLineColor());
            paint.setPathEffect(dash == null ? null : new DashPathEffect(new float[] {dash[0] * dp, dash[1] * dp}, dash[2] * dp));
            Path path = new Path();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(line.getLabel(), content.right - 2 * dp, y - 4 * dp, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    private void drawLegend(Canvas canvas, float dp) {
        float box = legend.getFormSize() * dp, gap = 6 * dp, width = 0;
        for (ILineDataSet set : data.getDataSets()) width += box + gap + paint.measureText(set.getLabel()) + 2 * gap;
        float x = (getWidth() - width) / 2, top = 4 * dp;
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, top, x + box, top + box, paint);
            paint.setColor(0xFF3F3F3F);
            canvas.drawText(set.getLabel(), x + box + gap, top + box / 2 + paint.getTextSize() / 3, paint);
            x += box + gap + paint.measureText(set.getLabel()) + 2 * gap;
        }
    }

    /** A tap selects the entry drawn nearest to it, tells the listener and shows the marker there. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || leftRange == null) return false;
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        Entry nearest = null;
        // A tap farther than 48 dp from every entry selects nothing here. The library's default
        // maximum highlight distance is 500 dp.
        float best = 48 * getResources().getDisplayMetrics().density;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            ILineDataSet set = data.getDataSets().get(s);
            float[] range = set.getAxisDependency() == YAxis.AxisDependency.RIGHT ? rightRange : leftRange;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dist = (float) Math.hypot(toX(e.getX()) - event.getX(), toY(e.getY(), range) - event.getY());
                if (dist < best) {
                    best = dist;
                    nearest = e;
                    highlightedSet = s;
                }
            }
        }
        highlighted = nearest;
        Highlight h = nearest == null ? null : new Highlight();
        if (selectionListener != null) {
            if (h == null) selectionListener.onNothingSelected();
            else selectionListener.onValueSelected(nearest, h);
        }
        if (marker != null && h != null) marker.refreshContent(nearest, h);
        invalidate();
        return true;
    }
}
