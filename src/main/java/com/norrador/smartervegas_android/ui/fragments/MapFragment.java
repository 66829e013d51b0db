/*
 * Runs a map screen on Google Maps in two modes chosen by the public coinMode flag, which must be
 * set before onCreateView. The friends mode polls contacts every five seconds and glides their
 * markers to new positions. The coin mode loads missions, coins and coin instances and lets the
 * user pick up nearby coins for vouchers or credits. Both modes share the map set in onMapReady,
 * the custom camera buttons, a GeoJSON layer of styled polygons with name labels, and the compass
 * heading computed in onSensorChanged. onResume and onPause pair up to start and stop sensors, the
 * location broadcast receiver, the location service, friend polling and, in coin mode, the two
 * mission timers; in the game, initGame chains server calls into markers, selection and timers,
 * and updateMissionTimes then ticks each second and uses requestGameReInit to switch between live
 * play, the countdown and the game-over overlays.
 */
package com.norrador.smartervegas_android.ui.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.CustomDialog;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.ParameterManager;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.Coin;
import com.norrador.smartervegas_android.framework.models.CoinInstance;
import com.norrador.smartervegas_android.framework.models.Mission;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.norrador.smartervegas_android.framework.models.Voucher;
import com.norrador.smartervegas_android.framework.models.VoucherInstance;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.framework.services.LocationService;
import com.norrador.smartervegas_android.ui.activities.MainActivity;
import com.norrador.smartervegas_android.ui.adapters.ContactsAdapter;
import com.norrador.smartervegas_android.ui.adapters.MarkerInfoAdapter;
import com.norrador.smartervegas_android.ui.custom_views.CircularImageView;
import com.norrador.smartervegas_android.ui.custom_views.markers.CoinMarker;
import com.norrador.smartervegas_android.ui.custom_views.markers.ContactMarker;
import com.norrador.smartervegas_android.ui.custom_views.markers.MeMarker;
import com.norrador.smartervegas_android.ui.custom_views.markers.NameLabelMarker;
import com.norrador.smartervegas_android.ui.fragments.abs.BaseSmarterVGFragment;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.geojson.GeoJsonFeature;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;
import com.google.maps.android.ui.IconGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback, marker click listener, sensor listener and contacts adapter
 * listener, so the map, the sensors and the contacts list all call back into the fields below.
 * Many handlers call getView() without a null check, so they expect the fragment's view to exist
 * when they run.
 */
public class MapFragment extends BaseSmarterVGFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, ContactsAdapter.ContactsAdapterListener, SensorEventListener {

    /**
     * Preference key for the drawer flag; setHasOpenedDrawerBefore writes it with a synchronous
     * commit and getHasOpenedDrawerBefore reads it with false as the default when nothing was
     * stored.
     */
    private static final String KEY_HAS_OPENED_DRAWER_BEFORE = "com.norrador.smartervegas.MapFragment.hasOpenedDrawerBefore";
    /**
     * Five seconds, used twice: as the delay between friend polls and as the duration of each
     * friend marker's glide in refreshMarkers, so a marker keeps moving through the whole gap
     * until the next poll brings a newer position.
     */
    private static final long UPDATE_TIME_FRIENDS = 5 * 1000;
    /**
     * Missions whose version is null or above 3 are dropped by the filters in initGame and
     * animateRulesViewAppear; for example versions 1, 3 and 4 leave only the first two.
     */
    private static final int MAX_MISSION_VERSION = 3;
    /**
     * Compared with the server's minimum game version in shouldUpdateGameVersion: a minimum of 5
     * exceeds 4, which shows the update banner in onCreateView and makes initGame return before
     * any request.
     */
    private static final int GAME_VERSION = 4;

    /**
     * Set from outside before the fragment resumes; handleNotificationIntent copies and clears it
     * in onResume, so each intent's action runs at most once.
     */
    public Intent notificationIntent;

    /**
     * Receives each successful contacts list from updateFriendsMarkers together with the Date
     * captured before the first of the two chained requests was sent.
     */
    public interface MapFragmentListener {
        void contactsUpdated(List<SVUser> users, Date requestStartDate);
    }

    /**
     * Null until onMapReady; the init methods, button listeners and game code read it, most of
     * them without a null check, so they must run only after the map is ready.
     */
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    /**
     * Read in onCreateView, onResume, onPause, onMapReady and onSensorChanged, so it has to be set
     * before the view is created. True shows the mission layout, hides the recents button and
     * starts the game instead of friend polling.
     */
    public boolean coinMode = false;

    /**
     * Created lazily on the first onResume from the view's context and kept afterwards, along with
     * the default accelerometer and magnetic field sensors looked up at the same time.
     */
    private SensorManager mSensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Sensor gyroscope;

    /**
     * Latest accelerometer and magnetic field readings; both must be non-null before
     * onSensorChanged can build a rotation matrix, so events of only one type produce no heading.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;

    /**
     * NONE and FAR are both 0, so a rotateLevel still at NONE counts as FAR in every comparison;
     * rotateLevel moves among FAR, ZOOM_ON_ME (1) and ROTATE (2) in initRotateButton.
     */
    private static final int NONE = 0, ROTATE = 2;
    /**
     * Position in the zoom button's four-step cycle, using the FAR, FAR_TO_CLOSE, CLOSE and
     * CLOSE_TO_FAR values declared below.
     */
    private int zoomLevel = NONE;
    private int rotateLevel = NONE;
    /**
     * True only while the rotate button is in ROTATE mode; onSensorChanged then turns the camera
     * bearing to follow the compass, and a touch on the map overlay or a center button turns it
     * off.
     */
    private boolean rotate = false;

    /**
     * Bucket indices the camera-move listener derives from the zoom to choose which of the three
     * zoom circles is drawn green.
     */
    private static final int ZOOM_BUTTON_STATE_FAR = 0;
    private static final int ZOOM_BUTTON_STATE_MEDIUM = 1;
    private static final int ZOOM_BUTTON_STATE_CLOSE = 2;

    private static final int ZOOM_ON_ME = 1;
    /**
     * Starts at -1, which matches no bucket, so the first camera move always repaints the zoom
     * circles.
     */
    private int zoomButtonState = -1;

    /**
     * zoomLevel cycles FAR to FAR_TO_CLOSE to CLOSE to CLOSE_TO_FAR and back to FAR; the two
     * middle states both mean the medium zoom but record the direction of travel, so successive
     * taps go far, medium, close, medium, far.
     */
    private static final int FAR = 0, FAR_TO_CLOSE = 1, CLOSE = 2, CLOSE_TO_FAR = 4;
    /**
     * Set by moveCameraToCenterStrip and moveCameraToCenterDowntown and cleared by the camera-move
     * listener once the target drifts more than 0.0001 degrees from that center, which also greys
     * the button text again.
     */
    private boolean isOnCenterStripHighlighted = false;
    private boolean isOnCenterDowntownHighlighted = false;

    /**
     * Compass heading in degrees from 0 up to but not including 360. lastAzimuth is the heading
     * last acted on and only advances when a new reading differs from it by more than 4 degrees.
     */
    private float azimuth = 0f;
    private float lastAzimuth = 0f;

    public boolean isRightDrawerOpen = false;

    /**
     * Centers the two center buttons move to; the button handlers compare against them exactly,
     * while the camera-move listener allows 0.0001 degrees of drift before un-highlighting.
     */
    private static final double CENTER_STRIP_LATITUDE = 36.115098;
    private static final double CENTER_STRIP_LONGITUDE = -115.168458;
    private static final double CENTER_DOWNTOWN_LATITUDE = 36.171;
    private static final double CENTER_DOWNTOWN_LONGITUDE = -115.14326;

    /**
     * Zoom thresholds: 17 or more counts as close, 15 up to 17 as medium, anything lower as far.
     * ZOOM_LEVEL_FAR is also the end zoom of the strip center button and the far step of the zoom
     * cycle.
     */
    private static final float ZOOM_LEVEL_FAR = 13.2f;
    private static final float ZOOM_LEVEL_MEDIUM = 15.0f;
    private static final float ZOOM_LEVEL_CLOSE = 17.0f;

    /**
     * Toggled by the recents button; it only controls whether the avatar strip is visible, while
     * recentFriendMarkers keeps filling either way.
     */
    private boolean showRecentFriends = false;
    /**
     * Most recently selected contacts first, deduplicated by identity and capped at five by
     * addToRecentFriends; entries are ContactMarker objects that addMarkers may update in place.
     */
    ArrayList<ContactMarker> recentFriendMarkers = new ArrayList<>();

    /**
     * Null until the GeoJSON request succeeds; the layers button listener and the camera-move
     * listener that use it are only installed after it is assigned.
     */
    private GeoJsonLayer hotelsLayer;
    /**
     * Label markers created by addLabelIcon, one per titled feature; their visibility follows the
     * zoom and the layer toggle.
     */
    private List<NameLabelMarker> hotelNameMarkers = new ArrayList<>();
    /**
     * Maps a label title to optional "min" and "max" zoom bounds from the feature properties; a
     * title with no entry is visible at every zoom while the layer is on.
     */
    private Map<String, Map<String, Float>> hotelNameMarkerZoomLevels = new HashMap<>();
    /**
     * Large area labels created once by createStripAndDowntownMarkersIfNeeded; their tags route
     * taps to the matching center button in onMarkerClick.
     */
    private Marker markerStrip;
    private Marker markerDowntown;
    /**
     * Zoom seen on the last camera move, so the label visibility pass only runs when the zoom
     * actually changes rather than on every pan.
     */
    private float latestZoom;

    /**
     * Contact markers keyed by user identity; addMarkers rebuilds this map on each contacts
     * update.
     */
    private HashMap<String, ContactMarker> mMarkers = new HashMap<>();
    /**
     * Coin markers keyed by coin id; addCoinMarkers fills it and requestGameReInit empties it.
     */
    private HashMap<String, CoinMarker> mCoinMarkers = new HashMap<>();
    /**
     * True until the first initGame reaches its marker pop-in; on that first run the pop-in waits
     * three seconds, later runs start it at once.
     */
    private boolean isFirstGameInit = true;

    /**
     * Created in onMapReady only when a last location exists; the location receiver ignores
     * broadcasts while it is null.
     */
    MeMarker meMarker;
    /**
     * Main-thread handler that drives friend polling; created on first use and reused across
     * resumes.
     */
    private Handler mainHandler;
    private Runnable updateFriendsLocationRunnable;
    private Runnable updateRotateRunnable;

    private MapFragmentListener listener;

    /**
     * Voucher id of the last voucher matched during a pickup or a mission completion; when several
     * vouchers match, the last one in the list wins.
     */
    public String winningVoucherId;
    /**
     * Created in the first coin-mode onResume and played when a pickup or mission completion wins
     * a prize.
     */
    private MediaPlayer winSound;

    /**
     * Highest-priority mission left after the version filter; set by initGame or
     * animateRulesViewAppear and null until one of them succeeds.
     */
    private Mission currentMission;
    /**
     * Schedule id captured when initGame picks the mission; updateMissionTimes compares it with
     * the mission's current schedule to spot a new schedule, and it is part of the win prize id.
     */
    private String currentScheduleId = "";
    /**
     * Set from the mission in initGame, set by dismissing a win view for missions that are not
     * battle royale, and cleared when the schedule id changes.
     */
    private boolean isMissionCompleteForCurrentSchedule = false;
    /**
     * True once a win overlay has appeared, or when the stored win ids already contain this
     * mission and schedule's prize id.
     */
    private boolean hasShownWinView = false;
    /**
     * Set by requestGameReInit; the next scheduled tick of updateMissionTimes sees it and starts a
     * fresh initGame.
     */
    private boolean needsGameInit = false;
    /**
     * Blocks pickupCoin while true. initGame sets it and clears it only in its last counts
     * callback, so pickups stay blocked on the paused and already-complete paths; pickupCoin
     * clears it in its success and request-failure callbacks.
     */
    private boolean isProcessing = false;

    /**
     * Ticks every second on a Timer thread and forwards each tick to updateMissionTimes on the UI
     * thread.
     */
    private Timer mMissionTimeLeftTimer;
    /**
     * Last counts from the mission prizes response. All four at zero means no response has been
     * seen since the last reset, which updateMissionPrizeAndCoinCount uses to tell a first
     * response from a change.
     */
    private int totalCoins = 0;
    private int remainingCoins = 0;
    private int totalPrizes = 0;
    private int remainingPrizes = 0;
    /**
     * Starts true and only changes when a prizes response carries the isPersonalPrizeAvailable
     * key; false ends a personal single-prize game in updateMissionTimes.
     */
    private boolean isPersonalPrizeAvailable = true;
    /**
     * Ticks every ten seconds to refresh the counts; started only for battle royale missions.
     */
    private Timer mMissionPrizeAndCoinCountTimer;

    /**
     * Found in initTooltips; showTooltip hides all four before showing one, so they must be
     * assigned before any tooltip is shown.
     */
    private View tooltipTimeLeft;
    private View tooltipPrizes;
    private View tooltipCoins;
    private View tooltipDistance;
    /**
     * At most one picked-up tooltip exists at a time; showPickedUpTooltip removes the previous
     * marker before adding a new one.
     */
    private Marker coinTooltipMarker;

    /**
     * Coin the arrow and distance readout point to; set by setSelectedCoin and cleared by
     * requestGameReInit.
     */
    private Coin selectedCoin;

    /**
     * Builds the view and embeds the map: the coin-mode branch swaps in the mission layout and
     * version banner, then a new SupportMapFragment is added to the map frame and asked for its
     * map shortly afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_map,
                container, false);

        if (coinMode) {
            mView.findViewById(R.id.mission_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.recents).setVisibility(View.GONE);

            // Opens the download URL from ParameterManager in whatever app handles a view intent
            // for it.
            mView.findViewById(R.id.game_version_update_view_update_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = ParameterManager.getInstance().getDownloadUrl();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    getActivity().startActivity(i);
                }
            });

            // The banner appears only when the server's minimum game version is above
            // GAME_VERSION; initGame makes the same check and does nothing in that case.
            if (shouldUpdateGameVersion()) {
                mView.findViewById(R.id.game_version_update_view_container).setVisibility(View.VISIBLE);
            }
        }

        // A fresh map fragment on every view creation; the transaction below places it in the map
        // frame under the tag "map".
        mMapFragment = SupportMapFragment.newInstance();
        Handler handler = new Handler();
        // The map request is posted 50 ms later, after the transaction below has been committed in
        // this same call; onMapReady runs once the map exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapFragment.getMapAsync(MapFragment.this);
            }
        }, 50);

        FrameLayout frameLayout = (FrameLayout) mView.findViewById(R.id.map);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(frameLayout.getId(), mMapFragment, "map");
        transaction.commit();

        // Logs a view event named "Friends Map" in both modes.
        JsonObject analyticsObject = new JsonObject();
        analyticsObject.addProperty("name", "Friends Map");
        Logger.defaultInstance().logEvent("view", analyticsObject);

        return mView;
    }

    /**
     * Starts what onPause stops: sensor listening, notification handling, friend polling, the
     * location broadcast receiver and the location service, plus the win sound in coin mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).startMonitoringForVoucherUnlocks();

        // Looked up once; later resumes reuse the same manager and sensors.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getView().getContext().getSystemService(getView().getContext().SENSOR_SERVICE);
            accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // Registers for the gyroscope when one is set, otherwise for both accelerometer and
        // magnetic field, at the UI rate; onPause unregisters this listener from every sensor in
        // one call.
        if (gyroscope != null) {
            mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
        } else {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }

        // Runs here so an intent handed in while paused is acted on as soon as the screen returns.
        handleNotificationIntent();

        // Friend polling only runs outside coin mode; its first poll happens immediately.
        if (!coinMode) {
            startFriendsLocationUpdate();
        }

        // Listens for the local "best-location-updated" broadcast that moves the user's own
        // marker; onPause unregisters it, keeping registration and removal paired.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mLocationChangedMessageReceiver,
                new IntentFilter("best-location-updated"));

        // Chooses the continuous location mode by API level: foreground on Oreo and newer, plain
        // continuous from Lollipop, and start(true) below that; onPause calls the matching stop
        // for the same level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationService.startForegroundContinuous();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LocationService.startContinuous();
        }
        else {
            LocationService.start(true);
        }

        // Created once and kept across pauses.
        if (coinMode) {
            if (winSound == null) {
                winSound = MediaPlayer.create(getContext(), R.raw.win1);
            }
        }

        // Hides the first zoom circle in coin mode on every resume.
        if (coinMode) {
            getView().findViewById(R.id.zoom_level1).setVisibility(View.GONE);
        }
    }

    /**
     * Reverses onResume: sensors, friend polling, the location receiver and the location service
     * stop, and in coin mode both mission timers are cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).stopMonitoringForVoucherUnlocks();

        // mSensorManager is non-null here because onResume creates it before any pause.
        mSensorManager.unregisterListener(this);
        // Does nothing when polling never started, because stopFriendsLocationUpdate checks both
        // the handler and the runnable for null.
        stopFriendsLocationUpdate();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mLocationChangedMessageReceiver);

        // Mirrors the API-level choice in onResume, so each start has its matching stop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocationService.stopForegroundContinuous();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LocationService.stopContinuous();
        }
        else {
            LocationService.start(false);
        }

        // Cancelled timers cannot be reused; the start methods create new ones when the game
        // starts its updates again.
        if (coinMode) {
            stopUpdatingMissionTimes();
            stopUpdatingPrizeAndCoinCount();
        }
    }

    /**
     * Manipulates the map when it's available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because every init call below reads mMap.
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new MarkerInfoAdapter(getView().getContext()));
        mMap.setOnMarkerClickListener(this);
        // The marker click listener is set again two seconds later, and addCoinMarkers sets it
        // once more, so this fragment ends up handling marker taps even if another listener was
        // installed in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mMap.setOnMarkerClickListener(MapFragment.this);
            }
        }, 2000);
        // Disables the built-in toolbar, compass, indoor picker, location button and zoom
        // controls; the fragment's own buttons take their place.
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // The user's own marker is created only when a location fix already exists.
        if (LocManager2.getLastLocation() != null) {
            if (meMarker == null) {
                meMarker = new MeMarker();
            }
            meMarker.loadMarker(mMap);
        }

        // Each init method attaches listeners to views from the fragment layout and several read
        // the map, so this runs after mMap is set.
        initSatelliteViewButton();
        initCenterStripButton();
        initCenterDowntownButton();
        initZoomButton();
        initListViewClickHandler();
        initRotateButton();
        initRecentFriendsButton();

        // Programmatic tap on the strip button after initCenterStripButton attached its listener,
        // so the map opens centered and highlighted on the strip.
        getView().findViewById(R.id.center_strip).performClick();

        if (!coinMode) {
            requestContactsPermissionIfNeeded();
        }

        // Loads the labelled polygons; success builds the layer, labels and camera listener,
        // failure hides the layers button.
        getGeoJson(new TAction<JSONObject>() {
            @Override
            public void execute(JSONObject geoJson) {
                // Return if view has since become null
                if (getView() == null) {
                    return;
                }

                // The layer is built but not yet on the map; the programmatic click at the end of
                // initLayersButton adds it.
                hotelsLayer = new GeoJsonLayer(mMap, geoJson);

                // Both label sets are created before initLayersButton, whose programmatic click
                // computes their visibility for the current zoom.
                populateMarkersFromHotelsLayer();
                createStripAndDowntownMarkersIfNeeded();

                // The layers button is shown only now that there is a layer for it to toggle.
                getView().findViewById(R.id.layers).setVisibility(View.VISIBLE);
                initLayersButton();

                // On each camera move: recompute label visibility when the zoom changed,
                // un-highlight a center button the camera has left, and repaint the zoom circles
                // when the zoom bucket changed.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (latestZoom != mMap.getCameraPosition().zoom) {
                            latestZoom = mMap.getCameraPosition().zoom;

                            // Labels follow the layer: shown by zoom when the layer is on, all
                            // hidden when it is off.
                            if (hotelsLayer.isLayerOnMap()) {
                                showNameLabelMarkersForZoom(latestZoom);
                            } else {
                                hideNameLabelMarkersForZoom();
                            }
                        }

                        // The strip text greys once the target is more than 0.0001 degrees off in
                        // latitude or longitude; a target 0.0002 degrees north clears the
                        // highlight, while the 0.00001 offset used by moveCameraToCenterStrip does
                        // not.
                        if (isOnCenterStripHighlighted && (Math.abs(mMap.getCameraPosition().target.latitude - CENTER_STRIP_LATITUDE) > 0.0001 || Math.abs(mMap.getCameraPosition().target.longitude - CENTER_STRIP_LONGITUDE) > 0.0001)) {
                            isOnCenterStripHighlighted = false;
                            TextView textView = ((TextView) getView().findViewById(R.id.center_strip_text));
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
                        }

                        // Same drift test for the downtown center and its text.
                        if (isOnCenterDowntownHighlighted && (Math.abs(mMap.getCameraPosition().target.latitude - CENTER_DOWNTOWN_LATITUDE) > 0.0001 || Math.abs(mMap.getCameraPosition().target.longitude - CENTER_DOWNTOWN_LONGITUDE) > 0.0001)) {
                            isOnCenterDowntownHighlighted = false;
                            TextView textView = ((TextView) getView().findViewById(R.id.center_downtown_text));
                            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
                        }

                        // Maps the zoom to a bucket: 17.5 is close, 16.2 medium and 13.2 far.
                        int level = ZOOM_BUTTON_STATE_FAR;

                        float zoom = mMap.getCameraPosition().zoom;

                        if (zoom >= ZOOM_LEVEL_CLOSE) {
                            level = ZOOM_BUTTON_STATE_CLOSE;
                        } else if (zoom >= ZOOM_LEVEL_MEDIUM) {
                            level = ZOOM_BUTTON_STATE_MEDIUM;
                        }
                        // Repaints only on a bucket change, so panning at one zoom does no view
                        // work.
                        if (level != zoomButtonState) {
                            View level1 = getView().findViewById(R.id.zoom_level1);
                            View level2 = getView().findViewById(R.id.zoom_level2);
                            View level3 = getView().findViewById(R.id.zoom_level3);
                            if (level == ZOOM_BUTTON_STATE_CLOSE) {
                                level1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                                level2.setBackgroundResource(R.drawable.circle_zoom_white);
                                level3.setBackgroundResource(R.drawable.circle_zoom_green);
                            } else if (level == ZOOM_BUTTON_STATE_MEDIUM) {
                                level1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                                level2.setBackgroundResource(R.drawable.circle_zoom_green);
                                level3.setBackgroundResource(R.drawable.circle_zoom_white);
                            } else if (level == ZOOM_BUTTON_STATE_FAR) {
                                level1.setBackgroundResource(R.drawable.circle_zoom_green_with_dark_gray_border);
                                level2.setBackgroundResource(R.drawable.circle_zoom_white);
                                level3.setBackgroundResource(R.drawable.circle_zoom_white);
                            }

                            // Remembers the painted bucket for the next comparison.
                            zoomButtonState = level;
                        }
                    }
                });
            }
        }, new Action() {
            // Failure, including an empty feature array, hides the layers button so there is no
            // toggle without a layer.
            @Override
            public void execute() {
                getView().findViewById(R.id.layers).setVisibility(View.GONE);
            }
        });

        // In coin mode the rules overlay comes first until it has been dismissed once; its dismiss
        // button then records that and calls initGame. Later visits go straight to initGame.
        if (coinMode) {
            if (!UserManager2.getCoinsRulesWereShown()) {
                animateRulesViewAppear();
            } else {
                initGame();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Any tap, even on an untagged marker, removes the picked-up tooltip.
        hidePickedUpTooltip();

        // Untagged markers, such as hotel labels and the tooltip itself, do nothing.
        if (marker.getTag() == null) {
            return true;
        }

        if (marker.getTag().equals("contactMarker") || marker.getTag().equals("coinMarker") || marker.getTag().equals("meMarker") || marker.getTag().equals("strip") || marker.getTag().equals("downtown")) {
            // The strip and downtown labels behave like their center buttons.
            if (marker.getTag().equals("strip")) {
                getView().findViewById(R.id.center_strip).performClick();
                return true;
            } else if (marker.getTag().equals("downtown")) {
                getView().findViewById(R.id.center_downtown).performClick();
                return true;
            }

            if (marker.getTag().equals("contactMarker")) {
                // Finds the contact marker wrapping the tapped map marker and selects it, which
                // centers the camera and records it as recent.
                for (ContactMarker mContactMarker : mMarkers.values()) {
                    if (marker.equals(mContactMarker.getMarker())) {
                        selectMarker(mContactMarker);
                    }
                }
            } else if (marker.getTag().equals("coinMarker")) {
                Coin coin = null;
                // One pass over all coin markers: the tapped marker is selected unless already
                // picked up, and every other marker is deselected.
                for (CoinMarker mCoinMarker : mCoinMarkers.values()) {
                    if (marker.equals(mCoinMarker.getMarker())) {
                        if (mCoinMarker.getCoin().getIsPickedUp()) {
                            // A coin has a prize when it carries a voucher id or a credits value;
                            // both null means a plain coin.
                            boolean hasPrize = !(mCoinMarker.getCoin().getVoucherId() == null && mCoinMarker.getCoin().getCredits() == null);

                            boolean didStuff = false;
                            // The user picked this coin up when any stored coin instance has its
                            // coin id.
                            for (CoinInstance coinInstance : UserManager2.coinInstances) {
                                if (coinInstance.getCoinId().equals(mCoinMarker.getCoin().getCoinId())) {
                                    didStuff = true;
                                    break;
                                }
                            }

                            boolean hasPickedUp = didStuff;

                            // The taller tooltip with the prize art is shown only when the coin
                            // had a prize and this user picked it up.
                            if (hasPrize && hasPickedUp) {
                                showPickedUpTooltip(mCoinMarker.getCoin(), true);
                            } else {
                                showPickedUpTooltip(mCoinMarker.getCoin(), false);
                            }
                        } else {
                            mCoinMarker.setCoinSelected(true);
                            coin = mCoinMarker.getCoin();
                        }
                    } else {
                        mCoinMarker.setCoinSelected(false);
                    }
                }

                // Only an unpicked coin changes the selection; setSelectedCoin also reloads the
                // markers and updates the distance readout.
                if (coin != null) {
                    setSelectedCoin(coin);

                    rotateArrowToSelectedCoin();
                }
            } else if (marker.getTag().equals("meMarker")) {

            }
        } else {
            return true;
        }

        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!rotate && !coinMode) {
            return;
        }

        // Rotation vector path: the heading comes from the orientation angle plus the stored
        // declination, wrapped into 0 to 360. For example -30 degrees with a declination of 12
        // gives (-30 + 12 + 360) % 360 = 342.
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

            final float[] values = new float[3];
            SensorManager.getOrientation(rotationMatrix, values);

            azimuth = (float) ((Math.toDegrees(values[0]) + LocManager2.getLastDeclination() + 360) % 360);

            // Changes of 4 degrees or less are ignored so small wobbles do not move the camera:
            // from 100, a reading of 103 does nothing and 105 acts. The test does not wrap, so 359
            // to 1 counts as a 358-degree change.
            if (Math.abs(lastAzimuth - azimuth) > 4) {
                if (rotate) {
                    updateCameraAnimated(azimuth);
                }

                lastAzimuth = azimuth;

                if (coinMode) {
                    rotateArrowToSelectedCoin();
                    updateDistanceToSelectedCoin();
                }
            }
        } else {
            // Accelerometer and magnetic field path: each event stores its own reading, and a
            // heading is computed once both kinds have arrived.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                this.mGravity = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                this.mGeomagnetic = event.values;
            }

            if (this.mGravity != null && this.mGeomagnetic != null) {
                float R[] = new float[9];

                // getRotationMatrix returns false when it cannot build a matrix from the readings,
                // and then this event is skipped.
                boolean success = SensorManager.getRotationMatrix(R, new float[9], this.mGravity, this.mGeomagnetic);
                if (success) {
                    float orientation[] = new float[3];
                    SensorManager.getOrientation(R, orientation);

                    // No declination is added on this path, and the heading is rounded to whole
                    // degrees: -45.6 becomes round(314.4) = 314.
                    azimuth = (float) Math.round((Math.toDegrees(orientation[0]) + 360)) % 360;

                    // Same 4-degree threshold as the rotation vector path.
                    if (Math.abs(lastAzimuth - azimuth) > 4) {
                        if (rotate) {
                            updateCameraAnimated(azimuth);
                        }

                        lastAzimuth = azimuth;

                        if (coinMode) {
                            rotateArrowToSelectedCoin();
                            updateDistanceToSelectedCoin();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Position interpolation used by animateMarker.
     */
    private interface LatLngInterpolator {
        public LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is a straight linear blend: fraction 0.5 between 10 and 20 gives 15.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    // For example a at 170 and b at -170: the raw delta of -340 becomes 20, so the
                    // halfway point is 180 rather than 0.
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    @Override
    public void finishedRelationshipAction(List<SVUser> contacts) {
        addMarkers(contacts, mMap);
    }

    /**
     * Acts on a notification's action once; the one action handled opens the right drawer after
     * two seconds.
     */
    protected void handleNotificationIntent() {
        if (notificationIntent == null) {
            return;
        }

        // The intent is copied and the field cleared before reading, so a later onResume does not
        // repeat the action.
        Intent localNotificationIntent = new Intent(notificationIntent);
        notificationIntent = null;

        String action = localNotificationIntent.getStringExtra("notificationAction");
        if (action != null) {
            if (action.equals("friends-map-open-drawer")) {
                // The drawer opens two seconds later, through whatever activity the fragment is
                // attached to at that moment.
                final Handler drawerCountdownHandler = new Handler();
                Runnable drawerCountdownRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).openRightDrawer();
                    }
                };
                drawerCountdownHandler.postDelayed(drawerCountdownRunnable, 2 * 1000);
            }
        }
    }

    /**
     * Keeps one listener; a second call replaces the first.
     */
    public void addListener(MapFragmentListener mapFragmentListener) {
        listener = mapFragmentListener;
    }

    /**
     * Writes with commit, which blocks until the value is stored.
     */
    private void setHasOpenedDrawerBefore(Boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_HAS_OPENED_DRAWER_BEFORE, value);

        editor.commit();
    }

    /**
     * Returns false when the key was never written.
     */
    private Boolean getHasOpenedDrawerBefore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
        return preferences.getBoolean(KEY_HAS_OPENED_DRAWER_BEFORE, false);
    }

    private void requestContactsPermissionIfNeeded() {
    }

    /**
     * Reads the newest fix from LocManager2 rather than from the broadcast's extras, then glides
     * the user's marker there over two seconds and, in the follow-me mode, pans the camera along.
     */
    private BroadcastReceiver mLocationChangedMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (meMarker == null) {
                return;
            }

            LocManager2.Loc location = LocManager2.getLastLocation();
            if (location != null) {
                LatLng newLocation = new LatLng(location.getLatitude(), location.getLongitude());
                animateMarker(newLocation, meMarker.getMarker(), 2000);

                // Only ZOOM_ON_ME follows the user; in ROTATE mode the sensor updates change the
                // bearing but keep the camera target.
                if (rotateLevel == ZOOM_ON_ME) {
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(newLocation));
                }
            }
        }
    };

    /**
     * One poll: a meta update followed by the contacts fetch, whose list goes to the listener and
     * to addMarkers. Failures in either call are ignored, and the next scheduled poll tries again.
     */
    private void updateFriendsMarkers() {
        // Skips the poll when there is no view or context to draw on.
        if (getView() == null) {
            return;
        }

        if (getView().getContext() == null) {
            return;
        }

        // Captured before the first request, so the listener gets the time the request started
        // rather than when it finished.
        final Date contactsRequestStartDate = new Date();

        Api.getService().updateContactsMeta(getContext(), new TAction<List<SVUser>>() {
            @Override
            public void execute(List<SVUser> users) {
                // The contacts are fetched only after the meta update succeeds.
                Api.getService().updateContacts(new TAction<List<SVUser>>() {
                    @Override
                    public void execute(List<SVUser> users) {
                        if (listener != null) {
                            listener.contactsUpdated(users, contactsRequestStartDate);
                        }

                        final List<SVUser> nearByFriends = users;

                        MapFragment.this.addMarkers(nearByFriends, mMap);
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {

            }
        });
    }

    /**
     * Reconciles markers with the list: each active user with coordinates reuses their marker or
     * gets a new one, and markers for users not in the list are removed. For example with markers
     * for A and B and a list of A and C, A is updated, C is created and B is removed.
     */
    private void addMarkers(List<SVUser> userList, GoogleMap mMap) {
        ArrayList<ContactMarker> markers = new ArrayList<>();
        for (SVUser user : userList) {

            // Users whose status is anything other than "active" get no marker.
            if (!user.getStatus().equals("active")) {
                continue;
            }

            // Users without both coordinates are skipped, and so lose any marker they had.
            if (user.getLatitude() == null || user.getLongitude() == null) {
                continue;
            }


            if (mMarkers.containsKey(user.getIdentity())) {
                ContactMarker marker = mMarkers.get(user.getIdentity());
                marker.setUser(user);
                // The marker title carries the user's JSON from markerJsonFromUser.
                marker.getMarker().setTitle(markerJsonFromUser(user).toString());

                markers.add(marker);
                // Removing the reused entry here leaves only stale markers in mMarkers once the
                // loop ends.
                mMarkers.remove(user.getIdentity());
            } else {
                ContactMarker m = new ContactMarker();
                m.setUser(user);
                m.loadMarker(mMap, user);
                m.getMarker().setTitle(markerJsonFromUser(user).toString());

                markers.add(m);
            }
        }

        // Whatever is still in mMarkers belongs to users absent from this list.
        for (ContactMarker marker : mMarkers.values()) {
            marker.removeMarker();
        }

        mMarkers.clear();

        // The map is rebuilt from the kept markers; a marker whose map marker is null is left out.
        for (ContactMarker marker : markers) {
            if (marker.getMarker() != null) {
                mMarkers.put(marker.getUser().getIdentity(), marker);
            }
        }

        // Starts the glide of every marker to its user's new position.
        refreshMarkers();

        // Refreshes the recent avatars, since recent entries may be the same ContactMarker objects
        // that were just updated.
        loadRecentFriends();
    }

    /**
     * Each glide lasts UPDATE_TIME_FRIENDS and starts from where the marker currently is.
     */
    private void refreshMarkers() {
        for (ContactMarker marker : mMarkers.values()) {
            LatLng newLocation = new LatLng(marker.getUser().getLatitude(), marker.getUser().getLongitude());
            animateMarker(newLocation, marker.getMarker(), (int) UPDATE_TIME_FRIENDS);
        }
    }

    /**
     * Polls now and then every five seconds: the runnable posts itself again after each run until
     * stopFriendsLocationUpdate removes it.
     */
    private void startFriendsLocationUpdate() {
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        // The runnable is built once and reused, so removeCallbacks in stopFriendsLocationUpdate
        // matches the instance that was posted.
        if (updateFriendsLocationRunnable == null) {
            updateFriendsLocationRunnable = new Runnable() {
                @Override
                public void run() {
                    requestContactsPermissionIfNeeded();
                    updateFriendsMarkers();
                    mainHandler.postDelayed(updateFriendsLocationRunnable, UPDATE_TIME_FRIENDS);
                }
            };
        }
        mainHandler.post(updateFriendsLocationRunnable);
    }

    /**
     * Removes any pending poll; a poll whose requests are already in flight still completes.
     */
    private void stopFriendsLocationUpdate() {
        if (mainHandler != null && updateFriendsLocationRunnable != null) {
            mainHandler.removeCallbacks(updateFriendsLocationRunnable);
        }
    }

    /**
     * Toggles between normal and satellite map types, greying the icon on a white circle for
     * normal and whitening it on a green circle for satellite.
     */
    private void initSatelliteViewButton() {
        ((ImageView) getView().findViewById(R.id.satellite_view_button_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));

        getView().findViewById(R.id.satellite_view_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    ((ImageView) getView().findViewById(R.id.satellite_view_button_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                    getView().findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    ((ImageView) getView().findViewById(R.id.satellite_view_button_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
                    getView().findViewById(R.id.satellite_view_button).setBackgroundResource(R.drawable.circle_zoom_green);
                }
            }
        });

        getView().findViewById(R.id.layers).performClick();
    }

    /**
     * Moves to the strip center and highlights its text, unless the camera target already equals
     * the center exactly.
     */
    private void initCenterStripButton() {
        getView().findViewById(R.id.center_strip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap.getCameraPosition().target.latitude != CENTER_STRIP_LATITUDE || mMap.getCameraPosition().target.longitude != CENTER_STRIP_LONGITUDE) {
                    ((TextView) getView().findViewById(R.id.center_strip_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.main));

                    moveCameraToCenterStrip();

                    // Any mode other than FAR is reset: rotation stops and the rotate button
                    // returns to its plain look.
                    if (rotateLevel != FAR) {
                        rotateLevel = FAR;

                        rotate = false;
                        FrameLayout rotateFrameLayout = ((FrameLayout) getView().findViewById(R.id.rotate));
                        ImageView rotateImage = ((ImageView) getView().findViewById(R.id.rotate_icon));

                        rotateFrameLayout.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        rotateImage.setColorFilter(null);
                    }
                }
            }
        });
    }

    /**
     * Same behavior as the strip button, for the downtown center.
     */
    private void initCenterDowntownButton() {
        getView().findViewById(R.id.center_downtown).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMap.getCameraPosition().target.latitude != CENTER_DOWNTOWN_LATITUDE || mMap.getCameraPosition().target.longitude != CENTER_DOWNTOWN_LONGITUDE) {
                    ((TextView) getView().findViewById(R.id.center_downtown_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.main));

                    moveCameraToCenterDowntown();

                    if (rotateLevel != FAR) {
                        rotateLevel = FAR;

                        rotate = false;
                        FrameLayout rotateFrameLayout = ((FrameLayout) getView().findViewById(R.id.rotate));
                        ImageView rotateImage = ((ImageView) getView().findViewById(R.id.rotate_icon));

                        rotateFrameLayout.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        rotateImage.setColorFilter(null);
                    }
                }
            }
        });
    }

    /**
     * Toggles the GeoJSON layer: off removes it and hides all labels, on styles and adds it and
     * shows the labels for the current zoom.
     */
    private void initLayersButton() {
        ((ImageView) getView().findViewById(R.id.layers_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
        getView().findViewById(R.id.layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hotelsLayer.isLayerOnMap()) {
                    ((ImageView) getView().findViewById(R.id.layers_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.darkGray));
                    getView().findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                    ((TextView) getView().findViewById(R.id.layers_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));

                    hotelsLayer.removeLayerFromMap();

                    hideNameLabelMarkersForZoom();
                } else {
                    ((ImageView) getView().findViewById(R.id.layers_icon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.white));
                    getView().findViewById(R.id.layers).setBackgroundResource(R.drawable.circle_zoom_green);
                    ((TextView) getView().findViewById(R.id.layers_text)).setTextColor(ContextCompat.getColor(getActivity(), R.color .white));

                    addGeoJsonLayerToMap(hotelsLayer);

                    showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);
                }
            }
        });

        // Programmatic click right after wiring: the layer is not on the map yet, so this adds it
        // and shows its labels.
        getView().findViewById(R.id.layers).performClick();
    }

    /**
     * Sets the starting step of the zoom cycle from the current zoom, then steps it on each tap of
     * the first circle. For example at zoom 15.5 the step is FAR_TO_CLOSE, so the next tap goes to
     * CLOSE at zoom 17.
     */
    private void initZoomButton() {
        final View level1 = getView().findViewById(R.id.zoom_level1);
        final View level2 = getView().findViewById(R.id.zoom_level2);
        final View level3 = getView().findViewById(R.id.zoom_level3);

        if (mMap.getCameraPosition().zoom >= ZOOM_LEVEL_CLOSE) {
            zoomLevel = CLOSE;
        } else if (mMap.getCameraPosition().zoom >= ZOOM_LEVEL_MEDIUM) {
            zoomLevel = FAR_TO_CLOSE;
        } else {
            zoomLevel = FAR;
        }

        level1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each level sets its own zoom in the switch below; FAR uses ZOOM_LEVEL_FAR.
                float zoom = 0;
                if (zoomLevel == FAR) {
                    zoomLevel = FAR_TO_CLOSE;
                } else if (zoomLevel == FAR_TO_CLOSE) {
                    zoomLevel = CLOSE;
                } else if (zoomLevel == CLOSE) {
                    zoomLevel = CLOSE_TO_FAR;
                } else if (zoomLevel == CLOSE_TO_FAR) {
                    zoomLevel = FAR;
                }
                switch (zoomLevel) {
                    case FAR_TO_CLOSE:
                        zoom = ZOOM_LEVEL_MEDIUM;
                        level1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        level2.setBackgroundResource(R.drawable.circle_zoom_green);
                        level3.setBackgroundResource(R.drawable.circle_zoom_white);
                        break;
                    case CLOSE:
                        zoom = ZOOM_LEVEL_CLOSE;
                        level1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        level2.setBackgroundResource(R.drawable.circle_zoom_white);
                        level3.setBackgroundResource(R.drawable.circle_zoom_green);
                        break;
                    case CLOSE_TO_FAR:
                        zoom = ZOOM_LEVEL_MEDIUM;
                        level1.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                        level2.setBackgroundResource(R.drawable.circle_zoom_green);
                        level3.setBackgroundResource(R.drawable.circle_zoom_white);
                        break;
                    case FAR:
                        zoom = ZOOM_LEVEL_FAR;
                        level1.setBackgroundResource(R.drawable.circle_zoom_green_with_dark_gray_border);
                        level2.setBackgroundResource(R.drawable.circle_zoom_white);
                        level3.setBackgroundResource(R.drawable.circle_zoom_white);
                        break;
                }
                // Keeps the current target and changes only the zoom.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mMap.getCameraPosition().target, zoom);
                mMap.animateCamera(update);
            }
        });
    }

    /**
     * When the activity has a contacts adapter, a tap in the drawer list closes the drawer and
     * selects that user's marker; users without a marker on the map are ignored.
     */
    private void initListViewClickHandler() {
        if (((MainActivity) getActivity()).getContactAdapter() != null) {
            ((MainActivity) getActivity()).getContactAdapter().setOnItemClickAction(new TAction<SVUser>() {
                @Override
                public void execute(SVUser user) {
                    ((MainActivity) getActivity()).closeRightDrawer();

                    if (mMarkers != null && mMarkers.containsKey(user.getIdentity())) {
                        ContactMarker marker = mMarkers.get(user.getIdentity());

                        selectMarker(marker);
                    }
                }
            });
        }
    }

    /**
     * Cycles the rotate button: FAR or ROTATE goes to ZOOM_ON_ME (north up, centered on and
     * following the user), and ZOOM_ON_ME goes to ROTATE (camera bearing follows the compass).
     * Without location permission a tap opens the permission screen instead.
     */
    private void initRotateButton() {
        final FrameLayout rotateFrameLayout = ((FrameLayout) getView().findViewById(R.id.rotate));
        final ImageView rotateImage = ((ImageView) getView().findViewById(R.id.rotate_icon));

        getView().findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!UserManager2.hasLocationPermission()) {
                    UserManager2.showPermissionLocationActivity(getActivity());
                    return;
                }

                if (rotateLevel == FAR || rotateLevel == ROTATE) {
                    rotateLevel = ZOOM_ON_ME;

                    rotate = false;

                    LocManager2.Loc lastLocation = LocManager2.getLastLocation();
                    // getLastLocation can return null here; the permission check above does
                    // not guarantee that a fix exists, so the camera moves only when one does.
                    if (mMap != null && lastLocation != null) {
                        LatLng newLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                        // The first animation pans to the user; the second builds on the current
                        // position, keeping its zoom and tilt, with the user as target and bearing
                        // 0 so north is up.
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(newLocation));

                        CameraPosition newCameraPosition = new CameraPosition.Builder(mMap.getCameraPosition()).target(newLocation).bearing(0).build();
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition));
                    }

                    rotateFrameLayout.setBackgroundResource(R.drawable.circle_zoom_white_green_stroke);
                    rotateImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.main));
                } else if (rotateLevel == ZOOM_ON_ME) {
                    rotateLevel = ROTATE;

                    // From here onSensorChanged turns the camera, and the location receiver stops
                    // following because rotateLevel is no longer ZOOM_ON_ME.
                    rotate = true;

                    rotateFrameLayout.setBackgroundResource(R.drawable.circle_zoom_green);
                    rotateImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
                }
            }
        });

        // Any touch on the overlay drops the mode back to FAR and resets the button. It returns
        // false in both branches, so this listener never consumes the touch.
        getView().findViewById(R.id.map_toucher).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (rotateLevel != FAR) {
                    rotateLevel = FAR;

                    rotate = false;

                    rotateFrameLayout.setBackgroundResource(R.drawable.circle_zoom_white_with_dark_gray_border);
                    rotateImage.setColorFilter(null);

                    return false;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Shows or hides the recent avatar strip and tints the icon while it is shown.
     */
    private void initRecentFriendsButton() {
        final LinearLayout recentFriendsLayout = (LinearLayout) getView().findViewById(R.id.recent_friends_layout);
        final ImageView recentFriendsIcon = (ImageView) getView().findViewById(R.id.recents_icon);
        getView().findViewById(R.id.recents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecentFriends = !showRecentFriends;

                if (showRecentFriends) {
                    recentFriendsLayout.setVisibility(View.VISIBLE);
                    recentFriendsIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.main));
                } else {
                    recentFriendsLayout.setVisibility(View.GONE);
                    recentFriendsIcon.setColorFilter(null);
                }
            }
        });
    }

    /**
     * Fills five fixed avatar slots in order: slot i is shown when the list has an entry at index
     * i with a user, otherwise hidden. With three recents, slots four and five are hidden.
     */
    private void loadRecentFriends() {
        if (getView() == null) {
            return;
        }

        CircularImageView user1 = (CircularImageView) getView().findViewById(R.id.user1);
        CircularImageView user2 = (CircularImageView) getView().findViewById(R.id.user2);
        CircularImageView user3 = (CircularImageView) getView().findViewById(R.id.user3);
        CircularImageView user4 = (CircularImageView) getView().findViewById(R.id.user4);
        CircularImageView user5 = (CircularImageView) getView().findViewById(R.id.user5);
        if (recentFriendMarkers.size() > 0 && recentFriendMarkers.get(0).getUser() != null) {
            user1.setVisibility(View.VISIBLE);
            loadRecent(recentFriendMarkers.get(0), user1);
        } else {
            user1.setVisibility(View.GONE);
        }
        if (recentFriendMarkers.size() > 1 && recentFriendMarkers.get(1).getUser() != null) {
            user2.setVisibility(View.VISIBLE);
            loadRecent(recentFriendMarkers.get(1), user2);
        } else {
            user2.setVisibility(View.GONE);
        }
        if (recentFriendMarkers.size() > 2 && recentFriendMarkers.get(2).getUser() != null) {
            user3.setVisibility(View.VISIBLE);
            loadRecent(recentFriendMarkers.get(2), user3);
        } else {
            user3.setVisibility(View.GONE);
        }
        if (recentFriendMarkers.size() > 3 && recentFriendMarkers.get(3).getUser() != null) {
            user4.setVisibility(View.VISIBLE);
            loadRecent(recentFriendMarkers.get(3), user4);
        } else {
            user4.setVisibility(View.GONE);
        }
        if (recentFriendMarkers.size() > 4 && recentFriendMarkers.get(4).getUser() != null) {
            user5.setVisibility(View.VISIBLE);
            loadRecent(recentFriendMarkers.get(4), user5);
        } else {
            user5.setVisibility(View.GONE);
        }
    }

    /**
     * Sets one avatar: phone contacts get a generated round image from their name, facebook
     * contacts get their image loaded asynchronously. A tap on the avatar selects the contact
     * again.
     */
    private void loadRecent(final ContactMarker marker, final CircularImageView view) {
        final SVUser user = marker.getUser();
        if (user.getType().equals("phone")) {
            // Cleared first so the slot does not keep the previous occupant's image.
            view.setImageBitmap(null);
            view.setImageBitmap(MarkerUtils.getRoundUserMarker(user.getName(), Utils.DpUtils.getPixelsFromDP(44), Utils.DpUtils.getPixelsFromDP(6), R.color.black_20_alpha));
        }
        if (user.getType().equals("facebook")) {
            String imageUri = user.getImageUrl();
            // Cleared before the asynchronous load; if the load fails the slot stays empty.
            view.setImageBitmap(null);
            ImageLoader.getInstance().loadImage(imageUri, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View loadedView, Bitmap bitmap) {
                    // Sets the bitmap on the captured avatar view, not on the view the loader
                    // passes in.
                    view.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMarker(marker);
            }
        });
    }

    /**
     * Centers the camera on a contact, opens its info window and records it as recent; a contact
     * with a missing coordinate is ignored.
     */
    private void selectMarker(ContactMarker marker) {
        if (marker.getUser().getLatitude() == null || marker.getUser().getLongitude() == null) {
            return;
        }

        marker.getMarker().showInfoWindow();
        LatLng newLocation = new LatLng(marker.getUser().getLatitude(), marker.getUser().getLongitude());
        mMap.animateCamera(CameraUpdateFactory.newLatLng(newLocation));
        addToRecentFriends(marker);
    }

    /**
     * Adds a contact to the front of the recents unless its identity is already there; a full list
     * drops its fifth entry. For example A, B, C, D, E plus F gives F, A, B, C, D, while selecting
     * C again leaves the order unchanged.
     */
    private void addToRecentFriends(ContactMarker newMarker) {
        boolean isAlreadyRecent = false;
        for (ContactMarker marker : recentFriendMarkers) {
            if (marker.getUser() != null && marker.getUser().getIdentity().equals(newMarker.getUser().getIdentity())) {
                isAlreadyRecent = true;
                break;
            }
        }

        if (!isAlreadyRecent) {
            if (recentFriendMarkers.size() < 5) {
                recentFriendMarkers.add(0, newMarker);
            } else {
                recentFriendMarkers.remove(recentFriendMarkers.get(4));
                recentFriendMarkers.add(0, newMarker);
            }

            loadRecentFriends();
        }
    }

    /**
     * JSON for the marker title; each field is added only when the user has it, and lat and lng
     * only as a pair.
     */
    public JsonObject markerJsonFromUser(SVUser user) {
        JsonObject object = new JsonObject();

        if (user.getName() != null) {
            object.addProperty("name", user.getName());
        }

        if (user.getLatitude() != null && user.getLongitude() != null) {
            object.addProperty("lat", user.getLatitude());
            object.addProperty("lng", user.getLongitude());
        }

        if (user.getIdleTime() != null) {
            object.addProperty("idleTime", user.getIdleTime());
        }

        return object;
    }

    /**
     * Glides a marker from its current position to the target over the given milliseconds with a
     * linear interpolator, taking the shortest longitude path. A null marker is ignored.
     */
    public void animateMarker(final LatLng toPosition, final Marker marker, final Integer duration) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Any exception while setting a frame's position is swallowed and the
                    // animation carries on with the next frame.
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, toPosition);
                        marker.setPosition(newPosition);
                    } catch (Exception ex) {
                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Changes only the bearing, keeping target, zoom and tilt.
     */
    public void updateCameraAnimated(float azimuth) {
        CameraPosition oldPos = mMap.getCameraPosition();
        CameraPosition pos = CameraPosition.builder(oldPos).bearing(azimuth).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
    }

    /**
     * Wraps the server's feature array into a FeatureCollection object. A null or empty array and
     * a request failure both call failure; a JSONException calls neither callback.
     */
    private void getGeoJson(final TAction<JSONObject> success, final Action failure) {
        Api.getService().getGeoJsonFeatures(new TAction<JSONArray>() {
            @Override
            public void execute(JSONArray features) {
                if (features == null || features.length() == 0) {
                    if (failure != null) {
                        failure.execute();
                    }
                }
                else {
                    JSONObject geoJson = new JSONObject();
                    try {
                        geoJson.put("type", "FeatureCollection");
                        geoJson.put("features", features);

                        if (success != null) {
                            success.execute(geoJson);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Action() {
            @Override
            public void execute() {
                if (failure != null) {
                    failure.execute();
                }
            }
        });
    }

    /**
     * Builds a polygon style per feature from its optional stroke, stroke-width and fill
     * properties; a missing property keeps the style's default. Color.parseColor throws on a color
     * it cannot parse.
     */
    private void addColorsToPolygons(GeoJsonLayer layer) {
        IconGenerator iconGenerator = new IconGenerator(getActivity());
        for (GeoJsonFeature feature : layer.getFeatures()) {
            GeoJsonPolygonStyle polygonStyle = new GeoJsonPolygonStyle();

            if (feature.hasProperty("stroke")) {
                int strokeColor = Color.parseColor(feature.getProperty("stroke"));
                polygonStyle.setStrokeColor(strokeColor);
            }

            if (feature.hasProperty("stroke-width")) {
                float strokeWidth = Float.parseFloat(feature.getProperty("stroke-width"));
                polygonStyle.setStrokeWidth(strokeWidth);
            }

            if (feature.hasProperty("fill")) {
                int fillColor = Color.parseColor(feature.getProperty("fill"));
                polygonStyle.setFillColor(fillColor);
            }

            feature.setPolygonStyle(polygonStyle);
        }
    }

    /**
     * Applies the styles before adding, so the polygons appear already styled. The feature click
     * listener is installed but does nothing.
     */
    private void addGeoJsonLayerToMap(GeoJsonLayer layer) {
        addColorsToPolygons(layer);

        layer.addLayerToMap();

        layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
            @Override
            public void onFeatureClick(Feature feature) {

            }
        });
    }

    /**
     * Jumps to a point 0.00001 degrees off the center at 0.2 zoom further out, then animates to
     * the exact center at ZOOM_LEVEL_FAR. The offset is under the 0.0001 tolerance of the camera
     * listener, so the highlight set here survives the jump.
     */
    private void moveCameraToCenterStrip() {
        if (mMap != null) {
            isOnCenterStripHighlighted = true;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_STRIP_LATITUDE + 0.00001, CENTER_STRIP_LONGITUDE + 0.00001), ZOOM_LEVEL_FAR - 0.2f));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_STRIP_LATITUDE, CENTER_STRIP_LONGITUDE), ZOOM_LEVEL_FAR));
        }
    }

    /**
     * Same two-step move for downtown, but the animation ends at zoom 15, the medium level, rather
     * than at ZOOM_LEVEL_FAR.
     */
    private void moveCameraToCenterDowntown() {
        if (mMap != null) {
            isOnCenterDowntownHighlighted = true;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_DOWNTOWN_LATITUDE + 0.00001, CENTER_DOWNTOWN_LONGITUDE + 0.00001), ZOOM_LEVEL_FAR - 0.2f));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CENTER_DOWNTOWN_LATITUDE, CENTER_DOWNTOWN_LONGITUDE), 15f));
        }
    }

    /**
     * Applies each label's bounds: visible when the zoom is above min and at or below max. With
     * min 14 and max 18, zoom 14 hides the label, 14.1 and 18 show it, and 18.1 hides it.
     */
    private void showNameLabelMarkersForZoom(float zoom) {
        for (NameLabelMarker nameMarker : hotelNameMarkers) {
            if (nameMarker.getName() != null && hotelNameMarkerZoomLevels.containsKey(nameMarker.getName())) {
                Map<String, Float> zoomLevel = hotelNameMarkerZoomLevels.get(nameMarker.getName());

                boolean shouldBeVisible = true;

                if (zoomLevel.containsKey("min")) {
                    if (zoom <= zoomLevel.get("min")) {
                        shouldBeVisible = false;
                    }
                }
                if (zoomLevel.containsKey("max")) {
                    if (zoom > zoomLevel.get("max")) {
                        shouldBeVisible = false;
                    }
                }

                nameMarker.getMarker().setVisible(shouldBeVisible);
            } else {
                nameMarker.getMarker().setVisible(true);
            }
        }

        // The strip area label shows only below zoom 12 and the downtown one only below zoom 14.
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
     * Hides every label, including both area labels, when the layer is turned off.
     */
    private void hideNameLabelMarkersForZoom() {
        for (NameLabelMarker nameMarker : hotelNameMarkers) {
            nameMarker.getMarker().setVisible(false);
        }

        markerStrip.setVisible(false);
        markerDowntown.setVisible(false);
    }

    /**
     * Creates a label for each feature with a title and title coordinates; optional properties
     * give the arrow side (default "left"), the zoom bounds and the fill color (default opaque
     * white).
     */
    private void populateMarkersFromHotelsLayer() {
        IconGenerator iconGenerator = new IconGenerator(getActivity());
        for (GeoJsonFeature feature : hotelsLayer.getFeatures()) {
            if (feature.hasProperty("title") && feature.hasProperty("titleLatitude") && feature.hasProperty("titleLongitude")) {
                String title = feature.getProperty("title").toString();
                double titleLatitude = Double.parseDouble(feature.getProperty("titleLatitude").toString());
                double titleLongitude = Double.parseDouble(feature.getProperty("titleLongitude").toString());
                String arrow = "left";

                if (feature.hasProperty("arrow")) {
                    arrow = feature.getProperty("arrow").toString();
                }

                float min = 0;
                float max = 0;

                Map<String, Float> minMaxDict = null;

                // Bounds are stored only when at least one is given; two features with the same
                // title share one entry, the later replacing the earlier.
                if (feature.getProperty("androidTitleMinZoom") != null) {
                    String androidTitleMinZoom = feature.getProperty("androidTitleMinZoom").toString();
                    min = Float.parseFloat(androidTitleMinZoom);

                    minMaxDict = new HashMap<>();
                    minMaxDict.put("min", min);
                }

                if (feature.getProperty("androidTitleMaxZoom") != null) {
                    String androidTitleMaxZoom = feature.getProperty("androidTitleMaxZoom").toString();
                    max = Float.parseFloat(androidTitleMaxZoom);

                    if (minMaxDict == null) {
                        minMaxDict = new HashMap<>();
                    }
                    minMaxDict.put("max", max);
                }

                if (minMaxDict != null) {
                    hotelNameMarkerZoomLevels.put(title, minMaxDict);
                }

                int fillColor = Color.parseColor("#FFFFFFFF");
                if (feature.hasProperty("titleFill")) {
                    fillColor = Color.parseColor(feature.getProperty("titleFill").toString());
                }

                // Label markers are added to the map directly, so removing the layer does not
                // remove them; they are hidden through visibility instead.
                addLabelIcon(title, arrow, fillColor, new LatLng(titleLatitude, titleLongitude));
            }
        }
    }

    /**
     * Creates each area label once. Anchor x 1 puts the strip label's right edge on its point,
     * anchor x 0 puts the downtown label's left edge on its point; z index 900 keeps them above
     * markers at the default z index and below the 1010 tooltip.
     */
    private void createStripAndDowntownMarkersIfNeeded() {
        int fillColor = Color.parseColor("#FFFFFFFF");

        if (markerStrip == null) {
            Bitmap icon = MarkerUtils.getLargeLabelNameMarker("The Strip", "right", fillColor);
            markerStrip = mMap.addMarker(new MarkerOptions().position(new LatLng(36.112842, -115.172947)).visible(true).anchor(1f, 0.5f));
            markerStrip.setTag("strip");
            markerStrip.setZIndex(900);
            markerStrip.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }

        if (markerDowntown == null) {
            Bitmap icon = MarkerUtils.getLargeLabelNameMarker("Downtown", "left", fillColor);
            markerDowntown = mMap.addMarker(new MarkerOptions().position(new LatLng(36.171868, -115.145000)).visible(true).anchor(0f, 0.5f));
            markerDowntown.setTag("downtown");
            markerDowntown.setZIndex(900);
            markerDowntown.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        }
    }

    /**
     * Anchors a label by its alignment: "left" puts the label's left edge at the position, any
     * other value its right edge.
     */
    private void addLabelIcon(String name, String align, int fillColor, LatLng position) {
        Bitmap icon = MarkerUtils.getLabelNameMarker(name, align, fillColor);

        float anchorX = 1f;
        if (align.equals("left")) {
            anchorX = 0f;
        }
        Marker nameMarker = mMap.addMarker(new MarkerOptions().position(position).visible(true).anchor(anchorX, 0.5f));
        nameMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));

        NameLabelMarker nameLabelMarker = new NameLabelMarker();
        nameLabelMarker.setMarker(nameMarker);
        nameLabelMarker.setName(name);
        hotelNameMarkers.add(nameLabelMarker);
    }

    /**
     * Starts or restarts the game through a chain of calls: missions are filtered and sorted, the
     * top one becomes current, coins and coin instances are fetched and stored, markers are built
     * and shown one by one, and the mission timers start. Any request failure stops the chain
     * without a message.
     */
    private void initGame() {
        if (shouldUpdateGameVersion()) {
            return;
        }

        // needsGameInit is cleared here because this call is the init it asked for.
        needsGameInit = false;
        isProcessing = true;

        Api.getService().getMissions(new TAction<List<Mission>>() {
            @Override
            public void execute(final List<Mission> missions) {
                // Keeps missions with a non-null version of at most MAX_MISSION_VERSION.
                CollectionUtils.filter(missions, new Predicate() {
                    @Override
                    public boolean evaluate(Object o) {
                        Mission mission = (Mission)o;

                        if (mission.getVersion() != null && mission.getVersion().intValue() <= MAX_MISSION_VERSION) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                });

                // Sorts by priority, highest first; when either priority is null the pair counts
                // as equal.
                Collections.sort(missions, new Comparator<Mission>() {
                    @Override
                    public int compare(Mission m1, Mission m2) {
                        if (m1.getPriority() != null && m2.getPriority() != null) {
                            return m1.getPriority().intValue() >= m2.getPriority().intValue() ? -1 : 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // An empty list, for example one the version filter has emptied, leaves no
                // mission, and the null check below then stops the init.
                currentMission = missions.isEmpty() ? null : missions.get(0);

                if (currentMission == null) {
                    return;
                }

                // The schedule id taken here is what updateMissionTimes later compares against to
                // notice a new schedule.
                currentScheduleId = currentMission.getCurrentScheduleTimes().scheduleId;
                // A win already recorded for this mission and schedule counts as a shown win view.
                hasShownWinView = UserManager2.getMissionPrizeWinIds().contains(winPrizeIdForCurrentMission());

                setEasterEggMissionExpirationDate();

                // The prize count is only shown for battle royale missions.
                if (!currentMission.isTypeBattleRoyale()) {
                    getView().findViewById(R.id.mission_prize_count_container).setVisibility(View.GONE);
                }
                else {
                    getView().findViewById(R.id.mission_prize_count_container).setVisibility(View.VISIBLE);
                }

                Api.getService().getCoins(new TAction<List<Coin>>() {
                    @Override
                    public void execute(final List<Coin> coins) {
                        Api.getService().getCoinInstances(new TAction<List<CoinInstance>>() {
                            @Override
                            public void execute(final List<CoinInstance> coinInstances) {
                                // The three lists are stored together only after both coin
                                // requests succeed.
                                UserManager2.missions = missions;
                                UserManager2.coins = coins;
                                UserManager2.coinInstances = coinInstances;

                                // The pickup button tries every selected coin marker; selection
                                // normally marks just one, and isProcessing stops a second pickup
                                // while one is running.
                                getView().findViewById(R.id.mission_pickup_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        for (final CoinMarker mCoinMarker : mCoinMarkers.values()) {
                                            if (mCoinMarker.isCoinSelected()) {
                                                pickupCoin(mCoinMarker.getCoin());
                                            }
                                        }
                                    }
                                });

                                // Dismissing a win ends the mission for this schedule unless it is
                                // battle royale, where play continues.
                                getView().findViewById(R.id.win_coin_view_dismiss_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!currentMission.isTypeBattleRoyale()) {
                                            isMissionCompleteForCurrentSchedule = true;
                                        }

                                        animateWinCoinViewDisappear();
                                    }
                                });

                                getView().findViewById(R.id.win_voucher_view_dismiss_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!currentMission.isTypeBattleRoyale()) {
                                            isMissionCompleteForCurrentSchedule = true;
                                        }
                                        
                                        animateWinVoucherViewDisappear();
                                    }
                                });

                                // Only hides the out-of-range overlay.
                                getView().findViewById(R.id.coin_too_far_dismiss_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        animateCoinTooFarViewDisappear();
                                    }
                                });

                                MarkerUtils.initializeAnimatedMarkerLists();
                                addCoinMarkers(mMap);

                                // A selection kept from an earlier init stays; otherwise the
                                // nearest available coin is selected.
                                boolean hasSelectedCoin = false;
                                for (CoinMarker mCoinMarker : mCoinMarkers.values()) {
                                    if (mCoinMarker.isCoinSelected()) {
                                        hasSelectedCoin = true;
                                        break;
                                    }
                                }

                                if (!hasSelectedCoin) {
                                    setSelectedCoin(getNearestCoin());
                                }

                                // Collects the bounding box and average of this mission's coins
                                // that are scheduled now; the starting values of plus and minus
                                // 1000 lie outside any real coordinate, so the first coin sets all
                                // four bounds.
                                boolean didSetMinMax = false;
                                double latMin = 1000;
                                double latMax = -1000;
                                double lngMin = 1000;
                                double lngMax = -1000;

                                double latAccum = 0;
                                double lngAccum = 0;
                                int latLngLen = 0;
                                for (Coin coin : UserManager2.coins) {
                                    if (!coin.getMissionId().equals(currentMission.getMissionId())) {
                                        continue;
                                    }

                                    if (!coin.isScheduledNow()) {
                                        continue;
                                    }

                                    latLngLen++;

                                    double latitude = coin.getLocationLatitude();
                                    double longitude = coin.getLocationLongitude();

                                    latAccum += latitude;
                                    lngAccum += longitude;

                                    didSetMinMax = true;
                                    if (latMax < latitude) {
                                        latMax = latitude;
                                    }
                                    if (lngMax < longitude) {
                                        lngMax = longitude;
                                    }
                                    if (latMin > latitude) {
                                        latMin = latitude;
                                    }
                                    if (lngMin > longitude) {
                                        lngMin = longitude;
                                    }
                                }

                                // The camera centers on the average coin position and zooms so the
                                // view spans 1.5 times the distance between the box corners;
                                // corners 1000 m apart ask for 1500 m across.
                                if (didSetMinMax && latLngLen > 0) {
                                    LatLng latLngMin = new LatLng(latMin, lngMin);
                                    LatLng latLngMax = new LatLng(latMax, lngMax);
                                    float distanceMeters = LocManager2.distanceInMetersBetween(latLngMin.latitude, latLngMin.longitude, latLngMax.latitude, latLngMax.longitude);
                                    LatLng latLngAvg = new LatLng(latAccum / latLngLen, lngAccum / latLngLen);

                                    double zoomLevel = getZoomForMetersWide(((FrameLayout) getView().findViewById(R.id.map)).getWidth(), latLngAvg, (int)(distanceMeters * 1.5));
                                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLngAvg, (float)zoomLevel));
                                }

                                // Pops the coins in one at a time, 350 ms apart, starting after
                                // three seconds on the first init and at once afterwards. With
                                // four coins on the first init they appear at 3.0, 3.35, 3.7 and
                                // 4.05 seconds.
                                Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
                                final int[] index = {0};
                                Collection<CoinMarker> collection = mCoinMarkers.values();
                                final List<CoinMarker> coins = new ArrayList<CoinMarker>(collection);;

                                int delay = 0;
                                if (isFirstGameInit) {
                                    delay = 3 * 1000;
                                }

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops rescheduling once every marker has been shown.
                                        if (index[0] >= coins.size()) {
                                            return;
                                        }

                                        CoinMarker coinMarker = coins.get(index[0]);
                                        coinMarker.playPopSound();
                                        coinMarker.getMarker().setVisible(true);

                                        index[0] = index[0] + 1;
                                        handler.postDelayed(this, 350);
                                    }
                                }, delay);

                                isFirstGameInit = false;

                                initTooltips();

                                // A paused mission shows the paused overlay and stops here,
                                // without starting any timer.
                                if (currentMission.getStatus().equals("paused")) {
                                    animateGamePausedViewAppear();

                                    return;
                                }
                                else if (hasShownWinView && !currentMission.isTypeBattleRoyale()) {
                                    animateGameOverWonViewAppear();
                                } else {
                                    startUpdatingMissionTimes();
                                }
                                // A mission already complete for this schedule stops before
                                // fetching counts.
                                isMissionCompleteForCurrentSchedule = currentMission.isCompletedForCurrentSchedule();
                                if (isMissionCompleteForCurrentSchedule) {
                                    return;
                                }

                                // After the first counts arrive, the time updates restart, battle
                                // royale also gets the ten-second count refresh, and pickups are
                                // allowed again.
                                updateMissionPrizeAndCoinCount(new Action() {
                                    @Override
                                    public void execute() {
                                        startUpdatingMissionTimes();

                                        if (currentMission.isTypeBattleRoyale()) {
                                            startUpdatingPrizeAndCoinCount();
                                        }

                                        isProcessing = false;
                                    }
                                });
                            }
                        }, new Action() {
                            @Override
                            public void execute() {

                            }
                        });
                    }
                }, new Action() {
                    @Override
                    public void execute() {

                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
            }
        });
    }

    /**
     * Clears the board between schedules: markers, selection and stats are reset and needsGameInit
     * is set so the next scheduled tick rebuilds the game. A mission with an absolute schedule
     * that is over shows the game-over overlay instead of the countdown.
     */
    private void requestGameReInit() {
        for (CoinMarker mCoinMarker : mCoinMarkers.values()) {
            mCoinMarker.removeMarker();
        }

        mCoinMarkers.clear();
        selectedCoin = null;
        // With selectedCoin null, the distance update returns at once and the arrow turns back to
        // 0.
        updateDistanceToSelectedCoin();
        rotateArrowToSelectedCoin();

        ((TextView)getView().findViewById(R.id.mission_coins_left)).setText("");
        ((TextView)getView().findViewById(R.id.mission_prizes_left)).setText("");
        ((TextView)getView().findViewById(R.id.mission_coin_distance)).setText("");

        needsGameInit = true;

        if (currentMission.hasAbsoluteSchedule() && currentMission.isAbsoluteScheduleOver()) {
            animateGameOverViewAppear();
        }
        else {
            animateCountdownViewAppear();

            // Zeroing the counts makes the next prizes response count as a first response, so it
            // does not trigger a coin refresh.
            totalCoins = 0;
            remainingCoins = 0;
            totalPrizes = 0;
            remainingPrizes = 0;

            // Fills the countdown fields with the days, hours, minutes and seconds until the next
            // schedule start, when the mission provides them.
            HashMap<String, String> timeDict = currentMission.timeDictUntilScheduleStart();
            if (timeDict != null) {
                TextView daysTextView = ((TextView)getView().findViewById(R.id.countdown_view_time_days));
                TextView hoursTextView = ((TextView)getView().findViewById(R.id.countdown_view_time_hours));
                TextView minutesTextView = ((TextView)getView().findViewById(R.id.countdown_view_time_minutes));
                TextView secondsTextView = ((TextView)getView().findViewById(R.id.countdown_view_time_seconds));

                daysTextView.setText(timeDict.get("days"));
                hoursTextView.setText(timeDict.get("hours"));
                minutesTextView.setText(timeDict.get("minutes"));
                secondsTextView.setText(timeDict.get("seconds"));
            }

            ((TextView)getView().findViewById(R.id.countdown_view_schedule)).setText(currentMission.scheduleTextForCountdown());
        }
    }

    /**
     * Keeps one marker per coin of the current mission that is scheduled now, reusing markers by
     * coin id. Ids that no longer qualify are dropped from mCoinMarkers at the end.
     */
    private void addCoinMarkers(GoogleMap mMap) {
        Set<String> coinsToRemove = new HashSet<String>(mCoinMarkers.keySet());
        for (Coin coin : UserManager2.coins) {
            if (!coin.isScheduledNow()) {
                continue;
            }

            if (!coin.getMissionId().equals(currentMission.getMissionId())) {
                continue;
            }

            CoinMarker coinMarker = mCoinMarkers.get(coin.getCoinId());
            if (coinMarker == null) {
                coinMarker = new CoinMarker();
            }
            coinMarker.setCoin(coin);
            mCoinMarkers.put(coin.getCoinId(), coinMarker);
            // loadMarker runs for reused markers too, so each refresh redraws them with the coin's
            // latest state.
            coinMarker.loadMarker(mMap, coin);
            coinsToRemove.remove(coin.getCoinId());
        }

        for (String coinId : coinsToRemove) {
            mCoinMarkers.remove(coinId);
        }

        // Reinstalls this fragment as the marker click listener.
        mMap.setOnMarkerClickListener(this);
    }

    /**
     * Reloads every coin marker so a change of selection shows.
     */
    private void refreshCoinMarkerStates(GoogleMap mMap) {
        for (CoinMarker coinMarker : mCoinMarkers.values()) {
            coinMarker.loadMarker(mMap, coinMarker.getCoin());
        }
    }

    /**
     * Finds coins whose picked-up flag differs from the marker's copy, stores the new coin and
     * runs the marker's success step without a completion.
     */
    private void refreshNewPickedUpCoinsAnimated(GoogleMap mMap) {
        for (Coin coin : UserManager2.coins) {
            CoinMarker coinMarker = mCoinMarkers.get(coin.getCoinId());

            if (coinMarker == null) {
                continue;
            }

            if (coinMarker.getCoin().getIsPickedUp() != coin.getIsPickedUp()) {
                coinMarker.setCoin(coin);
                coinMarker.stopProcessingWithSuccess(null);
            }
        }
    }

    /**
     * Finds the four tooltips and lets a tap on each stat container show its own tooltip.
     */
    private void initTooltips() {
        tooltipTimeLeft = getView().findViewById(R.id.tooltip_time_left);
        tooltipPrizes = getView().findViewById(R.id.tooltip_prize_count);
        tooltipCoins = getView().findViewById(R.id.tooltip_coin_count);
        tooltipDistance = getView().findViewById(R.id.tooltip_distance);

        getView().findViewById(R.id.mission_time_left_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTooltip(tooltipTimeLeft);
            }
        });

        getView().findViewById(R.id.mission_prize_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTooltip(tooltipPrizes);
            }
        });

        getView().findViewById(R.id.mission_coin_count_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTooltip(tooltipCoins);
            }
        });

        getView().findViewById(R.id.mission_coin_distance_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTooltip(tooltipDistance);
            }
        });
    }

    /**
     * Hides all tooltips, then shows the given one and installs a touch listener on the mission
     * layout that hides it again on the next touch; null only hides them and removes that
     * listener. The listener returns false, so the touch is not consumed.
     */
    private void showTooltip(View tooltip) {
        tooltipTimeLeft.setVisibility(View.GONE);
        tooltipPrizes.setVisibility(View.GONE);
        tooltipCoins.setVisibility(View.GONE);
        tooltipDistance.setVisibility(View.GONE);

        if (tooltip != null) {
            tooltip.setVisibility(View.VISIBLE);

            getView().findViewById(R.id.mission_layout).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showTooltip(null);
                    return false;
                }
            });
        }
        else {
            getView().findViewById(R.id.mission_layout).setOnTouchListener(null);
        }
    }

    /**
     * Draws a tooltip above a picked-up coin as its own marker. An anchor y above 1 lifts the
     * image over the point: 1.62 on the 44.5 dp tooltip leaves about 27.6 dp between its bottom
     * and the coin, and 1.48 on the 58.5 dp version about 28.1 dp.
     */
    private void showPickedUpTooltip(Coin coin, boolean isUnclaimed) {
        int tooltipDrawableId = R.drawable.tooltip_coin_picked_up;
        float markerAnchorX = 0.475f;
        float markerAnchorY = 1.62f;
        int tooltipWidth = Utils.DpUtils.getPixelsFromDP(102);
        int tooltipHeight = (int)Utils.DpUtils.getPixelsFromDP(44.5f);
        if (isUnclaimed) {
            tooltipDrawableId = R.drawable.tooltip_coin_picked_up_with_prize;
            markerAnchorY = 1.48f;
            tooltipWidth = Utils.DpUtils.getPixelsFromDP(102);
            tooltipHeight = (int)Utils.DpUtils.getPixelsFromDP(58.5f);
        }

        // The drawable is decoded and scaled to 102 dp wide at the chosen height.
        Bitmap tooltipBitmap = BitmapFactory.decodeResource(SmarterVGApplication.getContext().getResources(), tooltipDrawableId);
        tooltipBitmap = Bitmap.createScaledBitmap(tooltipBitmap, tooltipWidth, tooltipHeight, true);

        LatLng coinPosition = new LatLng(coin.getLocationLatitude(), coin.getLocationLongitude());
        if (coinTooltipMarker != null) {
            coinTooltipMarker.remove();
        }

        coinTooltipMarker = mMap.addMarker(new MarkerOptions().position(coinPosition).visible(true));
        coinTooltipMarker.setAnchor(markerAnchorX, markerAnchorY);
        coinTooltipMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tooltipBitmap));
        // z index 1010 keeps the tooltip above the area labels at 900.
        coinTooltipMarker.setZIndex(1010);
    }

    /**
     * Removes the tooltip from the map; the field keeps the removed marker until the next tooltip
     * replaces it.
     */
    private void hidePickedUpTooltip() {
        if (coinTooltipMarker != null) {
            coinTooltipMarker.remove();
        }
    }

    /**
     * Picks up a coin in stages: schedule check, range check, createCoinInstance, then a voucher
     * claim or credit redemption depending on the instance, a refresh of coins and instances, and
     * finally the win overlay. The button image shrinks while the requests run.
     */
    private void pickupCoin(final Coin coin) {
        if (isProcessing) {
            return;
        }

        // A coin outside its schedule shows a dialog with its end time formatted as hours and
        // minutes in the America/Los_Angeles zone.
        if (!coin.isScheduledNow()) {
            TimeZone timeZone = TimeZone.getTimeZone("America/Los_Angeles");
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            format.setTimeZone(timeZone);

            String until = format.format(coin.getEndDate());

            String message;

            message = String.format("This coin was available for pickup until\n%s", until);

            new CustomDialog(getActivity())
                    .setTitle("Coin Unavailable")
                    .setMessage(message)
                    .setLeftButton("OK", null)
                    .show();

            return;
        }

        LocManager2.Loc lastLocation = LocManager2.getLastLocation();
        if (lastLocation != null && coin != null) {
            float distanceMeters = LocManager2.distanceInMetersBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), selectedCoin.getLocationLatitude(), selectedCoin.getLocationLongitude());

            // A coin with no pickup distance uses 100,000,000 m, far beyond any distance between
            // two points on Earth.
            double defaultDistance = 100000000;
            double radius = (coin.getPickupDistance() != null) ? coin.getPickupDistance() : defaultDistance;
            if (distanceMeters > radius) {
                double radiusFeet = radius * 3.28084;

                // Rounds the radius down to whole units and then to a multiple of five: 47.8 m
                // gives 47 then 45 m, and 47.8 m is 156.8 ft, giving 156 then 155 ft.
                int roundedDownRadiusMeters = (int)(radius - (radius - Math.floor(radius)));
                roundedDownRadiusMeters = roundedDownRadiusMeters - (roundedDownRadiusMeters % 5);
                int roundedDownRadiusFeet = (int)(radiusFeet - (radiusFeet - Math.floor(radiusFeet)));
                roundedDownRadiusFeet = roundedDownRadiusFeet - (roundedDownRadiusFeet % 5);

                String distanceText = String.format("%d meters", roundedDownRadiusMeters);
                // The message uses feet when the user's units are miles, otherwise meters.
                if (UserManager2.getDistanceUnits().equals("miles")) {
                    distanceText = String.format("%d feet", roundedDownRadiusFeet);
                }

                animateCoinTooFarViewAppear(distanceText);

                return;
            }

            // Set before any request so further taps return early until one of the callbacks below
            // clears it.
            isProcessing = true;

            final View pickupButton        = getView().findViewById(R.id.mission_pickup_button_image);
            final View pickupButtonSmall    = getView().findViewById(R.id.mission_pickup_button_image_small);

            pickupButton.setVisibility(View.INVISIBLE);
            pickupButtonSmall.setVisibility(View.VISIBLE);

            // Acts on the first marker whose coin id matches, then breaks.
            for (final CoinMarker marker : mCoinMarkers.values()) {
                if (!marker.getCoin().getCoinId().equals(coin.getCoinId())) {
                    continue;
                }

                marker.startProcessing();

                // The instance returned decides the prize: a voucher id leads to a claim, credits
                // to a redemption, neither to the plain completion.
                Api.getService().createCoinInstance(coin.getCoinId(), new TAction<CoinInstance>() {
                    @Override
                    public void execute(CoinInstance coinInstance) {
                        // Shared tail for all three prize paths: refresh coins and instances,
                        // update the markers' coins and the counts, run the marker's success step,
                        // select the nearest coin, restore the button, check for mission
                        // completion and then run the given completion.
                        TAction<Action> pickupCompletion = new TAction<Action>() {
                            @Override
                            public void execute(final Action completion) {
                                refreshCoinsAndCoinInstancesWithSuccess(new TAction<Pair<List<Coin>, List<CoinInstance>>>() {
                                    @Override
                                    public void execute(Pair<List<Coin>, List<CoinInstance>> lists) {
                                        List<Coin>          newCoins = lists.first;
                                        List<CoinInstance>  newCoinInstances = lists.second;

                                        // Markers get the fresh coin objects so their picked-up
                                        // state matches the server.
                                        for (Coin mCoin : newCoins) {
                                            CoinMarker mMarker = mCoinMarkers.get(mCoin.getCoinId());
                                            if (mMarker != null) {
                                                mMarker.setCoin(mCoin);
                                            }
                                        }

                                        updateMissionPrizeAndCoinCount(new Action() {
                                            @Override
                                            public void execute() {
                                                marker.stopProcessingWithSuccess(new Action() {
                                                    @Override
                                                    public void execute() {
                                                        setSelectedCoin(getNearestCoin());

                                                        isProcessing = false;

                                                        pickupButton.setVisibility(View.VISIBLE);
                                                        pickupButtonSmall.setVisibility(View.INVISIBLE);

                                                        handleMissionComplete();

                                                        if (completion != null) {
                                                            completion.execute();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }, new Action() {
                                    // When the refresh fails the whole game is reinitialized and
                                    // the button restored.
                                    @Override
                                    public void execute() {
                                        initGame();

                                        pickupButton.setVisibility(View.VISIBLE);
                                        pickupButtonSmall.setVisibility(View.INVISIBLE);

                                        handleMissionComplete();
                                    }
                                });
                            }
                        };

                        // The local coin is flagged as picked up at once, before the refreshed
                        // lists arrive.
                        marker.getCoin().setIsPickedUp(true);

                        if (coinInstance.getVoucherId() != null) {
                            Voucher finalVoucher = null;

                            // The last matching voucher wins. If no active voucher matches the
                            // coin instance, finalVoucher stays null and the win text stays empty.
                            List<Voucher> vouchers = Voucher.getAllValidAndActive(getActivity());
                            for (Voucher searchVoucher : vouchers) {
                                if (searchVoucher.getVoucherId().equals(coinInstance.getVoucherId())) {
                                    winningVoucherId = searchVoucher.getVoucherId();
                                    finalVoucher = searchVoucher;
                                }
                            }

                            final Voucher finalVoucher1 = finalVoucher;
                            // The prize overlay shows only after the claim and the shared tail
                            // finish; its text is the matched voucher's title.
                            Api.getService().createClaimedVoucherInstance(coinInstance.getVoucherId(), new TAction<VoucherInstance>() {
                                @Override
                                public void execute(VoucherInstance voucherInstance) {
                                    pickupCompletion.execute(new Action() {
                                        @Override
                                        public void execute() {
                                            winSound.start();

                                            String winText = finalVoucher1 != null ? finalVoucher1.getTitle() : "";

                                            ((TextView)getView().findViewById(R.id.win_voucher_view_win_text)).setText(winText);

                                            animateWinVoucherViewAppear();
                                        }
                                    });
                                }
                            }, new TAction<List<String>>() {
                                @Override
                                public void execute(List<String> strings) {
                                    // Both failure callbacks undo the processing state and restore
                                    // the button.
                                    marker.stopProcessingWithFailure();

                                    isProcessing = false;

                                    pickupButton.setVisibility(View.VISIBLE);
                                    pickupButtonSmall.setVisibility(View.INVISIBLE);
                                }
                            }, new Action() {
                                @Override
                                public void execute() {
                                    marker.stopProcessingWithFailure();

                                    isProcessing = false;

                                    pickupButton.setVisibility(View.VISIBLE);
                                    pickupButtonSmall.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        else if (coinInstance.getCredits() != null) {
                            // Credits are read as a float for the win text.
                            final float creditAmount = coinInstance.getCredits().floatValue();

                            Api.getService().redeemCoinInstance(coinInstance.getHashId(), new Action() {
                                @Override
                                public void execute() {
                                    pickupCompletion.execute(new Action() {
                                        @Override
                                        public void execute() {
                                            winSound.start();

                                            String winText;
                                            // Whole amounts print without decimals: 3.0 gives "3
                                            // Credits", 2.5 gives "2.5 Credits".
                                            if (creditAmount != Math.floor(creditAmount)) {
                                                winText = String.format("%.01f Credits", creditAmount);
                                            }
                                            else{
                                                winText = String.format("%d Credits", (int)creditAmount);
                                            }

                                            ((TextView)getView().findViewById(R.id.win_coin_view_win_text)).setText(winText);

                                            animateWinCoinViewAppear();
                                        }
                                    });
                                }
                            }, new Action() {
                                @Override
                                public void execute() {
                                    marker.stopProcessingWithFailure();

                                    isProcessing = false;

                                    pickupButton.setVisibility(View.VISIBLE);
                                    pickupButtonSmall.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                        else {
                            // A coin without a prize still goes through the shared tail, with no
                            // overlay at the end.
                            pickupCompletion.execute(null);
                        }
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        marker.stopProcessingWithFailure();

                        isProcessing = false;

                        pickupButton.setVisibility(View.VISIBLE);
                        pickupButtonSmall.setVisibility(View.INVISIBLE);
                    }
                });

                break;
            }
        }
    }

    /**
     * Claims the mission prize once the mission is complete for its schedule. Voucher prizes are
     * claimed through the matching voucher; standard credit prizes through claimMissionPrize,
     * retried every second on failure with no limit in this code. Either success plays the sound,
     * puffs away the remaining coins, records the win id and shows the win overlay.
     */
    private void handleMissionComplete() {
        if (currentMission == null) {
            return;
        }

        if (!currentMission.isCompletedForCurrentSchedule()) {
            return;
        }

        // A null or non-credit prize type is handled as a voucher prize, matched by mission id; a
        // mission with no matching active voucher leaves finalVoucher null and claims nothing.
        if (currentMission.getPrizeType() == null || !currentMission.getPrizeType().equals("credit")) {
            List<Voucher> vouchers = Voucher.getAllValidAndActive(getActivity());
            Voucher finalVoucher = null;
            for (Voucher searchVoucher : vouchers) {
                if (searchVoucher.getMissionId() != null && searchVoucher.getMissionId().equals(currentMission.getMissionId())) {
                    winningVoucherId = searchVoucher.getVoucherId();
                    finalVoucher = searchVoucher;
                }
            }

            if (finalVoucher == null) {
                return;
            }

            final Voucher finalVoucher1 = finalVoucher;
            // Failures of the voucher claim are ignored.
            Api.getService().createClaimedVoucherInstance(finalVoucher.getVoucherId(), new TAction<VoucherInstance>() {
                @Override
                public void execute(VoucherInstance voucherInstance) {
                    winSound.start();

                    puffAllRemainingCoins(new Action() {
                        @Override
                        public void execute() {
                            UserManager2.addMissionPrizeWinId(winPrizeIdForCurrentMission());

                            // finalVoucher1 is non-null here, since a null match returned above.
                            String winText = finalVoucher1.getTitle();

                            ((TextView)getView().findViewById(R.id.win_voucher_view_win_text)).setText(winText);

                            animateWinVoucherViewAppear();
                        }
                    });
                }
            }, new TAction<List<String>>() {
                @Override
                public void execute(List<String> strings) {
                }
            }, new Action() {
                @Override
                public void execute() {
                }
            });
        }
        else if (currentMission.getPrizeCreditType() == null || !currentMission.getPrizeCreditType().equals("standard")) {
            // TODO: What do we do in this case?
        }
        else {
            // The credit amount is read before the claim, so the mission must carry one on this
            // path.
            final float creditAmount = currentMission.getPrizeCreditAmount().floatValue();

            Api.getService().claimMissionPrize(currentMission.getMissionId(), currentMission.getCurrentScheduleTimes().scheduleId, new Action() {
                @Override
                public void execute() {
                    Action success = new Action() {
                        @Override
                        public void execute() {
                            winSound.start();

                            puffAllRemainingCoins(new Action() {
                                @Override
                                public void execute() {
                                    UserManager2.addMissionPrizeWinId(winPrizeIdForCurrentMission());

                                    String winText;
                                    if (creditAmount != Math.floor(creditAmount)) {
                                        winText = String.format("%.01f Credits", creditAmount);
                                    }
                                    else{
                                        winText = String.format("%d Credits", (int)creditAmount);
                                    }

                                    ((TextView)getView().findViewById(R.id.win_coin_view_win_text)).setText(winText);

                                    animateWinCoinViewAppear();
                                }
                            });
                        }
                    };

                    // Coin instances are refreshed before the overlay, but the overlay shows even
                    // if that refresh fails.
                    Api.getService().getCoinInstances(new TAction<List<CoinInstance>>() {
                        @Override
                        public void execute(List<CoinInstance> coinInstances) {
                            UserManager2.coinInstances = coinInstances;
                            success.execute();
                        }
                    }, new Action() {
                        @Override
                        public void execute() {
                            success.execute();
                        }
                    });
                }
            }, new Action() {
                @Override
                public void execute() {
                    // The retry re-runs the whole method, so a mission that no longer counts as
                    // complete by then is not claimed.
                    Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handleMissionComplete();
                        }
                    }, 1 * 1000);
                }
            });
        }
    }

    private void startUpdatingMissionTimes() {
        // Each call replaces the earlier timer, so stopUpdatingMissionTimes always reaches the running one.
        stopUpdatingMissionTimes();
        // java.util.Timer runs its task on a background thread, first at once and then every 1000
        // ms; the work hops to the UI thread through the activity.
        mMissionTimeLeftTimer = new Timer();
        mMissionTimeLeftTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getActivity() is null once the fragment is detached, so a tick after detachment
                // returns without work; onPause also cancels the timers.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMissionTimes();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why each start creates a new one.
     */
    private void stopUpdatingMissionTimes() {
        if (mMissionTimeLeftTimer != null) {
            mMissionTimeLeftTimer.cancel();
        }
    }

    /**
     * Refreshes the counts every ten seconds with no success callback, on a fresh Timer like the
     * time updates.
     */
    private void startUpdatingPrizeAndCoinCount() {
        stopUpdatingPrizeAndCoinCount();
        mMissionPrizeAndCoinCountTimer = new Timer();
        mMissionPrizeAndCoinCountTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateMissionPrizeAndCoinCount(null);
                    }
                });
            }
        }, 0, 10 * 1000);
    }

    private void stopUpdatingPrizeAndCoinCount() {
        if (mMissionPrizeAndCoinCountTimer != null) {
            mMissionPrizeAndCoinCountTimer.cancel();
        }
    }

    /**
     * Runs every second. A scheduled mission either shows its time left, ends a personal game with
     * no prizes left, or rebuilds the game when a re-init is pending or the countdown is up; an
     * unscheduled mission is cleared through requestGameReInit.
     */
    private void updateMissionTimes() {
        if (getView() == null) {
            return;
        }

        TextView timeTextView = ((TextView)getView().findViewById(R.id.mission_time_left));
        // Without a mission or a schedule the time shows a single space and nothing else runs.
        if (currentMission == null) {
            timeTextView.setText(" ");

            return;
        }

        if (!currentMission.hasSchedule()) {
            timeTextView.setText(" ");

            return;
        }

        // A new schedule id means a new round, so the completion flag resets.
        if (!currentScheduleId.equals(currentMission.getCurrentScheduleTimes().scheduleId)) {
            isMissionCompleteForCurrentSchedule = false;
        }

        if (currentMission.isScheduledNow()) {
            // Completed and already celebrated: an absolute schedule shows the game-over overlay,
            // otherwise the countdown to the next start is shown.
            if (isMissionCompleteForCurrentSchedule && hasShownWinView) {
                if (currentMission.hasAbsoluteSchedule()) {
                    animateGameOverWonViewAppear();
                }
                else {
                    animateCountdownViewAppear();

                    HashMap<String, String> timeDict = currentMission.timeDictUntilScheduleStart();
                    if (timeDict != null) {
                        TextView daysTextView = ((TextView) getView().findViewById(R.id.countdown_view_time_days));
                        TextView hoursTextView = ((TextView) getView().findViewById(R.id.countdown_view_time_hours));
                        TextView minutesTextView = ((TextView) getView().findViewById(R.id.countdown_view_time_minutes));
                        TextView secondsTextView = ((TextView) getView().findViewById(R.id.countdown_view_time_seconds));

                        daysTextView.setText(timeDict.get("days"));
                        hoursTextView.setText(timeDict.get("hours"));
                        minutesTextView.setText(timeDict.get("minutes"));
                        secondsTextView.setText(timeDict.get("seconds"));
                    }

                    ((TextView) getView().findViewById(R.id.countdown_view_schedule)).setText(currentMission.scheduleTextForCountdown());
                }
            }
            else {
                // Otherwise the readout shows the time until the schedule ends.
                timeTextView.setText(currentMission.timeUntilScheduleEnd());

                // A personal single-prize game the user has not completed ends once the server
                // says no personal prize is left: both timers stop and the no-more-prizes overlay
                // replaces the countdown.
                if (currentMission.isTypePersonalSinglePrize() && !currentMission.isCompletedForCurrentSchedule() && !isPersonalPrizeAvailable) {
                    stopUpdatingMissionTimes();
                    stopUpdatingPrizeAndCoinCount();
                    animateGameOverNoMorePrizesViewAppear();
                    animateCountdownViewDisappear();

                    return;
                }

                // A pending re-init or a visible countdown means the round just started: timers
                // stop, the counts are fetched and, if the round has coins, the countdown hides
                // and initGame rebuilds the game.
                if (needsGameInit || getView().findViewById(R.id.countdown_view_container).getVisibility() == View.VISIBLE) {
                    stopUpdatingMissionTimes();
                    stopUpdatingPrizeAndCoinCount();

                    timeTextView.setText(" ");

                    updateMissionPrizeAndCoinCount(new Action() {
                        @Override
                        public void execute() {
                            if (totalCoins > 0) {
                                animateCountdownViewDisappear();

                                initGame();
                            }
                        }
                    });
                }
            }
        } else {
            // Outside the schedule the board is cleared on each tick; the overlays that
            // requestGameReInit shows return early while already visible.
            requestGameReInit();
        }

        // A single marker whose coin has left its schedule also clears the board.
        for (CoinMarker coinMarker : mCoinMarkers.values()) {
            if (!coinMarker.getCoin().isScheduledNow()) {
                requestGameReInit();
                
                break;
            }
        }
    }

    /**
     * Fetches the mission's coin and prize counts for the current schedule, refreshes coins when
     * the counts changed, and writes them to the stats; success runs after the counts are written,
     * or at once when the mission is not scheduled.
     */
    private void updateMissionPrizeAndCoinCount(final Action success) {
        if (!currentMission.isScheduledNow()) {
            ((TextView)getView().findViewById(R.id.mission_coins_left)).setText("");
            ((TextView)getView().findViewById(R.id.mission_prizes_left)).setText("");

            if (success != null) {
                success.execute();
            }

            return;
        }

        Api.getService().getMissionPrizes(currentMission.getMissionId(), currentMission.getCurrentScheduleTimes().scheduleId, new TAction<JsonObject>() {
            @Override
            public void execute(JsonObject data) {
                // The response must carry all four integer counts.
                int data_totalCoins = data.get("totalCoins").getAsInt();
                int data_remainingCoins = data.get("remainingCoins").getAsInt();
                int data_totalPrizes = data.get("totalPrizes").getAsInt();
                int data_remainingPrizes = data.get("remainingPrizes").getAsInt();

                if (data.has("isPersonalPrizeAvailable")) {
                    isPersonalPrizeAvailable = data.get("isPersonalPrizeAvailable").getAsBoolean();
                }

                // New activity means an earlier response exists and at least one count differs.
                // With previous counts 10, 7, 3, 2 and new ones 10, 6, 3, 2 it is true; the first
                // response after a reset, when all were zero, gives false.
                boolean hasNewCoins = !(totalCoins == 0 && remainingCoins == 0 && totalPrizes == 0 && remainingPrizes == 0);
                hasNewCoins = hasNewCoins && !(totalCoins == data_totalCoins && remainingCoins == data_remainingCoins && totalPrizes == data_totalPrizes && remainingPrizes == data_remainingPrizes);

                if (hasNewCoins) {
                    refreshCoinsAndCoinInstancesWithSuccess(new TAction<Pair<List<Coin>, List<CoinInstance>>>() {
                        @Override
                        public void execute(Pair<List<Coin>, List<CoinInstance>> lists) {
                            refreshNewPickedUpCoinsAnimated(mMap);
                        }
                    }, null);
                }

                totalCoins = data_totalCoins;
                remainingCoins = data_remainingCoins;
                totalPrizes = data_totalPrizes;
                remainingPrizes = data_remainingPrizes;

                // Battle royale shows remaining over total for coins and prizes. Other types show
                // collected over required coins and awarded over total prizes: total 10, remaining
                // 7 and required 5 gives "3 / 5".
                if (currentMission.isTypeBattleRoyale()) {
                    ((TextView)getView().findViewById(R.id.mission_coins_left)).setText(String.format("%d / %d", remainingCoins, totalCoins));
                    ((TextView)getView().findViewById(R.id.mission_prizes_left)).setText(String.format("%d / %d", remainingPrizes, totalPrizes));
                }
                else {
                    int requiredCoins = currentMission.getRequiredCoins().intValue();

                    ((TextView)getView().findViewById(R.id.mission_coins_left)).setText(String.format("%d / %d", totalCoins - remainingCoins, requiredCoins));
                    ((TextView)getView().findViewById(R.id.mission_prizes_left)).setText(String.format("%d / %d", totalPrizes - remainingPrizes, totalPrizes));
                }

                if (success != null) {
                    success.execute();
                }
            }
        }, new Action() {
            @Override
            public void execute() {
                // The mission time timer is restarted so its next tick can try again when
                // updateMissionTimes had stopped both timers.
                startUpdatingMissionTimes();
            }
        });
    }

    /**
     * Fetches coins, then coin instances, stores both in UserManager2 and passes them on as a
     * pair; a failure of either call runs failure and stores nothing.
     */
    private void refreshCoinsAndCoinInstancesWithSuccess(final TAction<Pair<List<Coin>, List<CoinInstance>>> success, final Action failure) {
        Api.getService().getCoins(new TAction<List<Coin>>() {
            @Override
            public void execute(final List<Coin> coins) {
                Api.getService().getCoinInstances(new TAction<List<CoinInstance>>() {
                    @Override
                    public void execute(List<CoinInstance> coinInstances) {
                        UserManager2.coins = coins;
                        UserManager2.coinInstances = coinInstances;

                        Pair<List<Coin>, List<CoinInstance>> listPair = new Pair<List<Coin>, List<CoinInstance>>(coins, coinInstances);
                        if (success != null) {
                            success.execute(listPair);
                        }
                    }
                }, new Action() {
                    @Override
                    public void execute() {
                        if (failure != null) {
                            failure.execute();
                        }
                    }
                });
            }
        }, new Action() {
            @Override
            public void execute() {
                if (failure != null) {
                    failure.execute();
                }
            }
        });
    }

    /**
     * Returns the closest coin among the markers that is neither picked up nor already claimed or
     * redeemed in the current schedule; null without a location fix or when no coin qualifies.
     */
    private Coin getNearestCoin() {
        // The start value of 10^13 m exceeds any distance on Earth, so the first qualifying coin
        // replaces it.
        double     smallestDistance    = 10000000000000.0;
        Coin       nearestCoin         = null;

        LocManager2.Loc currentLocation = LocManager2.getLastLocation();
        if (currentLocation == null) {
            return null;
        }

        double currentLat       = currentLocation.getLatitude();
        double currentLng       = currentLocation.getLongitude();

        for (CoinMarker coinMarker : mCoinMarkers.values()) {
            Coin coin = coinMarker.getCoin();

            if (coin.getIsPickedUp()) {
                continue;
            }

            if (coin.getNumOfClaimedOrRedeemedInstancesForCurrentMissionSchedule() > 0) {
                continue;
            }

            double distance = LocManager2.distanceInMetersBetween(currentLat, currentLng, coin.getLocationLatitude(), coin.getLocationLongitude());
            if (distance < smallestDistance) {
                smallestDistance    = distance;
                nearestCoin         = coin;
            }
        }

        return nearestCoin;
    }

    /**
     * Marks the coin with this id as selected and all others as not, then redraws the markers,
     * distance and arrow. A null coin is ignored, so the previous selection stays.
     */
    private void setSelectedCoin(Coin coin) {
        if (coin == null) {
            return;
        }

        for (CoinMarker coinMarker : mCoinMarkers.values()) {
            if (coinMarker.getCoin().getCoinId().equals(coin.getCoinId())) {
                coinMarker.setCoinSelected(true);
                selectedCoin = coin;
            }
            else {
                coinMarker.setCoinSelected(false);
            }
        }

        refreshCoinMarkerStates(mMap);
        updateDistanceToSelectedCoin();
        rotateArrowToSelectedCoin();
    }

    /**
     * Points the arrow at the selected coin relative to the heading: bearing to the coin minus
     * lastAzimuth. A coin at bearing 90 while facing 30 gives an arrow turned 60 degrees; no coin
     * turns it back to 0.
     */
    private void rotateArrowToSelectedCoin() {
        Coin coin = selectedCoin;

        View arrowView = getView().findViewById(R.id.mission_arrow_container);
        if (coin == null) {
            arrowView.animate().rotation(0f).setDuration(300).setInterpolator(new LinearInterpolator()).start();

            return;
        }

        LocManager2.Loc currentLocation = LocManager2.getLastLocation();
        // Expects a location fix whenever a coin is selected.
        double angle = currentLocation.getBearingToLocation(coin.getLocationLatitude(), coin.getLocationLongitude());

        arrowView.animate().rotation((float)angle - lastAzimuth).setDuration(300).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Formats the distance to the selected coin in the user's units and dims the pickup button
     * when out of range.
     */
    private void updateDistanceToSelectedCoin() {
        if (selectedCoin == null) {
            return;
        }

        TextView distanceTextView = (TextView)getView().findViewById(R.id.mission_coin_distance);

        LocManager2.Loc currentLocation = LocManager2.getLastLocation();
        Coin            coin               = selectedCoin;

        if (currentLocation == null || coin == null) {
            distanceTextView.setText("");

            return;
        }

        float distanceInMeters = LocManager2.distanceInMetersBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), coin.getLocationLatitude(), coin.getLocationLongitude());
        // Imperial: feet up to a mile, then miles, shown whole above 100. 300 m is 984 ft, and
        // 2000 m is 6561.68 ft, shown as "1.24 miles".
        if (UserManager2.getDistanceUnits().equals("miles")) {
            double distanceInFeet = (double) distanceInMeters * 3.28084;
            if (distanceInFeet <= 5280) {
                distanceTextView.setText(String.format("%d ft", (long)distanceInFeet));
            }
            else {
                double distanceInMiles = distanceInFeet / 5280.0;
                if (distanceInMiles > 100) {
                    distanceTextView.setText(String.format("%d miles", (int)distanceInMiles));
                }
                else {
                    distanceTextView.setText(String.format("%.2f miles", distanceInMiles));
                }
            }
        }
        else {
            // Metric: meters up to 1000, then kilometers, shown whole above 100. 1500 m gives
            // "1.50 km" and 250000 m gives "250 km".
            if (distanceInMeters <= 1000) {
                distanceTextView.setText(String.format("%d m", (long)distanceInMeters));
            }
            else {
                float distanceInKm = distanceInMeters / 1000f;
                if (distanceInKm > 100) {
                    distanceTextView.setText(String.format("%d km", (int)distanceInKm));
                }
                else {
                    distanceTextView.setText(String.format("%.2f km", distanceInKm));
                }
            }
        }

        // The button is fully opaque within the pickup radius and at 0.6 alpha outside it; a coin
        // with no radius uses the same 100,000,000 m default as pickupCoin.
        double defaultDistance = 100000000;
        double radius = (coin != null && coin.getPickupDistance() != null) ? coin.getPickupDistance() : defaultDistance;

        View pickupButton = getView().findViewById(R.id.mission_pickup_button);
        if (distanceInMeters <= radius) {
            pickupButton.setAlpha(1.0f);
        }
        else {
            pickupButton.setAlpha(0.6f);
        }
    }

    // Web-mercator zoom at which a view of the given pixel width spans the desired meters at this latitude
    private double getZoomForMetersWide(int viewWidth, LatLng centerLatLng, int desiredMetersWide) {
        // Converts pixels to dp, then solves for zoom: log2 of (width in dp times 40075004 times
        // cos(latitude)) over (meters times 256). At latitude 0, 400 dp and 1500 m this is
        // log2(16030001600 / 384000), about 15.35.
        float widthDp = (float)viewWidth / SmarterVGApplication.getContext().getResources().getDisplayMetrics().density;

        double cosLat = Math.cos(centerLatLng.latitude * Math.PI / 180.0);
        double equatorMetersWide = widthDp * 40075004f;

        return Math.log(equatorMetersWide * cosLat / ((double) desiredMetersWide * 256.0)) / Math.log(2.0);
    }

    /**
     * Fades the coin win overlay in and records that a win was shown; an overlay that is already
     * visible is left alone.
     */
    private void animateWinCoinViewAppear() {
        final View container = getView().findViewById(R.id.win_coin_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        hasShownWinView = true;

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    /**
     * Fades out and sets the container GONE a second later; the visibility check makes a call do
     * nothing once it is gone.
     */
    private void animateWinCoinViewDisappear() {
        final View container = getView().findViewById(R.id.win_coin_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Same as the coin version, for the voucher overlay.
     */
    private void animateWinVoucherViewAppear() {
        final View container = getView().findViewById(R.id.win_voucher_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        hasShownWinView = true;

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateWinVoucherViewDisappear() {
        final View container = getView().findViewById(R.id.win_voucher_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Fades the countdown in; updateMissionTimes also treats its visibility as a sign that a round
     * is waiting to start.
     */
    private void animateCountdownViewAppear() {
        final View container = getView().findViewById(R.id.countdown_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateCountdownViewDisappear() {
        final View container = getView().findViewById(R.id.countdown_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Shows the out-of-range overlay with the rounded radius in bold; an overlay already visible
     * keeps its earlier text.
     */
    private void animateCoinTooFarViewAppear(String distanceText) {
        final View container = getView().findViewById(R.id.coin_too_far_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        String messageHtml = String.format("Out of range... Must be closer than<br/><b>%s</b> to pick up this coin", distanceText);

        ((TextView)getView().findViewById(R.id.coin_too_far_view_distance_text)).setText(Html.fromHtml(messageHtml));

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateCoinTooFarViewDisappear() {
        final View container = getView().findViewById(R.id.coin_too_far_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);
        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * The game-over overlays share one container, so whichever appears first keeps its title, text
     * and dismiss action until dismissed. This one's dismiss hides the container and restarts the
     * time updates.
     */
    private void animateGameOverViewAppear() {
        View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        getView().findViewById(R.id.game_over_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateGameOverWonViewDisappear();
            }
        });

        TextView titleTextView = (TextView)getView().findViewById(R.id.game_over_view_title);
        TextView messageTextView = (TextView)getView().findViewById(R.id.game_over_view_text);

        titleTextView.setText("Game Over");
        messageTextView.setText("It seems this game has already ended\nWe'll let you know when a new game begins");
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    /**
     * After hiding, the time updates restart so the game can pick up the next schedule.
     */
    private void animateGameOverViewDisappear() {
        final View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
                startUpdatingMissionTimes();
            }
        }, 1000);
    }

    /**
     * Shown for a completed game; dismissing it hides the container and restarts the time updates.
     */
    private void animateGameOverWonViewAppear() {
        View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        getView().findViewById(R.id.game_over_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateGameOverWonViewDisappear();
            }
        });

        TextView titleTextView = (TextView)getView().findViewById(R.id.game_over_view_title);
        TextView messageTextView = (TextView)getView().findViewById(R.id.game_over_view_text);

        titleTextView.setText("Game Over");
        messageTextView.setText("Congratulations, You've completed the game!\nWe'll let you know when a new game begins");
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateGameOverWonViewDisappear() {
        final View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
                startUpdatingMissionTimes();
            }
        }, 1000);
    }

    /**
     * Shown when no personal prize is left; dismissing only hides it, leaving the stopped timers
     * off.
     */
    private void animateGameOverNoMorePrizesViewAppear() {
        View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        getView().findViewById(R.id.game_over_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateGameOverNoMorePrizesViewDisappear();
            }
        });

        TextView titleTextView = (TextView)getView().findViewById(R.id.game_over_view_title);
        TextView messageTextView = (TextView)getView().findViewById(R.id.game_over_view_text);

        titleTextView.setText("Game Over");
        messageTextView.setText("All the available prizes have been collected\nWe'll let you know when a new game begins");
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateGameOverNoMorePrizesViewDisappear() {
        final View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Shown for a paused mission; dismissing only hides it, and nothing here restarts the game.
     */
    private void animateGamePausedViewAppear() {
        View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.VISIBLE) {
            return;
        }

        getView().findViewById(R.id.game_over_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateGamePausedViewDisappear();
            }
        });

        TextView titleTextView = (TextView)getView().findViewById(R.id.game_over_view_title);
        TextView messageTextView = (TextView)getView().findViewById(R.id.game_over_view_text);

        titleTextView.setText("Game Paused");
        messageTextView.setText("Sorry for the inconvenience\nWe hope to resume shortly");
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        container.setAlpha(0);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1);
    }

    private void animateGamePausedViewDisappear() {
        final View container = getView().findViewById(R.id.game_over_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    public void animateRulesViewAppear() {
        // Without a mission yet (the first visit, before any game init) the fetch branch further
        // down loads it; the rules for the mission's type are chosen once it is known.
        final Action showRulesAction = new Action() {
            @Override
            public void execute() {
                // Shows the rule list and title that match the mission type.
                if (currentMission.isTypeBattleRoyale()) {
                    getView().findViewById(R.id.rules_list_single_prize).setVisibility(View.GONE);
                    getView().findViewById(R.id.rules_view_title_single_prize).setVisibility(View.GONE);
                    getView().findViewById(R.id.rules_list_battle_royale).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rules_view_title_battle_royale).setVisibility(View.VISIBLE);
                }
                else {
                    getView().findViewById(R.id.rules_list_single_prize).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rules_view_title_single_prize).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.rules_list_battle_royale).setVisibility(View.GONE);
                    getView().findViewById(R.id.rules_view_title_battle_royale).setVisibility(View.GONE);
                }

                // Returns after switching the lists when the overlay is already up.
                final View container = getView().findViewById(R.id.rules_view_container);
                if (container.getVisibility() == View.VISIBLE) {
                    return;
                }

                ((TextView)getView().findViewById(R.id.rules_schedule_text)).setText(currentMission.scheduleTextForRules());

                // The first dismissal records that the rules were seen and starts the game; later
                // dismissals only hide the overlay.
                getView().findViewById(R.id.rules_dismiss_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        animateRulesViewDisappear();

                        if (UserManager2.getCoinsRulesWereShown()) {
                            return;
                        }

                        UserManager2.setCoinsRulesWereShown(true);
                        initGame();
                    }
                });

                container.setAlpha(0);
                container.setVisibility(View.VISIBLE);
                container.animate().alpha(1);
            }
        };

        // A known mission shows at once; otherwise the missions are fetched with the same version
        // filter and priority order as initGame.
        if (currentMission != null) {
            showRulesAction.execute();
        }
        else {
            Api.getService().getMissions(new TAction<List<Mission>>() {
                @Override
                public void execute(List<Mission> missions) {
                    CollectionUtils.filter(missions, new Predicate() {
                        @Override
                        public boolean evaluate(Object o) {
                            Mission mission = (Mission)o;

                            if (mission.getVersion() != null && mission.getVersion().intValue() <= MAX_MISSION_VERSION) {
                                return true;
                            }
                            else {
                                return false;
                            }
                        }
                    });

                    Collections.sort(missions, new Comparator<Mission>() {
                        @Override
                        public int compare(Mission m1, Mission m2) {
                            if (m1.getPriority() != null && m2.getPriority() != null) {
                                return m1.getPriority().intValue() >= m2.getPriority().intValue() ? -1 : 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    currentMission = missions.get(0);

                    showRulesAction.execute();
                }
            }, new Action() {
                @Override
                public void execute() {

                }
            });
        }
    }

    /**
     * Fades out and hides after one second.
     */
    private void animateRulesViewDisappear() {
        final View container = getView().findViewById(R.id.rules_view_container);
        if (container.getVisibility() == View.GONE) {
            return;
        }

        container.animate().alpha(0);

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * True when the server requires a newer game than this build: a minimum of 5 against
     * GAME_VERSION 4 is true, 4 is false.
     */
    private boolean shouldUpdateGameVersion() {
        return ParameterManager.getInstance().getMinGameVersion() > GAME_VERSION;
    }

    /**
     * Runs the success step on every unpicked coin marker, 350 ms apart, and passes completion
     * only to the last one. Three coins fire at 350, 700 and 1050 ms; with none, completion runs
     * at once.
     */
    private void puffAllRemainingCoins(final Action completion) {
        List<CoinMarker> remainingCoinMarkers = new ArrayList<>();
        for (CoinMarker marker : mCoinMarkers.values()) {
            if (marker.getCoin().getIsPickedUp()) {
                continue;
            }

            remainingCoinMarkers.add(marker);
        }

        if (remainingCoinMarkers.size() == 0) {
            if (completion != null) {
                completion.execute();
            }

            return;
        }

        Handler handler = new Handler(SmarterVGApplication.getContext().getMainLooper());
        for (int i = 0; i < remainingCoinMarkers.size(); i ++) {
            final CoinMarker marker = remainingCoinMarkers.get(i);
            final int finalI = i;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (finalI == remainingCoinMarkers.size() - 1) {
                        marker.stopProcessingWithSuccess(completion);
                    }
                    else {
                        marker.stopProcessingWithSuccess(null);
                    }
                }
            }, (i + 1) * 350);
        }
    }

    /**
     * Records an expiration date for each redeemed easter egg term tied to the current mission,
     * using the mission's schedule end date; only missions with an absolute schedule and an end
     * date qualify.
     */
    private void setEasterEggMissionExpirationDate() {
        JsonArray easterEggsArray = ParameterManager.getInstance().getEasterEggs();
        Set<String> redeemedEasterEggs = UserManager2.getEasterEggSet();

        if (currentMission == null || currentMission.getMissionId() == null) {
            return;
        }

        for (JsonElement easterEggElement : easterEggsArray) {
            JsonObject easterEggObject = easterEggElement.getAsJsonObject();

            if (!easterEggObject.has("term") || !easterEggObject.has("missionId")) {
                continue;
            }

            String term         = easterEggObject.get("term").getAsString();
            String missionId    = easterEggObject.get("missionId").getAsString();

            if (!missionId.equals(currentMission.getMissionId())) {
                continue;
            }

            if (!redeemedEasterEggs.contains(term)) {
                continue;
            }

            if (!currentMission.hasAbsoluteSchedule()) {
                continue;
            }

            Date        expirationDate      = currentMission.getScheduleEndDate();
            if (expirationDate == null) {
                continue;
            }

            UserManager2.setEasterEggsMissionTermAndExpiration(term, expirationDate);
        }
    }

    /**
     * Builds identity::missionId::scheduleId, so one win is recorded per user, mission and
     * schedule; for example "u1::m7::s3".
     */
    private String winPrizeIdForCurrentMission() {
        String prizeId = String.format("%s::%s::%s", UserManager2.getAccessToken2().getIdentity(), currentMission.getMissionId(), currentScheduleId);

        return prizeId;
    }
}
