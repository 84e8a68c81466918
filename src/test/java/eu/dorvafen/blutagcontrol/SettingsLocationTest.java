/*
 * Runs the app under Robolectric through three paths: the splash screen's response to the system
 * location mode, the location client callbacks the app object receives, and the settings screen,
 * whose choices later screens must show. Each test starts with a fresh AppPrefs instance and no
 * stored location, so a remembered decision or a fix from another test cannot leak in. Activities
 * are built for real, input is pushed through Robolectric shadows, and the main looper is run so
 * that posted work finishes before the assertions. The helper choose taps list preferences the way
 * a user does, and texts reads every label on a screen.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagReader;
import pl.ulmonitor.tagctl.R;

/** The splash's location flow, the location client's callbacks and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLocationTest {

    @Before
    public void setUp() throws Exception {
        // Dropping the AppPrefs instance makes the next use create it again, so no preference
        // state carries over from an earlier test.
        Singletons.clear(AppPrefs.class);
        // The location test checks by identity that its own fix is stored, so no fix may be left
        // over from another test.
        BlutagData.getInstance().setLocation(null);
        SimulatedLogger.enableNfc();
    }

    private static Activity splash(int locationMode) {
        // The mode is written before the activity is built because the splash reacts to it during
        // setup. OFF leads to the info dialog, and HIGH_ACCURACY leads to the location flow.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, locationMode);
        // After the reset, getLatestAlertDialog returns null unless this splash opens a dialog,
        // and the second half of the first test relies on that.
        ShadowAlertDialog.reset();
        Activity a = Robolectric.buildActivity(BluSplashActivity.class).setup().get();
        // Idling the main looper runs whatever the activity posted while starting, before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void locationOffShowsDialogUntilRemembered() {
        splash(Settings.Secure.LOCATION_MODE_OFF);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.location_info), shadowOf(dialog).getMessage().toString());
        ((CheckBox) dialog.findViewById(R.id.rememberDecision)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // AppPrefs is not cleared between the two splashes, so the stored decision is what must
        // keep the dialog from appearing again.
        splash(Settings.Secure.LOCATION_MODE_OFF);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Play services would call onConnected, then deliver fixes; without it, onConnectionFailed(SERVICE_MISSING). */
    @Test
    public void locationOnRequestsPermissionAndKeepsFix() throws Exception {
        Activity a = splash(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // No permission is asked until the location client reports a connection.
        assertNull(shadowOf(a).getLastRequestedPermission());
        BluApp.getInstance().onConnected(null);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The request code is kept so the test can tell whether a later failure starts a new
        // request.
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        // After a network error the last request still carries the same code, so this failure does
        // not ask again.
        BluApp.getInstance().onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        assertEquals(code, shadowOf(a).getLastRequestedPermission().requestCode);
        // SERVICE_MISSING starts a new request whose code is one higher than before.
        BluApp.getInstance().onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        assertEquals(code + 1, shadowOf(a).getLastRequestedPermission().requestCode);

        Location here = new Location("fused");
        here.setLatitude(52.23);
        here.setLongitude(21.01);
        BluApp.getInstance().onLocationChanged(here);
        assertSame(here, BlutagData.getInstance().getLocation());

        long start = System.currentTimeMillis() / 1000 - 3600;
        SimulatedLogger tag = new SimulatedLogger(0x5A5AL, 5, 4).recording(start, 600, 20, 80, "{}").samples((short) 45);
        // present returns the activity that received the tag.
        assertSame(a, tag.present()); // the splash hands the tag on to the main screen
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecordingListActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getParcelableExtra(NfcAdapter.EXTRA_TAG));
    }

    /** Picks value in the settings screen as a user does: a tap on the row, then on the entry in its dialog. */
    private static void choose(EventActivity settings, String key, String value) {
        ListPreference p = (ListPreference) settings.findPreference(key);
        ListView rows = settings.getListView();
        // The click is delivered by position, so the row is found by matching the adapter item to
        // the preference by identity. If the key has no row, nothing is clicked and no dialog
        // opens.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i) == p) settings.getPreferenceScreen().onItemClick(rows, null, i, i);
        ListView entries = ((AlertDialog) p.getDialog()).getListView();
        shadowOf(Looper.getMainLooper()).runToEndOfTasks(); // the dialog is laid out
        // The entry's position comes from findIndexOfValue, which gives -1 for a value the
        // preference does not list.
        entries.performItemClick(null, p.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertEquals(value, p.getValue());
    }

    /**
     * Walks the view tree depth first and appends the text of each TextView followed by a bar. For
     * example, "2" and then a group holding "A" and "B" give "2|A|B|". A group adds only its
     * children's text, and other views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
            return out.toString();
        }
        return view instanceof TextView ? ((TextView) view).getText() + "|" : "";
    }

    @Test
    public void fahrenheitAndFontSizeShowOnDetailScreen() throws Exception {
        EventActivity settings = Robolectric.buildActivity(EventActivity.class).setup().get();
        assertEquals(settings.getString(R.string.action_settings), settings.getSupportActionBar().getTitle());
        choose(settings, "setting_key_temp_unit", "F");
        choose(settings, "setting_key_mesg_font_size", "22");
        settings.finish();

        SimulatedLogger tag = new SimulatedLogger(0xF0F0L, 5, 4).recording(System.currentTimeMillis() / 1000 - 3600, 600, 20, 80, "{}");
        // The tag is read before the detail screen is built, so the screen can show it when it is
        // set up.
        TagReader.getInstance().readGenericTag(tag.newTag());
        Activity detail = Robolectric.buildActivity(RecordingDetailActivity.class).setup().get();
        String shown = texts(detail.getWindow().getDecorView());
        // Each label must appear whole between bars. 35.6 and 46.4 are 2 °C and 8 °C in Fahrenheit
        // (2 × 9 / 5 + 32 = 35.6). Passing the full text as the message shows it when the
        // assertion fails.
        assertTrue(shown, shown.contains("|35.6\u00B0F|") && shown.contains("|46.4\u00B0F|"));
        detail.findViewById(R.id.showTempsButton).performClick(); // no samples: a message says so
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = detail.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(detail.getString(R.string.no_temperatures), message.getText().toString());
        // The chosen size 22 is in sp, so the expected pixel size is 22 times scaledDensity.
        assertEquals(22 * detail.getResources().getDisplayMetrics().scaledDensity, message.getTextSize(), 0.01);
    }

    @Test
    public void languageSettingChangesNextScreensLocale() {
        EventActivity settings = Robolectric.buildActivity(EventActivity.class).setup().get();
        // The screen starts in English, so a later "pl" can only come from the setting.
        assertEquals("en", settings.getResources().getConfiguration().locale.getLanguage());
        choose(settings, "setting_key_lang", "pl");
        Activity next = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        assertEquals("pl", next.getResources().getConfiguration().locale.getLanguage());
    }
}
