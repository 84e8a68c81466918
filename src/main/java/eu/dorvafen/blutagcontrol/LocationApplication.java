package eu.dorvafen.blutagcontrol;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.a.a.a.k_2;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;

import eu.dorvafen.blulib.tag.BlutagData;
import pl.ulmonitor.tagctl.R;

public abstract class LocationApplication extends Application implements com.google.android.gms.common.api.f.b_2,
        com.google.android.gms.common.api.f.c, com.google.android.gms.location.d {
    private com.google.android.gms.common.api.f googleApiClient;
    private k_2 cloudClient;
    private LocationRequest locationRequest;
    private PermissionRequest connectedRequest;
    private PermissionRequest failedRequest;
    private boolean firstRun;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.c.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        com.zenrelia.font.a_2.a(this, R.xml.fonts);

        checkFirstRun();
        getJobManager();
    }

    private void checkFirstRun() {
        final String PREFS_NAME = "pl.ulmonitor.tagctl";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings.getBoolean("firstrun", true)) {
            // the app is being launched for first time
            settings.edit().putBoolean("firstrun", false).commit();
            firstRun = true;
        } else {
            firstRun = false;
        }
    }

    protected synchronized void startLocationUpdates(PermissionRequest connected, PermissionRequest failed) {
        this.connectedRequest = connected;
        this.failedRequest = failed;

        locationRequest = new LocationRequest();
        locationRequest.a(10000L);
        locationRequest.b(10000L);
        locationRequest.a(LocationRequest.PRIORITY_HIGH_ACCURACY);

        googleApiClient = new com.google.android.gms.common.api.f.a_2(this)
                .a((com.google.android.gms.common.api.f.b_2) this)
                .a((com.google.android.gms.common.api.f.c) this)
                .a(com.google.android.gms.location.e.a)
                .b();
        googleApiClient.b();

    }

    private void initJobManager() {
        com.a.a.a.c.a_2.a_3 builder = new com.a.a.a.c.a_2.a_3(this)
                .a(new com.a.a.a.f.a_2() {
                    @Override
                    public boolean a() {
                        return true; // show debug log
                    }

                    @Override
                    public void a(String text, Object... args) {
                        // debug
                        Log.d("JOBS", String.format(text, args));
                    }

                    @Override
                    public void a(Throwable t, String text, Object... args) {
                        // error
                        Log.e("JOBS", String.format(text, args), t);
                    }

                    @Override
                    public void b(String text, Object... args) {
                        // error
                        Log.e("JOBS", String.format(text, args));
                    }

                    @Override
                    public void c(String text, Object... args) {
                    }
                })
                .c(1)
                .b(3)
                .d(3)
                .a(120);

        this.cloudClient = new k_2(builder.a());
    }

    public synchronized k_2 getJobManager() {
        if (this.cloudClient == null) {
            initJobManager();
        }

        return cloudClient;
    }

    @SuppressLint("MissingPermission")
    public void requestLocation() {
        Location mLastLocation = com.google.android.gms.location.e.b.a(googleApiClient);


        if (mLastLocation != null) {
            BlutagData.getInstance().setLocation(mLastLocation);
            Log.i("lat:", String.valueOf(mLastLocation.getLatitude()));
            Log.i("long:", String.valueOf(mLastLocation.getLongitude()));
        } else {
            Log.e("LocationServices", "mLastLocation is null");
        }

        com.google.android.gms.location.e.b.a(googleApiClient, locationRequest, this);

    }

    @Override
    public void a(Bundle bundle) {
        connectedRequest.requestPermission();

    }

    @Override
    public void a(int i) {
        Log.e("LocationServices", "onConnectionSuspended: " + Integer.toString(i));
    }

    @Override
    public void a(ConnectionResult connectionResult) {
        Log.e("LocationServices", "onConnectionFailed: " + connectionResult.c());

        if (connectionResult.c()==ConnectionResult.SERVICE_MISSING) {
            failedRequest.requestPermission();
        }
    }

    @Override
    public void a(Location location) {
        BlutagData.getInstance().setLocation(location);
        Log.i("LocationServices", "onLocationChanged: " + location.toString());
    }
}
