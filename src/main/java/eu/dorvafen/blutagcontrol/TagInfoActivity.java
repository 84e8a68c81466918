/*
 * Lists the tag attributes held by the BlutagData singleton in a KeyValueTable inside a scroll
 * view. addInfoRows adds id, firmware and hardware rows and a row for each labelled data field of
 * the tag's memory layout. It then adds two derived rows, days used and time to live, when the
 * layout has those fields.
 */
package eu.dorvafen.blutagcontrol;

import android.os.Bundle;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.util.Date;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import eu.dorvafen.blulib.tag.TagMemoryMap.FieldEntry;

import pl.ulmonitor.tagctl.R;

/**
 * Displays tag attributes obtained via NFC.
 */

public class TagInfoActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_info);
        ScrollView container = (ScrollView) findViewById(R.id.bluTagInfoContainer);
        addInfoRows(container);
        initActionBar();
    }

    public void addInfoRows(ScrollView root) {
        KeyValueTable table = new KeyValueTable(this);
        BlutagData tagData = BlutagData.getInstance();
        // A hardware value of 0 returns before any row is added, so the container stays empty.
        if (tagData.getHardware() == 0)
            return;
        // The id is shown in hexadecimal, so 255 appears as ff.
        table.addRow(table.new TextRow(getString(R.string.blueTagId,
                getString(R.string.nfc_device_name)), Long.toHexString(tagData
                .getBlueTagId())));
        table.addRow(table.new TextRow(getString(R.string.firmware), Long
                .toString(tagData.getFirmware())));
        table.addRow(table.new TextRow(getString(R.string.hardware), Long
                .toString(tagData.getHardware())));
        DateFormat df = DateFormat.getDateTimeInstance();
        TagMemoryMap layout = tagData.getLayout();
        for (FieldEntry<DataField> field : layout.getDataFields()) {
            // Fields with a negative label resource are not shown.
            if (field.getLabelRes() < 0)
                continue;
            String key = field.getField().name();
            long value = tagData.getData().getLong(key);
            // DATE fields hold seconds and are scaled to milliseconds for the formatter; other
            // fields show the raw number.
            String valueStr = field.getFieldType() == TagMemoryMap.DataType.DATE ? df
                    .format(new Date(value * 1000)) : Long.toString(value);
            table.addRow(table.new TextRow(getString(field.getLabelRes()), valueStr));
        }
        if (layout.findDataField(DataField.utilizedDaysCount) != null) {
            long lastRecordingStart = tagData.getData().getLong(
                    DataField.lastRecordingStartDate.name());
            long utilizedDaysCount = tagData.getData().getLong(
                    DataField.utilizedDaysCount.name());
            // Whole days since the last recording start are added to the stored count. For
            // example, 200,000 seconds elapsed gives 2, so a stored 10 shows as 12; a start of 0
            // adds nothing.
            long currentCount = lastRecordingStart == 0 ? 0 : ((new Date()
                    .getTime() / 1000) - lastRecordingStart) / 86400;

            table.addRow(table.new TextRow(getString(R.string.utilizedDaysCount),
                    Long.toString(utilizedDaysCount + currentCount)));
        }
        if (layout.findDataField(DataField.timeToLive) != null) {
            long timeToLive = tagData.getData().getLong(
                    DataField.timeToLive.name());
            long heartbeatDuration = tagData.getData().getLong(
                    DataField.heartbeatDuration.name());
            long lastRecordingStart = tagData.getData().getLong(
                    DataField.lastRecordingStartDate.name());
            // The remaining time is timeToLive times heartbeatDuration minus the seconds since the
            // last recording start, cast to int. For example, 100 × 600 − 6,000 gives 54,000.
            long currentCount = lastRecordingStart > 0 ? new Date().getTime()
                    / 1000 - lastRecordingStart : 0;
            table.addRow(table.new TextRow(getString(R.string.time_to_live),
                    BinaryUtils.formatDuration((int) (timeToLive
                            * heartbeatDuration - currentCount))));
        }
        root.addView(table.build());
    }
}
