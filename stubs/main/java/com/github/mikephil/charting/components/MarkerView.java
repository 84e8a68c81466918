// Stand-in for the chart library's MarkerView (the library is not served): a layout shown over the touched entry.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the touched entry before the marker is drawn; subclasses fill their views. */
    public void refreshContent(Entry e, Highlight highlight) {
    }

    /** Lays the marker out at its wanted size and draws it centred above the point (px, py). */
    public void draw(Canvas canvas, float px, float py) {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        int saved = canvas.save();
        // The marker is always centred above the point here. The library draws it at the point
        // shifted by getOffset, which is zero unless overridden.
        canvas.translate(px - getWidth() / 2f, py - getHeight());
        draw(canvas);
        canvas.restoreToCount(saved);
    }
}
