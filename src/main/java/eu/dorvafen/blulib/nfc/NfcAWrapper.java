/*
 * Plays the same role as the IsoDep adapter but over an NfcA connection. fromTag fails with
 * TagException when the tag lacks NfcA, the I/O calls go straight to NfcA, and the getters return
 * the APDU arrays that TagSession sends. The commands go out as raw frames through
 * NfcA.transceive, with the same byte values as the IsoDep variant.
 */
package eu.dorvafen.blulib.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.util.Log;

import eu.dorvafen.blulib.exceptions.TagException;

import java.io.IOException;

public class NfcAWrapper implements TagWrapper {

    protected static byte[] selectAidCommand={0x00, (byte) 0xA4, 0x04, 0x00,  
        0x07,
        (byte) 0xd2,0x76,     0x00,    0x00, (byte) 0x85, 0x01,   0x01,     0x00};
    protected static byte[] selectNdefFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0x00,  (byte) 0x01};
    protected static byte[] selectCcFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0xe1,  (byte) 0x03};
    protected static byte[] selectSystemFileCommand={0x00, (byte) 0xA4, 0x00, 0x0c,(byte)   0x02,   
        (byte) 0xe1,  (byte) 0x01};

    public static byte[] updateRecordCommand={ (byte) 0xA2, (byte) 0xD6, (byte) 0x00,   (byte) 0x1E, (byte) 0x00};

    protected static byte[] lastResponse=null;
	protected NfcA nfcA;
    /**
     * Indices 2 to 4 are offset and length placeholders that TagSession fills in place; as
     * instance fields, each wrapper keeps the last values written into them.
     */
    protected byte[] readBinaryCommand={0x00, (byte) 0xB0, 0x00,0x00,0x00};
    protected byte[] readBinaryExtCommand={(byte) 0xA2, (byte) 0xB0, 0x00,0x00,0x00};
    protected byte[] updateBinaryCommand={0x00, (byte) 0xD6, 0x00,0x00,0x00};


	private NfcAWrapper(NfcA nfcA) {
		this.nfcA = nfcA;
	}

	public static NfcAWrapper fromTag(Tag tag) throws TagException {
        NfcA nfcA = NfcA.get(tag);
        if (nfcA==null) throw new TagException("Tag does not support NfcA");
        return new NfcAWrapper(nfcA);
	}

	@Override
	public void connect() throws IOException {
		Log.i("NfcaWrapper-connect", "before");
		nfcA.connect();
		Log.i("NfcaWrapper-connect", "after");
	}

	
	@Override
    public byte[] transceive(byte[] command) throws IOException {
		// Returns the tag's reply unchanged; for these APDUs TagSession expects the last two bytes
		// to be the status word.
		return nfcA.transceive(command);
	}
	
	@Override
	public void close() throws IOException {
		nfcA.close();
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
		return nfcA.getTimeout();
	}
	@Override
	public void setTimeout(int timeout) {
		nfcA.setTimeout(timeout);
	}

	@Override
	public String getTagId() {
        // Builds an id from the Tag's class name and its identity hash, so it tells Tag objects
        // apart within this process rather than reporting the card's own identifier.
        return nfcA.getTag().getClass().getName()+":"+Integer.toString(System.identityHashCode(nfcA.getTag()));
    }
}
