/*
 * Runs the dialogs that ask whether to upload the tag's latest recording to the portal and whether
 * to fetch a PDF report, then queues the upload as a background job. The dialogs chain together:
 * askToUpload with a null choice leads to askToDownloadReport, and both end in uploadToCloud,
 * which builds an UploadBatch from the shared BlutagData and the current authData. authData is the
 * state the dialogs and the upload share; it starts as the anon pair and is replaced by typed,
 * loaded or reset credentials. The static methods build portal URLs and hand PDF downloads to the
 * system DownloadManager, so they need no instance.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.prefs.AppPrefs;
import eu.dorvafen.blulib.rest.model.AuthData;
import eu.dorvafen.blulib.rest.model.UploadBatch;
import eu.dorvafen.blulib.rest.model.UploadInfo;
import eu.dorvafen.blulib.tag.BlutagData;
import eu.dorvafen.blulib.tag.TagMemoryMap;
import eu.dorvafen.blulib.tag.TemperatureRecording;
import eu.dorvafen.blutagcontrol.upload.Uploader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pl.ulmonitor.tagctl.R;

/**
 * One instance belongs to an Activity. The Activity hosts the dialogs and supplies the default
 * SharedPreferences, which hold the saved credentials and the auto-upload, auto-download and
 * auto-GPS choices.
 */
public class CloudUploadManager  {

    /**
     * Credentials sent with the next upload; they stay the anon pair until a dialog, loadAuthData
     * or setAuthData replaces them.
     */
    private AuthData authData = new AuthData("anon", "anon");
    private Activity activity;
    private SharedPreferences prefs;

    public CloudUploadManager(Activity activity) {
        this.activity = activity;
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public void setAuthData(AuthData authData) {
        this.authData = authData;
    }

    /**
     * Asks whether a PDF report is wanted. uploadDeclined tells the No button whether an upload
     * without a report is still due: false uploads without a report, true does nothing more. Yes
     * always uploads with the report flag, so after a declined upload it goes out with the anon
     * pair that askToUpload's No button set.
     */
    public void askToDownloadReport(final boolean uploadDeclined) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.downloadPdfReport);
        alert.setMessage(activity.getString(R.string.ask_if_download));
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_download_pdf, null);
        alert.setView(view);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The remember box only stores the answer as the auto PDF download preference; the
                // upload itself runs either way.
                boolean rememberDecision = ((CheckBox)view.findViewById(R.id.rememberDecision)).isChecked();

                if(rememberDecision) {
                    saveAutoDownloadPref(true);
                }

                uploadToCloud(true);
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                boolean rememberDecision = ((CheckBox)view.findViewById(R.id.rememberDecision)).isChecked();

                if(rememberDecision) {
                    saveAutoDownloadPref(false);
                }

                if (!uploadDeclined)
                    uploadToCloud(false);
            }
        });
        alert.show();
    }

    /**
     * Reads the auto-GPS choice stored as a PrefMode name, or NOSET when nothing is stored; a
     * stored string that is not a PrefMode name makes valueOf throw IllegalArgumentException.
     */
    public  AppPrefs.PrefMode getAutoGpsMode() {
        return AppPrefs.PrefMode.valueOf(
                prefs.getString(AppPrefs.PrefKey.setting_key_auto_gps.name(),
                        AppPrefs.PrefMode.NOSET.name()));
    }

    /**
     * Asks for portal credentials and whether to upload. withReport has three states: null means
     * the report question comes next, true uploads with the report flag, and false uploads without
     * it.
     */
    public void askToUpload(final Boolean withReport) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.uploadToCloud);
        alert.setMessage(activity.getString(R.string.ask_if_upload));
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_cloud_auth, null);

        alert.setView(view);

        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String inputUserName = ((EditText)view.findViewById(R.id.enterUser)).getText().toString();
                String inputPassword = ((EditText)view.findViewById(R.id.enterPwd)).getText().toString();
                boolean rememberDecision = ((CheckBox)view.findViewById(R.id.rememberDecision)).isChecked();
                // The typed name and password replace authData even when the remember box is
                // unchecked, so this instance keeps using them until they are replaced.
                authData = new AuthData(inputUserName, inputPassword);

                if(rememberDecision) {
                    // Remembering stores the credentials and sets auto-upload to YES in one step.
                    saveAuthData();
                    saveAutoUploadPref(true);
                }

                if (withReport==null) {
                    askToDownloadReport(false);
                } else {
                    if (withReport) {
                        uploadToCloud(true);
                    } else {
                        uploadToCloud(false);
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining drops any earlier credentials back to the anon pair before the report
                // question, so a report-only upload goes out anonymously.
                resetAuthData();
                boolean rememberDecision = ((CheckBox) view.findViewById(R.id.rememberDecision)).isChecked();

                if(rememberDecision) {
                    saveAutoUploadPref(false);
                }

                if (withReport==null) {
                    askToDownloadReport(true);
                } else {
                    // With a report already requested, the data is still uploaded, with the anon
                    // pair; with false nothing happens.
                    if (withReport) {
                        uploadToCloud(true);
                    }
                }
            }
        });

        alert.show();
    }

    /**
     * Packs the first recording held by BlutagData, together with the tag id, certificate data and
     * the time series, into an UploadBatch, wraps it in an Uploader and queues that on the app's
     * JobManager. The network work happens later, off this thread. forReport travels in both the
     * batch and the UploadInfo.
     */
    public void uploadToCloud(boolean forReport)  {
        BlutagData blutagData = BlutagData.getInstance();
        // Only the recording at index 0 is sent; an empty list makes get throw
        // IndexOutOfBoundsException.
        TemperatureRecording recording = blutagData.getRecordings().get(0);
        long loSerialNo = blutagData.getBlueTagId();
        String certificate = blutagData.getData().toString();
        String recordingData = recording.getValues().toString();
        String recordingLogistics = recording.getLogistics().toString();
        short[] temperatures = recording.getTemperatures();
        short[] humidities = recording.getHumidities();
        short[] temperaturesExternal = recording.getExternalTemperatures();
        Date timeOffset = recording.getStartDate();

        // Without a start date there is no time offset for the samples, so nothing is queued.
        if (timeOffset==null) {
            return;
        }

        long offset = timeOffset.getTime();
        String zone = AppPrefs.getInstance(activity).
                getString(AppPrefs.PrefKey.setting_key_pref_zone_name);
        // A missing zone name is sent as an empty string rather than null.
        authData.setPrefZoneName(zone==null ? "" : zone);

        final UploadBatch uploadData = new UploadBatch(loSerialNo, authData, certificate, recordingData,
                recordingLogistics, temperatures, humidities, temperaturesExternal, offset, forReport);

        String unit = AppPrefs.getInstance(activity).
                getString(AppPrefs.PrefKey.setting_key_temp_unit);

        // The Uploader also gets the temperature unit setting, the portal address and the count of
        // used recordings from the certificate data.
        Uploader cloudUploader =
                new Uploader(unit, serverAddress(), new UploadInfo(recording.getEndDate(),
                        blutagData.getData().getInt(TagMemoryMap.DataField.utilizedRecordingsCount.name()), recording.getRegistrationStartDate(),
                        uploadData, forReport));

        BluApp.getInstance().getJobManager().addJobInBackground(cloudUploader);

        // Runs right after queuing, before the upload has finished.
        BlutagData.getInstance().setChanged(true);
    }

    /** The portal's address from the settings, without a trailing slash; the fixed one if unset. */
    static String serverAddress() {
        String server = AppPrefs.getInstance(BluApp.getInstance()).getString(AppPrefs.PrefKey.setting_key_server_address);
        return server == null || server.isEmpty() ? "https://portal.example" : server;
    }

    /**
     * Unpacks an UploadState, as posted to MainActivity, into the three values the report download
     * needs.
     */
    public static void downloadPdfReport(UploadState state) {
        downloadPdfReport(state.isAnonymousUpload(), state.getUploadInfo(),
                state.getUnit());
    }

    /**
     * Builds the ExportPdfReportServlet URL from the uploaded batch and asks the system
     * DownloadManager to save the PDF in the public Downloads folder with a completion
     * notification. The query carries the device time zone and language, the batch credentials,
     * the recording's start and last downloaded measurement times in epoch milliseconds, the
     * serial number, the recording number and the temperature unit.
     */
    @SuppressLint("StringFormatInvalid")
    public static void downloadPdfReport(boolean anonymousUpload, UploadInfo uploadInfo, String unit) {
        Uri.Builder builder = Uri.parse(serverAddress() + "/nfc/ExportPdfReportServlet")
               .buildUpon();
        String userName = uploadInfo.uploadBatch.authData.getUname();
        String userPass = uploadInfo.uploadBatch.authData.getUpass();
        // The serial is zero-padded upper-case hex of at least eight digits, e.g. 0x1A2B gives
        // 00001A2B; it also appears in the file name and the title.
        String loSerialNo = String.format("%08X", uploadInfo.uploadBatch.loggerSerialNo).toUpperCase();

        builder.appendQueryParameter("timezone", TimeZone.getDefault().getID());
        builder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        builder.appendQueryParameter("username", userName);
        builder.appendQueryParameter("password", userPass);
        builder.appendQueryParameter("startTime", Long.toString(uploadInfo.recordingStartDate.getTime()));
        builder.appendQueryParameter("endTime", Long.toString(uploadInfo.lastDownloadedMeasurementDate.getTime()));
        builder.appendQueryParameter("loSerialNo", loSerialNo);
        // The recording number is sent with a leading dollar sign, e.g. 3 becomes $3.
        builder.appendQueryParameter("re_id", "$"+Integer.toString(uploadInfo.recordingNo));
        builder.appendQueryParameter("anonymousUpload",Boolean.toString(anonymousUpload));
        builder.appendQueryParameter("tempUnit",unit);


        Uri uri = builder.build();

        // the query holds the credentials, so it is left out of the log
        Log.i("uri", uri.buildUpon().clearQuery().build().toString());


        DownloadManager.Request request = new DownloadManager.Request(uri);

        // yyyyMMdd uses the device's default time zone, so the date in the title and the file name
        // is the local download day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date currentTime = new Date();

        String title = BluApp.getInstance().getResources()
                .getString(R.string.downloading_report, sdf.format(currentTime), loSerialNo);
        request.setTitle(title);

        // The media scanner and completion notification calls are only made from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner(); //if you want to be available from media scanner
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The file name joins report, the serial, an underscore and the download day, e.g.
        // report00001A2B_ followed by eight digits.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "report" + loSerialNo+"_"+sdf.format(currentTime) + ".pdf");

        DownloadManager manager = (DownloadManager) BluApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    /**
     * Replaces authData with the saved name, password and zone, each falling back to anon, anon
     * and an empty zone when not stored.
     */
    public void loadAuthData() {
        String defaultUserName = "anon";
        String defaultPassword = "anon";
        String userName = prefs.getString(AppPrefs.PrefKey.setting_key_username.name(), defaultUserName);
        String password = prefs.getString(AppPrefs.PrefKey.setting_key_password.name(), defaultPassword);
        String zone = prefs.getString(AppPrefs.PrefKey.setting_key_pref_zone_name.name(), "");
        authData = new AuthData(userName,password, zone);
    }

    public void resetAuthData() {
        setAuthData(new AuthData("anon", "anon"));
    }

    /**
     * True only when a saved user name exists and is neither anon nor empty; a missing key counts
     * as anon.
     */
    public boolean hasStoredCredentials() {
        String defaultUserName = "anon";
        String savedUserName = prefs.getString(AppPrefs.PrefKey.setting_key_username.name(), defaultUserName);
        return !(defaultUserName.equals(savedUserName) || "".equals(savedUserName));
    }

    /**
     * Stores only the name and password, not the zone; commit writes synchronously before
     * returning.
     */
    public void saveAuthData() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(AppPrefs.PrefKey.setting_key_username.name(), authData.getUname());
        editor.putString(AppPrefs.PrefKey.setting_key_password.name(), authData.getUpass());
        editor.commit();
    }

    /**
     * The three save methods store the choice as the YES or NO PrefMode name, the form
     * getAutoGpsMode reads back with valueOf.
     */
    private void saveAutoDownloadPref(boolean autoDownload) {
        SharedPreferences.Editor editor = prefs.edit();

        if(autoDownload) {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_pdf_download.name(),
                    AppPrefs.PrefMode.YES.name());
        } else {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_pdf_download.name(),
                    AppPrefs.PrefMode.NO.name());
        }
        editor.commit();
    }

    private void saveAutoUploadPref(boolean autoUpload) {
        SharedPreferences.Editor editor = prefs.edit();

        if(autoUpload) {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_upload.name(),
                    AppPrefs.PrefMode.YES.name());
        } else {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_upload.name(),
                    AppPrefs.PrefMode.NO.name());
        }
        editor.commit();
    }

    public void saveAutoGpsPref(boolean autoGps) {
        SharedPreferences.Editor editor = prefs.edit();

        if(autoGps) {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_gps.name(),
                    AppPrefs.PrefMode.YES.name());
        } else {
            editor.putString(AppPrefs.PrefKey.setting_key_auto_gps.name(),
                    AppPrefs.PrefMode.NO.name());

        }
        editor.commit();
    }

    /**
     * Builds the CertificateNfcServlet URL from the tag's certificate data held by BlutagData and
     * queues the PDF with the system DownloadManager, saved in Downloads as certificate plus the
     * tag id.
     */
    public static void downloadCertificate() {

        BlutagData blutagData = BlutagData.getInstance();
        CertificateData cert = blutagData.getData();

        Uri.Builder builder = Uri.parse(serverAddress() + "/nfc/CertificateNfcServlet")
                .buildUpon();
        // Unlike the report's serial, this hex id has no zero padding, e.g. 0x1A2B gives 1A2B.
        String blueTagId = Long.toHexString(blutagData.getBlueTagId()).toUpperCase();

        builder.appendQueryParameter("idNumber", blueTagId);

        // The tag stores dates in seconds; multiplying by 1000 gives the milliseconds put in the
        // URL and used for Date, e.g. 86400 becomes 86400000.
        long calibrationDate = cert.getLong(TagMemoryMap.DataField.calibrationDate.name()) * 1000L;
        builder.appendQueryParameter("date", Long.toString(calibrationDate));
        builder.appendQueryParameter("endOfValidity", Long.toString(1000L * cert.getLong(TagMemoryMap.DataField.loggerExpirationDate.name())));

        Log.i("getLanguage", Locale.getDefault().getLanguage());
        builder.appendQueryParameter("lang", Locale.getDefault().getLanguage());
        builder.appendQueryParameter("dataRepresentation", Long.toString(cert.getLong(TagMemoryMap.DataField.dataRepresentation.name())));

        // -1 marks a missing hardwareConfig field, and then the parameter is left out of the
        // query.
        long hardwareConfig = cert.getLongOrDefault(TagMemoryMap.DataField.hardwareConfig.name(), -1L);
        if (hardwareConfig != -1L)
            builder.appendQueryParameter("hardwareConfig", Long.toString(hardwareConfig));

        // The certificate number is the hex id, a slash and the four-digit calibration year in the
        // default time zone.
        builder.appendQueryParameter("certificateNumber", blueTagId + "/" + (new SimpleDateFormat("yyyy")).format(new
                Date(calibrationDate)));
        Uri uri = builder.build();

        DownloadManager.Request request = new DownloadManager.Request(uri);

        DateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // DateFormat.format accepts the long calibration time as a Number, so no Date is built for
        // the title.
        request.setTitle(
                BluApp.getInstance().getApplicationContext().getString(R.string.downloading_certificate,
                        sdf.format(calibrationDate), blueTagId));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner(); //if you want to be available from media scanner
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "certificate" + blueTagId +".pdf");


        DownloadManager manager = (DownloadManager) BluApp.getInstance()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
