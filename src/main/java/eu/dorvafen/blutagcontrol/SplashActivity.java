/*
 * Start screen that shows the version text, runs RecordingListActivity's setup and NFC
 * availability check, then starts the location flow. checkLocationSettings reads the auto-GPS
 * preference. With location off, it opens the system location settings directly or asks first in a
 * dialog; with location on, it requests the fine location permission. The settings screen returns
 * through onActivityResult under GPS_ENABLE_REQUEST_CODE, which re-reads the location mode and
 * either requests the permission or shows a snackbar. NFC foreground dispatch is on only between
 * onResume and onPause, and intents arriving through onNewIntent are redirected to
 * RecordingListActivity.
 */
package eu.dorvafen.blutagcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import eu.dorvafen.blulib.nfc.NfcForegroundHelper;
import eu.dorvafen.blulib.prefs.AppPrefs;
import pl.ulmonitor.tagctl.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Both requests stay null until requestGpsPermission runs, and onRequestPermissionsResult
     * checks for null before forwarding.
     */
    private PermissionRequest gpsPermissionFirst;
    private PermissionRequest gpsPermissionSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blu_splash);

        TextView versionView = (TextView) findViewById(R.id.version);
        versionView.setText("version 1.0.8 (8)");

        RecordingListActivity.setupActivity(this);
        RecordingListActivity.checkNfcAvailable(this);

        checkLocationSettings();
        Log.e("density", Float.toString(getResources().getDisplayMetrics().density));
    }

    private void requestGpsPermission() {
        // Both requests are configured identically, each calls requestLocation when granted, and
        // both are handed to startLocationUpdates.
        gpsPermissionFirst = new PermissionRequest() {
            @Override
            protected void onGranted() {
                ((LocationApplication)getApplication()).requestLocation();
            }
        };
        configurePermission(gpsPermissionFirst);

        gpsPermissionSecond = new PermissionRequest() {
            @Override
            protected void onGranted() {
                ((LocationApplication)getApplication()).requestLocation();
            }
        };
        configurePermission(gpsPermissionSecond);

        LocationApplication app = (LocationApplication) getApplication();
        app.startLocationUpdates(gpsPermissionFirst, gpsPermissionSecond);
    }

    private void configurePermission(PermissionRequest permission) {
        permission.setActivity(this);
        permission.setPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        permission.setPermanentlyDeniedRes(R.string.gpsPermissionPermanentlyDenied);
        permission.setDeniedRes(R.string.gpsPermissionDenied);
        permission.setTitleRes(R.string.gpsTitleRationale);
        permission.setRationaleRes(R.string.gpsRationale);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch is disabled here and re-enabled in onResume, so foreground NFC delivery is tied
        // to the visible activity.
        NfcForegroundHelper.disableNfcDispatch(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcForegroundHelper.enableNfcDispatch(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Retargets the incoming intent itself, so its action and extras reach
        // RecordingListActivity; this activity is not finished.
        intent.setClass(this, RecordingListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to both requests.
        if (gpsPermissionFirst != null) {
            gpsPermissionFirst.onRequestResult(requestCode, permissions, grantResults);
        }
        if (gpsPermissionSecond != null) {
            gpsPermissionSecond.onRequestResult(requestCode, permissions, grantResults);
        }
    }

    protected void checkLocationSettings() {
        final CloudUploadManager uploadManager = new CloudUploadManager(this);
        AppPrefs.PrefMode autoShowGpsSettings = uploadManager.getAutoGpsMode();

        // PrefMode NO skips all location handling. YES opens the settings without asking, and any
        // other mode shows the dialog.
        if (autoShowGpsSettings != AppPrefs.PrefMode.NO) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // If the location mode cannot be read, the method returns without requesting any
                // permission.
                return;
            }

            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {

                if (autoShowGpsSettings == AppPrefs.PrefMode.YES)
                {
                    Intent callGPSSettingIntent = new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(callGPSSettingIntent, GPS_ENABLE_REQUEST_CODE);
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getString(R.string.info));
                    alertDialog.setMessage(getString(R.string.location_info));
                    View dialog = getLayoutInflater().inflate(R.layout.dialog_enable_gps, null);
                    alertDialog.setView(dialog);

                    final CheckBox rememberDecision = (CheckBox) dialog.findViewById(R.id.rememberDecision);

                    alertDialog.setPositiveButton(getString(R.string.enable_location), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The preference is saved only when the remember box is ticked: true
                            // from the enable button, false from the close button.
                            if (rememberDecision.isChecked())
                                uploadManager.saveAutoGpsPref(true);

                            Intent callGPSSettingIntent = new Intent(
                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(callGPSSettingIntent, GPS_ENABLE_REQUEST_CODE);
                        }
                    });
                    alertDialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (rememberDecision.isChecked())
                                uploadManager.saveAutoGpsPref(false);

                            // Closing the dialog shows the denied message without requesting the
                            // permission.
                            SnackbarHelper.showSnackbar(SplashActivity.this, getResources().getString(R.string.gpsPermissionDenied), false);
                        }
                    });
                    alertDialog.show();
                }
            } else {
                requestGpsPermission();
            }
        }
    }

    /**
     * Both settings launches use this one request code, so onActivityResult handles them the same
     * way.
     */
    private static final int GPS_ENABLE_REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            switch (requestCode) {
                case GPS_ENABLE_REQUEST_CODE:
                    // The result code is not consulted; the location mode is read again instead. A
                    // missing setting is caught and nothing is shown.
                    int locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                        requestGpsPermission();
                    } else {
                        SnackbarHelper.showSnackbar(SplashActivity.this, getResources().getString(R.string.gpsPermissionDenied), false);
                    }
                    break;
            }
        } catch (Settings.SettingNotFoundException e) {
            // ignore.
        }
    }
}
