/*
 * Base activity that applies the chosen language, shows StatusEvent messages as snackbars and
 * turns EventBus events into PDF downloads. An UploadState event starts a report download and a
 * CertificateDownloadEvent starts a certificate download. Each first passes through a
 * PermissionRequest for external storage, and the request is kept in a field so
 * onRequestPermissionsResult can hand the system's answer back to it. Events are only received
 * between onResume and onPause.
 */
package eu.dorvafen.blutagcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import eu.dorvafen.blulib.prefs.AppPrefs;
import pl.ulmonitor.tagctl.R;

public class MainActivity extends AppCompatActivity {
    /**
     * A new request replaces the old one each time a download starts; these fields are what
     * connect the permission result back to it.
     */
    private PermissionRequest pdfReportPermission;
    private PermissionRequest certificatePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLocale(this);
    }

    protected void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    protected void initActionBar() {
        setupToolbar();
        // getSupportActionBar is only non-null after setupToolbar, so the order matters, and the
        // layout must include R.id.toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // show back arrow
    }

    @Override
    public void onPause() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Throwable th) {
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusEvent statusEvent) {
        SnackbarHelper.showSnackbar(this, statusEvent.getMessage(), statusEvent.isInformational());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UploadState uploadState) {
        startPdfDownload(uploadState);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CertificateDownloadEvent event) {
        startCertificateDownload();
    }

    private void startPdfDownload(final UploadState state) {
        // onGranted runs at once when the permission is not needed (before Android M or already
        // granted); otherwise it runs after the user allows it.
        pdfReportPermission = new PermissionRequest() {
            @Override
            protected void onGranted() {
                CloudUploadManager.downloadPdfReport(state);
            }
        };

        configurePermission(pdfReportPermission);

        pdfReportPermission.requestPermission();
    }


    private void startCertificateDownload() {
        certificatePermission = new PermissionRequest() {
            @Override
            protected void onGranted() {
                CloudUploadManager.downloadCertificate();
            }
        };

        configurePermission(certificatePermission);

        certificatePermission.requestPermission();
    }

    private void configurePermission(PermissionRequest permission) {
        permission.setActivity(this);
        permission.setPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permission.setPermanentlyDeniedRes(R.string.storagePermissionPermanentlyDenied);
        permission.setDeniedRes(R.string.storagePermissionDenied);
        permission.setTitleRes(R.string.storageTitleRationale);
        permission.setRationaleRes(R.string.storageRationale);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Both requests get every result; each compares the code with its own unique requestCode
        // and ignores the rest.
        if (pdfReportPermission!=null) {
            pdfReportPermission.onRequestResult(requestCode, permissions, grantResults);
        }

        if (certificatePermission!=null) {
            certificatePermission.onRequestResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A null setting or AUTO keeps the system language. Otherwise the app's resource configuration
     * is switched, so strings looked up afterwards use the chosen locale.
     */
    public static void applyLocale(Activity activity) {
        String lang = AppPrefs.getInstance(activity).
                getString(AppPrefs.PrefKey.setting_key_lang);

        if (lang!=null && !lang.equals(AppPrefs.PrefMode.AUTO.name())) {
            Resources res = activity.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            Configuration config = res.getConfiguration();
            config.locale = parseLocale(lang);
            res.updateConfiguration(config, metrics);
        }

    }

    /**
     * Splits on underscores: de_AT gives language de and country AT, pl gives language pl only,
     * and tokens after the second are ignored. A string with no token makes nextToken throw
     * NoSuchElementException.
     */
    private static Locale parseLocale(String locale) {
        StringTokenizer token = new StringTokenizer(locale, "_");
        String language = token.nextToken();
        Locale result;
        if (token.hasMoreTokens()){
            String country = token.nextToken();
            result = new Locale(language, country);
        } else {
            result = new Locale(language);
        }

        return result;
    }
}
