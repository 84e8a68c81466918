/*
 * Sets up the app process: multidex, fonts, a first-run flag and a lazily built, shared JobManager
 * for background jobs. It also drives fused location through Google Play services.
 * startLocationUpdates stores two PermissionRequest callbacks and connects a GoogleApiClient;
 * onConnected runs the first callback and a missing service runs the second. requestLocation then
 * feeds the last fix and every later one into BlutagData. requestLocation needs the client and
 * request that startLocationUpdates creates, so it must run after that call and after the
 * connection.
 */
package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.birbit.android.jobqueue.log.CustomLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zenrelia.font.FontRegistry;

import eu.dorvafen.blulib.tag.BlutagData;
import pl.ulmonitor.tagctl.R;

public abstract class LocationApplication extends Application implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private GoogleApiClient googleApiClient;
    private JobManager jobManager;
    private LocationRequest locationRequest;
    private PermissionRequest connectedRequest;
    private PermissionRequest failedRequest;
    private boolean firstRun;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FontRegistry.load(this, R.xml.fonts);

        checkFirstRun();
        // Called here so the JobManager exists from startup rather than being built on the first
        // job.
        getJobManager();
    }

    private void checkFirstRun() {
        // The flag lives in its own private preferences file, not the default SharedPreferences.
        final String PREFS_NAME = "pl.ulmonitor.tagctl";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key reads as true, so only the very first launch sees it; the flag is then
        // written false with a synchronous commit.
        if (settings.getBoolean("firstrun", true)) {
            // the app is being launched for first time
            settings.edit().putBoolean("firstrun", false).commit();
            firstRun = true;
        } else {
            firstRun = false;
        }
    }

    /**
     * Synchronized like getJobManager; each call replaces the callbacks and builds and connects a
     * new client.
     */
    protected synchronized void startLocationUpdates(PermissionRequest connected, PermissionRequest failed) {
        this.connectedRequest = connected;
        this.failedRequest = failed;

        locationRequest = new LocationRequest();
        // Fixes are asked for every 10000 ms, never faster, at high accuracy.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(10000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();

    }

    /**
     * Up to 3 consumers run jobs and at least 1 stays alive. A new consumer is added for every 3
     * waiting jobs per consumer, and idle ones are kept for 120 seconds. Debug and error lines go
     * to the JOBS log tag, while verbose lines are dropped.
     */
    private void initJobManager() {
        Configuration.Builder builder = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    @Override
                    public boolean isDebugEnabled() {
                        return true; // show debug log
                    }

                    @Override
                    public void d(String text, Object... args) {
                        // debug
                        Log.d("JOBS", String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        // error
                        Log.e("JOBS", String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        // error
                        Log.e("JOBS", String.format(text, args));
                    }

                    @Override
                    public void v(String text, Object... args) {
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120);

        this.jobManager = new JobManager(builder.build());
    }

    /**
     * Synchronized lazy creation, so concurrent callers always get one shared instance.
     */
    public synchronized JobManager getJobManager() {
        if (this.jobManager == null) {
            initJobManager();
        }

        return jobManager;
    }

    /**
     * The permission lint check is suppressed, so callers must hold location permission before
     * calling.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);


        // getLastLocation can be null, e.g. with no recent fix; then BlutagData keeps whatever
        // location it had.
        if (mLastLocation != null) {
            BlutagData.getInstance().setLocation(mLastLocation);
            Log.i("lat:", String.valueOf(mLastLocation.getLatitude()));
            Log.i("long:", String.valueOf(mLastLocation.getLongitude()));
        } else {
            Log.e("LocationServices", "mLastLocation is null");
        }

        // Registers this object for periodic fixes, which are delivered to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Connection does not start location by itself; it only runs the connected
        // PermissionRequest.
        connectedRequest.requestPermission();

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("LocationServices", "onConnectionSuspended: " + Integer.toString(i));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("LocationServices", "onConnectionFailed: " + connectionResult.getErrorCode());

        // Only SERVICE_MISSING reaches the failed request; other error codes are only logged.
        if (connectionResult.getErrorCode()==ConnectionResult.SERVICE_MISSING) {
            failedRequest.requestPermission();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        BlutagData.getInstance().setLocation(location);
        Log.i("LocationServices", "onLocationChanged: " + location.toString());
    }
}
