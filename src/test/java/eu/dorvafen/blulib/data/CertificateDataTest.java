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

    @Test
    public void jsonTextRoundTripKeepsNestedListsAndOrder() {
        CertificateData d = new CertificateData();
        d.put("__senderName", new StringBuilder("ACME"));
        CertificateData pos = new CertificateData();
        pos.put("lat", 46.05);
        pos.putLong("d", 1_700_000_000L);
        DataList list = new DataList();
        list.add(pos);
        d.put("$$pos", list);
        list.add(new CertificateData()); // the list writes through to the document

        CertificateData back = new CertificateData(d.toString());
        assertEquals("ACME", back.getString("__senderName"));
        assertEquals("__senderName", back.keys().next());
        DataList positions = back.getDataList("$$pos");
        assertEquals(2, positions.size());
        assertEquals(46.05, positions.getData(0).getDouble("lat"), 0);
        assertEquals(1_700_000_000L, positions.get(0).getLongValue("d"));
        assertEquals("46.05", positions.optData(0).getValue("lat"));
        try {
            new CertificateData("not json");
            fail("bad text accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
