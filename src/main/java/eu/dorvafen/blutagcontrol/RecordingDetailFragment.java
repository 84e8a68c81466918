/*
 * Shows one recording from the BlutagData singleton's list as a key-value table inside the
 * layout's ScrollView. newInstance stores the list position in the arguments, and onCreate
 * resolves it to a TemperatureRecording. onCreateView inflates the layout, drops the
 * finish-recording button when LayoutRegistry disables it, and calls showRecording. showRecording
 * lists the logistics entries, each labelled secondary parameter of the memory map, whether breach
 * duration is cumulative and, when the map has it, two pin flags.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.LayoutRegistry;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import pl.ulmonitor.tagctl.R;

/**
 * A simple {@link Fragment} subclass that shows recording details:
 * temperature, date and logistics parameters
 */
public class RecordingDetailFragment extends Fragment {
    /**
     * The class's canonical name serves as the argument key. RecordingListFragment puts the
     * clicked position into its intent extra under the same key.
     */
    public static final String ARG_POSITION = RecordingDetailFragment.class.getCanonicalName();
    protected TemperatureRecording recording;

    protected ViewGroup container;

    // creates a new instance showing the recording at the given position
    public static RecordingDetailFragment newInstance(int position)
    {
        Bundle args = new Bundle();
        args.putSerializable(ARG_POSITION, position);

        RecordingDetailFragment fragment = new RecordingDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }


    public RecordingDetailFragment() {
        // required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must exist, so the fragment has to be built by newInstance. A position at or
        // beyond the list size leaves recording null, and onCreateView then shows no table.
        int position = (Integer)getArguments().getSerializable(ARG_POSITION);
        if (position < BlutagData.getInstance().getRecordings().size())
            recording = BlutagData.getInstance().getRecordings().get(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_recording_detail, container, false);
        // showRecording clears this container before adding the table, because a ScrollView holds
        // a single direct child.
        this.container = (ScrollView)v.findViewById(R.id.scrollView);

        if (!LayoutRegistry.isFinishRecordingEnabled()) {
            // The button's parent must be a LinearLayout for this removal to work.
            View finishRecordingButton = v.findViewById(R.id.finishRecordingButton);
            ((LinearLayout)finishRecordingButton.getParent()).removeView(finishRecordingButton);
        }

        if (recording != null)
            showRecording(recording);

        return v;
    }


    public void showRecording(TemperatureRecording recording) {
        DateFormat df = DateFormat.getDateTimeInstance();
        container.removeAllViews();

        KeyValueTable table = new KeyValueTable(container.getContext());
        table.setRightTextSize(16.0f);

        CertificateData logistics = recording.getLogistics();
        Iterator<String> keyIter = logistics.keys();

        while (keyIter.hasNext()) {
            String nextKey = keyIter.next();
            // Entries keyed "$$pos" are skipped, and so are entries with a null value.
            if (nextKey.equals("$$pos"))
                continue;

            String value = logistics.getValue(nextKey);
            if (value != null) {
                // A key that matches a string resource name is labelled with that string.
                // getIdentifier returns 0 when nothing matches, and the raw key is kept.
                int nameResId = getResources().getIdentifier(nextKey, "string", getActivity().getPackageName());
                if (nameResId != 0)
                    nextKey = getString(nameResId);

                table.addRow(table.new TextRow(nextKey, value));
            }
        }


        TagMemoryMap memoryMap = recording.getLayout();

        for (TagMemoryMap.FieldEntry<? extends TagMemoryMap.ConfigParameter> entry : memoryMap.getSecondaryParams()) {
            if (entry.getLabelRes() < 0)
                continue;

            String fieldName = entry.getField().name();
            long fieldData = recording.getValues().getLong(fieldName);
            String displayValue = null;

            AppPrefs.TempUnit tempUnit = AppPrefs.getInstance(getActivity().getApplication()).getTempUnit();

            if (entry.getFieldType() == TagMemoryMap.DataType.DATE) {
                // Dates are stored in seconds; a value of 0 or below gives an empty cell.
                if (fieldData > 0)
                    displayValue = df.format(new Date(fieldData * 1000));
                else
                    displayValue = "";
            }
            else if (entry.getField() == TagMemoryMap.ConfigParameter.minTemp ||
                     entry.getField() == TagMemoryMap.ConfigParameter.maxTemp ) {
                // Raw temperatures are tenths of a degree. formatValue scales and converts them,
                // and the preferred unit symbol is appended.
                displayValue = formatValue((int)fieldData, tempUnit) + AppPrefs.getInstance(getActivity().getApplication()).getTempUnitSymbol();
            }
            else if (entry.getField() == TagMemoryMap.ConfigParameter.decisionParam1 ||
                     entry.getField() == TagMemoryMap.ConfigParameter.decisionParam2 ) {
                // Only the low 15 bits are shown, so 0x8005 displays 5.
                displayValue = Long.toString(fieldData & 0x7fff);
            }
            else {
                displayValue = Long.toString(fieldData);
            }

            String descriptor = getString(entry.getLabelRes());

            table.addRow(table.new TextRow(descriptor, displayValue));
        }



        // Only Cumulative displays yes; every other mode that fromCode returns displays no.
        TagMemoryMap.BreachMode breachMode = TagMemoryMap.BreachMode.fromCode((int) recording.getValues().getLong(TagMemoryMap.ConfigParameter.breachDurationType.name()));
        String descriptor = getString(R.string.cumulativeBreachDurationTime);
        String value = null;
        if (breachMode == TagMemoryMap.BreachMode.Cumulative)
            value = getString(R.string.yes);
        else
            value = getString(R.string.no);

        table.addRow(table.new TextRow(descriptor, value));


        if (memoryMap.findSecondaryParam(TagMemoryMap.ConfigParameter.pinsInfo) != null) {
            long pinsFlags = recording.getValues().getLong(TagMemoryMap.ConfigParameter.pinsInfo.name());

            descriptor = getString(R.string.readTempPinUsed);
            // Bit 0x02 drives the read-temperature pin row and bit 0x01 the finish-recording pin
            // row. A value of 3 shows yes for both, and 2 shows yes only for the first.
            value = (pinsFlags & 0x02) == 0x02 ? getString(R.string.yes) : getString(R.string.no);
            table.addRow(table.new TextRow(descriptor, value));

            descriptor = getString(R.string.finishRecordingPinUsed);
            value = (pinsFlags & 0x01) == 0x01 ? getString(R.string.yes) : getString(R.string.no);
            table.addRow(table.new TextRow(descriptor, value));
        }


        container.addView(table.build());
    }

    protected static String formatValue(int value, AppPrefs.TempUnit tempUnit) {
        // Divides by 10, so 255 becomes 25.5. When the unit is TempUnit.F, the number goes through
        // AppPrefs.toFahrenheit first. Locale.ENGLISH makes '.' the decimal separator on any
        // device, and at most one fraction digit is kept, so 25.0 prints "25".
        float floatValue = (float)value / 10;

        if (tempUnit == AppPrefs.TempUnit.F) {
            floatValue = AppPrefs.toFahrenheit(floatValue);
        }

        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(floatValue);
    }
}
