/*
 * Declares what TagSession needs from a tag connection: open, close, timeouts, raw command
 * exchange, and the APDU arrays for selecting, reading and updating files, which the session fills
 * in place.
 */
package eu.dorvafen.blulib.nfc;

import java.io.IOException;

public interface TagWrapper {
	
	public void connect() throws IOException ;
	public void setTimeout(int timeout);

	byte[] transceive(byte[] command) throws IOException;
	
	public void close() throws IOException ;
	
	public byte[] getSelectAidCommand();
	
    byte[] getSelectNdefFileCommand();

    byte[] getSelectSystemFileCommand();

    byte[] getReadBinaryCommand();

    byte[] getReadBinaryExtCommand();

    byte[] getUpdateBinaryCommand();

    public String getTagId();
    
    public int getTimeout();
}
