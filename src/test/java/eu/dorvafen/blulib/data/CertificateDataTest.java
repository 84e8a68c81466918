/*
 * Pins how CertificateData treats an absent key: only getString and getLongValue throw, while the
 * other getters give null, zero, the given default or an empty string.
 */
package eu.dorvafen.blulib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificateDataTest {

    @Test
    public void missingKeysThrowOnlyFromStrictGetters() {
        CertificateData d = new CertificateData();
        // FieldNotFoundException must be unchecked to pass out of Runnable.run and be caught here;
        // a lambda that returns normally hits fail().
        for (Runnable strict : new Runnable[]{() -> d.getString("x"), () -> d.getLongValue("x")}) {
            try {
                strict.run();
                fail("missing key accepted");
            } catch (FieldNotFoundException expected) {
            }
        }
        assertNull(d.getValue("x"));
        assertNull(d.getList("x"));
        assertNull(d.getDataList("x"));
        assertEquals(0, d.getLong("x"));
        assertEquals(-1, d.getLongOrDefault("x", -1));
        assertEquals("", d.getStringValue("x"));
    }
}
