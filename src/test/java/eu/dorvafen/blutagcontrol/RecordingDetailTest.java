/*
 * Exercises the recording detail screen against a SimulatedLogger whose recording is first read
 * through TagReader, so BlutagData holds it before RecordingDetailActivity is built. Tag
 * operations run off the main thread. A test arms one with a button, hands the tag over with
 * present(), then polls through waitFor, which idles the main looper between checks. It stops once
 * BlutagData, the activity's private busy flag or the snackbar text shows the outcome. Other tests
 * follow the started intent into ChartActivity or RouteActivity, read a report through its content
 * URI, or upload to a portal.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.github.mikephil.charting.components.LimitLine;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.rest.PortalStandIn;
import eu.dorvafen.blulib.rest.model.UploadBatch;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagReader;
import pl.ulmonitor.tagctl.R;

/** The recording detail screen: reading temperatures, the chart, the CSV report and the route. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingDetailTest {
    /**
     * Raw samples in tenths of a degree Celsius, going by the conversions asserted below: 45 is
     * 4.5 °C, 88 is the maximum of 8.8 °C, 12 is the last at 1.2 °C. Their mean is 361 / 7, about
     * 5.2 °C.
     */
    private static final short[] SAMPLES = {45, 52, 61, 88, 73, 30, 12};
    /**
     * Recording start in epoch seconds, six hours before the test runs.
     */
    private final long start = System.currentTimeMillis() / 1000 - 6 * 3600;
    /**
     * The current test's logger, kept so a test can change its samples and present it again after
     * the screen is open.
     */
    private SimulatedLogger tag;

    @Before
    public void setUp() throws Exception {
        // Drops the cached AppPrefs so the temperature unit, server address and account a test
        // commits before opening the screen take effect.
        Singletons.clear(AppPrefs.class);
    }

    /** A stand-in tag with a recording (limits 2.0 and 8.0 °C) read as the main screen does, then the detail screen. */
    private RecordingDetailActivity openDetail(String logistics, short... samples) throws Exception {
        // 20 and 80 are the recording's limits in tenths of a degree, which gives the 2.0 and 8.0
        // °C lines the chart test expects.
        tag = new SimulatedLogger(0xABCDEF01L, 5, 4).recording(start, 600, 20, 80, logistics).samples(samples);
        // Reading the tag here fills BlutagData, which the detail screen shows when it is created;
        // the screen is built without an intent.
        TagReader.getInstance().readGenericTag(tag.newTag());
        return Robolectric.buildActivity(RecordingDetailActivity.class).setup().get();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of idling plus a 20 ms sleep, about ten seconds and the idle time,
        // before the final check fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    private static String snackbar(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = a.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        // Null when no snackbar is on screen, so comparing it with an expected string gives false
        // instead of throwing.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void readTempsFillsRecordingFromTag() throws Exception {
        // The screen opens on a one-sample recording, so a successful read shows up as the full
        // sample array.
        RecordingDetailActivity a = openDetail("{}", (short) 45);
        tag.samples(SAMPLES); // the logger went on measuring since the main screen's read
        a.findViewById(R.id.showTempsButton).performClick();
        tag.present(); // held while no read is armed: nothing starts, and the read below still can
        a.findViewById(R.id.readTempsButton).performClick();
        assertSame(a, tag.present());
        // Compares with Arrays.equals because getTemperatures returns an array; the check runs
        // only after the busy flag drops.
        Callable<Boolean> read = () -> Arrays.equals(SAMPLES, BlutagData.getInstance().getRecordings().get(0).getTemperatures());
        Field f = RecordingDetailActivity.class.getDeclaredField("busy");
        f.setAccessible(true);
        // The activity's private busy flag, read by reflection, turns false again once the tag
        // task is over.
        AtomicBoolean busy = (AtomicBoolean) f.get(a);
        waitFor(() -> !busy.get());
        assertEquals(a.getString(R.string.operation_successfully_completed), snackbar(a));
        assertTrue(read.call());
    }

    /** A PIN-protected read: a wrong PIN is refused, the dialog dismissed with back, then the right PIN reads. */
    @Test
    public void protectedReadTakesTheEnteredPin() throws Exception {
        RecordingDetailActivity a = openDetail("{}", (short) 45);
        // Reading the tag again with a read PIN set tells BlutagData the recording is protected,
        // so the read below asks for a PIN.
        TagReader.getInstance().readGenericTag(tag.readPin(4321).newTag()); // the main screen's read sees the PIN
        tag.samples(SAMPLES);
        a.findViewById(R.id.readTempsButton).performClick();
        enterPin("1111");
        String refused = a.getString(R.string.operation_not_completed);
        long[] next = {0};
        // The read retries with a wrong PIN, so the tag is presented every 500 ms until the latest
        // dialog's title is the failure text.
        waitFor(() -> {
            if (System.currentTimeMillis() > next[0]) { // held again, as the read retries, until it gives up
                tag.present();
                next[0] = System.currentTimeMillis() + 500;
            }
            return refused.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        });
        for (int i = 0; i < 4; i++) tag.present(); // held again while the dialog is open: the screen doesn't freeze
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // dismissed without either button
        shadowOf(Looper.getMainLooper()).idle();
        // The button has to work again after the refused read, which shows the busy state was
        // released.
        a.findViewById(R.id.readTempsButton).performClick();
        enterPin("4321");
        tag.present();
        waitFor(() -> Arrays.equals(SAMPLES, BlutagData.getInstance().getRecordings().get(0).getTemperatures()));
    }

    private static void enterPin(String pin) {
        // The PIN dialog is the newest one shown; its text field is found by id, and the positive
        // button sends the PIN.
        AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) asked.findViewById(R.id.enterPIN)).setText(pin);
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishRecordingButtonFinishesTheTagsRecording() throws Exception {
        RecordingDetailActivity a = openDetail("{}", SAMPLES);
        a.findViewById(R.id.finishRecordingButton).performClick();
        tag.present();
        // Waits for both the stopped tag and the success message, so a message without the tag
        // change fails the test.
        waitFor(() -> !tag.running() && a.getString(R.string.recording_was_finished).equals(snackbar(a)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the message goes
        a.findViewById(R.id.finishRecordingButton).performClick();
        tag.present(); // a finished recording can't be finished again: the tag answers 241
        waitFor(() -> a.getString(R.string.recording_no_stoppable).equals(snackbar(a)));
    }

    @Test
    public void showTempsDrawsBothLimits() throws Exception {
        RecordingDetailActivity detail = openDetail("{}", SAMPLES);
        detail.findViewById(R.id.showTempsButton).performClick();
        // The detail screen only starts the chart, so the started intent is replayed into a real
        // ChartActivity to reach its chart.
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), started.getComponent().getClassName());
        ChartActivity a = Robolectric.buildActivity(ChartActivity.class, started).setup().get();
        List<LimitLine> limits = a.chart.getAxisLeft().getLimitLines();
        assertEquals(2, limits.size());
        // The upper limit line comes first, then the lower one.
        assertEquals(8.0f, limits.get(0).getLimit(), 1e-4);
        assertEquals(2.0f, limits.get(1).getLimit(), 1e-4);
    }

    /** The report is e-mailed through the FileProvider URI; with °F set every value is converted. */
    @Test
    public void csvReportHasHeaderStatisticsAndOneRowPerSample() throws Exception {
        // Committed before openDetail, so the preferences cleared in setUp are read back with °F
        // set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPrefs.PrefKey.setting_key_temp_unit.name(), "F").commit();
        RecordingDetailActivity a = openDetail("{}", SAMPLES);
        a.findViewById(R.id.shareTemperaturesButton).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report is served by a FileProvider under this authority, and the content resolver
        // reads it back through that provider.
        assertEquals("pl.ulmonitor.tagctl.ProfileManagerActivity", uri.getAuthority());
        String csv;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            csv = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        String[] lines = csv.split("\n");
        assertEquals(a.getString(R.string.full_temperature_report), lines[0]);
        // °F is °C × 1.8 + 32, so the 8.0 °C upper limit gives 14.4 + 32 = 46.4.
        assertTrue(csv, csv.contains(a.getString(R.string.maxTemp) + ";46.4;")); // 8.0 °C
        assertTrue(csv, csv.contains(a.getString(R.string.max_temp_recorded) + ";47.8")); // 8.8 °C
        // Finds the column header row; every line after it is one sample, so 7 lines follow it.
        int header = Arrays.asList(lines).indexOf(a.getString(R.string.time) + ";" + a.getString(R.string.temperature));
        assertEquals(SAMPLES.length, lines.length - header - 1);
        // 4.5 °C gives 8.1 + 32 = 40.1. The last sample, 1.2 °C, gives 34.16, written to one
        // decimal as 34.2.
        assertTrue(lines[header + 1], lines[header + 1].endsWith(";40.1")); // 4.5 °C
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith(";34.2")); // 1.2 °C
        // Mean kinetic temperature weights warm samples more, so it lies above the plain mean;
        // 41.9 °F is (41.9 − 32) / 1.8 = 5.5 °C.
        assertTrue(csv, csv.contains(a.getString(R.string.MKT) + ";41.9\n")); // 5.5 °C at 83 kJ/mol, above the 5.2 °C mean
    }

    @Test
    public void showRouteOpensMapAroundPositions() throws Exception {
        // Logistics JSON whose $$pos list holds three fixes and one plain string; the string is
        // passed over, as the three markers below show.
        RecordingDetailActivity detail = openDetail("{\"$$pos\":[{\"lat\":52.23,\"lon\":21.01,\"d\":1700000000},"
                + "{\"lat\":50.06,\"lon\":19.94,\"d\":1700003600},\"no fix\",{\"lat\":51.11,\"lon\":17.03,\"d\":1700007200}]}", SAMPLES);
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_route));
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), started.getComponent().getClassName());
        RouteActivity a = Robolectric.buildActivity(RouteActivity.class, started).setup().get();
        assertFalse(a.isFinishing());
        // The bounds come from a private field by reflection. Southwest takes the smallest
        // latitude (50.06) and longitude (17.03), which come from different fixes; northeast takes
        // the largest of each.
        Field f = RouteActivity.class.getDeclaredField("bounds");
        f.setAccessible(true);
        LatLngBounds bounds = (LatLngBounds) f.get(a);
        assertEquals(50.06, bounds.southwest.latitude, 1e-9);
        assertEquals(17.03, bounds.southwest.longitude, 1e-9);
        assertEquals(52.23, bounds.northeast.latitude, 1e-9);
        assertEquals(21.01, bounds.northeast.longitude, 1e-9);

        List<Object> markers = new ArrayList<>();
        InvocationHandler[] fake = new InvocationHandler[1]; // Play services' side of the map: keeps the markers, answers with fakes
        // Records each addMarker argument. Any call that returns an interface is answered with
        // another proxy built on this same handler, any other call with null. The one-element
        // array lets the lambda refer to itself.
        fake[0] = (proxy, method, args) -> {
            if (method.getName().equals("addMarker")) markers.add(args[0]);
            Class<?> type = method.getReturnType();
            return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, fake[0]) : null;
        };
        ClassLoader loader = getClass().getClassLoader();
        BitmapDescriptorFactory.zza((zze) Proxy.newProxyInstance(loader, new Class<?>[] {zze.class}, fake[0])); // as MapsInitializer does
        // onMapReady runs against a proxy delegate, not a real map; the three markers counted are
        // one per usable position.
        a.onMapReady(new GoogleMap((IGoogleMapDelegate) Proxy.newProxyInstance(loader, new Class<?>[] {IGoogleMapDelegate.class}, fake[0])));
        assertEquals(3, markers.size());
    }

    /** A recording without samples or positions: each job only says so and opens nothing. */
    @Test
    public void emptyRecordingShowsMessagesOnly() throws Exception {
        // No samples are given and the logistics carry no $$pos, so every job meets empty data.
        RecordingDetailActivity a = openDetail("{\"driver\":\"Anna\"}");
        a.findViewById(R.id.showTempsButton).performClick();
        assertEquals(a.getString(R.string.no_temperatures), snackbar(a));
        a.findViewById(R.id.shareTemperaturesButton).performClick();
        assertEquals(a.getString(R.string.no_temperatures), snackbar(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_route));
        assertEquals(a.getString(R.string.no_geo_data), snackbar(a));
        // None of the three jobs started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** With a stored account the upload goes straight to the portal; without one the account is asked, or anonymous. */
    @Test
    public void uploadUsesStoredAccountWithoutDialog() throws Exception {
        // The portal is stopped in finally, so a failing assertion does not leave it running for
        // later tests.
        PortalStandIn portal = new PortalStandIn(0).addAccount("alice", "secret");
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // Server address, user name and password are committed before the screen opens, so the
            // stored account is used.
            prefs.edit().putString(AppPrefs.PrefKey.setting_key_server_address.name(), portal.address())
                    .putString(AppPrefs.PrefKey.setting_key_username.name(), "alice")
                    .putString(AppPrefs.PrefKey.setting_key_password.name(), "secret").commit();
            RecordingDetailActivity a = openDetail("{}", SAMPLES);
            a.findViewById(R.id.uploadToCloudButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // No dialog at all: with a stored account the upload does not ask.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            waitFor(() -> a.getString(R.string.successfullUploadToCloud).equals(snackbar(a)));
            assertEquals(1, portal.getBatches().size());
            UploadBatch kept = portal.getBatches().get(0);
            // The batch carries the tag's serial number and the raw samples unchanged.
            assertEquals(0xABCDEF01L, kept.loggerSerialNo);
            assertArrayEquals(SAMPLES, kept.temps);

            // Without a stored user name, the next upload has to ask for an account first.
            prefs.edit().remove(AppPrefs.PrefKey.setting_key_username.name()).commit();
            a.findViewById(R.id.uploadToCloudButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            ((CheckBox) dialog.findViewById(R.id.uploadAsAnonymous)).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.getString(R.string.dataSuccessfullyProcessed).equals(snackbar(a)));
            // The second batch, at index 1, was sent under the anonymous user name.
            assertEquals("anonymous", portal.getBatches().get(1).authData.getUname());
        } finally {
            portal.stop();
        }
    }
}
