/*
 * Drives the TagSession singleton against a SimulatedLogger whose largest accepted read is lowered
 * between reads. readBytesWithRetry must return the same 300 bytes while some smaller chunk size
 * still succeeds, and throw CommandStatusException once none does.
 */
package eu.dorvafen.blulib.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.dorvafen.blulib.exceptions.CommandStatusException;

@RunWith(RobolectricTestRunner.class)
public class TagSessionTest {

    /** A read answered with a bad status word is repeated whole in smaller chunks, down to the smallest chunk. */
    @Test
    public void badStatusRetriesWithSmallerChunks() throws Exception {
        SimulatedLogger logger = new SimulatedLogger(7, 3, 4);
        TagSession session = TagSession.getInstance();
        // The session is a shared singleton, so it is reset before a tag is offered, and then the
        // tag is connected and the NDEF file selected before any read.
        session.reset();
        session.offerTag(logger.newTag());
        session.waitForTag();
        session.connect();
        session.selectNdefFile();
        // The read with no size limit gives the reference bytes that the chunked read at a 200
        // limit must reproduce.
        byte[] whole = session.readBytesWithRetry((short) 0, 300);
        logger.maxRead(200);
        assertArrayEquals(whole, session.readBytesWithRetry((short) 0, 300));
        logger.maxRead(100);
        try {
            session.readBytesWithRetry((short) 0, 300);
            fail("read below the smallest chunk succeeded");
        } catch (CommandStatusException expected) {
        } finally {
            // Closing in finally releases the tag from the shared session even when an assertion
            // fails.
            session.closeTag();
        }
    }
}
