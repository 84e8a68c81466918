/*
 * Runs CloudUploadManager against a local portal started on port 0, with one account and with the
 * address and temperature unit stored in preferences. setUp fills the BlutagData singleton with a
 * tag id, a record count, a calibration time and one recording, which the upload, the report link
 * and the certificate link all read. Upload results surface as a snackbar that waitForSnackbar
 * polls for while the looper idles. Download links are checked on the requests enqueued in the
 * shadow DownloadManager.
 */
package eu.dorvafen.blutagcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.rest.PortalStandIn;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import eu.dorvafen.blulib.tag.TemperatureRecording;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import pl.ulmonitor.tagctl.R;

/** Upload, report and certificate against the portal stand-in on a free localhost port. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    /**
     * Calibration time in seconds; the certificate link carries it in milliseconds.
     */
    private static final long CALIBRATED = 1_590_000_000L;
    private PortalStandIn portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Drops the cached AppPrefs so the preferences committed below are what the manager reads.
        Singletons.clear(AppPrefs.class);
        // With port 0 the server picks a free port; address() then gives the real base URL stored
        // as the server address.
        portal = new PortalStandIn(0).addAccount("alice", "secret");
        prefs = PreferenceManager.getDefaultSharedPreferences(BluApp.getInstance());
        prefs.edit().putString(AppPrefs.PrefKey.setting_key_server_address.name(), portal.address())
                .putString(AppPrefs.PrefKey.setting_key_temp_unit.name(), "F").commit();

        BlutagData tag = BlutagData.getInstance();
        // 0x1A2B3C goes into the report link zero-padded to eight hex digits as 001A2B3C, and into
        // the certificate link unpadded.
        tag.setBlueTagId(0x1A2B3CL);
        // A record count of 7 comes back in the report link as re_id "$7".
        tag.getData().put(TagMemoryMap.DataField.utilizedRecordingsCount.name(), 7);
        tag.getData().put(TagMemoryMap.DataField.calibrationDate.name(), CALIBRATED);
        TemperatureRecording rec = new TemperatureRecording();
        rec.setSamples(new short[]{215, 220, 231});
        rec.setStartDate(new Date(1_600_000_000_000L));
        rec.setEndDate(new Date(1_600_000_600_000L));
        rec.getValues().setLongValue(TagMemoryMap.ConfigParameter.registrationStartDate.name(), 1_600_000_000L);
        rec.setLogisticalData(new CertificateData());
        // BlutagData is shared between tests, so recordings left by other tests are cleared before
        // this single one is added.
        tag.getRecordings().clear();
        tag.getRecordings().add(rec);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // With a bare FrameLayout as content, a snackbar_text view can only come from a shown
        // snackbar.
        activity.setContentView(new FrameLayout(activity));
    }

    @After
    public void tearDown() {
        // Destroying the activity and stopping the server keeps each test's port and listeners
        // from reaching the next one.
        controller.pause().stop().destroy();
        portal.stop();
    }

    private void storeAccount(String user, String password) {
        prefs.edit().putString(AppPrefs.PrefKey.setting_key_username.name(), user)
                .putString(AppPrefs.PrefKey.setting_key_password.name(), password).commit();
    }

    /** Lets the job manager and the main looper run until the upload's snackbar shows. */
    private String waitForSnackbar() throws InterruptedException {
        // Up to 400 rounds of 25 ms, about ten seconds: the upload finishes off the main thread,
        // so the loop sleeps between idles instead of idling once.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView text = activity.findViewById(R.id.snackbar_text);
            if (text != null) return text.getText().toString();
            Thread.sleep(25);
        }
        throw new AssertionError("no status shown");
    }

    private DownloadManager downloads() {
        return (DownloadManager) BluApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingKept() throws Exception {
        // With a wrong password the snackbar must show the login error, and the portal must have
        // received no batch.
        storeAccount("alice", "wrong");
        CloudUploadManager manager = new CloudUploadManager(activity);
        manager.loadAuthData();
        manager.uploadToCloud(false);

        assertEquals(activity.getString(R.string.invalid_username_or_password), waitForSnackbar());
        assertTrue(portal.getBatches().isEmpty());
    }

    @Test
    public void reportUploadEnqueuesPdfDownload() throws Exception {
        // Storage permission is granted up front, so the report download is enqueued directly,
        // without a permission request.
        shadowOf(BluApp.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storeAccount("alice", "secret");
        CloudUploadManager manager = new CloudUploadManager(activity);
        manager.loadAuthData();
        manager.uploadToCloud(true);
        waitForSnackbar();
        // One more idle lets main-thread work queued behind the snackbar run before the downloads
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(downloads()).getRequestCount());
        Uri uri = shadowOf(shadowOf(downloads()).getRequest(0)).getUri();
        assertTrue(uri.toString().startsWith(portal.address() + "/nfc/ExportPdfReportServlet?"));
        assertEquals("001A2B3C", uri.getQueryParameter("loSerialNo"));
        assertEquals("$7", uri.getQueryParameter("re_id"));
        // "F" comes from the temperature unit preference written in setUp.
        assertEquals("F", uri.getQueryParameter("tempUnit"));
        assertEquals("false", uri.getQueryParameter("anonymousUpload"));
    }

    @Test
    public void certificateEventAsksStoragePermissionThenEnqueues() {
        // No storage permission is held here, so posting the event only requests it; nothing is
        // enqueued until the result arrives.
        EventBus.getDefault().post(new CertificateDownloadEvent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;

        // The result is delivered with the request code the activity used, so it reaches the same
        // pending download.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Uri uri = shadowOf(shadowOf(downloads()).getRequest(0)).getUri();
        // The query is stripped so the base path can be compared exactly, and the parameters are
        // checked one by one.
        assertEquals(portal.address() + "/nfc/CertificateNfcServlet", uri.buildUpon().clearQuery().build().toString());
        assertEquals("1A2B3C", uri.getQueryParameter("idNumber"));
        assertEquals(Long.toString(CALIBRATED * 1000L), uri.getQueryParameter("date"));
    }

    @Test
    public void uploadQuestionsStoreRememberedAnswers() throws Exception {
        CloudUploadManager manager = new CloudUploadManager(activity);
        // Asking with null puts two questions: whether to upload, then whether to fetch the
        // report. Both are refused with the remember box ticked, so each answer is stored as "NO".
        manager.askToUpload(null);
        answer(false, null);              // no upload, remembered
        assertEquals("NO", prefs.getString(AppPrefs.PrefKey.setting_key_auto_upload.name(), null));
        answer(false, null);              // then the report question: no, remembered
        assertEquals("NO", prefs.getString(AppPrefs.PrefKey.setting_key_auto_pdf_download.name(), null));

        // Asking with false puts the upload question again; accepting it with an account stores
        // "YES" and the user name, and the upload then runs and succeeds.
        manager.askToUpload(false);
        answer(true, "alice");            // account given and remembered: stored, then uploaded
        assertEquals("YES", prefs.getString(AppPrefs.PrefKey.setting_key_auto_upload.name(), null));
        assertEquals("alice", prefs.getString(AppPrefs.PrefKey.setting_key_username.name(), null));
        assertTrue(manager.hasStoredCredentials());
        assertEquals(activity.getString(R.string.successfullUploadToCloud), waitForSnackbar());
    }

    /**
     * Idles so the dialog is built, fills the credential fields only when a user is given, and
     * always ticks the remember box. It then presses the button and idles again so the click
     * handler and any next dialog run.
     */
    private void answer(boolean yes, String user) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (user != null) {
            ((EditText) dialog.findViewById(R.id.enterUser)).setText(user);
            ((EditText) dialog.findViewById(R.id.enterPwd)).setText("secret");
        }
        ((CheckBox) dialog.findViewById(R.id.rememberDecision)).setChecked(true);
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
