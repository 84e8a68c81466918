/*
 * Drives tag exchanges through one shared session object. offerTag queues a wrapper for each
 * discovered tag, and waitForTag takes one off the queue and makes it current. connect then
 * selects the application with retries, and the read and write methods work on whichever file the
 * last select chose, splitting data into chunks and shrinking the chunk size on failure. Every
 * response passes checkStatusWord. Progress, maximum, payload and the progress dialog are plain
 * session state that reset clears unless a session is marked in progress.
 */
package eu.dorvafen.blulib.nfc;

import android.app.ProgressDialog;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.util.Log;

import eu.dorvafen.blulib.BinaryUtils;
import eu.dorvafen.blulib.exceptions.BlutagLostException;
import eu.dorvafen.blulib.exceptions.CommandStatusException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.exceptions.TagTimeoutException;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.NfcLogger;
import eu.dorvafen.blulib.tag.TemperatureRecording;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Session object for one Blutag. Keeps track of the state (progress) of the Blutag.
 * 
 *
 */
public class TagSession<T extends TagWrapper>{
	private static final String TAG = TagSession.class.getName();
    public static short initialChunkSize = 0xf6; // 246 bytes
    public static short initialWriteChunkSize = 0xc8; // 200 bytes
    public static short minChunkSize = 0x80; // 128 bytes

    /**
     * Reference values for isKnownTag; the trailing zero bytes belong to each value, so a
     * candidate must match them as well.
     */
    public static byte[] knownTagKey1 = {0x00, 0x29, (byte) 0xD4, 0x0F, 0x17, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x65, 0x75, 0x2E, 0x62, 0x6C, 0x75, 0x6C, 0x6F, 0x67, 0x2E, 0x62, 0x6C, 0x75, 0x74, 0x61, 0x67, 0x63, 0x6F, 0x6E, 0x74, 0x72, 0x6F, 0x6c};
    public static byte[] knownTagKey2 = {0x00, 0x28, (byte) 0xD4, 0x0F, 0x16, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x74, 0x68, 0x65, 0x72, 0x6D, 0x6F, 0x2E, 0x73, 0x63, 0x61, 0x6E, 0x2E, 0x74, 0x68, 0x65, 0x72, 0x6D, 0x6F, 0x73, 0x63, 0x61, 0x6E, 0x00};
    public static byte[] knownTagKey3 = {0x00, 0x23, (byte) 0xD4, 0x0F, 0x11, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x63, 0x6F, 0x6D, 0x2E, 0x61, 0x78, 0x79, 0x6C, 0x6F, 0x67, 0x2E, 0x74, 0x73, 0x6D, 0x61, 0x72, 0x74, 0x00, 0x00, 0x00, 0x00,0x00,0x00};
    public static byte[] knownTagKey4 = {0x00, 0x22, (byte) 0xD4, 0x0F, 0x10, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x70, 0x74, 0x2E, 0x76, 0x69, 0x67, 0x69, 0x65, 0x2E, 0x76, 0x69, 0x67, 0x69, 0x65, 0x67, 0x6F, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    public static byte[] knownTagKey5 = {0x00, 0x25, (byte) 0xD4, 0x0F, 0x13, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x66, 0x72, 0x2E, 0x68, 0x75, 0x62, 0x6F, 0x6E, 0x65, 0x2E, 0x74, 0x72, 0x61, 0x63, 0x65, 0x63, 0x6F, 0x6C, 0x64, 0x00, 0x00, 0x00, 0x00};
    public static byte[] knownTagKey6 = {0x00, 0x28, (byte) 0xD4, 0x0F, 0x16, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x69, 0x74, 0x2E, 0x6a, 0x75, 0x73, 0x74, 0x69, 0x74, 0x61, 0x6c, 0x79, 0x2E, 0x6a, 0x75, 0x73, 0x74, 0x74, 0x72, 0x61, 0x63, 0x6b, 0x00};
    public static byte[] knownTagKey7 = {0x00, 0x22, (byte) 0xD4, 0x0F, 0x10, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x62, 0x72, 0x2E, 0x63, 0x6F, 0x6D, 0x2E, 0x70, 0x61, 0x63, 0x6b, 0x69, 0x64, 0x74, 0x61, 0x67, 0x74, 0x74, 0x72, 0x61, 0x63, 0x6b, 0x00};
    public static byte[] knownTagKey8 = {0x00, 0x27, (byte) 0xD4, 0x0F, 0x15, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x63, 0x6F, 0x6D, 0x2E, 0x74, 0x68, 0x65, 0x72, 0x6D, 0x6F, 0x6C, 0x61, 0x62, 0x6F, 0x2E, 0x74, 0x61, 0x67, 0x63, 0x74, 0x6C, 0x00, 0x00};
    public static byte[] knownTagKey9 = {0x00, 0x25, (byte) 0xD4, 0x0F, 0x13, 0x61, 0x6E, 0x64, 0x72, 0x6F, 0x69, 0x64, 0x2E, 0x63, 0x6F, 0x6D, 0x3A, 0x70, 0x6B, 0x67, 0x70, 0x6C, 0x2E, 0x75, 0x6C, 0x6D, 0x6F, 0x6E, 0x69, 0x74, 0x6F, 0x72, 0x2E, 0x74, 0x61, 0x67, 0x63, 0x74, 0x6C, 0x00, 0x00, 0x00, 0x00};
    public static ArrayList<byte[]> knownTagKeys = new ArrayList<byte[]>(10) {{
        add(knownTagKey5);
        add(knownTagKey1);
        add(knownTagKey2);
        add(knownTagKey3);
        add(knownTagKey4);
        add(knownTagKey6);
        add(knownTagKey7);
        add(knownTagKey8);
        add(knownTagKey9);
    }};

	/**
	 * Matches only on identical length and content; a null argument matches nothing, since no
	 * entry is null.
	 */
	public static boolean isKnownTag(byte [] otherKey) {
		for (byte [] key :knownTagKeys) {
			if (Arrays.equals(otherKey, key)) {
				return true;
			}
		}
		return false;
	}
	protected T tagWrapper;

    /**
     * Holds at most three pending wrappers between offerTag and the blocking waitForTag.
     */
    private LinkedBlockingQueue<T> tagQueue=new LinkedBlockingQueue<T>(3);
    /**
     * -1 means no progress yet; updateProgress adds one, so -1 shows as 0 on the dialog.
     */
    private int progress=-1;

	private int maxProgress=-1;

	private byte[] payload;
	private boolean progressVisible=true;

	private static TagSession instance;

	private boolean inSession=false;

	private ProgressDialog progressDialog=null;


	@SuppressWarnings("unchecked")
	public static TagSession getInstance() {
		if (instance==null) {
			instance=new TagSession();
		}
		return instance;
	}
	
	/**
	 * 
	 * @throws TagException 
	 */
	public void connect() throws TagException {
		if (tagWrapper==null) {
			throw new TagException("tagHandler is null");
		}
		// Sets a 100 ms timeout on the current wrapper before any attempt, so waitForTag must
		// already have set tagWrapper.
		tagWrapper.setTimeout(100);
    	// Makes up to ten attempts; an attempt succeeds only when connect and the application
    	// select both go through and the reply ends in 90 00.
    	for (int retry=1;retry<=10;retry++) {
   			try {
   		    	Log.i("connect","connect to tagHandler");
   				tagWrapper.connect();
   		    	Log.i("connect","SelectNfcT4Application");
   				byte[] testResponse=tagWrapper.transceive(tagWrapper.getSelectAidCommand());
   		    	Log.i("connect","testResponse");
   				checkStatusWord("SelectNfcT4App",testResponse);
   				return; // success
   			} catch (IOException e) {
   				Log.i("IOException",">"+e.getMessage()+"<");
   				// A dead NFC service fails at once with no retry; other I/O errors retry until the
   				// tenth attempt, where a lost tag becomes BlutagLostException.
   				if ("NFC service died".equals(e.getMessage())) throw new TagException(e); 
   				else if (retry==10)
   					{
   					if (e instanceof TagLostException) throw new BlutagLostException();
   					throw new TagException(e);
   					}
   				Log.i("connect", "retry to reconnect to Blutag, waiting: "+Integer.toString(retry*20));
   				// increase the delay with each retry
   				try {
   					// The wait grows linearly: 20 ms after the first failure, 40 after the second,
   					// up to 180 ms after the ninth.
   					Thread.sleep(retry*20);}
   				catch (InterruptedException e1) {}
   				// weiter
   			} catch (IllegalStateException e) {
   				// dann vermutlich Tag schließen
   				if (e.getMessage().equals("Close other technology first!")) {
   					Log.w("reconnect",  e.getMessage());
   					try {
						tagWrapper.close();
					} catch (IOException e1) {
						Log.w("reconnect",  e1.getMessage());
						throw new TagException(e1);
					}
   					// und neu versuchen
   					// weiter
   				}
   				else return;
   			}
    	}
    }
    /**
     * closes and logs exceptions.
     */
    public void closeTag() {
    	try {
    		if (tagWrapper!=null) tagWrapper.close();
		} catch (IOException e) {
    		Log.w(TAG,e);
		}}
    
    /**
     * closes and neither throws nor excepts anything
     */
    public void closeTagQuietly() {
    	try {
    		if (tagWrapper!=null) tagWrapper.close();
		} catch (IOException e) {
    		Log.w(TAG,e);
		}}
 
    /**
     * Sends a raw command and checks only its status word, discarding any data; the command's hex
     * form labels a status failure.
     */
    public void transceive(byte[] command) throws TagException {
	    try {
			byte[] response = tagWrapper.transceive(command);
			checkStatusWord(BinaryUtils.toHexString(command, ' '),response);
		} catch (TagLostException e) {
			throw new BlutagLostException();
		} catch (IOException e) {
			throw new TagException(e);
		} 
	   
    }

	/**
	 * Sends the wrapper's NDEF-file select command (file 0001).
	 */
	public void selectNdefFile() throws TagException  {
	    try {
			byte[] response=tagWrapper.transceive(tagWrapper.getSelectNdefFileCommand());
			checkStatusWord("SelectNDEFfile", response);
		} catch (TagLostException e) {
			throw new BlutagLostException();
		} catch (IOException e) {
			throw new TagException(e);
		} 
	}

	/**
	 * Sends the wrapper's system-file select command (file E101).
	 */
	public void selectSystemFile() throws TagException  {
	    try {
			byte[] response=tagWrapper.transceive(tagWrapper.getSelectSystemFileCommand());
			checkStatusWord("SelectSystemfile", response);
		} catch (TagLostException e) {
			throw new BlutagLostException();
		} catch (IOException e) {
			throw new TagException(e);
		} 
	}


	
	/**
	 * reads a 5 Byte value at offset 10 of the system file.
	 */
	public long readLongValue() throws TagException  {
		// Makes the system file the current file first, so later reads that skip a new select also
		// reach it. It uses the short read command, and bytesToLong reads the five bytes from
		// index 0.
		selectSystemFile();
		return BinaryUtils.bytesToLong(readFileExtended(0x0a, 5, false), 0, 5);
	}
	
	public byte[] readBytesWithRetry(short offset, int size) throws TagException {
		// Starts with 246-byte chunks. Each status failure waits 200 ms, lowers the size by 20 and
		// restarts the whole read from the first chunk: 246, 226, 206, 186, 166, 146, and then 126
		// falls below the minimum of 128 and the last error is rethrown. Other TagExceptions are
		// not retried.
		short chunkSize=initialChunkSize;
		byte bytes[] = null;
		boolean retry = true;
		while (retry) {
			try { 
				bytes = readBytesChunked(offset, size, chunkSize);
				retry=false;
				Log.w("readBytes","after successfull read, chunkSize:"+Integer.toString(chunkSize));
			} catch (CommandStatusException e) {
				try {
					Thread.sleep(200);} 
				catch (InterruptedException e1) {}
				chunkSize-=20;
				if (chunkSize>=minChunkSize) {
					// allow several retries, but only within allowed range
					retry=true;
				} else {
					throw e;
				}
			}
		}
		return bytes;
	}

	public byte[] readBytesChunked(short offset, int size, int chunkSize) throws TagException 	{
		byte bytes[]=new byte[size];
	   	// With size 500 and chunks of 246, this reads 246 bytes at offset, 246 at offset+246 and
	   	// the remaining 8 at offset+492.
	   	for (int i=0;i<size;i+=chunkSize) {
	   	  int actualSize=chunkSize;
	      //wenn nötig kleineren Block
		  if (size-i<chunkSize) actualSize=size-i;
		  // jetzt einen Block des Records lesen
		  byte[] data = readFile(offset+i, actualSize);
		  System.arraycopy(data, 0, bytes, i, actualSize);
	   	} // end for each requested packet
	   	return bytes;
	}


	public void writeBytes(int offset, byte[] bytes) throws TagException {
		writeBytesChunked(offset, bytes, bytes.length);
	}
			

	public void writeBytesChunked(int offset, byte[] bytes, int size) throws TagException {
		// Starts with 200-byte chunks. On any TagException it waits 200 ms, subtracts 10 and
		// rewrites everything from the start: eight attempts from 200 down to 130, after which 120
		// falls below 128 and the error is rethrown. Chunks already written are written again on
		// each retry.
		short chunkSize=initialWriteChunkSize;
		boolean retry = true;
		while (retry) {
			try { 
				writeChunk(offset, bytes, size, chunkSize);
				retry=false;
				Log.w("writeBytes","after successfull write, chunkSize:"+Integer.toString(chunkSize));
			} catch (TagException e) {
				try {
					Thread.sleep(200);} 
				catch (InterruptedException e1) {}
				chunkSize-=10;
				if (chunkSize>=minChunkSize) {
					// allow several retries
					retry=true;
				} else {
					throw e;
				}
			}
		}
	}
	
	public void writeChunk(int offset, byte[] bytes, int size, int chunkSize) throws TagException {
	   	for (int i=0;i<size;i+=chunkSize) {
	   	  int actualSize=chunkSize;
	      //wenn nötig kleineren Block
		  if (size-i<chunkSize) actualSize=size-i;
		  // jetzt einen Block schreiben
		  Log.i("writeBytes","before write, size:"+Integer.toString(actualSize));
		  // copyOfRange takes bytes i up to i+actualSize, the same span the file offset moves
		  // over, so the last chunk is shorter when size is not a multiple of chunkSize.
		  writeFile(offset+i, Arrays.copyOfRange(bytes, i, actualSize+i));
		  Log.i("writeBytes","after write");
	   	} // end for each requested packet
	}
	/**
	 * reads from the currently selected file.
	 */
	public byte [] readFile(int offset, int expectedLength) throws TagException{ 
		return readFileExtended(offset, expectedLength, true);
	} 

	public byte [] readFileExtended(int offset, int expectedLength, boolean extendedLength) throws TagException{ 
		byte[] response;
		try {
			byte [] command;
			// extendedLength picks the wrapper's extended read command instead of the plain one;
			// both are filled the same way.
			if (extendedLength) {
				command = tagWrapper.getReadBinaryExtCommand();
			} else {
				command = tagWrapper.getReadBinaryCommand();
			}
			// The offset splits big-endian into bytes 2 and 3, so 0x0123 gives 0x01 and 0x23; only
			// the low byte of expectedLength fits into byte 4.
			command[2]=(byte)((offset>>8) & 0xff);
			command[3]=(byte)(offset & 0xff);
			command[4]=(byte)expectedLength; // Laenge


			boolean retry = true;
			// Only IOExceptions whose message is exactly "Transceive failed" are retried. Because
			// nTries drops after each failed attempt and is checked at the next failure, up to
			// four sends happen before that error is rethrown. Any other IOException is rethrown
			// at once.
			int nTries=3;
			response = null;
			while (retry) {

				try {
					response = tagWrapper.transceive(command);
					retry=false;
				} catch (IOException e)  {
					// retry a failed transceive
					retry = true;
					if ((nTries <= 0) | ! "Transceive failed".equals(e.getMessage()))
					{
						throw e;
					}
					Log.e("readBytesChunk","retry >"+e.getMessage()+"<");
					// fall through, try again
				}
				nTries -= 1;

			}
			checkStatusWord("ExtendedReadFile:"+extendedLength,response);
			// The reply must hold exactly the requested data plus two status bytes; a short read
			// is an error, not a partial result.
			if (response.length-2!=expectedLength) throw new TagException("NFC problem, requested: "+Integer.toString(expectedLength)+" bytes, read: "+Integer.toString(response.length-2)+" bytes");
			// ich muß mir die 2 Status Bytes noch rausnehmen
			byte[] ownResponse = new byte[expectedLength];
			System.arraycopy(response, 0, ownResponse, 0, expectedLength);
			return ownResponse;
		} catch (TagLostException e) {
			throw new BlutagLostException();
		} catch (IOException e) {
			throw new TagException(e);
		} 
	} 

	public void writeFile(int offset, byte[] bytes) throws TagException {
		try {
			// Builds the update as the five header bytes followed by the data. The length byte
			// takes bytes.length, so a chunk must stay below 256 bytes, which the 200-byte write
			// chunks do.
			byte [] command= tagWrapper.getUpdateBinaryCommand();
			command[2]=(byte)((offset>>8) & 0xff);
			command[3]=(byte)(offset & 0xff);
			command[4]=(byte)bytes.length;
			byte[] updateCommand=new byte[command.length+bytes.length];
			System.arraycopy(command, 0, updateCommand, 0, command.length);
			System.arraycopy(bytes, 0, updateCommand, command.length, bytes.length);
			byte[] response=tagWrapper.transceive(updateCommand);
			checkStatusWord("writeFile",response);
		} catch (TagLostException e) {
			throw new BlutagLostException();
		} catch (IOException e) {
			throw new TagException(e);
		} 
	}


	/**
	 * Needs at least two response bytes and accepts only a trailing 90 00; a reply ending in 6A
	 * 82, for instance, throws CommandStatusException carrying 0x6A and 0x82.
	 */
	protected static void checkStatusWord(String action,
			byte[] response) throws CommandStatusException {
		if (response[response.length-2]!=(byte)0x90 || response[response.length-1]!=0)  {
			throw new CommandStatusException(action, response[response.length-2], response[response.length-1]);
		}
		
	}

	
	
	
	public void sendInterruptCommand() throws TagException {
		// select system file
		selectSystemFile();
		// and send the update record command
		transceive(IsoDepWrapper.updateRecordCommand);
	}

	public void setPayload(byte[] bytes) {
		payload=bytes;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Always empties the tag queue and makes progress visible again. Progress, maximum and payload
	 * are cleared only when no session is marked in progress, so a running session keeps them.
	 */
	public void reset() {
		clearTagQueue();
		setProgressVisible(true);
		if (!isInSession()) {
			setProgress(-1);
			setMaxProgress(-1);
			payload=null;
		}
	}

	public boolean isProgressVisible() {
		return progressVisible ;
	}

	public void setProgressVisible(boolean progressVisible) {
		this.progressVisible = progressVisible;
	}

	public void setInSession(boolean inSession) {
		this.inSession=inSession;
	}

	public boolean isInSession() {
		return inSession;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog=progressDialog;
	}

	public int getTimeout() {
		return tagWrapper.getTimeout();
	}
	public void setTimeout(int timeout) {
		tagWrapper.setTimeout(timeout);
	}

	public String getTagId() {
		return tagWrapper.getTagId();
	}

	@SuppressWarnings("unchecked")
	public void offerTag(Tag tag) {
        // If building the wrapper fails or the call is interrupted, only a stack trace is printed
        // and the tag is not queued.
        try {
            // Offered without waiting: called on the main thread, so a full queue (a read waiting
            // on the user) drops the tag instead of blocking the screen.
            ((LinkedBlockingQueue) tagQueue).offer(NfcLogger.createReader(tag), 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (TagException e) {
            e.printStackTrace();
        }
    }

    /**
     * sync with offerTag
     * @return the queued tag wrapper, or null if interrupted
     * @throws TagTimeoutException if no tag arrives within 20 seconds
     */
    public T waitForTag() throws TagTimeoutException {
        try {
        	Log.i("getTechTagWrapper", "wait for new intent");
        	// The wrapper taken here replaces the current one; on timeout tagWrapper is left null,
        	// so connect then throws until another tag is taken.
        	tagWrapper = tagQueue.poll(20, TimeUnit.SECONDS);
			if (tagWrapper == null) throw new TagTimeoutException();
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return tagWrapper;
    }


    public void clearTagQueue() {
        tagQueue.clear();
    }

	public int getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
public void updateProgress() {
	if (progressDialog!=null) {
		// Both values shift by one so that the -1 "none" state maps to 0; progress 4 of maximum 9
		// shows as 5 of 10.
		progressDialog.setMax(maxProgress+1);
		progressDialog.setProgress(progress+1);
	}
}

public void setupInitialProgress() {
	if (progressDialog!=null) {
		// Inside a session the saved progress is restored; otherwise the maximum is estimated from
		// the first recording, and an unfinished recording counts up to now.
		if (isInSession()) {
			progressDialog.setMax(maxProgress+1);
			progressDialog.setProgress(progress+1);
		} else {
			Log.i("progressbar", "setupInitialProgressBar");
			TemperatureRecording recording=BlutagData.getInstance().getRecordings().get(0);
			Date start=recording.getRegistrationStartDate();
			Date stop=recording.getRegistrationFinishDate();
			if (stop==null) stop=new Date();
			// estimated number of blocks from the recording duration and the measurement cycle
			int size=(int)((stop.getTime()-start.getTime())/1000/recording.getMeasurementCycle()/192) + 1;
			progressDialog.setMax(size);
			progressDialog.setProgress(0);
		}}
}
}
