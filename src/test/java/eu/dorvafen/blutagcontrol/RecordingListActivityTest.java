package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.dorvafen.blulib.nfc.SimulatedLogger;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagMemoryMap.DataField;
import pl.ulmonitor.tagctl.R;

/** The main screen reading stand-in tags. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListActivityTest {
    private final long start = System.currentTimeMillis() / 1000 - 7200;
    private final DateFormat df = DateFormat.getDateTimeInstance();

    @Before
    public void setUp() throws Exception {
        Singletons.clear(AppPrefs.class);
        BlutagData.getInstance().setLocation(null);
    }

    /** Runs the looper until the tag task and the pause after it are over. */
    private static void settle(Activity activity) throws Exception {
        Field f = RecordingListActivity.class.getDeclaredField("busy");
        f.setAccessible(true);
        AtomicBoolean busy = (AtomicBoolean) f.get(activity);
        for (int i = 0; i < 1000 && busy.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse("tag task still running", busy.get());
    }

    /** The texts under view, laid out as on screen, joined by '|'. */
    private static String texts(View view) {
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, 2560);
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), out);
    }

    private SimulatedLogger tag(long id) throws Exception {
        return new SimulatedLogger(id, 5, 4).recording(start, 600, 20, 80, "{}").samples((short) 45, (short) 50);
    }

    /**
     * A running tag forwarded as the splash does and a finished one through the screen's own
     * dispatch each show their recording and tag info, and the tag info screen lists the same
     * rows; a set location goes onto the running tag once, not again on a read within 10 s.
     */
    @Test
    public void showsRecordingAndTagInfoOfReadTags() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(52.23);
        here.setLongitude(21.01);
        BlutagData.getInstance().setLocation(here);
        SimulatedLogger running = tag(0xA1B2C3L);
        RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class, new Intent(
                NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, running.newTag())).setup().get();
        settle(activity);
        assertEquals("Recording #1|" + df.format(new Date(start * 1000)) + "||",
                texts(activity.findViewById(R.id.recording_list_container)));
        String[] rows = {activity.getString(R.string.blueTagId, activity.getString(R.string.nfc_device_name)) + "|a1b2c3|",
                activity.getString(R.string.firmware) + "|5|", activity.getString(R.string.hardware) + "|4|",
                "|" + df.format(new Date(running.header(DataField.calibrationDate) * 1000)) + "|"};
        String info = texts(activity.findViewById(R.id.blutag_info_container));
        for (String row : rows) assertTrue(info, info.contains(row));
        assertEquals(1, running.logistics().getDataList("$$pos").size());

        running.present();
        settle(activity);
        assertEquals(1, running.logistics().getDataList("$$pos").size());

        SimulatedLogger finished = tag(0xD4E5F6L);
        finished.finish();
        finished.present();
        settle(activity);
        assertEquals("Recording #1|" + df.format(new Date(start * 1000)) + "|" + df.format(new Date((start + 600) * 1000)) + "|",
                texts(activity.findViewById(R.id.recording_list_container)));
        rows[0] = rows[0].replace("a1b2c3", "d4e5f6");
        rows[3] = "|" + df.format(new Date(finished.header(DataField.calibrationDate) * 1000)) + "|";
        Activity tagInfo = Robolectric.buildActivity(TagInfoActivity.class).setup().get();
        info = texts(tagInfo.findViewById(R.id.bluTagInfoContainer));
        for (String row : rows) assertTrue(info, info.contains(row));
    }

    /**
     * An unknown signature shows the no-tag message and changes nothing on screen; the upload is
     * asked when its setting is unset and not when it is NO.
     */
    @Test
    public void failedReadKeepsScreenAndUploadFollowsSetting() throws Exception {
        SimulatedLogger tag = tag(0x77L);
        RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        tag.present();
        settle(activity);
        assertEquals(activity.getString(R.string.ask_if_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String shown = texts(activity.findViewById(R.id.recording_list_container))
                + texts(activity.findViewById(R.id.blutag_info_container));

        new SimulatedLogger(0x88L, 5, 4).signature("\u0000\u0021\u00d4\u000f\u000fandroid.com:pkgorg.example.other"
                .getBytes(StandardCharsets.ISO_8859_1)).present();
        settle(activity);
        assertTrue(texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.noBlutagDedected, activity.getString(R.string.nfc_device_name))));
        assertEquals(shown, texts(activity.findViewById(R.id.recording_list_container))
                + texts(activity.findViewById(R.id.blutag_info_container)));
        assertEquals(0x77L, BlutagData.getInstance().getBlueTagId());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(AppPrefs.PrefKey.setting_key_auto_upload.name(), "NO").commit();
        tag.present();
        settle(activity);
        assertNotEquals(activity.getString(R.string.ask_if_upload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** A phone without NFC hardware: the main screen opens, pauses and resumes all the same. */
    @Test
    public void opensOnAPhoneWithoutNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertFalse(Robolectric.buildActivity(RecordingListActivity.class).setup().pause().resume().get().isFinishing());
    }
}
