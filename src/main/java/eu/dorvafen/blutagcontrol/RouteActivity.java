/*
 * Draws on a map the route held under "$$pos" in the first recording's logistics. onCreate reads
 * the position list and finishes the activity when no entry is a data object. Otherwise it builds
 * LatLngBounds from the lat and lon values and creates a MapFragment whose camera starts at the
 * bounds' centre at zoom 7. onMapReady then adds one marker per position, titled with its date,
 * and one polyline through them, and once the map has loaded it moves the camera to fit the
 * bounds. The positions and bounds fields carry this data from onCreate to the map callbacks.
 */
package eu.dorvafen.blutagcontrol;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import eu.dorvafen.blulib.data.CertificateData;
import eu.dorvafen.blulib.data.DataList;
import eu.dorvafen.blulib.tag.BlutagData;

import pl.ulmonitor.tagctl.R;

/**
 * Activity showing the shipment route stored as positions in the
 * logistic data of the first recording on a map.
 */
public class RouteActivity extends MainActivity implements
        OnMapReadyCallback {
    /**
     * Built in onCreate from every usable position and read when the map finishes loading.
     */
    private LatLngBounds bounds = null;
    private DataList positions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean geoDataAvailable = false;
        super.onCreate(savedInstanceState);
        CertificateData logistics = BlutagData.getInstance().getRecordings()
                .get(0).getLogistics();
        Log.i("logisticalDataRA", logistics.toString(1));
        positions = logistics.getDataList("$$pos");
        // Without positions the activity finishes before any layout is set.
        if (positions == null || positions.size() == 0) {
            finish();
            return;
        }
        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        for (int i = 0; i < positions.size(); i++) {
            CertificateData point = positions.optData(i);
            if (point != null) {
                LatLng latLng = new LatLng(point.getDouble("lat"), point.getDouble("lon"));
                boundBuilder.include(latLng);
                geoDataAvailable = true;
            }
        }
        if (!geoDataAvailable) {
            finish();
            return;
        }
        bounds = boundBuilder.build();
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(bounds.getCenter()).zoom(7.0F).build();
        mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL).compassEnabled(true).rotateGesturesEnabled(true).tiltGesturesEnabled(true)
                .zoomControlsEnabled(true).camera(cameraPosition);
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // A fragment restored after recreation is reused, so a new fragment with these options is
        // added only on first creation.
        if (mapFragment == null) {
            mapFragment = MapFragment
                    .newInstance(mapOptions);
            FragmentTransaction fragmentTransaction = getFragmentManager()
                    .beginTransaction();
            fragmentTransaction.add(R.id.map, mapFragment);
            fragmentTransaction.commit();
        }

        // The commit only schedules the add, so the map container set here exists by the time the
        // fragment is attached.
        setContentView(R.layout.activity_route);
        mapFragment.getMapAsync(this);
        initActionBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings entry is consumed without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        PolylineOptions po = new PolylineOptions();
        po.color(getResources().getColor(R.color.Blu)).width(3.0F);
        // The line follows list order. The first position's marker is violet and the last blue; a
        // single position gets violet, since the first-position check runs last.
        for (int i = 0; i < positions.size(); i++) {
            CertificateData point = positions.optData(i);
            // entries that are no data object are skipped, as onCreate skips them
            if (point == null)
                continue;
            LatLng latlon = new LatLng(point.getDouble("lat"), point
                    .getDouble("lon"));
            po.add(latlon);
            // The title shows the date stored under "d" in seconds, scaled to milliseconds: 86400
            // becomes 86,400,000, one day after the epoch, formatted as dd-MM-yyyy HH:mm.
            MarkerOptions marker = new MarkerOptions()
                    .position(latlon).title(
                            dateFormat.format(new Date(point
                                    .getLong("d") * 1000L)));
            // distinct marker hues for the last and the first position
            if (i == (positions.size() - 1))
                marker.icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            // The last-position test uses the list size, so when the final entry is not a data
            // object no marker turns blue.
            if (i == 0)
                marker.icon(BitmapDescriptorFactory
                        .defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
            map.addMarker(marker);
        }
        map.addPolyline(po);
        // newLatLngBounds with padding needs a map view that has been laid out, so fitting the
        // bounds with 20 pixels of padding waits for the load callback.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                        bounds, 20));
            }
        });
    }
}
