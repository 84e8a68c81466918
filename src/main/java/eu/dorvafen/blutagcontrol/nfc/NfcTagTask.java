/*
 * Base for background NFC tag operations that show a modal progress dialog. A subclass implements
 * readTag, which runs on the worker thread, and onResult, which runs on the UI thread.
 * onPreExecute shows a non-cancelable dialog and, for the horizontal style, hands it to the
 * TagSession singleton. doInBackground calls readTag and maps its exceptions to a Result.
 * onPostExecute passes that Result through deliverResult, which dismisses the dialog and calls
 * onResult unless the activity is finishing. The ModeState's Operation changes how error code 241
 * is reported.
 */
package eu.dorvafen.blutagcontrol.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import eu.dorvafen.blulib.exceptions.BlutagLostException;
import eu.dorvafen.blulib.exceptions.CorruptedDataException;
import eu.dorvafen.blulib.exceptions.InvalidSignatureException;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.nfc.TagSession;

import pl.ulmonitor.tagctl.R;

public abstract class NfcTagTask extends AsyncTask<Tag, Integer, NfcTagTask.Result> {
    private int progressStyle = ProgressDialog.STYLE_SPINNER;
    private ProgressDialog progressDialog = null;
    protected Activity activity;
    protected int titleRes;
    protected int messageRes;
    protected Tag tag;
    /**
     * Defaults to Other, so the error-241 special cases apply only when a constructor supplies a
     * different ModeState.
     */
    protected ModeState state = new ModeState(NfcTagTask.Operation.Other);

    public void dismissProgress() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing())
        progressDialog.dismiss();
    }

    /** Closes the progress dialog when the activity goes away. */
    public void release() {
        dismissProgress();
        // Once this is null, later dismissProgress calls do nothing.
        progressDialog = null;
    }

    public static enum Operation {

        StartNewRecording,
        Other,
        FINISH_RECORDING,
        READ_TEMPS,
        SHOW_TEMPS,
        NOTHING,
        RECOVER_AAR,
        SHORT_READ_FINISH_RECORDING,
        SHORT_READ,
        RECOVER_AAR_AFTER_READ,
        RESTART_NEW_RECORDING;

        private Operation() {
        }
    }

    /**
     * Holds the current Operation. Because its only field is an enum reference, the shallow clone
     * is already an independent copy.
     */
    public static class ModeState implements Cloneable {
        private Operation mode;

        public Operation getMode() {
            return mode;
        }

        public ModeState() {
        }

        public void setMode(Operation mode) {
            this.mode = mode;
        }

        public ModeState(Operation mode) {
            this.mode = mode;
        }

        /**
         * Overwrites this instance in place, so every holder of this same object sees the new
         * mode.
         */
        public void copyFrom(ModeState state) {
            this.setMode(state.getMode());
        }

        public ModeState copy() {
            try {
                return (ModeState) super.clone();
            } catch (CloneNotSupportedException e) {
                // ModeState implements Cloneable, so Object.clone does not throw here.
                throw new RuntimeException(e); //Can never happen
            }
        }

        @Override
        public Object clone() {
            return copy();
        }
    }

    public static enum Severity {
        Error,
        Warning,
        OK;
        private Severity() {}
    }

    /**
     * The no-argument constructor gives an OK severity with a null message.
     */
    public static class Result {
        private Severity severity;

        public Severity getSeverity() {
            return severity;
        }

        public String getMessage() {
            return message;
        }

        public Result(Severity severity, String message) {
            this.severity = severity;
            this.message = message;
        }

        private String message;


        public Result() {
            severity = Severity.OK;
        }
    }

    public NfcTagTask(Activity activity, int titleRes, int messageRes, Tag tag) {
        this.activity = activity;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.tag = tag;
    }

    public NfcTagTask(Activity activity, int titleRes, int messageRes, Tag tag, ModeState modeState) {
        this(activity, titleRes, messageRes, tag);
        // The caller's ModeState is stored by reference, not copied, so mode changes made after
        // construction are seen in doInBackground.
        this.state = modeState;
    }
    public NfcTagTask(Activity activity, int titleRes, int messageRes, Tag tag, int progressStyle) {
        this(activity, titleRes, messageRes, tag);
        // Passing ProgressDialog.STYLE_HORIZONTAL also registers the dialog with TagSession in
        // onPreExecute.
        this.progressStyle = progressStyle;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog), progressStyle);
        progressDialog.setProgressStyle(progressStyle);
        progressDialog.setTitle(activity.getString(titleRes));
        // messageRes must be a format string that takes one argument, which is filled with the
        // device name.
        progressDialog.setMessage(activity.getString(messageRes, activity.getString(R.string.nfc_device_name)));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Only the horizontal style shows numeric progress, so only that dialog is handed to
        // TagSession.
        if (progressStyle == ProgressDialog.STYLE_HORIZONTAL) {
            TagSession.getInstance().setProgressDialog(progressDialog);
        }
    }

    protected abstract void readTag(Tag tag) throws TagException;

    @SuppressLint("StringFormatInvalid")
    @Override
    protected Result doInBackground(Tag... tags) {
        try {
            // Only tags[0] is read; any further tags are ignored. Exceptions that are not caught
            // below propagate out of the task.
            readTag(tags[0]);
        } catch (InvalidSignatureException e) {
            return new Result(Severity.Error, activity.getString(R.string.noBlutagDedected, activity.getString(R.string.nfc_device_name)));
        } catch (BlutagLostException e) {
            return new Result(Severity.Error, activity.getString(R.string.blutagLostTryAgain, activity.getString(R.string.nfc_device_name)));
        } catch (CorruptedDataException e) {
            // Corrupted data yields only a Warning, and its message names the recover action.
            return new Result(Severity.Warning, activity.getString(R.string.bluLogisticalDataCorrupted, activity.getString(R.string.recover_aar)));
        }  catch (TagException e) {
            int errCode = e.getErrorCode();
            // Error 241 gets the recording_no_stoppable text only in StartNewRecording or
            // FINISH_RECORDING mode. For example, FINISH_RECORDING with 241 shows that text, while
            // READ_TEMPS with 241 falls through to the exception's own message.
            if (state.getMode() == Operation.StartNewRecording && errCode == 241) {
                return new Result(Severity.Error, activity.getString(R.string.recording_no_stoppable));
            } else if (state.getMode() == Operation.FINISH_RECORDING && errCode == 241) {
                return new Result(Severity.Error, activity.getString(R.string.recording_no_stoppable));
            } else {
                e.printStackTrace();
                return new Result(Severity.Error, e.getMessage());
            }
        }
        // On success the message is null, so onResult must cope with a null message.
        return new Result(Severity.OK, null);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Result result) {
        deliverResult(result);
    }

    protected void deliverResult(Result result) {
        // When the activity is finishing, neither the dismiss nor onResult runs, so release must
        // close the dialog.
        if (activity.isFinishing()) return;
        dismissProgress();
        onResult(result);
    }

    protected abstract void onResult(Result result);
}
