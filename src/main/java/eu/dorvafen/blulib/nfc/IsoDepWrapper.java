/*
 * Adapts an IsoDep connection to the TagWrapper interface. fromTag gets the technology from a
 * discovered Tag. connect, transceive and close pass straight through to IsoDep, and the getters
 * hand out fixed APDU byte arrays for TagSession to send. The select commands are static and
 * shared by every instance, while the read and update commands are per instance because TagSession
 * writes offset and length into them before each send.
 */
package eu.dorvafen.blulib.nfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import eu.dorvafen.blulib.exceptions.TagException;

import java.io.IOException;

public class IsoDepWrapper implements TagWrapper {

    /**
     * Select-by-name APDU: header bytes CLA, INS A4, P1 04 and P2 00, then a length byte of 7
     * matching the seven name bytes after it, then a trailing Le byte.
     */
    protected static byte[] selectAidCommand={0x00, (byte) 0xA4, 0x04, 0x00,  
        0x07,
        (byte) 0xd2,0x76,     0x00,    0x00, (byte) 0x85, 0x01,   0x01,     0x00};
    /**
     * Select-by-file-identifier form (P1 00, P2 0C, length 2); the last two bytes are the file
     * identifier, and only they differ among the three select commands.
     */
    protected static byte[] selectNdefFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0x00,  (byte) 0x01};
    protected static byte[] selectCcFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0xe1,  (byte) 0x03};
    protected static byte[] selectSystemFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0xe1,  (byte) 0x01};

    /**
     * Static and public; TagSession.sendInterruptCommand sends it for both wrapper types.
     */
    public static byte[] updateRecordCommand={ (byte) 0xA2, (byte) 0xD6, (byte) 0x00,   (byte) 0x1E, (byte) 0x00};

    protected static byte[] lastResponse=null;
	protected IsoDep isoDep;
    /**
     * Bytes 2 and 3 hold the offset and byte 4 the length; the getter returns this array itself,
     * so readFileExtended overwrites those bytes in place before each send.
     */
    protected byte[] readBinaryCommand={0x00, (byte) 0xB0, 0x00,     0x00,    0x00};
    protected byte[] readBinaryExtCommand={(byte) 0xA2, (byte) 0xB0, 0x00,     0x00,    0x00};
    protected byte[] updateBinaryCommand={0x00, (byte) 0xD6, 0x00,     0x00,    0x00};


	private IsoDepWrapper(IsoDep isoDep) {
		this.isoDep = isoDep;
	}

	/**
	 * IsoDep.get returns null for a tag without that technology, and that becomes a TagException
	 * here instead of a wrapper that would fail later.
	 */
	public static IsoDepWrapper fromTag(Tag tag) throws TagException {
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep==null) throw new TagException("Tag does not support IsoDep");
        return new IsoDepWrapper(isoDep);
	}

	@Override
	public void connect() throws IOException {
		Log.i("IsoDepWrapper-connect", "before");
		isoDep.connect();
		Log.i("IsoDepWrapper-connect", "after");
	}

	
	@Override
    public byte[] transceive(byte[] command) throws IOException {
		return isoDep.transceive(command);
	}
	
	@Override
	public void close() throws IOException {
		isoDep.close();
	}

	@Override
    public byte[] getSelectAidCommand() {
		return selectAidCommand;
	}

	@Override
	public byte[] getSelectNdefFileCommand() {
		return selectNdefFileCommand;
	}

	@Override
	public byte[] getSelectSystemFileCommand() {
		return selectSystemFileCommand;
	}

	@Override
	public byte[] getReadBinaryCommand() {
		return readBinaryCommand;
	}

	@Override
	public byte[] getReadBinaryExtCommand() {
		return readBinaryExtCommand;
	}

	@Override
	public byte[] getUpdateBinaryCommand() {
		return updateBinaryCommand;
	}

	@Override
	public int getTimeout() {
		return isoDep.getTimeout();
	}
	@Override
	public void setTimeout(int timeout) {
		isoDep.setTimeout(timeout);
	}

	@Override
	public String getTagId() {
        return isoDep.getTag().getClass().getName()+":"+Integer.toString(System.identityHashCode(isoDep.getTag()));
    }
}
