/*
 * Single-row list adapter that shows one category item's location on a small map with gestures
 * turned off. The first getView call adds a SupportMapFragment to the row. When the map is ready,
 * it places a pin at the item's coordinates, or at its hotel's coordinates for a show. It then
 * fetches GeoJSON features from the server, draws them as styled polygons and adds name labels
 * whose visibility follows the camera zoom. The map, the layer, the label markers, their zoom
 * ranges and the last seen zoom are shared between these asynchronous callbacks. Taps on the row,
 * map, pin or a feature open FullMapActivity with the item's id, name, coordinates and thumbnail.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.models.Show;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.FullMapActivity;
import com.norrador.smartervegas_android.ui.custom_views.markers.NameLabelMarker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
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

public class CategoryItemMapAdapter extends BaseAdapter implements OnMapReadyCallback {
    private final Context context;
    private CategoryItem item;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private GeoJsonLayer hotelsLayer;
    /**
     * Label markers built from GeoJSON features. Each starts hidden until
     * showNameLabelMarkersForZoom sets its visibility.
     */
    private List<NameLabelMarker> hotelNameMarkers = new ArrayList<NameLabelMarker>();
    /**
     * Keyed by feature title, holding optional "min" and "max" zoom bounds. Features sharing a
     * title share one entry, and the last one parsed wins.
     */
    private Map<String, Map<String, Float>> hotelNameMarkerZoomLevels = new HashMap<>();
    /**
     * Last zoom handled by the camera listener. It starts at 0, so the first movement at any
     * nonzero zoom triggers an update.
     */
    private float latestZoom;

    public CategoryItemMapAdapter(Context context, CategoryItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public int getCount() {
        // The list always holds exactly one row, the map.
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return item;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * The context must be a FragmentActivity, because it is cast to one to reach the fragment
     * manager. Otherwise a ClassCastException is thrown.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = view != null ? view
                : inflater.inflate(R.layout.category_item_map_list_item, viewGroup, false);

        // The map fragment is created and attached only once. Later getView calls reuse the
        // recycled row, so the fragment stays in that row's frame.
        if (mMapFragment == null) {
            // Registers this adapter for onMapReady, which runs later, after the fragment's map is
            // created.
            mMapFragment = SupportMapFragment.newInstance();
            mMapFragment.getMapAsync(this);

            FrameLayout frameLayout = rowView.findViewById(R.id.map_frame);

            FragmentTransaction fragmentTransaction =
                    ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();

            // The fragment is placed into the row's map frame by view id. commit is asynchronous,
            // so the map appears after the transaction runs.
            fragmentTransaction.add(frameLayout.getId(), mMapFragment, "map");
            fragmentTransaction.commit();
        }

        rowView.findViewById(R.id.map_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FullMapActivity.class);
                // The row tap sends the item's own latitude and longitude. For a show these may be
                // 0, while the map and pin taps send the resolved hotel coordinates.
                intent.putExtra("categoryId", item.getCategoryId());
                intent.putExtra("title", item.getName());
                intent.putExtra("lat", item.getLatitude());
                intent.putExtra("lng", item.getLongitude());
                intent.putExtra("image_path", item.getThumbnailUrl());

                context.startActivity(intent);
            }
        });

        return rowView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Init the map with google maps
        mMap = googleMap;

        // Removes any markers or layers left from an earlier call before drawing again.
        mMap.clear();

        final List<Double> coordinates = getCoordinates();

        // With no usable coordinates the map stays empty: no pin, no tap listeners and no GeoJSON
        // request.
        if (coordinates == null) return;

        LatLng hotelLocation = new LatLng(coordinates.get(0), coordinates.get(1));
        // Load yellow pin icon to bitmap and draw with hotel marker
        Bitmap pinIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_pin);
        // Draws the decoded pin onto a new bitmap of the same size and config, giving a mutable
        // copy that is used as the marker icon.
        Bitmap mutablePinIconBitmap =
                Bitmap.createBitmap(pinIconBitmap.getWidth(), pinIconBitmap.getHeight(), pinIconBitmap.getConfig());
        Canvas canvas = new Canvas(mutablePinIconBitmap);

        canvas.drawBitmap(pinIconBitmap, 0, 0, new Paint());

        // Disabling all gestures, scrolling included, keeps the map a fixed preview. Taps still
        // reach the click listeners below.
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);

        // An anchor of 0.5, 0.5 centres the pin image on the location rather than placing its
        // bottom edge there.
        mMap.addMarker(new MarkerOptions()
                .position(hotelLocation)
                .title(item.getName())
                .icon(BitmapDescriptorFactory.fromBitmap(mutablePinIconBitmap))
                .anchor(0.5f, 0.5f));

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(hotelLocation, 15));

        if (coordinates != null) {

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Intent intent = new Intent(context, FullMapActivity.class);
                    intent.putExtra("categoryId", item.getCategoryId());
                    intent.putExtra("title", item.getName());
                    intent.putExtra("lat", coordinates.get(0));
                    intent.putExtra("lng", coordinates.get(1));
                    intent.putExtra("image_path", item.getThumbnailUrl());

                    context.startActivity(intent);

                }
            });

            // Returning true consumes the tap, so the map's default marker behaviour does not run.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Intent intent = new Intent(context, FullMapActivity.class);
                    intent.putExtra("categoryId", item.getCategoryId());
                    intent.putExtra("title", item.getName());
                    intent.putExtra("lat", coordinates.get(0));
                    intent.putExtra("lng", coordinates.get(1));
                    intent.putExtra("image_path", item.getThumbnailUrl());

                    context.startActivity(intent);

                    return true;
                }
            });
        }

        // Runs after the pin is placed. The failure action does nothing, so the map keeps just the
        // pin when the request fails or returns no features.
        getGeoJson(new TAction<JSONObject>() {
                       @Override
                       public void execute(JSONObject data) {
                           if (CategoryItemMapAdapter.this.context == null) return;

                           // Label markers are created before the layer is added. Both are drawn
                           // on the same map, and the labels stay hidden until the visibility pass
                           // below.
                           hotelsLayer = new GeoJsonLayer(mMap, data);
                           populateMarkersFromHotelsLayer();
                           addGeoJsonLayerToMap(hotelsLayer);

                           // Visibility is recomputed only when the zoom actually changes, not on
                           // every pan.
                           mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                               @Override
                               public void onCameraMove() {
                                   if (latestZoom != mMap.getCameraPosition().zoom) {
                                       latestZoom = mMap.getCameraPosition().zoom;
                                       showNameLabelMarkersForZoom(latestZoom);
                                   }
                               }
                           });
                           // Sets initial label visibility, because the camera listener only fires
                           // on later movement.
                           showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);

                           // Set after addGeoJsonLayerToMap, so it replaces the empty listener
                           // installed there. Reversing the order would leave feature taps doing
                           // nothing.
                           hotelsLayer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                               @Override
                               public void onFeatureClick(Feature feature) {
                                   Intent intent = new Intent(context, FullMapActivity.class);
                                   intent.putExtra("categoryId", item.getCategoryId());
                                   intent.putExtra("title", item.getName());
                                   intent.putExtra("lat", coordinates.get(0));
                                   intent.putExtra("lng", coordinates.get(1));
                                   intent.putExtra("image_path", item.getThumbnailUrl());

                                   context.startActivity(intent);
                               }
                           });
                       }
                   }
        ,
                new Action() {
                    @Override
                    public void execute() {

                    }
                });
    }


    /**
     * Returns [lat, lng] or null. The item's own position is used only if both values are nonzero.
     * Otherwise a show falls back to its hotel, again only if both are nonzero. For example, an
     * item at (36.1, 0) that is not a show gives null. The same item as a show whose hotel is at
     * (36.11, -115.17) gives the hotel's coordinates.
     */
    public List<Double> getCoordinates(){
        double lat=0;
        double lng=0;

        if (item.getLatitude() != 0 && item.getLongitude() != 0) {
            lat = item.getLatitude();
            lng = item.getLongitude();
        } else if (item.isShow()) {
            Hotel hotel = ((Show) item).getPlaysAt();
            if (hotel != null && hotel.getLatitude() != 0 && hotel.getLongitude() != 0) {
                lat = hotel.getLatitude();
                lng = hotel.getLongitude();
            }
            else return null;
        }

        if (lat != 0 || lng != 0) {

            List<Double> coordinates = new ArrayList<>();
            coordinates.add(0, lat);
            coordinates.add(1, lng);

            return coordinates;
        }

        return null;
    }

    /**
     * Wraps the server's feature array as {"type": "FeatureCollection", "features": [...]}, the
     * shape GeoJsonLayer parses. A null or empty array, or the service's own failure, calls the
     * failure action. A JSONException is only printed, and neither action runs.
     */
    private void getGeoJson(final TAction<JSONObject> success, final Action failure) {
        Api.getService().getGeoJsonFeatures(new TAction<JSONArray>() {
            @Override
            public void execute(JSONArray data) {
                if (data != null && data.length() != 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "FeatureCollection");
                        jsonObject.put("features", data);
                        if (success != null) {
                            success.execute(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (failure != null) {
                        failure.execute();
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
     * Each feature gets a new polygon style. Only the stroke, stroke-width and fill properties
     * that are present are applied, and the rest keep the style's defaults.
     */
    private void addColorsToPolygons(GeoJsonLayer layer) {
        IconGenerator iconGen = new IconGenerator(context);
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
        // Add the parsed GeoJSON layer to the map instance
        addColorsToPolygons(layer);

        // Styles are assigned before the layer is added, so polygons are drawn with them from the
        // start.
        layer.addLayerToMap();

        layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
            @Override
            public void onFeatureClick(Feature feature) {

            }
        });
    }

    private void populateMarkersFromHotelsLayer() {
        IconGenerator iconGen = new IconGenerator(context);
        for (GeoJsonFeature feature : hotelsLayer.getFeatures()) {
            // Only features with a title and both title coordinates get a label. Other features
            // are still drawn as polygons.
            if (feature.hasProperty("title") && feature.hasProperty("titleLatitude") && feature.hasProperty("titleLongitude")) {
                String name = feature.getProperty("title").toString();
                double latitude = Double.parseDouble(feature.getProperty("titleLatitude").toString());
                double longitude = Double.parseDouble(feature.getProperty("titleLongitude").toString());

                String arrow = "left";
                if (feature.hasProperty("arrow")) {
                    arrow = feature.getProperty("arrow").toString();
                }
                // The arrow defaults to "left". The bubble is rotated 90 degrees one way and its
                // content 90 degrees back, so the text stays upright while the bubble's point
                // changes side. Every setting is reapplied for each feature, so the reused
                // generator carries nothing over.
                if (arrow.equals("left")) {
                    iconGen.setRotation(90);
                    iconGen.setContentRotation(-90);
                } else {
                    iconGen.setRotation(-90);
                    iconGen.setContentRotation(90);
                }

                iconGen.setStyle(IconGenerator.STYLE_WHITE);

                // A zoom entry is stored only when at least one bound is given. A label without
                // one is always visible.
                Map<String, Float> zoomMap = null;
                if (feature.getProperty("androidTitleMinZoom") != null) {
                    float zoom = Float.parseFloat(feature.getProperty("androidTitleMinZoom").toString());
                    zoomMap = new HashMap<String, Float>();
                    zoomMap.put("min", zoom);
                }
                if (feature.getProperty("androidTitleMaxZoom") != null) {
                    float zoom = Float.parseFloat(feature.getProperty("androidTitleMaxZoom").toString());
                    if (zoomMap == null) {
                        zoomMap = new HashMap<String, Float>();
                    }
                    zoomMap.put("max", zoom);
                }
                if (zoomMap != null) {
                    hotelNameMarkerZoomLevels.put(name, zoomMap);
                }

                addLabelIcon(iconGen, name, new LatLng(latitude, longitude));
            }
        }

    }

    private void addLabelIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {

        iconFactory.setTextAppearance(R.style.MapNameLabelTextStyleSmall);
        // The same 4 dp padding is applied on all four sides.
        int padding = Utils.DpUtils.getPixelsFromDP(4);

        iconFactory.setContentPadding(padding, padding, padding, padding);

        // Added hidden, with the generator's anchor so the rotated bubble's point sits on the
        // given position.
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                visible(false).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        Marker marker = mMap.addMarker(markerOptions);

        NameLabelMarker nameMarker = new NameLabelMarker();
        nameMarker.setMarker(marker);
        nameMarker.setName(text.toString());
        hotelNameMarkers.add(nameMarker);
    }

    /**
     * A label with no zoom entry is always shown. The min bound is exclusive and the max bound
     * inclusive: with min 15 and max 17, zoom 15 hides it, 15.5 and 17 show it, and 17.1 hides it.
     */
    private void showNameLabelMarkersForZoom(float zoom) {
        for (NameLabelMarker nameMarker : hotelNameMarkers) {
            if (nameMarker.getName() != null && hotelNameMarkerZoomLevels.containsKey(nameMarker.getName())) {
                Map<String, Float> zoomMap = hotelNameMarkerZoomLevels.get(nameMarker.getName());
                boolean shouldBeVisible = true;

                if (zoomMap.containsKey("min") && zoom <= zoomMap.get("min")) {
                    shouldBeVisible = false;
                }
                if (zoomMap.containsKey("max") && zoom > zoomMap.get("max")) {
                    shouldBeVisible = false;
                }
                nameMarker.getMarker().setVisible(shouldBeVisible);
            } else {
                nameMarker.getMarker().setVisible(true);
            }
        }
    }

}
