/*
 * Fills the fragment's inflated FrameLayout with a key-value table describing the tag held by the
 * BlutagData singleton. onAttach requires the host activity to implement
 * OnFragmentInteractionListener and clears the reference in onDetach. onCreateView inflates the
 * layout and immediately calls populateInfo. populateInfo reads the identification, firmware and
 * hardware numbers, every labelled data field of the tag's memory map, and two derived rows
 * (utilized days and time to live), then attaches the finished table to infoLayout.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.text.DateFormat;
import java.util.Date;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import pl.ulmonitor.tagctl.R;

/**
 * A {@link Fragment} subclass that shows the tag's identification,
 * firmware, hardware and data fields
 */
public class BlutagInfoFragment extends Fragment {
    // the fragment initialization parameters
    private String param1;
    private String param2;

    /**
     * Set by onCreateView and read by populateInfo for its context and as the table's parent, so
     * populateInfo must not run before the view exists; each call adds one more table because
     * nothing is removed first.
     */
    protected FrameLayout infoLayout;

    private OnFragmentInteractionListener listener;



    public BlutagInfoFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        infoLayout =
                (FrameLayout)inflater.inflate(R.layout.fragment_blutag_info, container, false);

        populateInfo();

        return infoLayout;
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (OnFragmentInteractionListener)activity;
        }
        catch (ClassCastException e) {
            // Rethrows with a message naming the activity, so attaching to a host that lacks the
            // interface fails at once.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }



    public interface OnFragmentInteractionListener {
        // Fragment-to-Activity communication
    }



    public void populateInfo() {
        KeyValueTable table = new KeyValueTable(infoLayout.getContext());
        BlutagData blutag = BlutagData.getInstance();

        // A hardware value of 0 means no tag has been read yet. The method returns before the
        // table is attached, leaving the layout empty.
        if (blutag.getHardware() == 0)
            return;

        // The id is shown in hexadecimal, and the label string is formatted with the device-name
        // string as its argument.
        table.addRow(table.new TextRow(getString(R.string.blueTagId, getString(R.string.nfc_device_name)), Long.toHexString(blutag.getBlueTagId())));

        table.addRow(table.new TextRow(getString(R.string.firmware), Long.toString(blutag.getFirmware())));
        table.addRow(table.new TextRow(getString(R.string.hardware), Long.toString(blutag.getHardware())));

        DateFormat df = DateFormat.getDateTimeInstance();
        TagMemoryMap memoryMap = blutag.getLayout();

        for (TagMemoryMap.FieldEntry<TagMemoryMap.DataField> memoryField : memoryMap.getDataFields()) {
            // Fields with a negative label resource get no row.
            if (memoryField.getLabelRes() < 0)
                continue;

            String fieldName = memoryField.getField().name();
            long fieldValue = blutag.getData().getLong(fieldName);

            String data = null;

            if (memoryField.getFieldType() == TagMemoryMap.DataType.DATE) {
                // Stored dates are in seconds, and multiplying by 1000 gives the milliseconds Date
                // expects; for example, 1000000000 becomes 1000000000000 ms.
                data = df.format(new Date(fieldValue * 1000));
            }
            else {
                data = Long.toString(fieldValue);
            }

            table.addRow(table.new TextRow(getString(memoryField.getLabelRes()), data));
        }


        // Shows the stored day count plus whole days elapsed since the last recording start. A
        // start 3.5 days ago (302400 s) with a stored count of 10 gives 302400 / 86400 = 3 by
        // integer division, so 13 is shown. A start date of 0 adds nothing.
        if (memoryMap.findDataField(TagMemoryMap.DataField.utilizedDaysCount) != null) {
            long lastRecordingStartDate = blutag.getData().getLong(TagMemoryMap.DataField.lastRecordingStartDate.name());
            long recordingUtilizedDuration = blutag.getData().getLong(TagMemoryMap.DataField.utilizedDaysCount.name());
            if (lastRecordingStartDate == 0)
                lastRecordingStartDate = 0;
            else {
                // days elapsed since the recording start (seconds in a day)
                lastRecordingStartDate = (new Date().getTime() / 1000 - lastRecordingStartDate) / (24 * 60 * 60);
            }

            table.addRow(table.new TextRow(getString(R.string.utilizedDaysCount), Long.toString(lastRecordingStartDate + recordingUtilizedDuration)));
        }

        // Remaining seconds are ttl times heartbeatDuration minus the seconds since the last
        // recording start, or minus 0 if no start is stored. For example, ttl 100, heartbeat 600
        // and a start 3600 s ago give 60000 − 3600 = 56400, which is narrowed to int before
        // formatDuration.
        if (memoryMap.findDataField(TagMemoryMap.DataField.timeToLive) != null) {
            long ttl = blutag.getData().getLong(TagMemoryMap.DataField.timeToLive.name());
            long heartbeatDuration = blutag.getData().getLong(TagMemoryMap.DataField.heartbeatDuration.name());

            long lastRecordingStartDate = blutag.getData().getLong(TagMemoryMap.DataField.lastRecordingStartDate.name());
            if (lastRecordingStartDate > 0)
                lastRecordingStartDate = (new Date().getTime() / 1000 - lastRecordingStartDate);
            else
                lastRecordingStartDate = 0;

            String timeToLive = BinaryUtils.formatDuration((int)(ttl * heartbeatDuration - lastRecordingStartDate));
            table.addRow(table.new TextRow(getString(R.string.time_to_live), timeToLive));
        }


        infoLayout.addView(table.build());
    }
}
