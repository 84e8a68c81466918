package eu.dorvafen.blutagcontrol;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;

import pl.ulmonitor.tagctl.R;

public class ChartMarkerView extends com.github.mikephil.charting.d.h {
    private TextView contentView;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);

        contentView = (TextView)findViewById(R.id.tvContent);
    }

    @Override
    public void a(Entry entry, com.github.mikephil.charting.f.c highlight) {
        if (entry instanceof CandleEntry) {
            CandleEntry candleEntry = (CandleEntry)entry;
            contentView.setText("" + com.github.mikephil.charting.j.i.a(candleEntry.a(), 0, true));
        }
        else {
            ((ChartActivity)getContext()).startCertificateDownload();

            contentView.setText(com.github.mikephil.charting.j.i.a(entry.b(), 1, true));
        }
    }
}
