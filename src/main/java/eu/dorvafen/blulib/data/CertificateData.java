/*
 * Wraps one org.json JSONObject and offers two kinds of readers: strict ones that turn any
 * JSONException into FieldNotFoundException, and lenient ones built on the opt methods that return
 * a default. put converts each value first, so nested CertificateData and DataList objects are
 * stored as their own JSON objects and later changes to them show up in this document. DataList
 * and ProfileSet build and read their documents through these calls.
 */
package eu.dorvafen.blulib.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Key/value document (header values, recording values, logistics, saved form state, profiles)
 * whose text form is a JSON object. Keys keep their insertion order.
 * Strict getters (getString, getLongValue, getIntValue) throw FieldNotFoundException for a missing
 * key; getValue, getList and getDataList give null, getInt/getLong/getNumber/getDouble give 0.
 */
public class CertificateData {
    /**
     * Backing object; the package constructor and DataList.optData wrap an existing one without
     * copying it, so two wrappers can share one object.
     */
    final JSONObject json;

    public CertificateData() {
        json = new JSONObject();
    }

    /** Parses JSON text; text that is no JSON object throws IllegalArgumentException. */
    public CertificateData(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a JSON document: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps the given object itself, so edits made through this wrapper write through to the
     * document that holds it.
     */
    CertificateData(JSONObject json) {
        this.json = json;
    }

    /** Stores a value: numbers and booleans as they are, a CertificateData or DataList nested, anything else as its text. */
    public void put(String key, Object value) {
        // Nested wrappers are unwrapped to their JSON object, so later changes to that nested
        // document appear here; a null value passes through, which org.json treats as removing the
        // key.
        Object v = value instanceof CertificateData ? ((CertificateData) value).json
                : value instanceof DataList ? ((DataList) value).json
                : value == null || value instanceof Number || value instanceof Boolean ? value : value.toString();
        try {
            json.put(key, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e); // only for NaN or infinite numbers
        }
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void setLongValue(String key, long value) {
        put(key, value);
    }

    /**
     * The int is stored as a number, and getIntValue or getInt read it back.
     */
    public void setIntValue(String key, int value) {
        put(key, value);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public String getString(String key) {
        try {
            // Any JSONException, for a missing key or a value getString refuses, becomes
            // FieldNotFoundException naming the key.
            return json.getString(key);
        } catch (JSONException e) {
            throw new FieldNotFoundException(key);
        }
    }

    /** The value as text, "" when missing (report cells stay blank). */
    public String getStringValue(String key) {
        return json.optString(key, "");
    }

    /** The value as text, or null when missing. */
    public String getValue(String key) {
        Object v = json.opt(key);
        // An explicit JSON null counts as missing; other values give their text, e.g. a stored
        // true gives "true", which ProfileSet.parse relies on.
        return v == null || v == JSONObject.NULL ? null : v.toString();
    }

    public long getLongValue(String key) {
        try {
            // Whatever getLong cannot turn into a long, a missing key included, becomes
            // FieldNotFoundException.
            return json.getLong(key);
        } catch (JSONException e) {
            throw new FieldNotFoundException(key);
        }
    }

    public int getIntValue(String key) {
        // Narrowed by a plain cast, so a stored 4294967297 gives 1 rather than an error.
        return (int) getLongValue(key);
    }

    public long getLong(String key) {
        // 0 when the key is missing or the value is not numeric, which callers cannot tell from a
        // stored 0; has or getLongOrDefault tell them apart.
        return json.optLong(key);
    }

    public long getLongOrDefault(String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public double getNumber(String key) {
        // getNumber and getDouble are the same read, giving 0 for a missing key.
        return json.optDouble(key, 0);
    }

    public double getDouble(String key) {
        return json.optDouble(key, 0);
    }

    /** The list under key, or null when missing or not a list. */
    public DataList getDataList(String key) {
        JSONArray a = json.optJSONArray(key);
        // Wraps the same array, so items added through the DataList land in this document.
        return a == null ? null : new DataList(a);
    }

    public DataList getList(String key) {
        return getDataList(key);
    }

    /** Indented JSON text. */
    public String toString(int indent) {
        try {
            // The indented form declares JSONException; when it is thrown, the compact form is
            // returned instead.
            return json.toString(indent);
        } catch (JSONException e) {
            return json.toString();
        }
    }

    public String format(int indent) {
        return toString(indent);
    }

    /** Compact JSON text, the form stored on the tag and in files. */
    @Override
    public String toString() {
        return json.toString();
    }
}
