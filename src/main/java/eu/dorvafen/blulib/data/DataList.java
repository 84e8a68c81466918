/*
 * A thin wrapper over one JSONArray that CertificateData documents read and write. Wrappers share
 * the array, and each item read comes back as a fresh CertificateData over the stored object.
 */
package eu.dorvafen.blulib.data;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ordered list inside a CertificateData (a JSON array), e.g. the positions under "$$pos".
 * Changes write through to the document holding it.
 */
public class DataList {
    final JSONArray json;

    public DataList() {
        json = new JSONArray();
    }

    DataList(JSONArray json) {
        this.json = json;
    }

    public void add(CertificateData data) {
        // Stores the document's own JSON object, so changes made to that document after add still
        // appear in the list.
        json.put(data.json);
    }

    public int size() {
        return json.length();
    }

    /** The document at index, or null when that entry is no document. */
    public CertificateData optData(int index) {
        // optJSONObject gives null both past the end and for an item that is no object.
        JSONObject o = json.optJSONObject(index);
        return o == null ? null : new CertificateData(o);
    }

    /** The document at index; an entry that is no document throws FieldNotFoundException. */
    public CertificateData getData(int index) {
        CertificateData d = optData(index);
        // The index goes where the key would be, e.g. index 2 gives "Field not found: [2]".
        if (d == null) throw new FieldNotFoundException("[" + index + "]");
        return d;
    }

    public CertificateData get(int index) {
        return getData(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
