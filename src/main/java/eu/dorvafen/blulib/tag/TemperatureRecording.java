/*
 * Holds one temperature logger recording: configuration values kept in a CertificateData under
 * ConfigParameter names, free-text logistics, and raw sample series in tenths of a degree.
 * decodeRecording parses a tag's parameter block in the field order and sizes given by the
 * TagMemoryMap passed to setLayout. encodeHeader and encodeRecords write fields back big-endian,
 * followed by the gzip-compressed logistics with a two-byte length. computeStatistics scans each
 * series once for average, extremes, limit breaches and mean kinetic temperature, and buildReport
 * turns these and every sample into CSV text that exportCsv saves to app storage. The layout,
 * logistics and start date must be set before the encoding and report paths that read them.
 */
package eu.dorvafen.blulib.tag;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.PriorityQueue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.BluLibResourceIds.StringResourceIds;
import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.FieldNotFoundException;
import eu.dorvafen.blulib.exceptions.CorruptedDataException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.TagSession;
import eu.dorvafen.blulib.prefs.AppPrefs;

/**
 * class for decoding and representing data recorded in RFID temperature loggers
 */
public class TemperatureRecording {
	protected static final String logTag = TemperatureRecording.class.getCanonicalName();
	/**
	 * startDate is the time of sample 0; breach times and the report's sample times count whole
	 * measurement cycles forward from it.
	 */
	protected Date startDate, endDate;
	private TagMemoryMap layout;
	/**
	 * Samples are in tenths of a degree Celsius, as the report and statistics divide them by 10.
	 */
	protected short[] temperatures; //raw data
	protected short[] externalTemperatures; //raw data
	protected short[] humidities; //raw data
	protected short[] flags; //raw data, one per sample
	/**
	 * Stays null until loadLogistics or setLogisticalData runs, and every encode method calls
	 * toString on it.
	 */
	protected CertificateData logistics;
	/**
	 * Holds every configuration parameter under its ConfigParameter name(). The constructor seeds
	 * filler and decisionParam3 with 0, so encoding finds them even when no decoded block supplied
	 * them.
	 */
	protected CertificateData values = new CertificateData();
	/**
	 * The three Statistics are filled together by computeStatistics; each is null when its series
	 * was null or empty.
	 */
	private Statistics externalStats;
	private Statistics temperatureStats;
	private Statistics humidityStats;

	public short[] getTemperatures() {
		return temperatures;
	}

	public Statistics getTemperatureStats() {
		return temperatureStats;
	}

	public Statistics getExternalStats() {
		return externalStats;
	}

	public Statistics getHumidityStats() {
		return humidityStats;
	}

	/**
	 * pinsInfo bit 2 (value 4) marks support, and the count sits in bits 3 to 7, since >> binds
	 * tighter than &. For example, pinsInfo 28 passes the check, and 28 >> 3 & 31 gives 3 pins.
	 */
	public int getPinCount() throws TagException {
		int val = values.getIntValue(TagMemoryMap.ConfigParameter.pinsInfo.name());
		if ((val & 4) != 4)
			throw new TagException("Operation not supported by version of your logger");
		return val >> 3 & 31;
	}

	/**
	 * Walks layout.getSecondaryParams() in order, reading each field at a running byte position
	 * sized by its DataType, so the layout order must match the byte order of data. Each value is
	 * stored in values under the field's name, overwriting any earlier one.
	 */
	public void decodeRecording(byte[] data) {
		Log.i("recording", BinaryUtils.toHexString(data,' '));
		long acc = 0;
		int breachDurationType = 0;
		int pos = 0;
		for (TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter> e : layout.getSecondaryParams()) {
			TagMemoryMap.ConfigParameter field = e.getField();
			TagMemoryMap.DataType type = e.getFieldType();
			switch (type) {
				case UBYTE1:
					acc = BinaryUtils.bytesToLong(data,pos,1);
					pos+=1;
					break;
				case UBYTE2:
					acc = BinaryUtils.bytesToLong(data,pos,2);
					pos+=2;
					break;
				case SBYTE2:
					acc = BinaryUtils.bytesToLong(data,pos,2);
					// Sign-extends a two-byte value to a long: 0xFF38 becomes -200.
					if ((acc & 0x8000) == 0x8000)
						acc |= 0xFFFFFFFFFFFF0000L;
					pos+=2;
					break;
				case UBYTE3:
					acc = BinaryUtils.bytesToLong(data,pos,3);
					pos+=3;
					break;
				case UBYTE4:
					acc = BinaryUtils.bytesToLong(data,pos,4);
					pos+=4;
					break;
				case UBYTE5:
					acc = BinaryUtils.bytesToLong(data,pos,5);
					pos+=5;
					break;
				// Read like UBYTE4. The registration date getters treat the stored value as
				// seconds since the epoch.
				case DATE:
					acc = BinaryUtils.bytesToLong(data,pos,4);
					pos+=4;
					break;
			}
			// The top bit of each decision parameter is a flag folded into breachDurationType, and
			// only the low 15 bits are stored. Parameter 1 sets the type to 1 and parameter 2 adds
			// 2, giving 0 to 3 when parameter 1 comes first in the layout. For example, 0x8005
			// stores 5 and sets the flag.
			if (field == TagMemoryMap.ConfigParameter.decisionParam1) {
				if ((acc & 0x8000) == 0x8000)
					breachDurationType = 1;
				acc &= 0x7FFF;
			} else if (field == TagMemoryMap.ConfigParameter.decisionParam2) {
				if ((acc & 0x8000) == 0x8000)
					breachDurationType += 2;
				acc &= 0x7FFF;
			}
			values.setLongValue(field.name(), acc);
		}
		// Stored after the loop, so it reflects both decision parameters whatever their positions.
		values.setIntValue(TagMemoryMap.ConfigParameter.breachDurationType.name(), breachDurationType);
		Log.i("recording",values.toString());
	}

	/**
	 * An empty array yields empty logistics; otherwise the bytes are gunzipped and parsed. On a
	 * TagException, logistics is reset to empty before rethrowing, so no earlier content survives
	 * a failed load.
	 */
	public void loadLogistics(byte[] data) throws CorruptedDataException {
		try {
			if (data.length == 0) {
				logistics = new CertificateData();
			} else {
				logistics = new CertificateData(decompress(data));
			}
		} catch (TagException te) {
			logistics = new CertificateData();
			throw te;
		}
	}

	public String toString() {
		return values.toString();
	}

	/**
	 * pos is a one-element array, so the caller sees the offset advanced past the two length bytes
	 * and the data. buf must have data.length + 2 free bytes from pos[0].
	 */
	protected void writeWithLength(byte[] data, byte[] buf, int[] pos) {
		byte l[] = BinaryUtils.longToBytes(data.length,2);
		buf[pos[0]] = l[0];
		buf[pos[0]+1] = l[1];
		pos[0]+=2;
		System.arraycopy(data,0,buf,pos[0],data.length);
		pos[0] += data.length;
	}

	public byte[] encodeLogistics() throws TagException {
		byte buf[] = compress(logistics.toString());
		// The 1024-byte limit applies to the compressed size; the returned array is two bytes
		// longer.
		if (buf.length > 1024) throw new TagException("Logistical data exceeds max size of 1024");
		byte[] doc = new byte[buf.length+2];
		writeWithLength(buf,doc,new int[]{0});
		return doc;
	}

	/**
	 * Header fields are followed by the logistics block, with the trailer length as the space
	 * reserved for fields.
	 */
	public byte[] encodeHeader() throws TagException {
		return encodeRecordList(layout.getTrailerLength(), layout.getHeaderParams());
	}

	/**
	 * Config fields are followed by the logistics block, with the config length plus 2 as the
	 * reserved field space.
	 */
	public byte[] encodeRecords() throws TagException {
		return encodeRecordList(layout.getConfigLength()+2, layout.getConfigParams());
	}


	/**
	 * Writes each field big-endian from offset 0, sized by its DataType, then the length-prefixed
	 * compressed logistics right after the last field. The array holds padding + 2 + compressed
	 * length bytes, so padding must cover the field bytes, and any unused tail stays zero. A field
	 * missing from values makes getLongValue throw FieldNotFoundException, which is what the pin
	 * setters catch.
	 */
	public byte[] encodeRecordList(int padding, ArrayList<TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter>> fields) throws TagException {
		byte[] buf = compress(logistics.toString());
		byte[] doc = new byte[buf.length+ padding +2];
		int i=0, l=0;
		for (TagMemoryMap.FieldEntry<TagMemoryMap.ConfigParameter> e : fields) {
			TagMemoryMap.ConfigParameter field = e.getField();
			TagMemoryMap.DataType type = e.getFieldType();
			switch (type) {
				case UBYTE1:
					l=1;
					break;
				case UBYTE2:
				case SBYTE2:
					l = 2;
					break;
				case UBYTE3:
					l = 3;
					break;
				case UBYTE4:
				case DATE:
					l = 4;
					break;
				case UBYTE5:
					l = 5;
					break;
			}
			writeBigEndian(values.getLongValue(field.name()),doc,i,l);
			i+=l;
		}
		writeWithLength(buf,doc,new int[]{i});
		return doc;
	}


	/**
	 * Decodes blocks sized TagSession.initialChunkSize - 5, using the logger's cumulative and
	 * reset-by-breach modes from BlutagData. Only temperatures and humidities are replaced.
	 * computeStatistics keeps results once temperatureStats is set, so statistics computed before
	 * this call are not redone.
	 */
	public void parseMeasurements(byte[] rawData, short offset) {
		MeasurementSummary measurements = BinaryUtils.decodeBlocks(rawData, offset, TagSession.initialChunkSize - 5,
				BlutagData.getInstance().isCumulative(), BlutagData.getInstance().isResetByBreach());
		temperatures = measurements.getTemperatures();
		humidities = measurements.getHumidities();
	}

	/**
	 * Stores the low size bytes of val, most significant first. For example, 0x012345 with size 3
	 * gives 01 23 45, and -200 with size 2 gives FF 38. Higher bytes are dropped, and the loop
	 * never writes more than 8 bytes.
	 */
	protected void writeBigEndian(long val, byte[] dst, int offset, int size) {
		long l = val;
		for (int i=0; i<size && i < 8; i++) {
			dst[offset+size-1-i] = (byte)(0xFF & l);
			l = l >>> 8;
		}
	}

	public TemperatureRecording() {
		values.setIntValue(TagMemoryMap.ConfigParameter.filler.name(), 0);
		values.setIntValue(TagMemoryMap.ConfigParameter.decisionParam3.name(), 0);
	}

	//*****************************************************************//
	//******************************************************* Getters and setters

	public TagMemoryMap getLayout() {
		return layout;
	}

	public CertificateData getValues() {
		return values;
	}

	public void setLayout(TagMemoryMap layout) {
		this.layout = layout;
	}


	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Returns the final sample. A null array throws NullPointerException and an empty one throws
	 * ArrayIndexOutOfBoundsException; the two getters below behave the same way.
	 */
	public int getLastTemperature() {
		return getTemperatures()[getTemperatures().length - 1];
	}

	public int getLastExternalTemperature() {
		return getExternalTemperatures()[getExternalTemperatures().length - 1];
	}

	public int getLastHumidity() {
		return getHumidities()[getHumidities().length - 1];
	}

	/**
	 * Stored as seconds since the epoch; 0 means unset and yields null.
	 */
	public Date getRegistrationStartDate() {
		long l = values.getLongValue(TagMemoryMap.ConfigParameter.registrationStartDate.name());
		return l == 0 ? null : new Date(l * 1000);
	}

	public Date getRegistrationFinishDate() {
		long l = values.getLongValue(TagMemoryMap.ConfigParameter.registrationFinishDate.name());
		return l == 0 ? null : new Date(l * 1000);
	}

	/**
	 * Milliseconds are truncated by the division, and a null d throws.
	 */
	public void setRegistrationFinishDate(Date d) {
		values.setLongValue(TagMemoryMap.ConfigParameter.registrationFinishDate.name(), d.getTime() / 1000);
	}

	/**
	 * The cycle is in seconds: breaches add it to second counts, and the report multiplies it by
	 * 1000 for milliseconds.
	 */
	public int getMeasurementCycle() {
		return (int)values.getLongValue(TagMemoryMap.ConfigParameter.measurementCycle.name());
	}

	public void setMeasurementCycle(int measurementCycle) {
		values.setIntValue(TagMemoryMap.ConfigParameter.measurementCycle.name(),measurementCycle);
	}

	/**
	 * The limits are in tenths of a degree, compared directly with raw samples in analyzeSeries
	 * and divided by 10 in the report.
	 */
	public int getMinTemp() {
		return (int)values.getLongValue(TagMemoryMap.ConfigParameter.minTemp.name());
	}

	public void setMinTemp(int minTemp) {
		values.setIntValue(TagMemoryMap.ConfigParameter.minTemp.name(),minTemp);
	}

	public int getMaxTemp() {
		return (int)values.getLongValue(TagMemoryMap.ConfigParameter.maxTemp.name());
	}

	public void setMaxTemp(int maxTemp) {
		values.setIntValue(TagMemoryMap.ConfigParameter.maxTemp.name(),maxTemp);
	}

	public int getDecisionParam1() {
		return (int)values.getLongValue(TagMemoryMap.ConfigParameter.decisionParam1.name());
	}

	public void setDecisionParam1(int val) {
		values.setIntValue(TagMemoryMap.ConfigParameter.decisionParam1.name(),val);
	}

	public void setDecisionParam2(int val) {
		values.setIntValue(TagMemoryMap.ConfigParameter.decisionParam2.name(),val);
	}

	public void setReadTempPin(int val) {
		values.setIntValue(TagMemoryMap.ConfigParameter.readTempPin.name(),val);
	}

	public void setFinishRecordingPin(int val) {
		values.setIntValue(TagMemoryMap.ConfigParameter.finishRecordingPin.name(),val);
	}

	public void setSamples(short[] temperatures) {
		this.temperatures = temperatures;
	}

	public void setFlags(short[] flags) {
		this.flags = flags;
	}

	public short[] getHumidities() {
		return humidities;
	}

	public void setHumidities(short[] humidities) {
		this.humidities = humidities;
	}

	public short[] getExternalTemperatures() {
		return externalTemperatures;
	}

	public void setExternalTemperatures(short[] externalTemperatures) {
		this.externalTemperatures = externalTemperatures;
	}

	/**
	 * pinsInfo bit 1 (value 2) is the one setReadTempPinEnabled sets, and bit 0 (value 1) is set
	 * by setFinishRecordingPinEnabled. Unlike those setters, these getters don't catch
	 * FieldNotFoundException when pinsInfo is unset.
	 */
	public boolean isPin2Enabled() {
		return (values.getLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name()) & 2) == 2;
	}

	/**
	 * Read-modify-write of pinsInfo keeps the other bits, including the support flag and pin count
	 * that getPinCount reads.
	 */
	public void setReadTempPinEnabled(boolean enable) {
		long l = 0;
		try {
			l = values.getLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name());
		} catch (FieldNotFoundException e) {
			// field not set yet, start from 0
		}
		if (enable)
			l |= 2;
		else
			l &= ~2;
		values.setLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name(), l);
	}

	public boolean isPin1Enabled() {
		return (values.getLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name()) & 1) == 1;
	}

	public void setFinishRecordingPinEnabled(boolean enable) {
		long l = 0;
		try {
			l = values.getLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name());
		} catch (FieldNotFoundException e) {
			// field not set yet, start from 0
		}
		if (enable)
			l |= 1;
		else
			l &= ~1;
		values.setLongValue(TagMemoryMap.ConfigParameter.pinsInfo.name(), l);
	}

	public void setStartDelay(int delay) {
		values.setIntValue(TagMemoryMap.ConfigParameter.startRecordingDelay.name(),delay);
	}

	public CertificateData getLogistics() {
		return logistics;
	}

	public void setLogisticalData(CertificateData logistics) {
		this.logistics = logistics;
	}

	public void setActivationEnergy(int activationEnergy) {
		values.setIntValue(TagMemoryMap.ConfigParameter.activationEnergy.name(),activationEnergy);
	}

    /**
     * Writes data plus one trailing newline as gzipped UTF-8.
     */
    protected byte[] compress(String data) throws TagException {
        try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
                try (GZIPOutputStream zip = new GZIPOutputStream(bytes);
                     OutputStreamWriter writer = new OutputStreamWriter(zip, Charset.forName("UTF-8"));
                     BufferedWriter bufWriter = new BufferedWriter(writer)) {
                    bufWriter.write(data);
                    bufWriter.newLine();
                }
			} finally {
				bytes.close();
			}
            // The bytes are taken only after the inner try has closed the writers, which finishes
            // the gzip stream; reading them earlier would miss the gzip trailer.
            return bytes.toByteArray();
		} catch (IOException ioe) {
			throw new TagException(ioe);
		}
	}

	/**
	 * Rebuilds gzipped UTF-8 text. Both a broken gzip stream and a read failure surface as
	 * CorruptedDataException.
	 */
	protected String decompress(byte[] data) throws CorruptedDataException {
        StringBuffer buffer = new StringBuffer();
		try {
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			try {
                try (GZIPInputStream zip = new GZIPInputStream(bytes);
                     InputStreamReader reader = new InputStreamReader(zip, Charset.forName("UTF-8"));
                     BufferedReader bufReader = new BufferedReader(reader)) {
                    String line;
                    // readLine drops line terminators, and lines are joined with no separator. The
                    // newline compress adds is therefore removed, and any inner line breaks
                    // vanish, so text survives a round trip unchanged only if it has none.
                    while ((line = bufReader.readLine()) != null) {
                        buffer.append(line);
                    }
                }
			} finally  {
				bytes.close();
			}
		} catch (IOException ioe) {
			throw new CorruptedDataException(ioe);
		}
		return buffer.toString();
	}


	//*****************************************************************//
	//******************************************************* CSV Export

    /**
	 * Return human readable statistics as a CSV formated string
	 */
	public StringBuilder buildReport(Context context, boolean localFormat) {
        // Statistics are computed on the first call only, and the MKT and breach lines below need
        // a non-empty temperature series.
        computeStatistics();
		StringBuilder result = new StringBuilder();
		// maxDate starts as the recording start and is reused further down for the end of the
		// total duration.
		Date maxDate = getStartDate();
		long startTime = maxDate.getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");


		NumberFormat myFormat, humidityFormat;

		char delimiter;
		String listDelimiter;
		// The semicolon delimiter pairs with the locale's number format, so a decimal comma in the
		// local format cannot split a field. The English format uses a dot and can keep commas as
		// delimiters.
		if (localFormat) {
			myFormat = NumberFormat.getInstance();
			humidityFormat = NumberFormat.getInstance();
			delimiter = ';';
			listDelimiter = ";;";
		} else {
			myFormat = NumberFormat.getInstance(Locale.ENGLISH);
			humidityFormat = NumberFormat.getInstance(Locale.ENGLISH);
			delimiter = ',';
			listDelimiter = ",";
		}
		myFormat.setMaximumFractionDigits(1);
		humidityFormat.setMaximumFractionDigits(1);

        AppPrefs.TempUnit unit = AppPrefs.getInstance(context).getTempUnit();

        Resources resources = context.getResources();
		result.append(resources.getString(StringResourceIds.full_temperature_report)).append("\n");
		result.append(resources.getString(StringResourceIds.model)).append(delimiter).append("TDL2").append(delimiter);
		result.append("ID").append(delimiter).append(Long.toHexString(BlutagData.getInstance().getBlueTagId()).toUpperCase()).append("\n");
		result.append(resources.getString(StringResourceIds.__productDescription)).append(delimiter).append(logistics.getStringValue(ParameterRegistry.ProductParameter.__productDescription.name())).append(delimiter);
		result.append(resources.getString(StringResourceIds.__shippingBill)).append(delimiter).append(logistics.getStringValue(ParameterRegistry.ProductParameter.__shippingBill.name())).append("\n");
		result.append(resources.getString(StringResourceIds.minTemp)).append(delimiter);
		float minTemp = (float)getMinTemp() / 10.0f;
		if (unit == AppPrefs.TempUnit.F) {
			minTemp = AppPrefs.toFahrenheit(minTemp);
		}
		result.append(myFormat.format(minTemp)).append(delimiter);
		result.append(resources.getString(StringResourceIds.maxTemp)).append(delimiter);
		float maxTemp = (float)getMaxTemp() / 10.0f;
		if (unit == AppPrefs.TempUnit.F) {
			maxTemp = AppPrefs.toFahrenheit(maxTemp);
		}
		result.append(myFormat.format(maxTemp)).append(delimiter).append("\n");
		result.append(resources.getString(StringResourceIds.start_time)).append(delimiter);
		result.append(formatter.format(maxDate));
		result.append(delimiter).append(resources.getString(StringResourceIds.end_time)).append(delimiter);
		if (getRegistrationFinishDate() != null && getRegistrationFinishDate().getTime() != 0) result.append(getRegistrationFinishDate());
		result.append("\n");
		result.append(resources.getString(StringResourceIds.total_duration)).append(delimiter);
		// Measures from the start to the registration finish date, or to the current time when
		// none is stored, in seconds.
		maxDate = (getRegistrationFinishDate() != null && getRegistrationFinishDate().getTime() != 0) ? getRegistrationFinishDate() : new Date();
		int totalTime = (int)((maxDate.getTime() - startTime) / 1000);
		result.append(BinaryUtils.formatDuration(totalTime)).append(delimiter);
		result.append(resources.getString(StringResourceIds.MKT)).append(delimiter);
		// MKT and average are already in degrees from analyzeSeries, while the recorded min and
		// max below are in tenths and are divided by 10.
		float mktTemp = (float)temperatureStats.getMkt();
		if (unit == AppPrefs.TempUnit.F) {
			mktTemp = AppPrefs.toFahrenheit(mktTemp);
		}
		result.append(myFormat.format(mktTemp)).append("\n");
		result.append(resources.getString(StringResourceIds.min_temp_recorded)).append(delimiter);
		float minTempRec = temperatureStats.getMinTemp()/10.0f;
		if (unit == AppPrefs.TempUnit.F) {
			minTempRec = AppPrefs.toFahrenheit(minTempRec);
		}
		result.append(myFormat.format(minTempRec)).append(delimiter);
		result.append(resources.getString(StringResourceIds.max_temp_recorded)).append(delimiter);
		float maxTempRec = temperatureStats.getMaxTemp()/10.0f;
		if (unit == AppPrefs.TempUnit.F) {
			maxTempRec = AppPrefs.toFahrenheit(maxTempRec);
		}
		result.append(myFormat.format(maxTempRec)).append("\n");
		result.append(resources.getString(StringResourceIds.avg_temp_recorded)).append(delimiter);
		float avgTemp = (float)temperatureStats.getAverage();
		if (unit == AppPrefs.TempUnit.F) {
			avgTemp = AppPrefs.toFahrenheit(avgTemp);
		}
		result.append(myFormat.format(avgTemp)).append(delimiter);
		result.append(resources.getString(StringResourceIds.breaches_count)).append(delimiter);
		result.append(temperatureStats.getBreachCount()).append("\n");
		result.append(resources.getString(StringResourceIds.breaches_duration)).append(delimiter);
		result.append(BinaryUtils.formatDuration(temperatureStats.getBreachDuration())).append(delimiter);

		// The queue holds at most the five longest breaches. Sorting with Breach.compareTo orders
		// them by ascending duration, so the last entry is the longest.
		Object[] breaches = temperatureStats.getLongestBreaches().toArray();
		Arrays.sort(breaches);
		result.append(resources.getString(StringResourceIds.longest_breach_duration)).append(delimiter);
		if (breaches.length > 0) {
			result.append(BinaryUtils.formatDuration(((Breach)breaches[breaches.length-1]).duration));
		}
		result.append("\n\n");


		result.append(resources.getString(StringResourceIds.limit_breached)).append(delimiter);
		result.append(resources.getString(StringResourceIds.start_time)).append(delimiter);
		result.append(resources.getString(StringResourceIds.end_time)).append(delimiter);
		result.append(resources.getString(StringResourceIds.duration)).append(delimiter);
		result.append(resources.getString(StringResourceIds.avg_temp)).append(delimiter);
		result.append(resources.getString(StringResourceIds.ext_temp)).append("\n");
		// Breaches are listed from longest to shortest.
		for (int i=breaches.length-1; i>= 0; i--) {
			Breach breach = (Breach)breaches[i];
			if (breach.type == BreachType.MIN) {
				result.append(resources.getString(StringResourceIds.minTemp));
			} else {
				result.append(resources.getString(StringResourceIds.maxTemp));
			}
			result.append(delimiter).append(formatter.format(breach.startTime)).append(delimiter);
			result.append(formatter.format(breach.endTime)).append(delimiter);
			result.append(BinaryUtils.formatDuration(breach.duration)).append(delimiter);
			// averageTemp is already in degrees, while extremeTemp is a raw sample in tenths.
			float t = (float)breach.averageTemp;
			if (unit == AppPrefs.TempUnit.F) t = AppPrefs.toFahrenheit(t);
			result.append(myFormat.format(t)).append(delimiter);
			t = (float)breach.extremeTemp / 10.0f;
			if (unit == AppPrefs.TempUnit.F) t = AppPrefs.toFahrenheit(t);
			result.append(myFormat.format(t)).append("\n");
		}
		result.append("\n");

		// The sample table uses a single chunk, so rows equals temperatures.length and the index
		// chunk * rows + row reduces to row. A non-null humidities array must be at least as long
		// as temperatures.
		short humidities[] = getHumidities();
		for (int chunk=0; chunk < 1; chunk++) {
			result.append(resources.getString(StringResourceIds.time)).append(delimiter).append(resources.getString(StringResourceIds.temperature));
			if (humidities != null) result.append(delimiter).append(resources.getString(StringResourceIds.humidity));
			if (chunk < 0) result.append(listDelimiter);
			else result.append("\n");
		}
		int count = -1;
		int rows = BinaryUtils.ceilDiv(temperatures.length, 1);
		for (int row = 0; row < rows; row ++) {
			for (int chunk=0;  chunk < 1; chunk++) {
				count ++;
				if (count == temperatures.length) {
					result.append("\n");
					return result;
				}
				// Sample time is the start plus index times cycle seconds, in milliseconds. For
				// example, with a 600 s cycle, row 3 falls 1,800,000 ms after the start.
				long currentTime = startTime + ((long)(chunk * rows + row) * 1000 * getMeasurementCycle());
				result.append(formatter.format(new Date(currentTime))).append(delimiter);
				if (chunk * rows + row < temperatures.length) {
					float temp = temperatures[chunk * rows + row] / 10.0f;
					if (unit == AppPrefs.TempUnit.F) temp = AppPrefs.toFahrenheit(temp);
					result.append(myFormat.format(temp));
					if (humidities != null) result.append(delimiter).append(humidityFormat.format(humidities[chunk * rows + row] / 10.0f));
				}
				if (chunk < 0) result.append(listDelimiter);
				else result.append("\n");
			}
		}
		return result;
	}

	/**
	 * Deletes only the folder's direct children. The folder must exist, because listFiles returns
	 * null otherwise.
	 */
	private static void clearDirectory(File folder) {            //delete all files directly inside the folder
		for (File child : folder.listFiles())
				child.delete();
	}

	/**
	 * Save human readable statistics as a CSV formated file
	 * to app private storage.
	 */
	public String exportCsv(Context context) throws TagException {
		// The file uses the local number format with semicolon delimiters.
		String csvRecord = buildReport(context,true).toString();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		// The name is relative to the app's files directory, built from the tag id in hex and the
		// current time to the minute.
		String filename = "shared/csv/TDL2_" + Long.toHexString(BlutagData.getInstance().getBlueTagId()) + "_" + formatter.format(new Date()) + ".csv";
		try {
			final File outFile = new File(context.getFilesDir(),filename);
			FileHelper.prepareFile(outFile);
			// The folder is emptied after prepareFile and before the write, so the new report is
			// the only CSV left in it.
			clearDirectory(new File(context.getFilesDir(),"shared/csv/"));
			final FileOutputStream doc = new FileOutputStream(outFile);
			try {
			doc.write(csvRecord.getBytes(Charset.forName("UTF-8")));
			} finally {
				doc.close();
			}
		} catch (IOException ioe) {
			throw new TagException(ioe);
		}
		// Returns the relative path, not an absolute one.
		return filename;
	}

	/**
	 * Runs the analysis only while temperatureStats is null; after that, later calls return
	 * without recomputing.
	 */
	public void computeStatistics() {
		if (temperatureStats == null) {
			temperatureStats = analyze(temperatures);
			externalStats = analyze(externalTemperatures);
			humidityStats = analyze(humidities);
		}
	}

	/**
	 * Always requests the mean kinetic temperature, so it is computed for humidity and external
	 * series as well.
	 */
	private Statistics analyze(short temperatures[]) {
		return analyzeSeries(temperatures, true);
	}

	/**
	 * Summary of one series. minTemp and maxTemp start at the opposite sentinels, so the first
	 * sample replaces both.
	 */
	public static class Statistics {

		/**
		 * PriorityQueue keeps the shortest breach at its head. Polling once a sixth is added drops
		 * the shortest, leaving the five longest.
		 */
		public void addBreach(Breach breach) {
			longestBreaches.add(breach);
			if (longestBreaches.size() > 5) longestBreaches.poll();
		}

		public int getBreachDuration() {
			return breachDuration;
		}

		public double getAverage() {
			return average;
		}

		public int getMaxTemp() {
			return maxTemp;
		}

		public int getMinTemp() {
			return minTemp;
		}

		public double getMkt() {
			return mkt;
		}

		public int getBreachCount() {
			return breachCount;
		}

		public PriorityQueue<Breach> getLongestBreaches() {
			return longestBreaches;
		}

		private int maxTemp = -10000, minTemp = 10000;
		private double average, mkt;
		private int breachCount = 0;
		private int breachDuration = 0;
		private PriorityQueue<Breach> longestBreaches = new PriorityQueue<Breach>();
	}

	public enum BreachType {MIN, NONE, MAX};

	/**
	 * Breaches are ordered and compared for equality by duration alone, so two different breaches
	 * of the same length are equal.
	 */
	public static class Breach implements Comparable {

		@Override
		public int compareTo(Object another) {
			return compareDuration((Breach)another);
		}

		/**
		 * A previousTemp of 10000 means no sample came before the breach; analyzeSeries seeds
		 * lastTemp with that value. extremeTemp starts at the sentinel opposite the breach
		 * direction, so the first sample replaces it.
		 */
		public Breach(BreachType type, int previousTemp, int startTemp, long startTime, int measurementCycle) {
			this.type = type;
			if (type == BreachType.MAX) {
				extremeTemp = -10000;
			} else
				extremeTemp = 10000;
			this.previousTemp = previousTemp;
			startEpoch = startTime;
			this.cycle = measurementCycle;
			this.startTemp = startTemp;
		}

		/**
		 * Sums raw samples in tenths and tracks the highest value for MAX breaches or the lowest
		 * for MIN ones.
		 */
		public void addSample(short value) {
			sampleCount++;
			sum+=value;
			lastTemp = value;
			if ((type == BreachType.MAX) & (value > extremeTemp)) extremeTemp = value;
			if ((type == BreachType.MIN) & (value < extremeTemp)) extremeTemp = value;
		}

		/**
		 * Turns whole-sample bounds into interpolated limit crossings and fills in the times,
		 * duration and average. analyzeSeries adds the opening sample in the same iteration that
		 * creates the breach, so sampleCount is at least 1 here.
		 */
		public void finish(short nextValue, int minTemp, int maxTemp) {
			int startSeconds = 0, finishSeconds = 0;
			if (previousTemp != 10000) {
				if (type == BreachType.MAX)  {
					// Interpolates where the series crossed the limit between the previous sample
					// and the first breaching sample, in seconds. E.g. previous 70, first 90,
					// max 80 and cycle 600 give |10*600/20| = 300 s before the first sample.
					startSeconds = BinaryUtils.abs(((startTemp - maxTemp) * cycle) / (startTemp - previousTemp));
				} else {
					startSeconds = BinaryUtils.abs(((startTemp - minTemp) * cycle) / (startTemp - previousTemp));
				}
			}
			// The end is interpolated toward the first in-range sample the same way as the start.
			// For example, last 90, next 70, max 80 and cycle 600 give 300 s after the last
			// sample. A nextValue of 10000 means the series ended in breach, so there is no
			// extension.
			if ((nextValue != 10000) && (lastTemp != 10000)) {
				if (type == BreachType.MAX)  {
					finishSeconds = BinaryUtils.abs(((lastTemp - maxTemp) * cycle) / (lastTemp - nextValue));
				} else {
					finishSeconds = BinaryUtils.abs(((lastTemp - minTemp) * cycle) / (lastTemp - nextValue));
				}
			}
			startTime = new Date((startEpoch - startSeconds) * 1000);
			endTime = new Date((startEpoch + finishSeconds + (sampleCount - 1) * cycle) * 1000);
			// Seconds from the interpolated start to the interpolated end. For example, 3 samples
			// with 300 s at each end and a 600 s cycle give 300 + 300 + 1200 = 1800.
			duration = startSeconds + finishSeconds + (sampleCount - 1) * cycle;
			// Converts the mean of tenths into degrees.
			averageTemp = sum / sampleCount / 10;
		}

		/**
		 * The subtraction cannot overflow because durations are non-negative second counts.
		 */
		public int compareDuration(Breach another) {
			return duration - another.duration;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) return false;
			Breach b = (Breach)o;
			return b.duration == this.duration;
		}

		private Date startTime, endTime;
		private int duration;
		private double averageTemp;
		private double extremeTemp;
		private int sampleCount = 0;
		private BreachType type;
		private long startEpoch;
		private int cycle;
		private double sum;
		private int previousTemp;
		/**
		 * The 10000 sentinel marks that no sample has been added yet.
		 */
		private short lastTemp = 10000;
		private int startTemp;
	}


	/* Computes average, extremes, limit breaches and (if logged) the mean kinetic temperature of a series */
	private Statistics analyzeSeries(short temperatures[], boolean logged) {
		// A state machine over the samples: NONE, MIN or MAX. Each in-range to out-of-range step
		// opens a Breach, and each return toward range closes it. A jump straight across both
		// limits closes one breach and opens the opposite one on the same sample.
		Statistics stats = new Statistics();
		double sum = 0.0, expSum = 0.0;
		BreachType breachState = BreachType.NONE;
		Breach currentBreach = null;
		// The sentinel tells Breach there was no earlier sample when the very first value already
		// breaches.
		short lastTemp = 10000;
		int minTemp = getMinTemp();
		int maxTemp = getMaxTemp();
		int measurementCycle = getMeasurementCycle();
		// Activation energy (kJ/mol, 83 where the layout has none) over the gas constant, in
		// tenths of a kelvin like the samples.
		double energy = values.getLongOrDefault(TagMemoryMap.ConfigParameter.activationEnergy.name(), 83) * 10000.0 / 8.314;
		// A null or empty series yields null statistics rather than zeros.
		if (temperatures != null && temperatures.length != 0) {
			for (int i = 0; i < temperatures.length; i++) {
				sum += temperatures[i];
				if (logged) {
					// Adding 2731.5 turns tenths of a degree Celsius into tenths of a kelvin.
					expSum += Math.exp(-energy / (temperatures[i] + 2731.5));
				}
				if (temperatures[i] < stats.minTemp) stats.minTemp = temperatures[i];
				if (temperatures[i] > stats.maxTemp) stats.maxTemp = temperatures[i];
				switch (breachState) {
					case NONE:
						if (temperatures[i] < minTemp) {
							breachState = BreachType.MIN;
						} else {
							if (temperatures[i] > maxTemp) breachState = BreachType.MAX;
						}
						if (breachState != BreachType.NONE) { //New breach started
							stats.breachCount++;
							// The previous sample is passed for the start interpolation. Start is
							// startDate in seconds plus one cycle per sample index, so startDate
							// must be set.
							currentBreach = new Breach(breachState, lastTemp, temperatures[i], startDate.getTime() / 1000 + measurementCycle * i, measurementCycle);
						}
						break;
					case MIN:
						// The first sample back in range is passed to finish for the end
						// interpolation and is not counted in the breach.
						if (temperatures[i] >= minTemp) { //Finish breach
							currentBreach.finish(temperatures[i], minTemp, maxTemp);
							stats.addBreach(currentBreach);
							stats.breachDuration += currentBreach.duration;
							// The closing sample may itself exceed the other limit, in which case
							// it opens the opposite breach, with the last breaching sample as its
							// previous value.
							if (temperatures[i] > maxTemp) {
								breachState = BreachType.MAX;
								stats.breachCount++;
								currentBreach = new Breach(breachState, lastTemp, temperatures[i], startDate.getTime() / 1000 + measurementCycle * i, measurementCycle);
							} else breachState = BreachType.NONE;
						}
						break;
					case MAX:
						if (temperatures[i] <= maxTemp) { //Finish breach
							currentBreach.finish(temperatures[i], minTemp, maxTemp);
							stats.addBreach(currentBreach);
							stats.breachDuration += currentBreach.duration;
							if (temperatures[i] < minTemp) {
								breachState = BreachType.MIN;
								stats.breachCount++;
								currentBreach = new Breach(breachState, lastTemp, temperatures[i], startDate.getTime() / 1000 + measurementCycle * i, measurementCycle);
							} else breachState = BreachType.NONE;
						}
						break;
				}
				// Runs after any state change, so the sample that opens a breach is included in
				// it.
				if (breachState != BreachType.NONE) currentBreach.addSample(temperatures[i]);
				lastTemp = temperatures[i];
			}
			// A breach still open after the last sample is closed with the 10000 sentinel, so its
			// end is not extended past that sample.
			if (breachState != BreachType.NONE) {
				currentBreach.finish((short) 10000, minTemp, maxTemp);
				stats.addBreach(currentBreach);
				stats.breachDuration += currentBreach.duration;
			}
			// Averages raw tenths, then divides by 10 to give degrees. The mean kinetic
			// temperature of a single sample of 250 is 25.0, because inverting one exponential
			// returns the same value.
			stats.average = (sum / 10) / temperatures.length;
			// Inverts the mean of the exponentials, subtracts 2731.5 to return to tenths of a
			// degree Celsius, then divides by 10 for degrees.
			if (logged) stats.mkt = ((-energy / Math.log(expSum / temperatures.length)) - 2731.5) / 10.0;
		} else {
			stats = null;
		}
		return stats;
	}
}
