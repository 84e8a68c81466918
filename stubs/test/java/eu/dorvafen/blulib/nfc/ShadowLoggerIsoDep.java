// Stand-in for the phone's IsoDep link to the logger tag: a Robolectric shadow of
// android.nfc.tech.IsoDep that passes connect, transceive and close to the SimulatedLogger
// behind the tag. src/test/resources/robolectric.properties registers it for every test.
package eu.dorvafen.blulib.nfc;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class ShadowLoggerIsoDep extends ShadowIsoDep {
    @RealObject
    private IsoDep isoDep;
    private boolean connected;

    private SimulatedLogger logger() throws IOException {
        SimulatedLogger logger = SimulatedLogger.of(isoDep.getTag());
        if (logger == null) throw new IOException("No simulated logger behind this tag");
        return logger;
    }

    @Implementation
    protected void connect() throws IOException {
        // A real IsoDep opens its link through the phone's NFC service; here connect only asks the
        // SimulatedLogger, which throws TagLostException once its tag is marked lost.
        logger().connect();
        connected = true;
    }

    @Implementation
    protected void close() {
        if (!connected) return;
        connected = false;
        SimulatedLogger logger = SimulatedLogger.of(isoDep.getTag());
        if (logger != null) logger.closed();
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!connected) throw new IllegalStateException("Call connect() first!");
        return logger().transceive(data);
    }
}
