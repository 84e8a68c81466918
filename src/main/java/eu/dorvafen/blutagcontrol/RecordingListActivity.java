/*
 * Handles every tag that reaches this screen. onNewIntent takes the tag from the intent and,
 * unless a task is already running, starts one MainTagTask, which either reads the tag through
 * TagReader or runs the operation armed from the menu. When the task ends, onResult rebuilds the
 * fragments from BlutagData and offers the upload after a good read, or puts the earlier data back
 * after a failed one; a 3-second wait then clears busy. mode, busy and nfcOperation are the state
 * these steps share, and NFC dispatch is on only between onResume and onPause.
 */
package eu.dorvafen.blutagcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.NfcForegroundHelper;
import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.prefs.AppPrefs.PrefKey;
import eu.dorvafen.blulib.prefs.AppPrefs.PrefMode;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagReader;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.nfc.NfcTagTask;
import eu.dorvafen.blutagcontrol.nfc.NfcTagTask.Operation;

import pl.ulmonitor.tagctl.R;

/**
 * The main screen: reads the tag held to the phone and shows its recordings
 * ({@link RecordingListFragment}) and the tag info ({@link BlutagInfoFragment}).
 * The options menu opens the other screens and arms the recover operation.
 */
public class RecordingListActivity extends MainActivity implements
        RecordingListFragment.RecordingListCallbacks, BlutagInfoFragment.OnFragmentInteractionListener {

    /**
     * Request code for the start-recording screen, passed to the list fragment's
     * startActivityForResult.
     */
    private static final int NEW_RECORDING_REQUEST = 1;
    /**
     * Set when a tag task starts and cleared 3 s after its result, so a tag still in range does
     * not start it again; tags arriving meanwhile are handed to TagReader.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Other reads the tag; RECOVER_AAR is armed by the menu for the next tag.
     */
    protected Operation mode = Operation.Other;
    /**
     * The running task, null between tasks; onDestroy releases it if the screen goes away
     * mid-task.
     */
    private NfcTagTask nfcOperation = null;

    /**
     * Start-up shared by the screens a tag can open: the preferences are bound to the application,
     * not to the first screen (which the process-wide AppPrefs would keep alive).
     */
    public static void setupActivity(Activity activity) {
        // Only the application context is handed over, so the singleton holds no reference to this
        // activity.
        AppPrefs.getInstance(activity.getApplicationContext());
    }

    /**
     * Tells the user when the device has no NFC (the screen closes) or NFC is off (offers the NFC
     * settings).
     */
    public static void checkNfcAvailable(final Activity activity) {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        // NFC present and on: no dialog.
        if (nfc != null && nfc.isEnabled())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.info);
        // No adapter at all: the only button finishes the calling activity.
        if (nfc == null) {
            builder.setMessage(R.string.nfc_nosupported_info);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.finish();
                }
            });
        } else {
            // NFC off: OK opens the system NFC settings, and close only dismisses the dialog.
            builder.setMessage(R.string.enable_nfc);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                }
            });
            builder.setNegativeButton(R.string.close, null);
        }
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_list);
        setupToolbar();
        setupActivity(this);
        // After recreation the fragment manager restores the fragments, and the tag of the
        // starting intent has been read already.
        if (savedInstanceState == null) {
            // The fragments go in first, showing what BlutagData held before; then the tag that
            // started the screen, if any, is handled through onNewIntent.
            showTag();
            onNewIntent(getIntent());
        }
    }

    /** Shows the last read tag: fresh fragments built from BlutagData. */
    protected void showTag() {
        // commitAllowingStateLoss lets this run from a task result that arrives after the state
        // was saved, where commit would throw.
        getFragmentManager().beginTransaction()
                .replace(R.id.recording_list_container, new RecordingListFragment())
                .replace(R.id.blutag_info_container, new BlutagInfoFragment())
                .commitAllowingStateLoss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_tag_info:
                startActivity(new Intent(this, TagInfoActivity.class));
                return true;
            case R.id.menu_profile_manager:
                startActivity(new Intent(this, ProfileManagerActivity.class));
                return true;
            case R.id.menu_start_new_recording:
                // started through the list fragment, which reloads the screen on RESULT_OK
                getFragmentManager().findFragmentById(R.id.recording_list_container).startActivityForResult(
                        new Intent(this, StartNewRecordingActivity.class), NEW_RECORDING_REQUEST);
                return true;
            case R.id.menu_download_certificate:
                // Posted on EventBus's default bus; the screen itself does nothing more.
                EventBus.getDefault().post(new CertificateDownloadEvent());
                return true;
            case R.id.menu_recover_aar:
                // Only arms the mode; the operation runs when the next tag arrives in onNewIntent.
                armOperation(Operation.RECOVER_AAR);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, EventActivity.class));
                return true;
        }
        // Ids not handled here go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /** The next tag runs the operation instead of a read. */
    private void armOperation(Operation operation) {
        mode = operation;
        // Asks the user to bring the tag in range; the armed mode stays until a task with that
        // operation finishes.
        SnackbarHelper.showSnackbar(this, getString(R.string.putBlutagInRange, getString(R.string.nfc_device_name)), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch stays on only while the screen is resumed; onResume turns it on again.
        NfcForegroundHelper.disableNfcDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcForegroundHelper.enableNfcDispatch(this);
    }

    @Override
    protected void onDestroy() {
        // Released only while a task is still running, since onResult clears the field when one
        // ends.
        if (nfcOperation != null)
            nfcOperation.release();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The starting intent and later NFC intents both come here; an intent without a tag does
        // nothing.
        Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (nfcTag == null)
            return;
        // Removed so the same tag is not handled again from this intent.
        intent.removeExtra(NfcAdapter.EXTRA_TAG);
        // another operation is still running: only hand the new tag over
        if (!busy.compareAndSet(false, true)) {
            // busy stays set and no second task starts; the tag only goes to TagReader.
            TagReader.getInstance().connectTag(nfcTag);
            return;
        }
        // A plain read takes the constructor that copies the shown data; an armed operation gets
        // the one that carries its mode.
        if (mode == Operation.Other)
            nfcOperation = new MainTagTask(nfcTag);
        else
            nfcOperation = new MainTagTask(nfcTag, mode);
        nfcOperation.execute(nfcTag);
    }

    /**
     * Runs the armed operation, or reads the tag. A failed read leaves the screen as it was: the
     * recordings and id that TagReader replaced before failing are put back.
     */
    private class MainTagTask extends NfcTagTask {
        /**
         * The data on screen when the task was built, put back after a failed read; set only by
         * the read constructor.
         */
        private ArrayList<TemperatureRecording> shownRecordings;
        private long shownTagId;

        MainTagTask(Tag tag) {
            super(RecordingListActivity.this, R.string.downloading_nfc_data, R.string.dont_remove_tag, tag,
                    ProgressDialog.STYLE_HORIZONTAL);
            // A copy of the list, so later changes to BlutagData's list leave it as it was.
            shownRecordings = new ArrayList<>(BlutagData.getInstance().getRecordings());
            shownTagId = BlutagData.getInstance().getBlueTagId();
        }

        MainTagTask(Tag tag, Operation operation) {
            super(RecordingListActivity.this, R.string.recover_aar, R.string.dont_remove_tag, tag,
                    new ModeState(operation));
        }

        @Override
        protected void readTag(Tag tag) throws TagException {
            // The task's own state, not the activity's mode field, picks the call.
            if (state.getMode() == Operation.RECOVER_AAR)
                TagReader.getInstance().recoverAar(tag);
            else
                TagReader.getInstance().readGenericTag(tag);
        }

        @Override
        protected void onResult(Result result) {
            // Cleared first so onDestroy does not release a task that has already ended.
            nfcOperation = null;
            Operation done = state.getMode();
            // an operation armed while this one ran stays armed
            if (mode == done)
                mode = Operation.Other;
            // After a good read the fragments are rebuilt from the new data and the upload is
            // offered; a successful recover only gets a snackbar.
            if (result.getSeverity() == Severity.OK) {
                if (done == Operation.RECOVER_AAR) {
                    SnackbarHelper.showSnackbar(activity, R.string.operation_successfully_completed, true);
                } else {
                    showTag();
                    offerUpload();
                }
            } else {
                // A failed read puts back the recordings and id copied at construction, so
                // BlutagData again matches the fragments still on screen; a failed operation
                // changes no data here.
                if (done == Operation.Other && result.getSeverity() == Severity.Error) {
                    BlutagData blutag = BlutagData.getInstance();
                    blutag.getRecordings().clear();
                    blutag.getRecordings().addAll(shownRecordings);
                    blutag.setBlueTagId(shownTagId);
                } else if (done == Operation.Other) {
                    // a warning (corrupted logistics) still shows what was read
                    showTag();
                }
                // Without a message from the task, the generic try-again text is shown.
                String message = result.getMessage();
                SnackbarHelper.showSnackbar(activity, message != null ? message
                        : getString(R.string.operation_not_completed_try_again), false);
            }
            // busy is cleared only after a 3000 ms sleep in doWork, so a tag still lying on the
            // phone and found again in that time goes to TagReader instead of starting another
            // task.
            new TagAsyncTask() {
                @Override
                protected void handleResult(String result) {
                    busy.set(false);
                }

                @Override
                protected void doWork() {
                    try {
                        // An interrupt only ends the wait early; busy is still cleared.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                }
            }.execute(new Void[2]);
        }
    }

    /**
     * After a read, offers the cloud upload as the settings say: auto upload YES uploads, NO skips,
     * unset asks; the PDF report setting answers the report question the same way.
     */
    protected void offerUpload() {
        // No recordings means nothing to upload, so neither question is asked.
        if (BlutagData.getInstance().getRecordings().isEmpty())
            return;
        AppPrefs prefs = AppPrefs.getInstance(this);
        PrefMode upload = prefs.getMode(PrefKey.setting_key_auto_upload);
        PrefMode report = prefs.getMode(PrefKey.setting_key_auto_pdf_download);
        // YES gives true, NO false, anything else null, meaning the user is asked about the
        // report.
        Boolean withReport = report == PrefMode.YES ? Boolean.TRUE : report == PrefMode.NO ? Boolean.FALSE : null;
        CloudUploadManager uploader = new CloudUploadManager(this);
        // Auto upload NO ends here, whatever the report setting says.
        if (upload == PrefMode.NO)
            return;
        // Upload setting unset: ask about the upload and pass on the report answer, e.g. report
        // YES gives askToUpload(true).
        if (upload != PrefMode.YES) {
            uploader.askToUpload(withReport);
            return;
        }
        // Auto upload YES: the account is loaded before either call below.
        uploader.loadAuthData();
        // An unset report setting asks about the report first; e.g. upload YES with report NO
        // uploads at once through uploadToCloud(false).
        if (withReport == null)
            uploader.askToDownloadReport(false);
        else
            uploader.uploadToCloud(withReport);
    }
}
