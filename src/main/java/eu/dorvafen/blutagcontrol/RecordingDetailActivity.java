/*
 * Shows one temperature recording through a RecordingDetailFragment and runs the tag operations
 * that its buttons arm. A button handler sets mode and asks the user to bring the tag near.
 * Foreground dispatch, enabled only while the activity is resumed, delivers the tag to
 * onNewIntent, which claims the busy flag and starts an NfcTagTask subclass; its readTag calls
 * TagReader and its onResult clears mode and busy. An incomplete read hands over to
 * showIncompleteReadDialog, which can continue in session mode. Sharing and the chart need
 * recorded temperatures, and cloud upload goes through CloudUploadManager, asking for credentials
 * unless some are stored.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.DataList;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.NfcForegroundHelper;
import eu.dorvafen.blulib.nfc.TagAsyncTask;
import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.LayoutRegistry;
import eu.dorvafen.blulib.tag.TagReader;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.nfc.NfcTagTask;
import eu.dorvafen.blutagcontrol.nfc.NfcTagTask.Operation;
import eu.dorvafen.blutagcontrol.nfc.ReportEmailTask;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.ulmonitor.tagctl.R;

/**
 * An activity representing a single Recording detail screen. It hosts
 * a {@link RecordingDetailFragment}.
 * 
 * It also contains functions executed by pressing buttons on layout
 */

public class RecordingDetailActivity extends MainActivity {

    /**
     * PIN entered in the dialog of readTemps and sent with the read. It persists between reads,
     * and an empty field leaves it unchanged.
     */
    private int pin = 0xFFFF;
    /**
     * Set by onNewIntent when a tag operation starts. It is cleared after a successful read's
     * 3-second wait, when the incomplete-read dialog is answered or dismissed, or at once for a
     * mode that starts no task, and tags arriving in between are only handed to TagReader.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Chosen by the button handlers. onNewIntent ignores tags while this is NOTHING, and only
     * READ_TEMPS and FINISH_RECORDING start a tag task.
     */
    protected Operation mode = Operation.NOTHING;
    /**
     * Holds the task started by the last accepted tag. It is set back to null when its result is
     * handled or the incomplete-read dialog is answered, and onDestroy releases it if it is still
     * set.
     */
    private NfcTagTask nfcOperation = null;
    /**
     * Created in onCreate and used by both upload buttons; it holds the credentials taken from the
     * dialog or loaded from storage.
     */
    private CloudUploadManager cloudUploader;
    // kept across activity recreation (rotation)
    private int recordingIndex;
    /**
     * Assigned only on a fresh start, when the fragment is created and added.
     */
    protected RecordingDetailFragment detailFragment;

    /**
     * Sends the selected recording through ReportEmailTask. A missing recording, or a null or
     * empty temperature array, shows a snackbar instead, so the task only runs when there is at
     * least one value.
     */
    public void shareTemperatures(View view){

        TemperatureRecording recording = BlutagData
                .getInstance().getRecordings().get(recordingIndex);
        if (recording == null
                || recording.getTemperatures() == null
                || recording.getTemperatures().length == 0) {
            SnackbarHelper.showSnackbar(this, R.string.no_temperatures,
                    false);
            return;
        }
        new ReportEmailTask(RecordingDetailActivity.this, recordingIndex)
                .execute((Void) null);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_detail);

        // A fresh start always shows recording 0 and adds the fragment. On recreation the fragment
        // manager restores the fragment itself, so only the index is read back from the saved
        // state.
        if (savedInstanceState == null) {
            recordingIndex = 0;
            detailFragment = RecordingDetailFragment
                    .newInstance(recordingIndex);
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.recording_detail_container, detailFragment)
                    .commit();

        } else {
            recordingIndex = savedInstanceState
                    .getInt(RecordingDetailFragment.ARG_POSITION);
        }
        cloudUploader = new CloudUploadManager(this);
        initActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the index under the fragment's argument key, which onCreate reads back.
        outState.putInt(RecordingDetailFragment.ARG_POSITION, recordingIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_recording_detail, menu);
        // The EEPROM download entry is removed when LayoutRegistry reports that EEPROM reads are
        // unsupported; otherwise the entry calls readTemps with no view.
        if (!LayoutRegistry.isEepromReadSupported())
            menu.removeItem(R.id.menu_download_temp_from_eeprom);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpTo(this,
                        new Intent(this, RecordingListActivity.class));
                return true;
            case R.id.menu_download_temp_from_eeprom:
                readTemps(null);
                return true;
            case R.id.menu_show_route:
                // The route check always uses recording 0, the same recording RouteActivity maps,
                // and repeats RouteActivity's test. The map opens only when the position list has
                // at least one entry that is a data object; otherwise a no-geo-data snackbar
                // shows.
                CertificateData logistics = BlutagData.getInstance()
                        .getRecordings().get(0).getLogistics();
                Log.i("logisticalDataRA", logistics.toString(1));
                DataList positions = logistics.getDataList("$$pos");
                if (positions == null || positions.size() == 0) {
                    SnackbarHelper.showSnackbar(this, R.string.no_geo_data,
                            false);
                    return true;
                }
                boolean geoDataAvailable = false;
                for (int geoDataIndex = 0; geoDataIndex < positions.size(); geoDataIndex++) {
                    CertificateData geoData = positions.optData(geoDataIndex);
                    if (geoData != null) {
                        geoDataAvailable = true;
                        break;
                    }
                }
                if (!geoDataAvailable) {
                    SnackbarHelper.showSnackbar(this, R.string.no_geo_data,
                            false);
                    return true;
                }
                startActivity(new Intent(this, RouteActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Arms a temperature read of the current recording. Mode is set before any dialog appears, so
     * even after Cancel the next tag still runs the read, using the pin from the last accepted
     * entry, or 0xFFFF if none was given.
     */
    public void readTemps(View view) {
        mode = Operation.READ_TEMPS;
        TemperatureRecording recording = BlutagData
                .getInstance().getRecordings().get(recordingIndex);
        if (recording.isPin2Enabled()) {
            Log.i("readOperaration", "pin used");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.authorization);
            builder.setMessage(getString(R.string.enter_temps_PIN,
                    Integer.toString(recordingIndex + 1)));
            final View pinView = getLayoutInflater().inflate(
                    R.layout.dialog_pin, null);
            builder.setView(pinView);
            builder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            EditText pinInput = (EditText) pinView
                                    .findViewById(R.id.enterPIN);
                            // The field is parsed as a decimal number, so "1234" sets pin to 1234.
                            if (pinInput.getText().toString().length() > 0)
                                pin = Integer.parseInt(pinInput.getText()
                                        .toString());
                            SnackbarHelper.showSnackbar(RecordingDetailActivity.this,
                                    getString(R.string.putBlutagInRange,
                                            getString(R.string.nfc_device_name)),
                                    true);
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
            builder.show();
        } else {
            Log.i("readOperaration", "pin unused");
            SnackbarHelper.showSnackbar(RecordingDetailActivity.this,
                    getString(R.string.putBlutagInRange,
                            getString(R.string.nfc_device_name)), true);
        }
    }



    /**
     * Arms finishing the running recording: the next tag reaching onNewIntent runs it.
     */
    public void finishRecording(View view) {
        mode = Operation.FINISH_RECORDING;
        SnackbarHelper.showSnackbar(this, getString(R.string.putBlutagInRange,
                getString(R.string.nfc_device_name)), true);
    }

    /**
     * Opens ChartActivity for the current recording, passing its index under the fragment's
     * argument key; without temperatures only a snackbar shows. Mode becomes SHOW_TEMPS in both
     * cases, and onNewIntent answers that mode by releasing busy without starting a task.
     */
    public void showTemps(View view){
        TemperatureRecording recording = BlutagData.getInstance().getRecordings().get(recordingIndex);
        mode = Operation.SHOW_TEMPS;
        if (recording == null || recording.getTemperatures() == null || recording.getTemperatures().length == 0){
            SnackbarHelper.showSnackbar(this, R.string.no_temperatures, false);
        } else {
            Intent intent = new Intent(this, ChartActivity.class);
            intent.putExtra(RecordingDetailFragment.ARG_POSITION, recordingIndex);
            startActivity(intent);
        }
    }

    /**
     * Uses the same uploader as uploadToCloud but passes true where that button passes false, and
     * asks for no credentials.
     */
    public void downloadPdfReport(View view) {
        cloudUploader.uploadToCloud(true);
    }

    public void uploadToCloud(View view) {
        // With stored credentials no dialog is shown: the credentials are loaded into the uploader
        // and the upload starts at once.
        if (cloudUploader.hasStoredCredentials()) {
            cloudUploader.loadAuthData();
            cloudUploader.uploadToCloud(false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.authorization);
        builder.setMessage(getString(R.string.enter_username_and_password));
        final View cloudView = getLayoutInflater().inflate(
                R.layout.dialog_cloud_auth, null);
        builder.setView(cloudView);
        final EditText userField = (EditText) cloudView
                .findViewById(R.id.enterUser);
        final EditText passwordField = (EditText) cloudView
                .findViewById(R.id.enterPwd);
        CheckBox anonymousCheckbox = (CheckBox) cloudView.findViewById(R.id.uploadAsAnonymous);
        // Checking anonymous fills both fields with "anonymous" and locks them. Unchecking clears
        // and unlocks them, so anything typed before is lost.
        anonymousCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    userField.setText("anonymous");
                    passwordField.setText("anonymous");
                    userField.setEnabled(false);
                    passwordField.setEnabled(false);
                }else{
                    userField.getText().clear();
                    passwordField.getText().clear();
                    userField.setEnabled(true);
                    passwordField.setEnabled(true);
                }
            }
        });
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String user = userField.getText().toString();
                        String password = passwordField.getText().toString();
                        // The remember box is read when OK is pressed. The credentials are always
                        // set on the uploader for this upload, but they are saved only when the
                        // box is checked.
                        CheckBox rememberDecision = (CheckBox) cloudView
                                .findViewById(R.id.rememberDecision);
                        boolean remember = rememberDecision.isChecked();
                        AuthData authData = new AuthData(user, password);
                        cloudUploader.setAuthData(authData);
                        if (remember)
                            cloudUploader.saveAuthData();

                        cloudUploader.uploadToCloud(false);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tags are dispatched to this activity only between onResume and onPause.
        NfcForegroundHelper.disableNfcDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcForegroundHelper.enableNfcDispatch(this);
    }

    @Override
    protected void onDestroy() {
        // A task that is still set when the activity is destroyed is released here.
        if (nfcOperation != null)
            nfcOperation.release();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Intents without a tag extra are ignored before mode or busy is looked at.
        final Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (nfcTag == null) {
            return;
        }
        intent.removeExtra(NfcAdapter.EXTRA_TAG);
        // With no operation armed the tag is only logged, and busy is left untouched.
        if (mode == Operation.NOTHING) {
            Log.i("nfc",
                    "nothing to do, tag:" + nfcTag.getClass().getName() + ":"
                            + Integer.toString(System.identityHashCode(nfcTag)));
            return;
        }
        // another operation is still running: only hand the new tag over
        if (!busy.compareAndSet(false, true)) {
            TagReader.getInstance().updateTag(nfcTag);
            Log.i("nfc",
                    "im busy return, tag:" + nfcTag.getClass().getName() + ":"
                            + Integer.toString(System.identityHashCode(nfcTag)));
            return;
        }
        // From here this call holds busy, and every path must clear it: onResult, the dialog, the
        // wait after a read or the default branch.
        Log.i("nfc", "setting busy ");

        switch (mode) {
            case READ_TEMPS:
                // The read shows a horizontal progress dialog and reads the temperatures of the
                // current recording with the current pin. The pin field is read when readTag runs,
                // not when the task is created.
                nfcOperation = new NfcTagTask(RecordingDetailActivity.this,
                        R.string.downloading_nfc_data, R.string.dont_remove_tag,
                        nfcTag, ProgressDialog.STYLE_HORIZONTAL) {
                    @Override
                    protected void readTag(Tag tag) throws TagException {
                        TagReader tagReader = TagReader.getInstance();
                        tagReader.readTemperatures(tag, recordingIndex, pin);
                    }

                    @Override
                    protected void onResult(NfcTagTask.Result result) {
                        if (result.getSeverity() == NfcTagTask.Severity.OK) {
                            SnackbarHelper.showSnackbar(this.activity,
                                    R.string.operation_successfully_completed,
                                    true);
                            // The 3-second sleep runs in doWork of a TagAsyncTask, and only its
                            // handleResult releases busy and resets mode. An interrupt ends the
                            // sleep early without an error.
                            new TagAsyncTask() {

                                @Override
                                protected void handleResult(String result) {
                                    busy.set(false);
                                    mode = Operation.NOTHING;
                                }

                                @Override
                                protected void doWork() {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                    }
                                }

                            }.execute(new Void[]{null, null});
                            // The task is dropped at once, while busy stays set until the wait
                            // ends.
                            nfcOperation = null;
                        } else {
                            // Any severity other than OK offers to continue through
                            // the incomplete-read dialog.
                            showIncompleteReadDialog();
                        }

                    }
                };

                break;
            case FINISH_RECORDING:
                // Finishing passes a ModeState built from the current mode instead of a progress
                // style, and readTag asks TagReader to finish the recording on the tag.
                nfcOperation = new NfcTagTask(RecordingDetailActivity.this, R.string.finishRecording,
                        R.string.dont_remove_tag, nfcTag, new NfcTagTask.ModeState(mode)) {
                    @Override
                    protected void readTag(Tag tag) throws TagException {
                        TagReader.getInstance().finishRecording(tag);
                    }

                    @Override
                    protected void onResult(NfcTagTask.Result result) {
                        // Mode, busy and the task are reset before the snackbar shows, whatever
                        // the severity, so a failed finish must be armed again with the button. A
                        // failure shows the result's own message.
                        nfcOperation = null;
                        mode = Operation.NOTHING;
                        busy.set(false);
                        if (result.getSeverity() == NfcTagTask.Severity.OK)
                            SnackbarHelper.showSnackbar(this.activity, R.string.recording_was_finished, true);
                        else
                            SnackbarHelper.showSnackbar(this.activity, result.getMessage(), false);
                    }
                };
                break;
            default:
                // Modes that start no task, such as SHOW_TEMPS, release busy at once.
                busy.set(false);
        }
        // Only READ_TEMPS and FINISH_RECORDING create a task; other modes execute nothing here.
        if (nfcOperation != null)
            nfcOperation.execute(nfcTag);
    }

    /**
     * Shown when a read did not finish, with the progress reported by TagReader. OK keeps the mode
     * and turns session mode on, so the next tag continues the read. Cancel, or dismissing the
     * dialog with back or a touch outside it, turns session mode off and resets the mode. Each
     * way clears busy.
     */
    @SuppressLint("StringFormatMatches")
    public void showIncompleteReadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.operation_not_completed);
        // The percentage comes from TagReader.getProgress at the moment the dialog is built.
        builder.setMessage(getString(R.string.operation_completed_percent,
                TagReader.getInstance().getProgress()));
        View view = getLayoutInflater().inflate(R.layout.dialog_generic, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.OK,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        nfcOperation = null;
                        // Mode stays READ_TEMPS and session mode is on, so the next tag enters
                        // onNewIntent, claims busy again and continues the read.
                        TagReader.getInstance().setSessionMode(true);
                        busy.set(false);
                        SnackbarHelper.showSnackbar(RecordingDetailActivity.this,
                                getString(R.string.putBlutagInRange,
                                        getString(R.string.nfc_device_name)),
                                true);
                    }
                });
        final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mode = Operation.NOTHING;
                        nfcOperation = null;
                        TagReader.getInstance().setSessionMode(false);
                        busy.set(false);
                    }

                };
        builder.setNegativeButton(R.string.cancel, cancel);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // BUTTON_NEGATIVE is passed here only to fill the listener's signature.
                cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        builder.show();
    }
    @Override
    public void onBackPressed() {
        // Back navigates up to the parent within the same task. With no parent intent the press
        // does nothing, since super is not called.
        if (NavUtils.getParentActivityIntent(this) != null) {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

}
