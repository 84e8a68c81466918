/*
 * Drives StartNewRecordingActivity and RecordingListActivity against SimulatedLogger tags under
 * Robolectric. Each test first reads a tag through TagReader, which fills the BlutagData singleton
 * the screens read. Then it fills the form, clicks start and presents the tag, and waits for the
 * activity to finish. The result is checked by reading the tag again or by inspecting the logger's
 * stored fields. Preference and profile singletons are cleared before each test so settings
 * written by one test do not reach the next.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import eu.dorvafen.blulib.exceptions.InvalidSignatureException;
import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.Profile;
import eu.dorvafen.blulib.tag.Profile.ProfileEntry;
import eu.dorvafen.blulib.tag.ProfileSet;
import eu.dorvafen.blulib.tag.TagMemoryMap.ConfigParameter;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import eu.dorvafen.blulib.tag.TagReader;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import pl.ulmonitor.tagctl.R;

/** Starting a new recording from the form, and recovering a tag from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NewRecordingTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = BluApp.getInstance();
        // Drops the cached AppPrefs and ProfileSet so preferences written in one test and profiles
        // added in another do not leak.
        Singletons.clear(AppPrefs.class, ProfileSet.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1000 rounds of 20 ms; the final assert turns a timeout into a failure instead of a
     * silent pass.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Idles first so a pending snackbar is shown, then searches the whole window; null means no
     * snackbar is up.
     */
    private static String snackbar(Activity a) {
        idle();
        TextView t = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    private void prefs(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /** A tag without recording, read once as the main screen does before the form opens. */
    private static SimulatedLogger readTag() throws Exception {
        // The returned logger keeps the simulated memory, so later present() and newTag() calls
        // reach what the form wrote.
        SimulatedLogger tag = new SimulatedLogger(0x5100L, 5, 4);
        TagReader.getInstance().readGenericTag(tag.newTag());
        return tag;
    }

    private StartNewRecordingActivity openForm(String... customFields) {
        // Profiles are cleared on every open. Each custom field name becomes one input in
        // logisticalContainer, and with no names no profile exists at all.
        ProfileSet set = ProfileSet.getInstance(context);
        set.getProfiles().clear();
        if (customFields.length > 0) {
            Profile p = new Profile("Transport");
            for (String name : customFields) p.getEntries().add(new ProfileEntry(name));
            set.getProfiles().add(p);
        }
        StartNewRecordingActivity a = Robolectric.buildActivity(StartNewRecordingActivity.class).setup().get();
        idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The filled form goes to the presented tag; a fresh read shows the settings and logistics. */
    @Test
    public void filledFormIsWrittenToTheTag() throws Exception {
        SimulatedLogger tag = readTag();
        StartNewRecordingActivity a = openForm("driver", "truck");
        a.findViewById(R.id.measurementCycle).performClick(); // the picker dialog opens on the hint
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the picker without a change leaves 600 in the field.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("600", ((TextView) a.findViewById(R.id.measurementCycle)).getText().toString());
        // 2.0 and 8.0 °C come back as 20 and 80: the tag holds tenths of a degree.
        type(a, R.id.minTemp, "2.0");
        type(a, R.id.maxTemp, "8.0");
        ViewGroup fields = a.findViewById(R.id.logisticalContainer);
        assertEquals(2, fields.getChildCount());
        ((EditText) fields.getChildAt(0)).setText("Anna");
        ((EditText) fields.getChildAt(1)).setText("WX 1234");

        // The start click only arms the write; the tag presented afterwards receives it, and the
        // activity finishes with RESULT_OK.
        a.findViewById(R.id.startNewRecordingButton).performClick();
        tag.present();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // Reading the tag again checks what was actually written, not the form's own state.
        TagReader.getInstance().readGenericTag(tag.newTag());
        TemperatureRecording r = BlutagData.getInstance().getRecordings().get(0);
        assertEquals(600, r.getMeasurementCycle());
        assertEquals(20, r.getMinTemp());
        assertEquals(80, r.getMaxTemp());
        assertEquals("Anna", r.getLogistics().getString("driver"));
        assertEquals("WX 1234", r.getLogistics().getString("truck"));
    }

    /** A cycle out of range, or no profile, stops the start: the tag presented later stays untouched. */
    @Test
    public void invalidFormIsNotWritten() throws Exception {
        SimulatedLogger tag = readTag();
        StartNewRecordingActivity a = openForm("driver");
        // A cycle of 5 is rejected as soon as it is typed: the field carries an error before start
        // is pressed.
        type(a, R.id.measurementCycle, "5");
        assertNotNull(((TextView) a.findViewById(R.id.measurementCycle)).getError());
        a.findViewById(R.id.startNewRecordingButton).performClick();
        assertEquals(a.getString(R.string.errorsInForm), snackbar(a));
        tag.present();
        idle();
        assertFalse(a.isFinishing());
        // The record count still reads 0, showing the tag presented after the refused start was
        // never written.
        assertEquals(0, tag.header(DataField.utilizedRecordingsCount));

        // Opening with no custom fields leaves the profile list empty, so the start is refused
        // with the no-profile message.
        a = openForm();
        a.findViewById(R.id.startNewRecordingButton).performClick();
        assertEquals(a.getString(R.string.profile_is_not_set), snackbar(a));
    }

    /** Editor form in °F with a delay in minutes: the tag gets tenths of °C and the delay as typed. */
    @Test
    public void fahrenheitAndDurationDelayInTheEditorForm() throws Exception {
        // Editor input makes the cycle a plain EditText, and the duration setting replaces the
        // start date picker with a delay field.
        prefs("setting_key_temp_unit", "F");
        prefs("setting_key_input_numbers", "EDITOR");
        prefs("setting_key_delayed_start_recording", "DURATION");
        SimulatedLogger tag = readTag();
        StartNewRecordingActivity a = openForm("driver");
        assertTrue(a.findViewById(R.id.measurementCycle) instanceof EditText);
        assertNull(a.findViewById(R.id.startRecording)); // the date picker field is left out
        // 35.6 °F is (35.6 - 32) × 5 / 9 = 2.0 °C, stored as 20.
        type(a, R.id.minTemp, "35.6");
        // 46.5 °F is 8.0555 °C, or 80.555 tenths, cut to 80 rather than rounded.
        type(a, R.id.maxTemp, "46.5"); // 8.055 °C, truncated
        type(a, R.id.startRecordingDelay, "30");
        a.findViewById(R.id.startNewRecordingButton).performClick();
        tag.present();
        waitFor(a::isFinishing);

        assertEquals(20, tag.record(ConfigParameter.minTemp));
        assertEquals(80, tag.record(ConfigParameter.maxTemp));
        // The delay reaches the tag as typed, with no unit conversion.
        assertEquals(30, tag.record(ConfigParameter.startRecordingDelay));
    }

    private static RecordingListActivity mainScreen() {
        RecordingListActivity a = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        idle();
        return a;
    }

    /** A tag left in an interaction hides its signature; Recover AAR ends it and the tag reads again. */
    @Test
    public void recoverAarRestoresTheSignature() throws Exception {
        // A logger with a recording started an hour ago; its cycle of 600 is checked again after
        // recovery.
        SimulatedLogger tag = new SimulatedLogger(0x5300L, 5, 4)
                .recording(System.currentTimeMillis() / 1000 - 3600, 600, 20, 80, "{}");
        tag.write(0, new byte[] {0x20, 0, 0, 0, 0}); // a command left in the mailbox
        // While the command is left in place, a plain read must fail with
        // InvalidSignatureException.
        try {
            TagReader.getInstance().readGenericTag(tag.newTag());
            fail("read a tag without its signature");
        } catch (InvalidSignatureException expected) {
        }
        RecordingListActivity a = mainScreen();
        // The menu action waits for a tag, and presenting it runs the recovery; success shows as a
        // snackbar, after which a normal read works again.
        shadowOf(a).clickMenuItem(R.id.menu_recover_aar);
        tag.present();
        String done = a.getString(R.string.operation_successfully_completed);
        waitFor(() -> done.equals(snackbar(a)));
        TagReader.getInstance().readGenericTag(tag.newTag());
        assertEquals(600, BlutagData.getInstance().getRecordings().get(0).getMeasurementCycle());
    }
}
