/*
 * Shows a voucher's unlocking regions on a map, with the user's position, a toggleable layer of
 * labelled area outlines, and buttons for following the user, compass rotation, satellite view and
 * re-centering. onCreate adds the map fragment and starts loading the voucher; load() needs both
 * the map and the voucher, so whichever callback finishes second calls it. load() fetches the
 * region ids, draws a polygon or circle for each matching region, and stores a default center and
 * zoom. onMapReady also fetches the feature collection behind the outline layer, builds its label
 * markers, and changes label visibility as the zoom changes. Sensor readings keep an azimuth that
 * rotates the camera in rotate mode and turns the arrow toward the selected region, while location
 * broadcasts move the user's marker.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.GeoRegion;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.serverapi.DataLoader;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.norrador.smartervegas_android.ui.custom_views.markers.MeMarker;
import com.norrador.smartervegas_android.ui.custom_views.markers.NameLabelMarker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, marker-click listener and sensor listener, so all map and
 * sensor events arrive on this instance and share its fields.
 */
public class VoucherRegionsActivity extends BaseSVGActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, SensorEventListener {

    /**
     * States of the zoom button cycle, kept in zoomLevel: FAR, then FAR_TO_CLOSE, CLOSE,
     * CLOSE_TO_FAR and back to FAR. The two middle states both map to the medium zoom.
     */
    private static final int FAR                  = 0;
    private static final int FAR_TO_CLOSE         = 1;
    private static final int CLOSE                = 2;
    private static final int CLOSE_TO_FAR         = 4;

    /**
     * Modes of the rotate button, kept in rotateLevel: NONE does nothing, ZOOM_ON_ME keeps the
     * camera on the user, and ROTATE also turns the camera bearing to the compass azimuth.
     */
    private static final int NONE                 = 0;
    private static final int ZOOM_ON_ME           = 1;
    private static final int ROTATE               = 2;

    /**
     * Camera zoom values the zoom button jumps to. initZoomButton also uses them as thresholds to
     * pick the starting state.
     */
    private static final int ZOOM_LEVEL_FAR       = 13;
    private static final int ZOOM_LEVEL_MEDIUM    = 15;
    private static final int ZOOM_LEVEL_CLOSE     = 17;

    private static final int ZOOM_BUTTON_STATE_FAR    = 0;
    private static final int ZOOM_BUTTON_STATE_MEDIUM = 1;
    private static final int ZOOM_BUTTON_STATE_CLOSE  = 2;

    private Voucher                    voucher;
    private SupportMapFragment         mMapFragment;
    private GoogleMap                  mMap;
    private MeMarker                   meMarker;
    private List<NameLabelMarker>      hotelNameMarkers = new ArrayList<>();
    /**
     * Per-label zoom limits keyed by label title, each inner map holding an optional "min" and/or
     * "max". Labels whose titles have no entry are shown at every zoom while the layer is on.
     */
    private Map<String, Map<String, Float>> hotelNameMarkerZoomLevels = new HashMap<>();
    private View                       arrowContainer;



    private View     permissionLocationView;
    private View     permissionLoginView;

    private Marker   markerStrip;
    private Marker   markerDowntown;
    private GeoJsonLayer hotelsLayer;
    /**
     * Center and zoom that fit all of the voucher's regions, computed by load(). They stay null
     * and 0 until that succeeds, and the center-regions button does nothing until then.
     */
    LatLng        defaultCenter         = null;
    double        defaultZoom           = 0;


    /**
     * Currently selected region. selectedCenter drives the direction arrow, and selectedPolygon or
     * selectedCircle holds the shape whose stroke is highlighted.
     */
    private LatLng      selectedCenter;
    private Polygon     selectedPolygon;
    private Circle      selectedCircle;
    /**
     * Stroke color and width the selected shape had before it was highlighted, so they can be put
     * back when another shape is picked. Polygon and circle selections write to the same pair.
     */
    private int         selectedPolygonOriginalStrokeColor;
    private float       selectedPolygonOriginalStrokeWidth;
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor gyroscope;

    private static final double CENTER_STRIP_LATITUDE     = 36.115098;
    private static final double CENTER_STRIP_LONGITUDE    = -115.168458;
    private static final double CENTER_DOWNTOWN_LATITUDE  = 36.171;
    private static final double CENTER_DOWNTOWN_LONGITUDE = -115.14326;


    /**
     * Latest accelerometer and magnetometer readings. An orientation is computed only once both
     * have arrived.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    private float azimuth  = 0;
    /**
     * Azimuth in degrees, 0 to 360, at the last time the camera or arrow was updated. Readings
     * that differ from it by 4 degrees or less are ignored.
     */
    private float lastAzimuth  = 0;


    /**
     * rotate is true only in ROTATE mode. It is kept alongside rotateLevel so the sensor callback
     * can test it cheaply.
     */
    private int     rotateLevel = 0;
    private boolean rotate      = false;
    private int     zoomLevel   = 0;

    private int      zoomButtonState = -1;

    /**
     * Zoom seen by the last camera-move callback. It starts at 0, so the first callback with any
     * nonzero zoom refreshes label visibility.
     */
    private float    latestZoom;

    /**
     * Receives "best-location-updated" broadcasts while the activity is resumed; it is registered
     * in onResume and unregistered in onPause.
     */
    private BroadcastReceiver mLocationChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to move until loadMeMarker has created the marker, which needs both the map
            // and a known location.
            if(meMarker == null) return;

            LocManager2.Loc last = LocManager2.getLastLocation();
            if(last != null) {
                LatLng dest = new LatLng(last.getLatitude(),last.getLongitude());
                // Slides the marker from its current position to the new fix over 2000 ms instead
                // of jumping.
                animateMarker(dest, meMarker.getMarker(), 2000);
                // The camera follows only in ZOOM_ON_ME mode. In ROTATE mode the bearing is
                // updated by the sensor callback, but the target is not moved here.
                if(rotateLevel == ZOOM_ON_ME)
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(dest));
            }
        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slide-up entry animation; dismiss() plays the matching slide-down on exit.
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);

        setContentView(R.layout.activity_voucher_regions);
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        arrowContainer = findViewById(R.id.mission_arrow_container);

        permissionLocationView = findViewById(R.id.permission_location_container);
        permissionLoginView    = findViewById(R.id.permission_login_container);
        findViewById(R.id.permission_location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionLocationClicked();
            }
        });
        findViewById(R.id.permission_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                permissionLoginClicked();
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        if (mMapFragment == null) {
            // The map fragment is created in code and added to the container under the tag "map".
            // getMapAsync later calls onMapReady on this activity.
            mMapFragment = SupportMapFragment.newInstance();
            mMapFragment.getMapAsync(this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.full_map_container, mMapFragment, "map");
            ft.commit();
        }

        // The voucher id comes from the launching intent. The full voucher is loaded first, and
        // then read back by id from local storage in the callback.
        final String voucherId = getIntent().getStringExtra("voucherId");

        DataLoader.getInstance().loadFullVoucher(voucherId, new TAction<Integer>() {
            @Override
            public void execute(Integer integer) {
                voucher = Voucher.getForId(VoucherRegionsActivity.this, voucherId);
                // If the map is not ready yet, onMapReady calls load() instead once the voucher is
                // set.
                if (mMap != null) load();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the permission or login screen updates the
        // overlays.
        presentPermissionViewsIfNecessary();
        if (mMap != null) {
            loadMeMarker();
        }

        // The sensor manager and sensors are looked up once and reused. Listeners are added on
        // every resume and removed in onPause.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        // gyroscope is never assigned in this file, so the accelerometer and magnetometer pair is
        // what gets registered here.
        if (gyroscope != null)
            mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        else {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }


        // Location updates go through a local broadcast. The receiver stays registered only
        // between onResume and onPause.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(mLocationChangedMessageReceiver, new IntentFilter("best-location-updated"));
        // Picks how the location service runs by platform level: a foreground variant from Oreo
        // onward, a continuous one from Lollipop, and a one-shot start below that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LocationService.startForegroundContinuous();
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            LocationService.startContinuous();
        else
            LocationService.start(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor and location updates while the activity is paused. mSensorManager is set in
        // onResume, which runs before any onPause.
        mSensorManager.unregisterListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationChangedMessageReceiver);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code is the one permissionLoginClicked passes, so the login overlay is
        // re-evaluated when the login screen returns.
        if(requestCode == 26354)
            presentPermissionViewsIfNecessary();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Orientation is needed only to rotate the camera or to aim the arrow at a selected
        // region. When neither applies, the event is dropped early.
        if(!rotate && selectedCenter == null) return;
        // The rotation-vector sensor gives the orientation directly and adds the stored magnetic
        // declination. Accelerometer and magnetometer events go through the else branch, which
        // does not add it.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] mRotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
            float[] values = new float[3];
            SensorManager.getOrientation(mRotationMatrix, values);
            // The radian yaw is turned into degrees, shifted by the declination, then by 360, and
            // taken modulo 360. For example, −90° with a declination of 10 becomes (−90 + 10 +
            // 360) % 360 = 280.
            azimuth = (float) ((Math.toDegrees(values[0]) + LocManager2.getLastDeclination() + 360) % 360);
            // The 4-degree dead band limits camera and arrow animations to real turns. A change
            // from 359 to 2 counts as 357 degrees and so passes.
            if(Math.abs(lastAzimuth - azimuth) > 4) {
                if(rotate)
                    updateCameraAnimated(azimuth);
                lastAzimuth = azimuth;
                rotateArrowToSelectedCenter();
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Each sensor updates only its own cached array. The pair is combined once both
                // are present.
                mGravity = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values;
            }

            if (mGravity != null && mGeomagnetic != null) {
                float[] R = new float[9];
                float[] I = new float[9];
                // getRotationMatrix returns false when it cannot compute a matrix, for example in
                // free fall, so such readings leave the azimuth unchanged.
                if (SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic)) {
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // The cast binds before the modulo, so the angle is rounded to whole degrees
                    // and then wrapped. For example, −0.5 rad = −28.65°, plus 360 gives 331.35,
                    // which rounds to 331 and stays 331.
                    azimuth = (float)Math.round(Math.toDegrees(orientation[0]) + 360) % 360;
                    if(Math.abs(lastAzimuth - azimuth) > 4) {
                        if(rotate)
                            updateCameraAnimated(azimuth);
                        lastAzimuth = azimuth;
                        rotateArrowToSelectedCenter();
                    }
                }
            }
        }
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true in every path consumes the click, so the map's default marker behavior
        // (info window and centering) does not run.
        if (marker.getTag() == null) return true;

        // Tags set in createStripAndDowntownMarkersIfNeeded pick the destination. Label markers
        // have no tag and return at the first check.
        if(marker.getTag().equals("strip") || marker.getTag().equals("downtown") ){
            if (marker.getTag().equals("strip")) {
                moveCameraToCenterStrip();
                return true;
            }
            if (marker.getTag().equals("downtown")) {
                moveCameraToCenterDowntown();
                return true;
            }
            if (marker.getTag().equals("meMarker")) {
                return true;
            }
        }

        return true;
    }


    /**
     * Each overlay is shown or hidden on its own, so both can be visible together when the user
     * lacks location permission and is not logged in.
     */
    private void presentPermissionViewsIfNecessary(){
        if (UserManager2.hasLocationPermission()) {
            permissionLocationView.setVisibility(View.GONE);
        } else {
            permissionLocationView.setVisibility(View.VISIBLE);
        }


        if (UserManager2.getAccessToken2().isLoggedIn()) {
            permissionLoginView.setVisibility(View.GONE);
        } else {
            permissionLoginView.setVisibility(View.VISIBLE);
        }
    }

    private void permissionLocationClicked(){
        // Show the location permission activity
        UserManager2.showPermissionLocationActivity(this);
    }

    /**
     * The request code is checked in onActivityResult to refresh the overlays after login.
     */
    private void permissionLoginClicked(){
        // Log the user in
        startActivityForResult(new Intent(this, LoginActivity.class), 26354);
    }





    /**
     * Requires a non-null voucher and a ready map. Both callers check these before calling.
     */
    private void load() {
        Api.getService().getVoucherUnlockingRegionIds(voucher.getVoucherId(),new TAction<List<JsonObject>>() {
            @Override
            public void execute(List<JsonObject> geoRegionIdDicts) {
                // Regions are matched against the locally known region list. Ids returned by the
                // server with no local region are skipped.
                List<GeoRegion>  geoRegions = UserManager2.getGeoRegionsArray();
                ArrayList<LatLng> latLngs = new ArrayList<>();
                HashSet<String> addedOverlayIds = new HashSet<>();
                for (GeoRegion geoRegion : geoRegions) {
                    for (JsonObject geoRegionIdDict : geoRegionIdDicts) {
                        // Entries without "regionId" are ignored. A local region that matches
                        // several entries is drawn once per matching entry.
                        if (geoRegionIdDict.has("regionId") &&
                                geoRegionIdDict.get("regionId").getAsString().equals(geoRegion.getRegionId())) {

                            // Regions with display geometries are drawn as polygons; those without
                            // are drawn as a circle from the region's own center and radius.
                            if (geoRegionIdDict.has("displayGeometries")) {
                                for (JsonElement jsonElement : geoRegionIdDict.get("displayGeometries").getAsJsonArray()) {
                                    JsonObject overlay = jsonElement.getAsJsonObject();
                                    if (!overlay.has("type")) {
                                        continue;
                                    }
                                    if (!overlay.get("type").getAsString().equals("Feature")) {
                                        continue;
                                    }
                                    // A feature whose geometry has no "id" gets a null key. The
                                    // set accepts one null, so only the first such feature is
                                    // drawn.
                                    String overlayId = null;
                                    if (overlay.get("geometry").getAsJsonObject().has("id")) {
                                        overlayId = overlay.get("geometry").getAsJsonObject().get("id").getAsString();
                                    }
                                    // Skips a geometry already drawn for another region, so a
                                    // shared outline is drawn once and counts once toward the
                                    // center.
                                    if(addedOverlayIds.contains(overlayId)) continue;
                                    addedOverlayIds.add(overlayId);
                                    addPolygonToMap(overlay);
                                    latLngs.add(getCenterCoordinateOfOverlay(overlay));
                                }
                            } else {
                                addCircleToMap(geoRegion);
                                latLngs.add(new LatLng(geoRegion.getLatitude(), geoRegion.getLongitude()));
                            }

                        }
                    }
                }
                // The default view centers on the plain mean of the collected points. Its width is
                // the largest distance between any two points.
                if (latLngs.size() > 0) {
                    double latSum          = 0;
                    double lngSum          = 0;
                    float  maxMetersAway   = 0;
                    for (LatLng latLngA : latLngs) {
                        latSum += latLngA.latitude;
                        lngSum += latLngA.longitude;

                        // Compares every pair, including each point with itself, so n points cost
                        // n² distance calls.
                        for (LatLng latLngB : latLngs) {
                            float metersAway = LocManager2.distanceInMetersBetween(latLngA.latitude, latLngA.longitude,
                                                                                   latLngB.latitude, latLngB.longitude);
                            if (metersAway > maxMetersAway)
                                maxMetersAway = metersAway;
                        }
                    }
                    // A single point, or points that all coincide, gives a spread of 0. That is
                    // replaced with 2000 m, so the view becomes 2000 × 1.5 = 3000 m wide.
                    if (maxMetersAway == 0) maxMetersAway = 2000;
                    LatLng center   = new LatLng(latSum / latLngs.size(), lngSum / latLngs.size());
                    FrameLayout fullMapFrame = (FrameLayout) findViewById(R.id.full_map_container);
                    // Pads the spread by half so the regions do not touch the screen edges. A 4000
                    // m spread asks for a 6000 m wide view.
                    double      zoom         = getZoomForMetersWide(fullMapFrame.getWidth(), center,
                                                                    (int) (maxMetersAway * 1.5));
                    defaultCenter = center;
                    defaultZoom   = zoom;
                    centerMapOnDefaultRegions();
                }
                else {
                    // With no drawable regions the camera goes to the strip center at zoom 14, and
                    // defaultCenter stays null.
                    centerMapOnRegion(CENTER_STRIP_LATITUDE, CENTER_STRIP_LONGITUDE, 14);
                }
            }
        }, new Action() {
            // On a failed request nothing is drawn, and the camera stays where it was.
            @Override
            public void execute() {
            }
        });
    }

    /**
     * The rotate button cycles NONE or ROTATE → ZOOM_ON_ME → ROTATE. Any touch on the overlay view
     * above the map resets it to NONE.
     */
    private void initRotateButton() {
        final FrameLayout  rotateCircle = (FrameLayout) findViewById(R.id.rotate);
        final ImageView     rotateIcon   = (ImageView) findViewById(R.id.rotate_icon);
        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserManager2.hasLocationPermission()) {
                    UserManager2.showPermissionLocationActivity(VoucherRegionsActivity.this);
                    return;
                }
                // Entering ZOOM_ON_ME stops compass rotation, recenters on the last known
                // location, and resets the bearing to north.
                if (rotateLevel == NONE || rotateLevel == ROTATE) {
                    rotateLevel = ZOOM_ON_ME;
                    rotate      = false;
                    LocManager2.Loc last =LocManager2.getLastLocation();
                    if (mMap != null && last != null) {
                        LatLng pm =new LatLng(last.getLatitude(), last.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(pm));
                        {
                            // This second animation replaces the plain recentering started just
                            // above and adds a bearing of 0, keeping the current zoom and tilt.
                            CameraPosition cameraPosition = new CameraPosition.Builder(mMap.getCameraPosition())
                                    .target(pm)
                                    .bearing(0)
                                    .build();

                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }
                    }
                    rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_green_stroke);
                    rotateIcon.setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.main));

                } else if (rotateLevel == ZOOM_ON_ME) {
                    // From ZOOM_ON_ME, a second tap switches on compass rotation. The sensor
                    // callback then sets the camera bearing.
                    rotateLevel = ROTATE;
                    rotate      = true;
                    rotateCircle.setBackgroundResource(R.drawable.circle_zoom_green);
                    rotateIcon.setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.white));
                }
            }
        });

        // Any touch on the overlay cancels follow and rotate modes. The listener returns false so
        // it does not consume the event.
        findViewById(R.id.map_toucher).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns before changing styles when nothing is active, so ordinary panning does
                // not reset the button on each touch.
                if (rotateLevel == NONE) return false;
                rotateLevel = NONE;
                rotate      = false;
                rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                rotateIcon.setColorFilter(null);
                return false;
            }
        });
    }

    /**
     * Toggles between normal and satellite map types. The icon and background are switched to show
     * the current type.
     */
    private void initSatelliteViewButton() {
        ImageView satelliteViewButtonIcon = (ImageView) findViewById(R.id.satellite_view_button_icon);
        satelliteViewButtonIcon.setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.darkGray));
        findViewById(R.id.satellite_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map type is read from the map itself instead of a field, so the button
                // follows any type change made elsewhere.
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    ((ImageView) findViewById(R.id.satellite_view_button_icon)).setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.darkGray));
                    findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    ((ImageView) findViewById(R.id.satellite_view_button_icon)).setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.white));
                    findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_green);
                }
            }
        });
    }

    /**
     * Reads the current camera zoom, so it must run after the map is ready.
     */
    private void initZoomButton() {
        final View zoomLevel1 = findViewById(R.id.zoom_level1);
        final View zoomLevel2 = findViewById(R.id.zoom_level2);
        final View zoomLevel3 = findViewById(R.id.zoom_level3);

        // Picks the starting state from the camera. For example, zoom 16 is at least 15 but below
        // 17, so the state is FAR_TO_CLOSE and the next tap goes to CLOSE.
        float zoom = mMap.getCameraPosition().zoom;
        if (zoom >= ZOOM_LEVEL_CLOSE) {
            zoomLevel = CLOSE;
        } else if(zoom >= ZOOM_LEVEL_MEDIUM){
            zoomLevel = FAR_TO_CLOSE;
        } else {
            zoomLevel = FAR;
        }
        zoomLevel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                float zoom = 0;

                // Moves the state one step along FAR → FAR_TO_CLOSE → CLOSE → CLOSE_TO_FAR → FAR.
                // The zooms are 13, 15, 17, 15, so the camera goes in and back out in steps.
                if(zoomLevel == FAR) {
                    zoomLevel = FAR_TO_CLOSE;
                } else if (zoomLevel == FAR_TO_CLOSE) {
                    zoomLevel = CLOSE;
                } else if (zoomLevel == CLOSE) {
                    zoomLevel = CLOSE_TO_FAR;
                } else if (zoomLevel == CLOSE_TO_FAR) {
                    zoomLevel = FAR;
                }

                switch (zoomLevel) {
                    case FAR : {
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_green_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoom = ZOOM_LEVEL_FAR;
                        break;
                    }
                    case FAR_TO_CLOSE:
                    case CLOSE_TO_FAR: {
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_green);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoom = ZOOM_LEVEL_MEDIUM;
                        break;
                    }
                    case CLOSE: {
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_green);
                        zoom = ZOOM_LEVEL_CLOSE;
                    }
                }

                // Keeps the current camera target and changes only the zoom, so the view does not
                // pan.
                CameraUpdate center =
                        CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target,
                                (int) zoom);
                mMap.animateCamera(center);

            }
        });


    }



    /**
     * Returns to the default view computed by load(). The button does nothing if load() found no
     * regions.
     */
    private void initCenterRegionsButton() {
        findViewById(R.id.center_regions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                centerMapOnDefaultRegions();
            }
        });
    }


    /**
     * The click listener reads hotelsLayer without a null check, so this is called only from the
     * layer-loaded callback in onMapReady.
     */
    private void initLayersButton() {
        ImageView layersIcon = (ImageView) findViewById(R.id.layers_icon);
        layersIcon.setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.darkGray));
        findViewById(R.id.layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the layer hides all labels. Adding it restyles the polygons and shows
                // the labels allowed at the current zoom.
                if (hotelsLayer.isLayerOnMap()) {
                    ((ImageView) findViewById(R.id.layers_icon)).setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.darkGray));
                    findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                    hotelsLayer.removeLayerFromMap();
                    hideNameLabelMarkersForZoom();
                } else {
                    ((ImageView) findViewById(R.id.layers_icon)).setColorFilter(ContextCompat.getColor(VoucherRegionsActivity.this, R.color.white));
                    findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_green);
                    addGeoJsonLayerToMap(hotelsLayer);
                    showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);
                }
            }
        });
        // A new layer is not yet on the map, so this simulated click adds it, turns the button
        // green and shows the labels at startup.
        findViewById(R.id.layers).performClick();
    }


    /**
     * Creates the user's marker only once a location is known. Later calls reuse the same MeMarker
     * and load it again on this map.
     */
    private void loadMeMarker() {
        if (LocManager2.getLastLocation() != null) {
            if (meMarker == null) meMarker = new MeMarker();
            meMarker.loadMarker(mMap);
        }
    }

    /**
     * Shows a label when min < zoom ≤ max, with a missing bound counting as open. With min 15 and
     * max 18, zoom 15 hides it, 15.5 shows it and 18.2 hides it.
     */
    private void showNameLabelMarkersForZoom(float zoom) {
        for (NameLabelMarker hotelNameMarker : hotelNameMarkers) {
            if (hotelNameMarker.getName() != null &&
                    hotelNameMarkerZoomLevels.containsKey(hotelNameMarker.getName())) {
                Map<String, Float> zoomLevels = hotelNameMarkerZoomLevels.get(hotelNameMarker.getName());
                boolean            showMarker = true;
                if (zoomLevels.containsKey("min")) {
                    if (zoom <= zoomLevels.get("min")) {
                        showMarker = false;
                    }
                }
                if (zoomLevels.containsKey("max")) {
                    if (zoom > zoomLevels.get("max")) {
                        showMarker = false;
                    }
                }
                hotelNameMarker.getMarker().setVisible(showMarker);
            } else {
                // Labels without a title or without limits are visible at every zoom while the
                // layer is on.
                hotelNameMarker.getMarker().setVisible(true);
            }
        }
        // The two area markers appear only when zoomed out: the strip label below zoom 12 and the
        // downtown label below 14.
        if (markerStrip != null) {
            if (zoom < 12) {
                markerStrip.setVisible(true);
            } else {
                markerStrip.setVisible(false);
            }
        }
        if (markerDowntown != null) {
            if (zoom < 14) {
                markerDowntown.setVisible(true);
            } else {
                markerDowntown.setVisible(false);
            }
        }
    }

    /**
     * Hides every label and both area markers whatever the zoom. It runs when the layer is
     * switched off or is not on the map.
     */
    private void hideNameLabelMarkersForZoom() {
        for (NameLabelMarker hotelNameMarker : hotelNameMarkers) {
            hotelNameMarker.getMarker().setVisible(false);
        }
        if (markerStrip != null) {
            markerStrip.setVisible(false);
        }
        if (markerDowntown != null) {
            markerDowntown.setVisible(false);
        }
    }

    /**
     * Creates one label marker per feature that has a title and both title coordinates. Features
     * missing any of these get no label.
     */
    private void populateMarkersFromHotelsLayer() {
        Context context = this;
        IconGenerator iconFactory = new IconGenerator(context);

        for (GeoJsonFeature feature : hotelsLayer.getFeatures()) {
            // The coordinates are parsed with Double.parseDouble, which throws
            // NumberFormatException on text that is not a number.
            if (feature.hasProperty("title") && feature.hasProperty("titleLatitude") && feature.hasProperty("titleLongitude")) {
                String title       = feature.getProperty("title").toString();
                double lat         = Double.parseDouble(feature.getProperty("titleLatitude").toString());
                double lng         = Double.parseDouble(feature.getProperty("titleLongitude").toString());
                String alignment   = "left";
                int    color       = 0xFFFFFFFF;
                if (feature.hasProperty("arrow")) {
                    alignment = feature.getProperty("arrow").toString();
                }
                // The zoom limits are stored only when at least one bound is present. They are
                // keyed by title, so two features with the same title share the later one's
                // limits.
                Map<String, Float> zoomLevels = null;
                if (feature.getProperty("androidTitleMinZoom") != null) {
                    float minZoom = Float.parseFloat(feature.getProperty("androidTitleMinZoom").toString());
                    zoomLevels = new HashMap<>();
                    zoomLevels.put("min", minZoom);
                }
                if (feature.getProperty("androidTitleMaxZoom") != null) {
                    float maxZoom = Float.parseFloat(feature.getProperty("androidTitleMaxZoom").toString());
                    if (zoomLevels == null) {
                        zoomLevels = new HashMap<>();
                    }
                    zoomLevels.put("max", maxZoom);
                }
                if (zoomLevels != null) {
                    hotelNameMarkerZoomLevels.put(title, zoomLevels);
                }
                // Without "titleFill" the label is white. Color.parseColor throws
                // IllegalArgumentException on a string it cannot parse.
                if (feature.hasProperty("titleFill")) {
                    color = Color.parseColor(feature.getProperty("titleFill").toString());
                } else {
                    color = Color.parseColor("#FFFFFFFF");
                }

                addLabelIcon(title, alignment, color, new LatLng(lat, lng));
            }
        }

    }

    /**
     * Builds the label bitmap and adds it as a marker, recording the title so visibility can later
     * be looked up by name.
     */
    private void addLabelIcon(String title, String arrowAlignment, int color, LatLng latLng) {
        Bitmap bm = MarkerUtils.getLabelNameMarker(title, arrowAlignment, color);
        // The horizontal anchor puts the marker's position at the bitmap's left edge for "left"
        // (0) and at its right edge for any other alignment (1). Vertically the label is centered.
        float anchor = 1;
        if(arrowAlignment.equals("left"))
            anchor = 0;
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .visible(true)
                .anchor(anchor,0.5F));
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
        NameLabelMarker nameLabelMarker = new NameLabelMarker();
        nameLabelMarker.setMarker(marker);
        nameLabelMarker.setName(title);
        hotelNameMarkers.add(nameLabelMarker);
    }

    /**
     * Creates each area marker at most once. The null checks make repeated calls harmless.
     */
    private void createStripAndDowntownMarkersIfNeeded() {
        if (markerStrip == null) {
            Bitmap bm = MarkerUtils.getLargeLabelNameMarker("The Strip", "right", Color.parseColor("#FFFFFFFF"));
            markerStrip = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(36.112842, -115.172947))
                    .visible(true)
                    .anchor(1, 0.5F));
            // onMarkerClick reads these tags to decide where to move the camera.
            markerStrip.setTag("strip");
            // Draws these markers above markers with the default z-index of 0, such as the labels.
            markerStrip.setZIndex(900);
            markerStrip.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
        }
        if (markerDowntown == null) {
            Bitmap bm = MarkerUtils.getLargeLabelNameMarker("Downtown", "left", Color.parseColor("#FFFFFFFF"));
            markerDowntown = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(36.171868, -115.145))
                    .visible(true)
                    .anchor(0, 0.5F));
            markerDowntown.setTag("downtown");
            markerDowntown.setZIndex(900);
            markerDowntown.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
        }
    }

    /**
     * Fetches the outline features and wraps them in a FeatureCollection object that the GeoJSON
     * layer can read.
     */
    private void getGeoJson(final TAction<JSONObject> successAction,
                            final Action failureAction) {
        Api.getService().getGeoJsonFeatures(new TAction<JSONArray>() {
            @Override
            public void execute(JSONArray jsonArray) {
                // An empty or null response is treated as a failure, which hides the layers
                // button.
                if (jsonArray == null || jsonArray.length() == 0) {
                    if (failureAction != null) {
                        failureAction.execute();
                    }
                    return;
                }
                // The features array is placed under "features" with type "FeatureCollection", the
                // form GeoJSON requires for a set of features.
                JSONObject geoJson = new JSONObject();
                try {
                    geoJson.put("type",     "FeatureCollection");
                    geoJson.put("features", jsonArray);
                    if (successAction != null) {
                        successAction.execute(geoJson);
                    }
                } catch (JSONException e) {
                    // If building the object fails, neither callback runs, and the layers button
                    // keeps its state from the layout.
                    e.printStackTrace();
                }
            }
        }, new Action() {
            @Override
            public void execute() {
                if (failureAction != null) {
                    failureAction.execute();
                }
            }
        });
    }

    /**
     * Gives each feature its own polygon style from its "stroke", "stroke-width" and "fill"
     * properties. Missing properties keep the style's defaults.
     */
    private void addColorsToPolygons(GeoJsonLayer layer) {
        IconGenerator iconFactory = new IconGenerator(this);
        for (GeoJsonFeature feature : layer.getFeatures()) {
            GeoJsonPolygonStyle style = new GeoJsonPolygonStyle();
            if (feature.hasProperty("stroke"))
                style.setStrokeColor(Color.parseColor(feature.getProperty("stroke")));
            if (feature.hasProperty("stroke-width"))
                style.setStrokeWidth(Float.parseFloat(feature.getProperty("stroke-width")));
            if (feature.hasProperty("fill"))
                style.setFillColor(Color.parseColor(feature.getProperty("fill")));
            feature.setPolygonStyle(style);
        }
    }

    /**
     * The style must be set before the layer is added to the map, so the polygons are drawn with
     * it.
     */
    private void addGeoJsonLayerToMap(GeoJsonLayer layer) {
        addColorsToPolygons(layer);
        layer.addLayerToMap();
    }

    /**
     * Does nothing until load() has computed a default view.
     */
    private void centerMapOnDefaultRegions() {
        if (defaultCenter == null) return;
        centerMapOnRegion(defaultCenter.latitude, defaultCenter.longitude, (float) defaultZoom);
    }

    /**
     * Jumps instantly to a point slightly off the strip center at zoom 13, then animates to the
     * exact center at zoom 13.2.
     */
    private void moveCameraToCenterStrip() {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_STRIP_LATITUDE + 0.00001,
                    CENTER_STRIP_LONGITUDE + 0.00001), 13));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_STRIP_LATITUDE,
                    CENTER_STRIP_LONGITUDE),13.2F));
        }
    }

    /**
     * Same pattern as the strip: an instant move near the downtown center at zoom 13, then an
     * animation to it at zoom 15.
     */
    private void moveCameraToCenterDowntown() {
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_DOWNTOWN_LATITUDE + 0.00001,
                    CENTER_DOWNTOWN_LONGITUDE + 0.00001), 13));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_DOWNTOWN_LATITUDE,
                    CENTER_DOWNTOWN_LONGITUDE), 15));
        }
    }

    /**
     * Averages every vertex of every ring. A GeoJSON ring repeats its first vertex at the end, so
     * that point counts twice.
     */
    private LatLng getCenterCoordinateOfOverlay(JsonObject overlay) {
        double          latSum   = 0;
        double          lngSum   = 0;
        int             coordNum = 0;
        // GeoJSON stores positions as [longitude, latitude], so index 1 is read as latitude and
        // index 0 as longitude.
        JsonArray coordinates = overlay.get("geometry").getAsJsonObject().get("coordinates").getAsJsonArray();
        for (JsonElement pointCoordinates : coordinates) {
            JsonArray pointList = pointCoordinates.getAsJsonArray();
            ArrayList<LatLng> coordList = new ArrayList<>();
            for (JsonElement coordValues : pointList) {
                latSum+= coordValues.getAsJsonArray().get(1).getAsDouble();
                lngSum+= coordValues.getAsJsonArray().get(0).getAsDouble();
                coordNum++;
            }
        }
        // An empty coordinate list falls back to the strip center instead of dividing by zero.
        if(coordNum == 0) return  new LatLng(CENTER_STRIP_LATITUDE, CENTER_STRIP_LONGITUDE);
        return new LatLng(latSum / coordNum, lngSum / coordNum);
    }


    /**
     * Plain mean of the polygon's points, with the strip center as the fallback when it has none.
     */
    private LatLng getCenterCoordinateOfPolygon(Polygon polygon) {
        double          latSum   = 0;
        double          lngSum   = 0;
        int             coordNum = 0;
        List<LatLng> coords = polygon.getPoints();
        for (LatLng point : coords) {
                latSum+= point.latitude;
                lngSum+= point.longitude;
                coordNum++;
        }
        if(coordNum == 0) return  new LatLng(CENTER_STRIP_LATITUDE, CENTER_STRIP_LONGITUDE);
        return new LatLng(latSum / coordNum, lngSum / coordNum);
    }


    /**
     * Solves for the zoom at which a view widthPixels wide spans desiredMetersWide metres at the
     * given latitude, using 256-unit tiles that double in scale per zoom step.
     */
    private double getZoomForMetersWide(int widthPixels, LatLng centerCoord, int desiredMetersWide) {
        DisplayMetrics displayMetrics = SmarterVGApplication.getContext().getResources().getDisplayMetrics();
        float          widthDp        = widthPixels / displayMetrics.density;
        // Scales by the cosine of the latitude, so the same width needs a higher zoom farther from
        // the equator.
        double         scaleZoom1     = widthDp * 4.0075004E07F * Math.cos(centerCoord.latitude * Math.PI / 180);
        // Takes the base-2 logarithm. For example, 1080 px at density 3 is 360 dp; at latitude 0
        // for 3000 m this is log2(360 × 40075004 / (256 × 3000)) = log2(≈18785) ≈ 14.2.
        return Math.log(scaleZoom1 / (256.0 * desiredMetersWide)) / Math.log(2);
    }

    /**
     * Draws a region that has no display geometry as a circle of its radius in the main color.
     */
    private void addCircleToMap(GeoRegion geoRegion) {
        int color = ContextCompat.getColor(VoucherRegionsActivity.this, R.color.main);
        Circle circle = mMap.addCircle(new CircleOptions()
                .center(new LatLng(geoRegion.getLatitude(), geoRegion.getLongitude()))
                .radius(geoRegion.getDistanceRadius())
                .strokeColor(color)
                .strokeWidth(1)
                .fillColor(ColorUtils.setAlphaComponent(color, 102)));// = 40%
        // Shapes must be clickable for the circle-click listener set in onMapReady to fire.
        circle.setClickable(true);

    }

    /**
     * Each ring in "coordinates" becomes its own polygon, so a feature with several rings adds
     * several separate polygons.
     */
    private void addPolygonToMap(JsonObject overlay) {
        JsonArray coordinates = overlay.get("geometry").getAsJsonObject().get("coordinates").getAsJsonArray();
        JsonObject properties = overlay.get("properties").getAsJsonObject();
        for (JsonElement pointCoordinates : coordinates) {
            JsonArray pointList = pointCoordinates.getAsJsonArray();
            List<LatLng> coordList = new ArrayList<>();
            for (JsonElement coordValues : pointList) {
                // Positions are [longitude, latitude], so the LatLng is built from index 1 and
                // then index 0.
                coordList.add(new LatLng(coordValues.getAsJsonArray().get(1).getAsDouble(), coordValues.getAsJsonArray().get(0).getAsDouble()));
                double lat = coordValues.getAsJsonArray().get(1).getAsDouble();
                double lng = coordValues.getAsJsonArray().get(0).getAsDouble();

            }
            // Starts with a red stroke and blue fill, which the feature's "stroke", "stroke-width"
            // and "fill" properties then replace when present.
            Polygon polygon = mMap.addPolygon(new PolygonOptions()
                    .addAll(coordList)
                    .strokeColor(0xffff0000)
                    .fillColor(0xff0000ff));
            polygon.setClickable(true);
            // Color.parseColor throws IllegalArgumentException on a color string it cannot parse.
            if (properties.has("stroke"))
                polygon.setStrokeColor(Color.parseColor(properties.get("stroke").getAsString()));
            if (properties.has("stroke-width"))
                polygon.setStrokeWidth(properties.get("stroke-width").getAsFloat());
            if (properties.has("fill"))
                polygon.setFillColor(Color.parseColor(properties.get("fill").getAsString()));
        }
    }


    /**
     * Selection and the direction arrow need both location permission and a login. Otherwise the
     * click is ignored.
     */
    private void polygonClicked(Polygon polygon) {
        if (!UserManager2.hasLocationPermission() || !UserManager2.getAccessToken2().isLoggedIn()) {
            return;
        }
        LatLng center = getCenterCoordinateOfPolygon(polygon);
        // Restores the previous polygon's stroke before the new one's original stroke is saved, so
        // only one polygon is highlighted at a time.
        if (selectedPolygon != null) {
            selectedPolygon.setStrokeColor(selectedPolygonOriginalStrokeColor);
            selectedPolygon.setStrokeWidth(selectedPolygonOriginalStrokeWidth);
        }
        selectedPolygon   = polygon;
        selectedCenter    = center;

        // The original stroke is saved before the highlight is applied, so it can be restored on
        // the next selection.
        selectedPolygonOriginalStrokeColor = polygon.getStrokeColor();
        selectedPolygonOriginalStrokeWidth = polygon.getStrokeWidth();
        polygon.setStrokeColor(ContextCompat.getColor(this, R.color.black));
        polygon.setStrokeWidth(8);

        // Shows the direction arrow and points it at the new center from the last known location.
        arrowContainer.setAlpha(1.0f);
        rotateArrowToSelectedCenter();
    }

    /**
     * Same flow as polygonClicked, using the circle's own center as the target.
     */
    private void circleClicked(Circle circle) {
        if (!UserManager2.hasLocationPermission() || !UserManager2.getAccessToken2().isLoggedIn()) {
            return;
        }
        LatLng center= circle.getCenter();
        if (selectedCircle != null) {
            selectedCircle.setStrokeColor(selectedPolygonOriginalStrokeColor);
            selectedCircle.setStrokeWidth(selectedPolygonOriginalStrokeWidth);
        }
        selectedCircle   = circle;
        selectedCenter    = center;

        // Saves the circle's stroke into the same fields polygonClicked uses.
        selectedPolygonOriginalStrokeColor = circle.getStrokeColor();
        selectedPolygonOriginalStrokeWidth = circle.getStrokeWidth();
        circle.setStrokeColor(ContextCompat.getColor(this, R.color.black));
        circle.setStrokeWidth(8);

        arrowContainer.setAlpha(1.0f);
        rotateArrowToSelectedCenter();
    }

    /**
     * Animates the camera to the given point and zoom.
     */
    private void centerMapOnRegion(double latitude, double longitude, float zoom) {
        CameraUpdate center =
                CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,
                        longitude),
                        zoom);
        mMap.animateCamera(center);
    }

    /**
     * Moves the marker in a straight line between the two positions over duration milliseconds. A
     * null marker is ignored.
     */
    public void animateMarker(final LatLng toPosition, final Marker marker, final Integer duration) {
        if(marker == null)return;
        final LatLng startPosition = marker.getPosition();
        final double startRotation = marker.getRotation();
        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

        // A 0 to 1 animator with a linear interpolator, so each frame's fraction maps directly
        // onto the path.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(duration.intValue());
        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float    v              = animation.getAnimatedFraction();
                    LatLng   newPosition    = latLngInterpolator.interpolate(v, startPosition, toPosition);
                    marker.setPosition(newPosition);
                } catch (Exception ex) {
                }
            }
        });
        valueAnimator.start();
    }


    /**
     * Changes only the bearing and keeps the target, zoom and tilt of the current camera.
     */
    private void updateCameraAnimated(float bearing) {
        CameraPosition oldPos = mMap.getCameraPosition();

        CameraPosition pos = CameraPosition.builder(oldPos).bearing(bearing).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Runs on every camera move but refreshes labels only when the zoom changes, so panning and
     * rotating skip the visibility loop.
     */
    private void mapCameraMoveListenerCallback() {
        if (latestZoom != mMap.getCameraPosition().zoom) {
            latestZoom = mMap.getCameraPosition().zoom;
            if (hotelsLayer != null && hotelsLayer.isLayerOnMap()) {
                showNameLabelMarkersForZoom(latestZoom);
            } else {
                hideNameLabelMarkersForZoom();
            }
        }
    }

    /**
     * Points the arrow from the user's last location toward the selected center, relative to the
     * device heading.
     */
    private void rotateArrowToSelectedCenter() {
        View v = findViewById(R.id.mission_arrow_container);
        // With no selection the arrow eases back to 0 degrees.
        if(selectedCenter == null) {
            v.animate().rotation(0).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            return;
        }
        LocManager2.Loc last = LocManager2.getLastLocation();
        // Without a location fix the arrow keeps its current angle.
        if (last == null) return;
        double bearing = last.getBearingToLocation(selectedCenter.latitude, selectedCenter.longitude);
        // Subtracts the heading so the arrow matches the real direction. A bearing of 90 with a
        // heading of 30 gives 60 degrees.
        v.animate().rotation((float)bearing - lastAzimuth).setDuration(300).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Sets the click listeners, the user's marker, the regions if the voucher is ready, and the
     * buttons. The outline layer is then fetched in the background.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        googleMap.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                polygonClicked(polygon);
            }
        });

        googleMap.setOnCircleClickListener(new GoogleMap.OnCircleClickListener() {
            @Override
            public void onCircleClick(Circle circle) {
                circleClicked(circle);
            }
        });

        loadMeMarker();
        // If the voucher has not loaded yet, its callback in onCreate calls load() once it has.
        if (voucher != null) load();
        initRotateButton();
        initSatelliteViewButton();
        initCenterRegionsButton();
        // The camera-move and marker-click listeners are set only after the features arrive.
        // Before that, marker clicks use the map's default behavior.
        getGeoJson(new TAction<JSONObject>() {
            @Override
            public void execute(JSONObject geoJson) {
                // The layer is built but not yet added. initLayersButton's simulated click adds
                // it.
                hotelsLayer = new GeoJsonLayer(mMap, geoJson);
                populateMarkersFromHotelsLayer();
                createStripAndDowntownMarkersIfNeeded();

                findViewById(R.id.layers).setVisibility(View.VISIBLE);
                initLayersButton();

                // From here on, zoom changes show or hide labels through
                // mapCameraMoveListenerCallback.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        mapCameraMoveListenerCallback();
                    }
                });
                // Called once directly to apply label visibility for the current zoom before any
                // camera move.
                mapCameraMoveListenerCallback();
                mMap.setOnMarkerClickListener(VoucherRegionsActivity.this);


            }
        }, new Action() {
            @Override
            public void execute() {
                // If the features could not be loaded, the layers button is hidden.
                findViewById(R.id.layers).setVisibility(View.GONE);
            }
        });

    }

    //_______________________________________________________
    // override functions
    //_______________________________________________________

    @Override
    public void onBackPressed() {
        // Calls dismiss() after the default back handling so the slide-down exit animation plays.
        super.onBackPressed();
        dismiss();
    }

    /**
     * The exit animation is set right after finish(), matching the slide-up entry from onCreate.
     */
    private void dismiss() {
        finish();
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }


    /**
     * Computes the position at a fraction of the way between two points. animateMarker uses it for
     * the user's marker.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated directly. For example, from 10 to 20 at fraction 0.25
                // it gives 12.5.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // From 179 to −179 the raw change is −358, which becomes −358 + 360 = 2, so
                    // halfway lands on 180 instead of 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }
}
