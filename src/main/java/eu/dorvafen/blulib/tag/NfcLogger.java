/*
 * Talks to a temperature logger tag through one shared TagSession, held in reader. It reads stored
 * measurement banks and decodes them into a TemperatureRecording. It also sends command frames
 * that start, resume, set the time on, finish or reset a recording. sendChunked, setDateTime,
 * finishRecording and readData share one exchange: connect, select the NDEF file, write a frame at
 * offset 0 and send the interrupt command. They then drop the connection, wait for the tag to
 * return, reconnect, and read a reply whose first byte must be 0xF0. The payload buffer and
 * progress values that readData fills also live in the session.
 */
package eu.dorvafen.blulib.tag;

import android.nfc.Tag;
import android.util.Log;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.IsoDepWrapper;
import eu.dorvafen.blulib.nfc.NfcAWrapper;
import eu.dorvafen.blulib.nfc.TagSession;
import eu.dorvafen.blulib.nfc.TagWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class NfcLogger {

	public static enum TagType {NfcA, IsoDep}

	/**
	 * Picks the wrapper type in createReader; it starts as IsoDep and is private and static, so it
	 * is shared by every instance.
	 */
	private static TagType tagType = TagType.IsoDep;

	/**
	 * Number of initialChunkSize blocks in one sendChunked frame; it sets both the frame size and
	 * the payload per frame.
	 */
	public int blockCount = 5;

	protected TagSession<? extends TagWrapper> reader;
	
	public static TagWrapper createReader(Tag tag) throws TagException {
		return tagType == TagType.IsoDep 
				? IsoDepWrapper.fromTag(tag) 
						: NfcAWrapper.fromTag(tag);  
	}

	public NfcLogger(TagSession<? extends TagWrapper> reader) {
		super();
		this.reader = reader;
	}

	/**
	 * Decodes one bank, whose address is 256*bank. The frame's first 240 bytes are samples, and
	 * the 4 bytes at offset 240 are the timestamp of the last sample in Unix seconds. The start
	 * date is counted back (count-1) measurement cycles from that timestamp. For example,
	 * timestamp 1000 with 3 samples and a 60 s cycle gives a start of 880.
	 */
	public void readMeasurement(BlutagData blutag, TemperatureRecording tr, short offset, int bank) throws TagException {
		byte[] bytes = new byte[240];
		boolean cumulative = blutag.isCumulative();
		boolean resetByBreach = blutag.isResetByBreach();
		byte[] chunk = reader.readBytesWithRetry((short) (256*bank), TagSession.initialChunkSize);
		Log.i("meas", BinaryUtils.toHexString(chunk, ' '));
		int timestamp = (int) BinaryUtils.bytesToLong(chunk, bytes.length, 4);
		Log.i("lastDate", new Date(timestamp*1000L).toString());
		// Only the sample area is passed to decodeSamples, so the timestamp bytes are not decoded
		// as samples.
		System.arraycopy(chunk, 0, bytes, 0, bytes.length);
		MeasurementSummary ms = BinaryUtils.decodeSamples(bytes, offset, cumulative, resetByBreach);
		tr.setSamples(ms.getSamples());
		tr.setFlags(ms.getFlags());
		int startTimestamp = timestamp - (ms.getCount()-1) * tr.getMeasurementCycle();
		tr.setStartDate(new Date(startTimestamp*1000L));
		tr.setEndDate(new Date(timestamp*1000L));
	}

	/**
	 * Scans banks 5 to 31 and keeps each bank that holds samples taken after the registration
	 * start. The banks are then sorted by timestamp and merged into one summary. Tags at version
	 * 5.4 or later stop at the first stale or empty bank, while older tags skip it and keep
	 * scanning.
	 */
	public void readAllMeasurements(BlutagData blutag, TemperatureRecording tr, short offset) throws TagException {
		byte[] bytes = new byte[240];
		ArrayList<MeasurementEntry> measurementEntries = new ArrayList<MeasurementEntry>(16);
		int registrationDate = (int) (tr.getRegistrationStartDate().getTime() / 1000L);
		int totalMeasurements = 0;
		boolean cumulative = blutag.isCumulative();
		boolean resetByBreach = blutag.isResetByBreach();
		for (int bank = 5; bank < 32; bank++) {
			byte[] chunk = reader.readBytesWithRetry((short) (256*bank), TagSession.initialChunkSize);
			Log.i("meas", BinaryUtils.toHexString(chunk, ' '));
			// On tags older than 5.4, a bank that starts with bytes F0 00 is skipped without
			// reading its timestamp.
			if ((chunk[0] == (byte)0xf0) && (chunk[1] == 0x00) && !blutag.isVersionAtLeast(5, 4)) {
				continue;
			}
			int timestamp = (int) BinaryUtils.bytesToLong(chunk, bytes.length, 4);
			Log.i("lastDate", new Date(timestamp*1000L).toString());
			if (timestamp < registrationDate) {
				if (blutag.isVersionAtLeast(5, 4)) {
					break;
				} else {
					continue;
				}
			}
			System.arraycopy(chunk, 0, bytes, 0, bytes.length);
			MeasurementSummary ms = BinaryUtils.decodeSamples(bytes, offset, cumulative, resetByBreach);
			if (ms.getCount() == 0) {
				if (blutag.isVersionAtLeast(5, 4)) {
					break;
				} else {
					continue;
				}
			}
			totalMeasurements += ms.getCount();
			MeasurementEntry e = new MeasurementEntry(timestamp, ms); 
			measurementEntries.add(e);
		}
		// With no kept banks, tr is left unchanged.
		if (measurementEntries.size() != 0) {
			// Sorting uses MeasurementEntry's timestamp order, so index 0 is the earliest bank and
			// the last index is the latest.
			Collections.sort(measurementEntries);
			int firstTimestamp = measurementEntries.get(0).timestamp; 
			// The start date is the earliest bank's last-sample time minus (count-1) cycles, as in
			// readMeasurement.
			firstTimestamp -= (measurementEntries.get(0).data.getCount()-1) * tr.getMeasurementCycle();
			int lastTimestamp = measurementEntries.get(measurementEntries.size()-1).timestamp;
			tr.setStartDate(new Date(firstTimestamp*1000L));
			tr.setEndDate(new Date(lastTimestamp*1000L));
			MeasurementSummary summary = new MeasurementSummary(measurementEntries, totalMeasurements, cumulative, resetByBreach);
			tr.setSamples(summary.getSamples());
			tr.setFlags(summary.getFlags());
			tr.setRegistrationFinishDate(summary.getRegistrationFinishDate());
		}
	}

	/**
	 * resumeRecording and startNewRecording differ only in the command byte and in which encoding
	 * of tr is sent.
	 */
	public void resumeRecording(TemperatureRecording tr) throws TagException {
		byte[] logisticsInfo = tr.encodeHeader();
		sendChunked((byte)0x70, logisticsInfo);
	}

	public void startNewRecording(TemperatureRecording tr) throws TagException {
		byte[] logisticsInfo = tr.encodeRecords();
		sendChunked((byte)0x00, logisticsInfo);
	}

	public void sendReset() throws TagException {
		reader.writeBytes(0, new byte[] { (byte) 0x80, (byte) 0, (byte) 0});
		reader.sendInterruptCommand();
	}

	/**
	 * Splits logisticsInfo into frames with a 4-byte header: command, frame index, index of the
	 * last frame, and payload length. Each frame gets its own reply, which must start with 0xF0
	 * before the next frame is sent. The tag is closed at the end even on failure. Empty input
	 * gives zero frames, so only closeTag runs.
	 */
	public void sendChunked(byte command, byte[] logisticsInfo) throws TagException {
		try {
			int chunkPayloadSize = TagSession.initialChunkSize*blockCount-4;
			// Example with a 50-byte frame (46-byte payload) and 100 input bytes: 100/46 = 2 and
			// the remainder is 8, so there are 3 frames, and the last is 8+4 = 12 bytes. An exact
			// multiple sets lastChunkSize to a full payload, so the last frame is full size.
			int chunkCount = logisticsInfo.length / chunkPayloadSize;
			int lastChunkSize = logisticsInfo.length % chunkPayloadSize;
			if (lastChunkSize > 0) chunkCount++;
			else lastChunkSize = chunkPayloadSize;
			byte[] chunk = new byte[TagSession.initialChunkSize*blockCount];
			for (int i=0; i<chunkCount; i++) {
				reader.connect();
				reader.selectNdefFile();
				// Every frame but the last is full size. The buffer is reused for full frames and
				// is only reallocated when the last frame is shorter.
				int size = i<chunkCount-1 ? TagSession.initialChunkSize*blockCount : lastChunkSize+4;
				if (size != TagSession.initialChunkSize*blockCount) {
					chunk = new byte[size];
				}
				chunk[0] = command;
				chunk[1] = (byte) i;
				// The header fields are single bytes, so the frame index and count are stored as
				// their low 8 bits.
				chunk[2] = (byte) (chunkCount - 1);
				chunk[3] = (byte) (size-4);
				System.arraycopy(logisticsInfo, chunkPayloadSize*i, chunk, 4, 
						i<chunkCount-1 ? chunkPayloadSize : lastChunkSize);
				Log.i("chunk", BinaryUtils.toHexString(chunk, ','));
				reader.writeBytes(0, chunk);
				Log.i("chunk", "sendInterruptCommand()");
				reader.sendInterruptCommand();
				// reconnect to read the tag's response
				Log.i("timing", "start close");
				reader.closeTagQuietly();
				Log.i("timing", "post close");
				reader.waitForTag();
				Log.i("timing", "post sleep");
				reader.connect();
				reader.selectNdefFile();								
				// Only the first byte of the 3-byte reply is checked.
				byte[] response = reader.readBytesWithRetry((short)0, 3);				
				Log.i("resp", BinaryUtils.toHexString(response, ','));
				if ((response[0] & 0x0FF) != 0x0F0) {
					throw new TagException("Unexpected response: " + Integer.toHexString(response[0] & 0x0FF), response[0] & 0x0FF);
				}
			}
		} finally {
			reader.closeTag();
		}
	}
	
	/**
	 * Sends a 7-byte frame: command byte, two zero bytes, then the time as 4 bytes of Unix
	 * seconds. The method then reads a 7-byte reply whose first byte must be 0xF0.
	 */
	public void setDateTime(Date currentTime) throws TagException {
		try {
			reader.connect();
			reader.selectNdefFile();
			byte[] chunk = new byte[7];
			chunk[0] = (byte) 0x40;
			chunk[1] = (byte) 0;
			chunk[2] = (byte) 0;
			System.arraycopy(BinaryUtils.longToBytes(currentTime.getTime()/1000L, 4), 0, chunk, 3, 4);
			Log.i("command", BinaryUtils.toHexString(chunk, ','));
			reader.writeFile(0, chunk);
			Log.i("setDateTime", "sendInterruptCommand");
			reader.sendInterruptCommand();
			Log.i("setDateTime", "close");
			reader.closeTagQuietly();
			Log.i("setDateTime", "sleep");
			reader.waitForTag();
			Log.i("setDateTime", "connect");
			reader.connect();
			Log.i("setDateTime", "selectNDEFfile");
			reader.selectNdefFile();			
			Log.i("setDateTime", "readResponse");
			byte[] response = reader.readBytesWithRetry((short)0, 7);				
			Log.i("response", BinaryUtils.toHexString(response, ','));
			if ((response[0] & 0x0FF) != 0x0F0) {
				throw new TagException("Unexpected response: " + (response[0] & 0x0FF), response[0] & 0x0FF);
			}
		} finally {
			reader.closeTag();
		}
	}

	/**
	 * Sends the 3-byte command without reading a reply. The finally block closes the tag quietly
	 * and pauses 200 ms even if the write failed. If that pause is interrupted, the thread's
	 * interrupt flag is set again.
	 */
	public void finishInteraction() throws TagException {
		Log.i("timing", "finish interaction");
		try {
			reader.connect();
			reader.selectNdefFile();
			byte[] chunk = new byte[3];
			chunk[0] = (byte) 0x30;
			chunk[1] = (byte) 0;
			chunk[2] = (byte) 0;
			reader.writeFile(0, chunk);
			reader.sendInterruptCommand();
		} finally {
			reader.closeTagQuietly();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * readWithRetry returns null when the progress view was not visible, and then the recording is
	 * left unchanged. The reference value is the referenceTemp field times 10, cut down to a
	 * short. The start date is then reset to the registration start.
	 */
	public void readTemperature(int bank, int pin, BlutagData data) throws TagException {
		byte[] readData = readWithRetry((byte) 0x20, bank, pin, 2);
		if (readData != null) {
			TemperatureRecording record = data.getRecordings().get(bank);
			short ref = (short) ((int) data.data.getNumber(TagMemoryMap.DataField.referenceTemp.name())*10);
			record.parseMeasurements(readData, ref);
			record.setStartDate(record.getRegistrationStartDate());
		}
	}

	/**
	 * delay is sent big-endian in two bytes, so only its low 16 bits count. For example, 300 is
	 * sent as 0x01, 0x2C.
	 */
	public void finishRecording(int delay) throws TagException {
		try {
			reader.waitForTag();
			reader.connect();
			reader.selectNdefFile();
			byte[] chunk = new byte[5];
			chunk[0] = (byte) 0x01;
			chunk[1] = (byte) 0;
			chunk[2] = (byte) 0;
			chunk[3] = (byte) ((delay&0xFF00)>>8);
			chunk[4] = (byte) (delay&0xFF);
			reader.writeFile(0, chunk);
			reader.sendInterruptCommand();
			reader.closeTagQuietly();
			Log.i("finishRecording", "przed slepp");
			reader.waitForTag();
			Log.i("finishRecording", "po slepp");
			reader.connect();			
			reader.selectNdefFile();
			byte[] response = reader.readBytesWithRetry((short)0, 3);				
			if ((response[0] & 0x0FF) != 0x0F0) {
				throw new TagException("Unexpected response: " + Integer.toHexString(response[0] & 0x0FF), response[0] & 0x0FF);
			}
		} finally {
			reader.closeTag();
		}
	}

	/**
	 * Makes at most RETRIES+1 = 4 attempts. The loop runs only while the progress view is visible,
	 * so with it hidden at entry nothing is read and null is returned. A failed attempt makes it
	 * visible again so the loop continues. The sequence number is the session's progress plus one.
	 * The progress dialog is cleared on every exit.
	 */
	protected byte[] readWithRetry(byte command, int bank, int pin, int length) throws TagException {
		final int RETRIES = 3; // no. of additional tries
		try {
			boolean done = false;
			int tries = RETRIES;
			while (done == false && reader.isProgressVisible()) {
				try {
					byte[] bytes;
					reader.setProgressVisible(false); // hide previous dialog
					bytes = readData(command, bank, pin, length, TagSession.getInstance().getProgress()+1);
					done = true;
					return bytes;
				} catch (TagException e) {
					reader.setProgressVisible(true);
					if (tries == 0) {
						throw e;
					} else {
						tries--;
					}
				}
			}
			return null;
		} finally {
			reader.setProgressDialog(null);
		}
	}

	/**
	 * Builds the request frame and runs write/interrupt/reconnect rounds until frame count has
	 * been received. Each round reads up to 32 frames at 256-byte steps. Each reply frame holds
	 * 0xF0, then cnt and count in dataLen bytes each, then data. The data goes to offset
	 * cnt*chunkDataLen in the session payload buffer.
	 */
	protected byte[] readData(final byte command, final int bank, int pin, final int dataLen, final int seq) throws TagException {

		try {
			reader.waitForTag();
			Log.i("tagId:", reader.getTagId());
			reader.connect();
			reader.selectNdefFile();

			int seqLen = 2;
			// The layout is command, 2-byte sequence, bank in dataLen bytes, then the 2-byte PIN;
			// the array size only matches that when dataLen is 2 (1+2*2+2 = 7 bytes).
			byte[] command1Data = new byte[1+2*dataLen+seqLen];
			command1Data[0] = command;

			System.arraycopy(BinaryUtils.longToBytes(seq, seqLen), 0, command1Data, 1, seqLen);
			System.arraycopy(BinaryUtils.longToBytes(bank, dataLen), 0, command1Data, 1+seqLen, dataLen);
			System.arraycopy(BinaryUtils.longToBytes(pin, 2), 0, command1Data, 1+seqLen+dataLen, 2);

			int oldTimeout = reader.getTimeout();
			int cnt = 1, count = 0;
			do {
				Log.i("timing", "start");
				reader.writeFile(0, command1Data);
				Log.i("timing", "post write command");
				reader.sendInterruptCommand();
				Log.i("timing", "post sendInterruptCommand");
				// The timeout is set to 1 only while the tag is closed, and the saved value is
				// restored right after reconnecting.
				reader.setTimeout(1);
				Log.i("timing", "setTimeout");
				reader.closeTagQuietly();
				Log.i("timing", "post close");
				Log.i("command", BinaryUtils.toHexString(command1Data, ','));
				reader.waitForTag();
				Log.i("timing", "post wait");
				reader.connect();
				reader.setTimeout(oldTimeout);
				Log.i("timing", "post connect");

				reader.selectNdefFile();

				Log.i("timing", "post selectNDEFfile");
				for (int j=0; j < 8*4; j++) {
					byte[] response = reader.readBytesWithRetry((short)(j*256), TagSession.initialChunkSize);
					reader.setProgressVisible(true);
					Log.i("timing", "post read data");

					Log.i("chunk", BinaryUtils.toHexString(response, ' '));
					if ((response[0] & 0x0FF) != 0x0F0) {
						Log.w("Unexpected response: ", Integer.toHexString(response[0] & 0x0FF));
						throw new TagException("Unexpected response: " + (response[0] & 0x0FF), response[0] & 0x0FF);
					}

					// Parse response
					int p = 1;
					// Number of the current data chunk
					cnt = (int) BinaryUtils.bytesToLong(response, p, dataLen);
					p += dataLen;
					// Total number of data chunks
					count = (int) BinaryUtils.bytesToLong(response, p, dataLen);
					p += dataLen;

					// With dataLen 2, p is 5, so each frame carries initialChunkSize-5 data bytes.
					int chunkDataLen = TagSession.initialChunkSize-p;
					// Rejects negative or out-of-order numbers, and any total size that would not
					// fit in an int, before the buffer is sized from count.
					if (count < 0 || cnt < 0 || cnt > count
							|| (long) chunkDataLen * ((long) count + 1) > Integer.MAX_VALUE) {
						throw new TagException("Invalid chunk number: " + cnt + "/" + count);
					}

					reader.setProgress(cnt);
					reader.setMaxProgress(count);
					reader.updateProgress();

					// The buffer is sized once as (count+1) frames of data. A buffer already in
					// the session is reused, so the bound check below guards writes into it.
					if (reader.getPayload() == null) {
						byte[] data = new byte[(TagSession.initialChunkSize-p)*(count+1)];
						reader.setPayload(data);
					}

					if ((long) (cnt + 1) * chunkDataLen > reader.getPayload().length) {
						throw new TagException("Invalid chunk number: " + cnt + "/" + count);
					}

					System.arraycopy(response, p, reader.getPayload(), cnt*(TagSession.initialChunkSize-p), TagSession.initialChunkSize-p);
					if (cnt >= count) break;
				} 

				// If 32 frames did not reach the end, the next request carries sequence cnt+1, so
				// the tag goes on from the following frame.
				System.arraycopy(BinaryUtils.longToBytes(cnt+1, dataLen), 0, command1Data, 1, dataLen);
				Log.i("timing", "post processing");
			} while (cnt < count);
		} finally {
			// Errors from closing are ignored, so an earlier exception or the return value is not
			// replaced.
			try {
				reader.closeTag();
			} catch (Exception e) {}
		}

		return reader.getPayload();
	}

	/**
	 * Waits for the tag and finishes the interaction.
	 * @throws TagException 
	 */
	public void endSession() throws TagException {
		reader.waitForTag();
		finishInteraction();		
	}

	/**
	 * Finishes the interaction, then checks that the NDEF file starts with the known tag key.
	 * @throws TagException 
	 */
	public void recoverAar() throws TagException {
		reader.waitForTag();
		finishInteraction();
		reader.waitForTag();
		reader.connect();
		reader.selectNdefFile();
		// Reads as many bytes as knownTagKey1 has, which is enough for isKnownTag to check.
		byte[] chunk = reader.readBytesWithRetry((short)0, TagSession.knownTagKey1.length);
		if (!TagSession.isKnownTag(chunk)) {
			throw new TagException("Recovery of AAR failed");
		}
	}

	/**
	 * Sends a reset command when the layout registry asks for it.
	 * @throws TagException 
	 */
	public void recoverIfNeeded() throws TagException {
		if (LayoutRegistry.isResetRequired()) {
			sendReset();
		}
	}
	
	/**
	 * Writes the logistics encoding at the caller's address with no reply check.
	 */
	public void writeData(TemperatureRecording record, int startAddress) throws TagException {
		byte[] chunk = record.encodeLogistics();
		this.reader.writeBytes(startAddress, chunk);
	}

	/**
	 * Pairs a bank's last-sample timestamp with its decoded summary. Ordering and equals both use
	 * the timestamp alone, so sorting gives ascending time.
	 */
	static class MeasurementEntry implements Comparable {
		int timestamp;
		MeasurementSummary data;
		@Override
		public int compareTo(Object obj) {
			return compareTimestamp((MeasurementEntry) obj);
		}
		
		public MeasurementEntry(int timestamp, MeasurementSummary data) {
			super();
			this.timestamp = timestamp;
			this.data = data;
		}
		
		public int compareTimestamp(MeasurementEntry e) {
			return timestamp - e.timestamp;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || getClass() != obj.getClass()) return false;
			return ((MeasurementEntry) obj).timestamp == timestamp;
		}
		
	}
}
