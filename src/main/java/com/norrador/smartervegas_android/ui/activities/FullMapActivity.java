/*
 * Shows a full-screen Google Map for one category item passed in through intent extras, with the
 * item's pin, polygons and name labels fetched as GeoJSON from the server, and a row of map
 * controls. onCreate reads the extras and adds the map fragment. onMapReady then draws the pin,
 * requests the GeoJSON asynchronously and wires the satellite, centre, zoom and rotate buttons;
 * the layers button is wired only once the GeoJSON arrives. Camera moves feed back into label
 * visibility and button highlighting through shared fields. While the activity is resumed, sensor
 * events can turn the map to the device heading, and location broadcasts slide the user's own
 * marker.
 */
package com.norrador.smartervegas_android.ui.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.serverapi.Api;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both the map-ready callback and the sensor listener itself, so this same instance is
 * passed to getMapAsync and to SensorManager.registerListener.
 */
public class FullMapActivity extends FragmentActivity implements OnMapReadyCallback, SensorEventListener {

    /**
     * States of rotateLevel, together with ZOOM_ON_ME below. NONE leaves the camera alone,
     * ZOOM_ON_ME follows location updates, and ROTATE lets sensor headings turn the map.
     */
    private static final int NONE = 0;
    private static final int ROTATE = 2;
    /**
     * Camera zoom values that serve both as targets for the zoom button and as thresholds: 17 or
     * more counts as close, 15 up to 17 as medium, and below 15 as far.
     */
    private static final int ZOOM_LEVEL_FAR = 13;
    private static final int ZOOM_LEVEL_MEDIUM = 15;
    private static final int ZOOM_LEVEL_CLOSE = 17;
    /**
     * Highlight states that mapCameraMoveListenerCallback compares against zoomButtonState to
     * decide whether to repaint the three zoom buttons.
     */
    private static final int ZOOM_BUTTON_STATE_FAR = 0;
    private static final int ZOOM_BUTTON_STATE_MEDIUM = 1;
    private static final int ZOOM_BUTTON_STATE_CLOSE = 2;

    /**
     * Cycle states of zoomLevel for the zoom button: FAR, FAR_TO_CLOSE, CLOSE, CLOSE_TO_FAR, then
     * back to FAR. The medium zoom is passed through in both directions. CLOSE_TO_FAR only needs
     * to differ from the other three values.
     */
    private static final int FAR = 0;
    private static final int FAR_TO_CLOSE = 1;
    private static final int CLOSE = 2;
    private static final int CLOSE_TO_FAR = 4;

    /**
     * Value of rotateLevel in which location broadcasts also recentre the camera on the user.
     */
    private static final int ZOOM_ON_ME = 1;

    /**
     * Fixed camera targets for the centre buttons. mapCameraMoveListenerCallback compares the
     * camera target against them with a tolerance of 0.0001 degrees.
     */
    private static final double CENTER_STRIP_LATITUDE = 36.115098;
    private static final double CENTER_STRIP_LONGITUDE = -115.168458;

    private static final double CENTER_DOWNTOWN_LATITUDE = 36.171;
    private static final double CENTER_DOWNTOWN_LONGITUDE = -115.14326;

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;

    /**
     * Position, header text and info-window image of the item, all read from intent extras in
     * onCreate.
     */
    private LatLng latLng;
    private String title;
    private String imagePath;
    private CategoryItem categoryItem;

    /**
     * Built from the server GeoJSON in onMapReady and null until that request succeeds, so any
     * code that uses it must check for null or run after it is set.
     */
    private GeoJsonLayer hotelsLayer;

    /**
     * Current step of the zoom button cycle; initZoomButton re-derives it from the camera zoom.
     */
    private int zoomLevel = FAR;
    private int rotateLevel = NONE;

    /**
     * True only in the ROTATE state; onSensorChanged returns at once while it is false.
     */
    private boolean rotate = false;

    /**
     * Starts at -1, which matches none of the ZOOM_BUTTON_STATE values, so the first
     * mapCameraMoveListenerCallback always paints the zoom buttons.
     */
    private int zoomButtonState = -1;

    /**
     * Set when a centre button moves the camera to that spot. It is cleared, and the button text
     * turned grey, once the camera drifts more than 0.0001 degrees away.
     */
    private boolean isOnCenterStripHighlighted = false;
    private boolean isOnCenterDowntownHighlighted = false;

    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor gyroscope;
    /**
     * Latest raw accelerometer and magnetometer readings; both must be present before a rotation
     * matrix can be computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    /**
     * Heading in degrees, from 0 to 360. lastAzimuth holds the heading last applied and is used to
     * skip changes of 4 degrees or less.
     */
    private float azimuth = 0f;
    private float lastAzimuth = 0f;
    /**
     * Zoom seen at the last camera move, so label visibility is recomputed only when the zoom
     * actually changes and not on every pan.
     */
    private float latestZoom;

    /**
     * Created in onMapReady only when a last location is known; the location receiver does nothing
     * while it is null.
     */
    MeMarker meMarker;
    private List<NameLabelMarker> hotelNameMarkers = new ArrayList<>();
    /**
     * For each label title, the optional "min" and "max" zoom bounds taken from its GeoJSON
     * feature. Titles without bounds have no entry here and are always shown.
     */
    private Map<String,Map<String,Float>> hotelNameMarkerZoomLevels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat only, the translucent status flag lets the layout extend under the status bar.
        // Lollipop and later clear that flag and use a transparent status bar colour instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // These flags let the content, including the map, draw behind the status bar and
            // navigation bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Plays a slide-up animation on entry; dismiss plays the matching slide-down on exit.
        overridePendingTransition(R.anim.anim_slide_in_from_bottom, R.anim.anim_stay);

        setContentView(R.layout.activity_full_map);

        Intent intent = getIntent();

        // A missing categoryId gives -1, and missing coordinates give 0.0, 0.0. The analytics
        // lines below use categoryItem directly, so the id must resolve to an item.
        int categoryId = intent.getIntExtra("categoryId", -1);
        double lat = intent.getDoubleExtra("lat", 0.0);
        double lng = intent.getDoubleExtra("lng", 0.0);
        latLng = new LatLng(lat, lng);
        title = intent.getStringExtra("title");
        imagePath = intent.getStringExtra("image_path");

        categoryItem = CategoryItem.getForId(this, categoryId);

        // Logs a view event that describes the category item, before the map exists.
        JsonObject eventParams = new JsonObject();
        eventParams.addProperty("name", "Category Item Map");
        eventParams.addProperty("categoryType", categoryItem.getCategoryItemTypeString());
        eventParams.addProperty("categoryName", categoryItem.getName());
        eventParams.addProperty("categoryId", categoryItem.getCategoryId());
        Logger.defaultInstance().logEvent("view", eventParams);

        // map
        if (mMapFragment == null) {
            // getMapAsync calls onMapReady on this activity once the map inside the fragment is
            // ready. The transaction below adds the fragment to the container so the map can load.
            mMapFragment = SupportMapFragment.newInstance();
            mMapFragment.getMapAsync(this);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.full_map_container, mMapFragment, "map");
            ft.commit();
        }

        // This local TextView hides the title field, which is why the text is read through
        // this.title.
        TextView title = findViewById(R.id.map_act_header_text);
        title.setText(this.title);

        // The back arrow closes the activity with the slide-out animation.
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // for the system's orientation sensor registered listeners
        if (mSensorManager == null) {
            // The manager and the two default sensors are looked up once and reused on later
            // resumes.
            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        if (gyroscope != null) {
            mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        } else {
            // initialise motion sensors
            mSensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
            // Both sensors are registered because onSensorChanged needs a reading from each before
            // it can compute a heading.
            mSensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_UI);
        }

        // Location updates arrive as local broadcasts, and the receiver moves the user's marker.
        // The receiver is unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocationChangedMessageReceiver,
                new IntentFilter("best-location-updated"));

        // Starts continuous location updates in the mode that matches the API level; onPause stops
        // the same mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationService.startForegroundContinuous();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LocationService.startContinuous();
        } else {
            LocationService.start(true);
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: it stops the sensor listener, the broadcast receiver and the location
        // updates that onResume started.
        super.onPause();

        // stop the sensor listener
        mSensorManager.unregisterListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationChangedMessageReceiver);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationService.stopForegroundContinuous();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LocationService.stopContinuous();
        } else {
            LocationService.start(false);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // clear removes anything already on the map before the pin and layers are added.
        mMap.clear();

        // Copies the pin drawable through a Canvas into a new bitmap of the same size and config,
        // which becomes the marker icon.
        Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.yellow_pin);
        Bitmap newMarker = Bitmap.createBitmap(bm1.getWidth(), bm1.getHeight(), bm1.getConfig());

        Canvas srcCanvas = new Canvas(newMarker);
        srcCanvas.drawBitmap(bm1, 0, 0, new Paint());

        // anchor(0.5, 0.5) centres the icon on the item's position.
        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(null)
                .icon(BitmapDescriptorFactory.fromBitmap(newMarker))
                .anchor(0.5f, 0.5f));

        // Default camera zoom for the item; one specific hotel location id gets 16 instead.
        float initialZoomLevel = 15f;
        if (categoryItem.isHotel() && categoryItem.getLocationId() == 668) {
            initialZoomLevel = 16f;
        }

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, initialZoomLevel));

        // The GeoJSON arrives asynchronously. Everything that needs hotelsLayer, including the
        // layers button, is set up inside the success callback. The failure callback is empty, so
        // on failure the map simply has no polygons or labels.
        getGeoJson(new TAction<JSONObject>() {
            public void execute(JSONObject json) {
                hotelsLayer = new GeoJsonLayer(mMap, json);
                populateMarkersFromHotelsLayer();

                // Installed only after the labels exist. It recomputes labels only when the zoom
                // differs from latestZoom, but it always updates the centre-button and zoom-button
                // highlighting.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (latestZoom != mMap.getCameraPosition().zoom) {
                            latestZoom = mMap.getCameraPosition().zoom;
                            showNameLabelMarkersForZoom(latestZoom);
                        }

                        mapCameraMoveListenerCallback();
                    }
                });

                // Applies label visibility for the starting zoom, because the listener only fires
                // on later camera moves.
                showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);
                // The performClick at the end of initLayersButton adds the layer to the map, since
                // a newly built GeoJsonLayer is not yet on the map.
                initLayersButton();

            }
        }, new Action() {
            public void execute() { }
        });

        // Called once directly so the zoom buttons are painted for the starting zoom before any
        // camera move happens.
        mapCameraMoveListenerCallback();

        // The user's marker is drawn only if a location is already known. Later position changes
        // come through the location receiver.
        if (LocManager2.getLastLocation() != null) {
            if (meMarker == null) {
                meMarker = new MeMarker();
            }

            meMarker.loadMarker(mMap);
        }

        // initZoomButton reads the camera position, so these calls run after the camera has been
        // moved to the item.
        initSatelliteViewButton();
        initCenterStripButton();
        initCenterDowntownButton();
        initZoomButton();
        initRotateButton();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Sensor events keep arriving while the activity is resumed, but only the ROTATE state
        // uses them.
        if (!rotate) {
            return;
        }

        // Rotation-vector path: converts the vector to a 4x4 matrix, takes the azimuth in radians,
        // and adds LocManager2.getLastDeclination() in degrees.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rMat = new float[16];
            SensorManager.getRotationMatrixFromVector(rMat, event.values);

            float[] orientation = new float[3];
            SensorManager.getOrientation(rMat, orientation);

            double rotation = Math.toDegrees(orientation[0]) + LocManager2.getLastDeclination();
            // Adding 360 and taking the remainder keeps the heading between 0 and 360. For
            // example, -30 + 12 = -18, and (-18 + 360) % 360 gives 342.
            azimuth = (float) (((( rotation + 360) % 360)));

            // Only changes of more than 4 degrees move the camera, so small sensor jitter does not
            // start a new animation on every event. lastAzimuth is updated only at that point, so
            // slow drift builds up until it passes 4 degrees.
            if (Math.abs(lastAzimuth - azimuth) > 4) {
                if (rotate) {
                    updateCameraAnimated(azimuth);
                }

                lastAzimuth = azimuth;
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                mGravity = event.values;
            }
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mGeomagnetic = event.values;
            }
            // A heading needs both a gravity reading and a magnetic reading. When
            // getRotationMatrix cannot compute a matrix it returns false, and the event is
            // dropped.
            if (mGravity != null && mGeomagnetic != null) {
                float R[] = new float[9];
                float I[] = new float[9];

                boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);
                    // Rounds to whole degrees: Math.round(-30.4 + 360) is 330, and the % 360 keeps
                    // the result between 0 and 359.
                    azimuth = (float) Math.round(Math.toDegrees(orientation[0]) + 360) % 360;

                    if (Math.abs(lastAzimuth - azimuth) > 4) {
                        if (rotate) {
                            updateCameraAnimated(azimuth);
                        }

                        lastAzimuth = azimuth;
                    }
                }
            }
        }
    }

    /**
     * Runs on each best-location broadcast. It slides the user's marker to the last location over
     * 2000 ms, and in the ZOOM_ON_ME state it also pans the camera there without changing the
     * zoom.
     */
    private BroadcastReceiver mLocationChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (meMarker == null) {
                return;
            }

            LocManager2.Loc loc = LocManager2.getLastLocation();
            if (loc != null) {
                LatLng meLatLong = new LatLng(loc.getLatitude(), loc.getLongitude());
                animateMarker(meLatLong, meMarker.getMarker(), 2000);

                if (rotateLevel == ZOOM_ON_ME) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(meLatLong));
                }
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        dismiss();
    }

    /**
     * Sets or clears the given flag bits on the window's layout params; the change takes effect
     * only through setAttributes.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Calls finish first, then overrides the exit animation, so the activity slides down as it
     * closes.
     */
    private void dismiss() {
        finish();

        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_out_to_bottom);
    }

    /**
     * Wraps the server's array of feature objects in a FeatureCollection object, the shape
     * GeoJsonLayer accepts. A null or empty array, or a failed request, calls failure when it is
     * given.
     */
    private void getGeoJson(final TAction<JSONObject> success, final Action failure) {
        Api.getService().getGeoJsonFeatures(new TAction<JSONArray>() {
            public void execute(JSONArray jsonElements) {
                if (jsonElements == null || jsonElements.length() == 0) {
                    if (failure != null) {
                        failure.execute();
                    }

                    return;
                }

                JSONObject featureCollection = new JSONObject();

                try {
                    featureCollection.put("type", "FeatureCollection");
                    featureCollection.put("features", jsonElements);

                    if (success != null) {
                        success.execute(featureCollection);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Action() {
            public void execute() {
                if (failure != null) {
                    failure.execute();
                }
            }
        });
    }

    /**
     * Gives each feature a fresh polygon style built from its optional stroke, stroke-width and
     * fill properties; any property that is missing keeps the style's default. Color.parseColor
     * accepts forms such as #RRGGBB and throws on a string it cannot parse.
     */
    private void addColorsToPolygons(GeoJsonLayer layer) {
        IconGenerator iconFactory = new IconGenerator(this);

        for (GeoJsonFeature feature : layer.getFeatures()) {
            GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();

            if (feature.hasProperty("stroke")) {
                polygonStyle.setStrokeColor(Color.parseColor(feature.getProperty("stroke")));
            }

            if (feature.hasProperty("stroke-width")) {
                polygonStyle.setStrokeWidth(Float.parseFloat(feature.getProperty("stroke-width")));
            }

            if (feature.hasProperty("fill")) {
                polygonStyle.setFillColor(Color.parseColor(feature.getProperty("fill")));
            }

            feature.setPolygonStyle(polygonStyle);
        }
    }

    private void addGeoJsonLayerToMap(GeoJsonLayer layer) {
        // Styles are applied before the layer is added, so the polygons are drawn with them from
        // the start. This runs on every toggle-on.
        addColorsToPolygons(layer);
        layer.addLayerToMap();

        layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
            public void onFeatureClick(Feature feature) {
            }
        });
    }

    /**
     * Creates one hidden label marker for each feature that has a title and title coordinates, and
     * records that feature's optional label zoom bounds by title. A single IconGenerator is
     * reused, so each pass sets every option it relies on.
     */
    private void populateMarkersFromHotelsLayer() {
        IconGenerator iconFactory = new IconGenerator(this);

        for (GeoJsonFeature feature : hotelsLayer.getFeatures()) {
            if (feature.hasProperty("title") && feature.hasProperty("titleLatitude") && feature.hasProperty("titleLongitude")) {
                String title = feature.getProperty("title").toString();
                double latitude = Double.parseDouble(feature.getProperty("titleLatitude").toString());
                double longitude = Double.parseDouble(feature.getProperty("titleLongitude").toString());

                // The arrow defaults to left. Left rotates the bubble by 90 degrees and its
                // content by -90 so the text stays upright; any other value uses the mirrored
                // pair.
                String arrowDirection = "left";
                if (feature.hasProperty("arrow")) {
                    arrowDirection = feature.getProperty("arrow").toString();
                }

                if (arrowDirection.equals("left")) {
                    iconFactory.setRotation(90);
                    iconFactory.setContentRotation(-90);
                } else {
                    iconFactory.setRotation(-90);
                    iconFactory.setContentRotation(90);
                }

                iconFactory.setStyle(IconGenerator.STYLE_WHITE);

                // The bounds map is created only when at least one bound exists; for example, a
                // min of 15 alone gives {min=15}. Two features with the same title share one
                // entry, and the later feature wins.
                Map<String,Float> zoomLevels = null;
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

                addLabelIcon(iconFactory, title, new LatLng(latitude, longitude));
            }
        }
    }

    /**
     * Renders the text into a bubble bitmap, adds it as an invisible marker anchored at the
     * generator's pointer, and keeps it in hotelNameMarkers. showNameLabelMarkersForZoom makes it
     * visible later.
     */
    private void addLabelIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {
        iconFactory.setTextAppearance(R.style.MapNameLabelTextStyleSmall);

        int padding = Utils.DpUtils.getPixelsFromDP(4);
        iconFactory.setContentPadding(padding, padding, padding, padding);

        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).visible(false)
                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        Marker marker = mMap.addMarker(markerOptions);

        NameLabelMarker labelMarker = new NameLabelMarker();
        labelMarker.setMarker(marker);
        labelMarker.setName(text.toString());

        hotelNameMarkers.add(labelMarker);
    }

    /**
     * The minimum is exclusive and the maximum inclusive. With min 15 and max 18, zoom 15 hides
     * the label, 15.5 and 18 show it, and 18.5 hides it. Labels with no recorded bounds are always
     * shown.
     */
    private void showNameLabelMarkersForZoom(float zoom) {
        for (NameLabelMarker labelMarker: hotelNameMarkers) {
            if (labelMarker.getName() != null && hotelNameMarkerZoomLevels.containsKey(labelMarker.getName())) {
                Map<String,Float> zoomLevels = hotelNameMarkerZoomLevels.get(labelMarker.getName());

                boolean show = true;
                if (zoomLevels.containsKey("min") && zoom <= zoomLevels.get("min")) {
                    show = false;
                }

                if (zoomLevels.containsKey("max") && zoom > zoomLevels.get("max")) {
                    show = false;
                }

                labelMarker.getMarker().setVisible(show);
            } else {
                labelMarker.getMarker().setVisible(true);
            }
        }
    }

    /**
     * Adds the layer and reapplies zoom-based label visibility. This method and hidePolygonLayers
     * do nothing before the GeoJSON has loaded or before the map is ready.
     */
    private void showPolygonLayers() {
        if (hotelsLayer == null || mMap == null) {
            return;
        }

        hotelsLayer.addLayerToMap();
        showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);
    }

    private void hidePolygonLayers() {
        if (hotelsLayer == null || mMap == null) {
            return;
        }

        // Removes the polygons and hides every label, regardless of zoom.
        hotelsLayer.removeLayerFromMap();

        for (NameLabelMarker labelMarker : hotelNameMarkers) {
            labelMarker.getMarker().setVisible(false);
        }
    }

    /**
     * Toggles between the normal and satellite map types. The button shows grey on white for
     * normal and white on green for satellite.
     */
    private void initSatelliteViewButton() {
        final ImageView satelliteViewIcon = findViewById(R.id.satellite_view_button_icon);
        satelliteViewIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkGray));

        findViewById(R.id.satellite_view_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                    ImageView satelliteViewIcon = findViewById(R.id.satellite_view_button_icon);
                    satelliteViewIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.darkGray));

                    findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                    ImageView satelliteViewIcon = findViewById(R.id.satellite_view_button_icon);
                    satelliteViewIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.white));

                    findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_green);
                }
            }
        });

        findViewById(R.id.layers).performClick();
    }

    private void initCenterStripButton() {
        findViewById(R.id.center_strip).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Uses an exact comparison: a tap does nothing only when the camera target is
                // exactly the centre. Otherwise the text is highlighted, the camera moves there,
                // and any rotate mode is switched off, so the camera stops following the user or
                // the heading.
                if (mMap.getCameraPosition().target.latitude != CENTER_STRIP_LATITUDE || mMap.getCameraPosition().target.longitude != CENTER_STRIP_LONGITUDE) {
                    TextView text = findViewById(R.id.center_strip_text);
                    text.setTextColor(ContextCompat.getColor(FullMapActivity.this, R.color.main));

                    moveCameraToCenterStrip();

                    if (rotateLevel != 0) {
                        rotateLevel = 0;
                        rotate = false;

                        FrameLayout rotateCircle = findViewById(R.id.rotate);
                        ImageView rotateIcon = findViewById(R.id.rotate_icon);
                        rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        rotateIcon.setColorFilter(null);
                    }
                }
            }
        });
    }

    private void initCenterDowntownButton() {
        findViewById(R.id.center_downtown).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mMap.getCameraPosition().target.latitude != CENTER_DOWNTOWN_LATITUDE || mMap.getCameraPosition().target.longitude != CENTER_DOWNTOWN_LONGITUDE) {
                    TextView text = findViewById(R.id.center_downtown_text);
                    text.setTextColor(ContextCompat.getColor(FullMapActivity.this, R.color.main));

                    moveCameraToCenterDowntown();

                    if (rotateLevel != 0) {
                        rotateLevel = 0;
                        rotate = false;

                        FrameLayout rotateCircle = findViewById(R.id.rotate);
                        ImageView rotateIcon = findViewById(R.id.rotate_icon);
                        rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        rotateIcon.setColorFilter(null);
                    }
                }
            }
        });
    }

    /**
     * Toggles the polygon layer and its labels; the button shows white on green while the layer is
     * visible. This must run only after hotelsLayer exists, because the click handler reads it.
     */
    private void initLayersButton() {
        final ImageView layersIcon = findViewById(R.id.layers_icon);
        layersIcon.setColorFilter(ContextCompat.getColor(this, R.color.darkGray));

        findViewById(R.id.layers).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (hotelsLayer.isLayerOnMap()) {
                    ImageView layersIcon = findViewById(R.id.layers_icon);
                    layersIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.darkGray));

                    findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);

                    TextView layersText = findViewById(R.id.layers_text);
                    layersText.setTextColor(ContextCompat.getColor(FullMapActivity.this, R.color.darkGray));

                    hotelsLayer.removeLayerFromMap();
                    hideNameLabelMarkersForZoom();
                } else {
                    ImageView layersIcon = findViewById(R.id.layers_icon);
                    layersIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.white));

                    findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_green);

                    TextView layersText = findViewById(R.id.layers_text);
                    layersText.setTextColor(ContextCompat.getColor(FullMapActivity.this, R.color.white));

                    addGeoJsonLayerToMap(hotelsLayer);

                    showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);
                }
            }
        });

        // Fires the toggle once so the layer starts out visible.
        findViewById(R.id.layers).performClick();
    }

    private void initZoomButton() {
        final View zoomLevel1 = findViewById(R.id.zoom_level1);
        final View zoomLevel2 = findViewById(R.id.zoom_level2);
        final View zoomLevel3 = findViewById(R.id.zoom_level3);

        // Starts the cycle from the current zoom. For example, 15.5 gives FAR_TO_CLOSE, so the
        // first tap moves to CLOSE at zoom 17.
        float currentZoom = mMap.getCameraPosition().zoom;

        if (currentZoom >= ZOOM_LEVEL_CLOSE) {
            zoomLevel = CLOSE;
        } else if (currentZoom >= ZOOM_LEVEL_MEDIUM) {
            zoomLevel = FAR_TO_CLOSE;
        } else {
            zoomLevel = FAR;
        }

        zoomLevel1.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Advances one step. FAR_TO_CLOSE and CLOSE_TO_FAR both mean medium zoom but
                // remember the direction, so the next tap from medium goes to close or to far
                // accordingly.
                if (zoomLevel == FAR) {
                    zoomLevel = FAR_TO_CLOSE;
                } else if (zoomLevel == FAR_TO_CLOSE) {
                    zoomLevel = CLOSE;
                } else if (zoomLevel == CLOSE) {
                    zoomLevel = CLOSE_TO_FAR;
                } else if (zoomLevel == CLOSE_TO_FAR) {
                    zoomLevel = FAR;
                }

                int zoom = 0;
                switch (zoomLevel) {
                    case FAR:
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_green_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);

                        zoom = ZOOM_LEVEL_FAR;
                        break;
                    case FAR_TO_CLOSE:
                    case CLOSE_TO_FAR:
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_green);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);

                        zoom = ZOOM_LEVEL_MEDIUM;
                        break;
                    case CLOSE:
                        zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                        zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_green);

                        zoom = ZOOM_LEVEL_CLOSE;
                        break;
                }

                // Keeps the current target and animates only the zoom.
                // mapCameraMoveListenerCallback also sets these button colours as the camera
                // moves.
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom);
                mMap.animateCamera(cu);
            }
        });
    }

    /**
     * The rotate button switches NONE or ROTATE to ZOOM_ON_ME, and ZOOM_ON_ME to ROTATE. Touching
     * the map overlay returns the state to NONE.
     */
    private void initRotateButton() {
        final FrameLayout rotateCircle = findViewById(R.id.rotate);
        final ImageView rotateIcon = findViewById(R.id.rotate_icon);

        findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without location permission, a tap only opens the permission screen, and the
                // rotate state stays unchanged.
                if (!UserManager2.hasLocationPermission()) {
                    UserManager2.showPermissionLocationActivity(FullMapActivity.this);

                    return;
                }

                if (rotateLevel == NONE || rotateLevel == ROTATE) {
                    rotateLevel = ZOOM_ON_ME;
                    rotate = false;

                    // Two camera animations are issued. The second also resets the bearing to 0 at
                    // the user's position, and as the later animateCamera call it takes over from
                    // the first.
                    LocManager2.Loc loc = LocManager2.getLastLocation();
                    if (mMap != null && loc != null) {
                        LatLng meLatLong = new LatLng(loc.getLatitude(), loc.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(meLatLong));

                        final CameraPosition current = mMap.getCameraPosition();
                        CameraPosition position = new CameraPosition.Builder(current)
                                .target(meLatLong)
                                .bearing(0f)
                                .build();

                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
                    }

                    rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_green_stroke);
                    rotateIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.main));
                } else if (rotateLevel == ZOOM_ON_ME) {
                    // From ZOOM_ON_ME the next tap turns on sensor rotation. Location broadcasts
                    // then no longer pan the camera, because rotateLevel is no longer ZOOM_ON_ME.
                    rotateLevel = ROTATE;
                    rotate = true;

                    rotateCircle.setBackgroundResource(R.drawable.circle_zoom_green);
                    rotateIcon.setColorFilter(ContextCompat.getColor(FullMapActivity.this, R.color.white));
                }
            }
        });

        // Any touch on the overlay leaves follow or rotate mode. Returning false leaves the touch
        // unconsumed.
        findViewById(R.id.map_toucher).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rotateLevel == NONE) {
                    return false;
                }

                rotateLevel = NONE;
                rotate = false;

                rotateCircle.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                rotateIcon.setColorFilter(null);

                return false;
            }
        });
    }

    /**
     * Hides every label without looking at its zoom bounds.
     */
    private void hideNameLabelMarkersForZoom() {
        for (NameLabelMarker labelMarker : hotelNameMarkers) {
            labelMarker.getMarker().setVisible(false);
        }
    }

    /**
     * Sets the highlight flag before moving, so the camera-move callbacks see it. The camera first
     * jumps 0.00001 degrees off the centre, which is inside the 0.0001 tolerance, then animates to
     * the exact point at zoom 13.
     */
    private void moveCameraToCenterStrip() {
        if (mMap == null) {
            return;
        }


        isOnCenterStripHighlighted = true;

        LatLng latlng = new LatLng(CENTER_STRIP_LATITUDE + .000010, CENTER_STRIP_LONGITUDE + .000010);
        float zoom = 13f;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));

        latlng = new LatLng(CENTER_STRIP_LATITUDE, CENTER_STRIP_LONGITUDE);
        zoom = 13f;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
    }

    /**
     * Works like moveCameraToCenterStrip, except that the animation ends at zoom 15 after the jump
     * at zoom 13.
     */
    private void moveCameraToCenterDowntown() {
        if (mMap == null) {
            return;
        }

        isOnCenterDowntownHighlighted = true;

        LatLng latlng = new LatLng(CENTER_DOWNTOWN_LATITUDE + .000010, CENTER_DOWNTOWN_LONGITUDE + .000010);
        float zoom = 13f;
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));

        latlng = new LatLng(CENTER_DOWNTOWN_LATITUDE, CENTER_DOWNTOWN_LONGITUDE);
        zoom = 15f;
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom));
    }

    /**
     * Keeps the target, zoom and tilt from the current position and animates only the bearing.
     */
    private void updateCameraAnimated(float bearing) {
        final CameraPosition current = mMap.getCameraPosition();
        CameraPosition position = new CameraPosition.Builder(current)
                .bearing(bearing)
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Clears a centre highlight once the target is more than 0.0001 degrees off in latitude or
     * longitude. It then maps the current zoom to a button state using the same thresholds as
     * initZoomButton, for example 16.2 gives MEDIUM, and repaints the three buttons only when that
     * state has changed.
     */
    private void mapCameraMoveListenerCallback() {
        if (isOnCenterStripHighlighted && (Math.abs(mMap.getCameraPosition().target.latitude - CENTER_STRIP_LATITUDE) > .0001 || Math.abs(mMap.getCameraPosition().target.longitude - CENTER_STRIP_LONGITUDE) > .0001)) {
            isOnCenterStripHighlighted = false;

            TextView text = findViewById(R.id.center_strip_text);
            text.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
        }

        if (isOnCenterDowntownHighlighted && (Math.abs(mMap.getCameraPosition().target.latitude - CENTER_DOWNTOWN_LATITUDE) > .0001 || Math.abs(mMap.getCameraPosition().target.longitude - CENTER_DOWNTOWN_LONGITUDE) > .0001)) {
            isOnCenterDowntownHighlighted = false;

            TextView text = findViewById(R.id.center_downtown_text);
            text.setTextColor(ContextCompat.getColor(this, R.color.darkGray));
        }

        float currentZoom = mMap.getCameraPosition().zoom;

        int localState = ZOOM_BUTTON_STATE_FAR;
        if (currentZoom >= ZOOM_LEVEL_CLOSE) {
            localState = ZOOM_BUTTON_STATE_CLOSE;
        } else if (currentZoom >= ZOOM_LEVEL_MEDIUM) {
            localState = ZOOM_BUTTON_STATE_MEDIUM;
        }

        if (localState != zoomButtonState) {
            final View zoomLevel1 = findViewById(R.id.zoom_level1);
            final View zoomLevel2 = findViewById(R.id.zoom_level2);
            final View zoomLevel3 = findViewById(R.id.zoom_level3);

            if (localState == ZOOM_BUTTON_STATE_CLOSE) {
                zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_green);
            } else if (localState == ZOOM_BUTTON_STATE_MEDIUM) {
                zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_green);
                zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);
            } else if (localState == ZOOM_BUTTON_STATE_FAR) {
                zoomLevel1.setBackgroundResource(R.drawable.circle_zoom_green_with_dark_gray_border);
                zoomLevel2.setBackgroundResource(R.drawable.circle_zoom_white);
                zoomLevel3.setBackgroundResource(R.drawable.circle_zoom_white);
            }

            zoomButtonState = localState;
        }
    }

    /**
     * Moves the marker from its current position to endPosition over duration ms, driven by a
     * linear animator from 0 to 1. Each frame sets the interpolated position, and exceptions
     * within a frame are ignored. A null marker returns at once.
     */
    public void animateMarker(final LatLng endPosition, final Marker marker, final Integer duration) {
        if (marker == null) {
            return;
        }

        final LatLng startPosition = marker.getPosition();
        final Float startRotation = marker.getRotation();

        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    float v = animation.getAnimatedFraction();
                    LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                    marker.setPosition(newPosition);
                } catch (Exception ex) {
                    // ignored
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Maps a fraction from 0 to 1 to a point between a and b.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);


        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated linearly. For longitude, a delta over 180 degrees is
                // wrapped: going from 179 to -179, the delta of -358 becomes 2, so the halfway
                // point is 180 rather than 0.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }

                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Builds info window contents from the activity's title and image; the marker argument is not
     * consulted. Returning null from getInfoWindow keeps the default window frame around these
     * contents.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private final Context context;

        public MarkerInfoAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View markerInfoView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_map_info_window, null);

            TextView name = markerInfoView.findViewById(R.id.map_info_window_name);
            name.setText(title);

            ImageLoaderUtils.loadPicture(imagePath, (ImageView) markerInfoView.findViewById(R.id.map_info_window_image), false);

            return markerInfoView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }
}
