/*
 * Marker view that puts the highlighted chart entry into its tvContent text: candle entries show
 * their high value with no decimals, and all other entries show their y value with one decimal.
 */
package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import pl.ulmonitor.tagctl.R;

public class ChartMarkerView extends MarkerView {
    private TextView contentView;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        contentView = (TextView)findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        // Candle entries are matched first. Any other entry casts the view's context to
        // ChartActivity, which throws ClassCastException if the marker is hosted elsewhere.
        if (entry instanceof CandleEntry) {
            CandleEntry candleEntry = (CandleEntry)entry;
            contentView.setText(Utils.formatNumber(candleEntry.getHigh(), 0, true));
        }
        else {
            ((ChartActivity)getContext()).getChart();

            contentView.setText(Utils.formatNumber(entry.getY(), 1, true));
        }
    }
}
