/*
 * Wraps the default SharedPreferences in a singleton that is created on first use, and reads typed
 * values whose keys are the names of PrefKey constants. getInstance binds prefs on its first call.
 * Later calls ignore their Context and return the same object, so getInstance must run before any
 * getter. Numeric getters parse stored strings, while the boolean and string getters read the
 * stored type directly. The static helpers convert Celsius to Fahrenheit for display when the
 * stored unit is "F".
 */
package eu.dorvafen.blulib.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppPrefs {

    /**
     * Bound once in getInstance from the first Context passed in, and never replaced afterwards.
     */
    private SharedPreferences prefs;
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static AppPrefs instance = null;

    private AppPrefs() {
    }


    /**
     * Each constant's name() is the literal preference key, so renaming a constant changes which
     * stored value is read.
     */
    public enum PrefKey {
        setting_key_temp_unit,
        setting_key_server_address,
        setting_key_username,
        setting_key_password,
        setting_key_auto_upload,
        setting_key_auto_pdf_download,
        setting_key_finish_after_read,
        setting_key_utz_logo,
        setting_key_mesg_display_duration,
        setting_key_mesg_font_size,
        setting_key_queue_mesg,
        setting_key_lang,
        setting_key_input_numbers,
        setting_force_start_recording,
        setting_key_pref_zone_name,
        setting_key_auto_gps,
        setting_key_enable_GPS,
        setting_key_delayed_start_recording,
    }

    /**
     * getMode maps stored text to these constants with valueOf, so the text must match a constant
     * name exactly, including case.
     */
    public enum PrefMode {
        NOSET,
        YES,
        NO,
        AUTO,
        SPINNER,
        EDITOR,
        DURATION,
        DATETIME
    }

    public static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs();
            instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return instance;
    }
    /**
     * Linear conversion; for example, 25.0 gives 1.8*25 + 32 = 77.0.
     */
    public static float toFahrenheit(float celsius) {
        return 1.8f * celsius + 32f;
    }
    
    
    public static double toFahrenheit(double celsius) {
        return 1.8 * celsius + 32;
    }
    
    public enum TempUnit {
        C, F
    }
    
    /**
     * Any stored value other than exactly "F" gives C, including a missing key, which reads as "".
     */
    public TempUnit getTempUnit() {
        return "F".equals(prefs.getString(PrefKey.setting_key_temp_unit.name(), "")) ? 
                TempUnit.F : TempUnit.C;
    }
    
    public String getTempUnitSymbol() {
        return "F".equals(prefs.getString(PrefKey.setting_key_temp_unit.name(), "")) ? 
                "\u00B0F" : "\u00B0C";
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBoolean(PrefKey key) {
        return prefs.getBoolean(key.name(), false);
    }

    /**
     * The value is stored as text and parsed. A missing key parses "0", and unparsable text is
     * logged and yields 0.0f, so callers cannot tell a stored 0 from bad input.
     */
    public float getFloat(PrefKey key) {
        float result = 0.0f;
        try {
            result = Float.parseFloat(prefs.getString(key.name(), "0"));
        } catch (NullPointerException | NumberFormatException e) {
            Log.i("getFloatPref", "NumberFormatException|NullPointerException");
        }
        return result;
    }

    /**
     * Uses the same parse-or-zero rule as getFloat; for example, "12" gives 12, and "12.5" gives 0
     * because parseInt rejects decimals.
     */
    public int getInt(PrefKey key) {
        int result = 0;
        try {
            result = Integer.parseInt(prefs.getString(key.name(), "0"));
        } catch (NullPointerException | NumberFormatException e) {
            Log.i("getFloatPref", "NumberFormatException|NullPointerException");
        }
        return result;
    }

    public String getString(PrefKey key) {
        // Returns null when the key is absent.
        return prefs.getString(key.name(), null);
    }

    /**
     * Returns null when the key is unset. Text that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public PrefMode getMode(PrefKey key) {
        String m = prefs.getString(key.name(), null);
        return m != null ? PrefMode.valueOf(m) : null;
    }
}
