/*
 * Holds one decoded sample series and joins several into one. Both joining constructors copy each
 * part's arrays back to back into arrays of totalCount entries. The one that takes log entries
 * also sets the finish time from the newest entry when the last flag marks the recording as
 * finished. The getters hand out the arrays themselves, not copies.
 */
package eu.dorvafen.blulib.tag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Decoded samples of one block or bank, or of several joined in order. x holds the samples
 * (tenths of a degree), z the per-sample flags (present in the cumulative representation), y a
 * second offset series (humidity). The finish date is the newest bank's last-sample time when its
 * last flag has FLAG_FINISHED set, else 0 (still recording).
 */
public class MeasurementSummary {
    /** Flag bit the logger sets on the last sample of a finished recording. */
    public static final int FLAG_FINISHED = 1;

    /**
     * Empty rather than null, so a blank summary has count 0; z and y stay null when their series
     * is absent.
     */
    private short[] xAxis = new short[0];
    private short[] zAxis;
    private short[] yAxis;
    /**
     * Seconds, since getRegistrationFinishDate scales it by 1000; stays 0 while recording.
     */
    private long finishTime;

    public MeasurementSummary() {
    }

    /** Joins decoded blocks in list order (BinaryUtils.decodeBlocks). */
    public MeasurementSummary(List<MeasurementSummary> parts, int totalCount, boolean zAxisPresent, boolean yAxisPresent, boolean joined) {
        // totalCount must be at least the sum of the part counts or arraycopy throws, and any
        // surplus stays 0; every part must carry z or y when that series is requested, since
        // copying from a null array throws.
        xAxis = new short[totalCount];
        zAxis = zAxisPresent ? new short[totalCount] : null;
        yAxis = yAxisPresent ? new short[totalCount] : null;
        int pos = 0;
        for (MeasurementSummary part : parts) {
            // A part's count is its x length, which its z and y arrays must match.
            int n = part.getCount();
            System.arraycopy(part.xAxis, 0, xAxis, pos, n);
            if (zAxis != null) System.arraycopy(part.zAxis, 0, zAxis, pos, n);
            if (yAxis != null) System.arraycopy(part.yAxis, 0, yAxis, pos, n);
            pos += n;
        }
    }

    /** Joins the banks of a recording, sorted oldest first (NfcLogger.readAllMeasurements). */
    public MeasurementSummary(ArrayList<NfcLogger.MeasurementEntry> entries, int totalCount, boolean cumulative, boolean resetByBreach) {
        // The cumulative flag decides whether flags are joined, and the resetByBreach flag whether
        // the y series is.
        this(summaries(entries), totalCount, cumulative, resetByBreach, true);
        // Only the last flag of the joined series counts: e.g. a last flag of 3 has bit 1 set, so
        // the last entry's timestamp, the newest since entries come oldest first, becomes the
        // finish time.
        if (zAxis != null && zAxis.length > 0 && (zAxis[zAxis.length - 1] & FLAG_FINISHED) != 0) {
            finishTime = entries.get(entries.size() - 1).timestamp;
        }
    }

    private static List<MeasurementSummary> summaries(ArrayList<NfcLogger.MeasurementEntry> entries) {
        List<MeasurementSummary> list = new ArrayList<>();
        for (NfcLogger.MeasurementEntry e : entries) list.add(e.data);
        return list;
    }

    public int getCount() {
        return xAxis.length;
    }

    public short[] getSamples() {
        return xAxis;
    }

    public short[] getTemperatures() {
        return xAxis;
    }

    public short[] getFlags() {
        return zAxis;
    }

    public short[] getHumidities() {
        return yAxis;
    }

    /** Date(0) while the recording is still running. */
    public Date getRegistrationFinishDate() {
        // Seconds to milliseconds, e.g. 1700 gives Date(1700000).
        return new Date(finishTime * 1000L);
    }

    public void setXAxis(short[] xAxis) {
        this.xAxis = xAxis;
    }

    public void setZAxis(short[] zAxis) {
        this.zAxis = zAxis;
    }

    public void setYAxis(short[] yAxis) {
        this.yAxis = yAxis;
    }
}
