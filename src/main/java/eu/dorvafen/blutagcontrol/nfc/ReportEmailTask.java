/*
 * Exports one temperature recording as a CSV file in the background, then opens a share chooser to
 * email it. The constructor looks up the recording by index in the BlutagData singleton, and
 * onPreExecute shows a spinner. doInBackground stores the report path and returns null on success,
 * or the error text on failure. onPostExecute shows that error text in a snackbar. On success it
 * builds the subject, the content URI and the recipient, grants read access to the report URI, and
 * starts the chooser.
 */
package eu.dorvafen.blutagcontrol.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.ShareCompat;
import android.util.Log;

import java.util.List;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.exceptions.TagException;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.ParameterRegistry;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.SnackbarHelper;

import pl.ulmonitor.tagctl.R;

public class ReportEmailTask extends AsyncTask<Void, Integer, String> {
    private final Activity activity;
    private final int recordingNumber;
    protected ProgressDialog progressDialog = null;
    private TemperatureRecording recordingInfo;
    private String reportPath;

    public ReportEmailTask(Activity activity, int recordingNumber) {
        this.activity = activity;
        this.recordingNumber = recordingNumber;
        // The recording is fetched at construction time, before the task runs, using a zero-based
        // index.
        recordingInfo = BlutagData.getInstance().getRecordings().get(recordingNumber);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity, ProgressDialog.STYLE_SPINNER);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(activity.getString(R.string.please_wait));
        progressDialog.setMessage(activity.getString(R.string.report_generation));
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // The path is stored in a field because the return value is reserved for the error
            // message.
            this.reportPath = recordingInfo.exportCsv(activity);
            return null;
        } catch (TagException e) {
            return e.getMessage();
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog is dismissed before either branch runs.
        if (progressDialog != null) progressDialog.dismiss();
        if (result != null) {
            SnackbarHelper.showSnackbar(activity, result, false);
        } else {
            Resources res = activity.getResources();
            StringBuilder subject = new StringBuilder();
            // The tag id is shown in uppercase hex and the index is shifted to one-based. For
            // example, id 0x1a2b and index 0 give "<report title>, 1A2B, <recordingNo> 1".
            subject.append(res.getString(R.string.full_temperature_report)).append(", ").append(Long.toHexString(BlutagData.getInstance().getBlueTagId()).toUpperCase()).append(", ").append(res.getString(R.string.recordingNo)).append(" ").append(recordingNumber+1);
            // The authority is the package name plus ".ProfileManagerActivity", and the path is
            // the one exportCsv returned.
            Uri fileUri = Uri.parse("content://" + activity.getPackageName() + ".ProfileManagerActivity/" + reportPath);
            // Stays empty when the recording has no logistics data, so the mail opens with a blank
            // recipient.
            String emailTo = "";

            CertificateData logisticData = recordingInfo.getLogistics();
            if (logisticData != null) {
                emailTo = logisticData.getValue(ParameterRegistry.ProductParameter.__senderEmail.name());
            }

            // The chooser intent itself carries the read grant flag and is cleared from the task
            // when the task is reset.
            Intent mailIntent = ShareCompat.IntentBuilder
                    .from(activity)
                    .setType("text/plain")
                    .setEmailTo(new String[]{emailTo})
                    .setSubject(subject.toString())
                    .setStream(fileUri)
                    .setChooserTitle(subject)
                    .createChooserIntent()
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            //Make sure we have permission to read the URI


            PackageManager pm = activity.getPackageManager();

            // Every app that handles ACTION_SEND for text/plain gets read access to the report
            // URI. That way whichever target the user picks can open the attachment.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

            // The query uses a bare ACTION_SEND intent, not the chooser intent, and each matching
            // package gets a grant.
            for (int i = 0; i < resInfo.size(); i++) {
                String packageName = resInfo.get(i).activityInfo.packageName;

                Log.i("pakiet", packageName);

                activity.grantUriPermission(packageName, fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // Started only after the grants, so the chosen target can already read the attachment.
            activity.startActivity(mailIntent);
        }
    }
}
