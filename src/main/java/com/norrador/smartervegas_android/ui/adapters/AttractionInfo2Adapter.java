/*
 * Builds the one row of an attraction detail list: a description that collapses to three lines, a
 * WebView with the longer text, and a small map when the item has coordinates. getView inflates
 * the row, fills it, and attaches a SupportMapFragment whose getMapAsync calls back onMapReady on
 * this adapter. onMapReady puts the item's pin on the map, then fetches GeoJSON features through
 * the Api service. On success it builds a layer, creates hidden name-label markers and shows them
 * by zoom level. Taps on the map, pin or a feature open FullMapActivity. Expansion state, line
 * count and map objects live in adapter fields, so every view getView returns shares them.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils.DpUtils;
import com.norrador.smartervegas_android.common.interfaces.Action;
import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.norrador.smartervegas_android.framework.models.Hotel;
import com.norrador.smartervegas_android.framework.serverapi.Api;
import com.norrador.smartervegas_android.ui.activities.FullMapActivity;
import com.norrador.smartervegas_android.ui.custom_views.markers.NameLabelMarker;
import com.norrador.smartervegas_android.ui.fontable_views.FontableTextView;
import com.norrador.smartervegas_android.ui.fontable_views.abs.CustomTypefaceSpan;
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
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter reports exactly one row, whose item is the CategoryItem given to the constructor;
 * the position argument is ignored by every method.
 */
public class AttractionInfo2Adapter extends BaseAdapter implements OnMapReadyCallback {

    private final Context context;
    private CategoryItem item;
    private Typeface fontOpenSans, fontOpenSansBold;
    /**
     * Flipped on each tap of the description; true while the full line count is shown.
     */
    private boolean isExpanded = false;
    /**
     * Stays -1 until the deferred measurement in getView runs; any value not above zero makes a
     * tap expand to 100 lines instead.
     */
    private int numOfRequiredLines = -1;

    /**
     * Zoom of the last label update; starting at 0f means the first camera move at any nonzero
     * zoom triggers an update.
     */
    private float latestZoom;

    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private GeoJsonLayer hotelsLayer;

    /**
     * Filled only by addLabelIcon and emptied in onMapReady together with the map, so the list
     * matches the label markers on the current map.
     */
    private List<NameLabelMarker> hotelNameMarkers = new ArrayList<>();
    /**
     * Keyed by feature title, each value holding an optional "min" and an optional "max" zoom; a
     * later feature with the same title overwrites the earlier entry.
     */
    private Map<String, Map<String, Float>> hotelNameMarkerZoomLevels = new HashMap<>();

    /**
     * Both views are reassigned on every getView call, so the helper methods always write into the
     * row inflated most recently.
     */
    LinearLayout bottomText2Container;
    WebView bottomTextWebView;

    public AttractionInfo2Adapter(Context context, CategoryItem item) {
        super();

        this.context = context;
        this.item = item;

        fontOpenSansBold = ResourcesCompat.getFont(context, R.font.open_sans_bold);
        fontOpenSans = ResourcesCompat.getFont(context, R.font.open_sans);
    }

    @Override
    public Object getItem(int position) {
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused; each call inflates a new row.
        final View finalView = inflater.inflate(R.layout.activity_attraction_info_item, parent, false);

        final TextView topText = (TextView)finalView.findViewById(R.id.top_text);
        bottomTextWebView = (WebView)finalView.findViewById(R.id.bottom_text_web_view);
        bottomText2Container = (LinearLayout)finalView.findViewById(R.id.bottom_text2_container);

        if (item.getDescription() != null) {
            topText.setText(Html.fromHtml(item.getDescription()));
        }

        topText.setEllipsize(TextUtils.TruncateAt.END);

        // The Handler is bound to the thread calling getView, so the posted block runs there and
        // can touch the views.
        final Handler handler = new Handler();

        // The background thread only posts back, so the line count is read in a later message on
        // the view's thread rather than during getView; a new single-thread executor is created on
        // each call.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topText.getLineCount();

                        Log.d("NUM_OF_LINES ASYNC", "Number of lines : " + topText.getLineCount());
                        // The full count is saved before the cap to three lines so a later tap can
                        // expand to it, e.g. 7 lines measured means the first tap animates
                        // maxLines to 7.
                        numOfRequiredLines = topText.getLineCount();

                        topText.setMaxLines(3);
                        topText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;

                        // The scroll view is set fully opaque only after the description has been
                        // capped.
                        finalView.findViewById(R.id.scroll_view).setAlpha(1f);
                    }
                });
            }

        });

        // Non-empty text2 is shown as a list of segments; otherwise the item's plain text is
        // wrapped in the page below.
        if (item.getText2() != null && item.getText2().length() > 0) {
            createAndPopulateWebView();
        } else {
            String fullWebViewContent = "<style>" +
                    "@font-face { font-family: CustomFont; src: url(\"file:///android_res/font/open_sans.ttf\")}" +
                    " @font-face { font-family: CustomFontSemibold; src: url(\"file:///android_res/font/open_sans_semibold.ttf\")}" +
                    " html,body { color:rgb(34,34,34); padding: 0; margin:0; }" +
                    " strong,b { font-family: CustomFontSemibold; }" +
                    " .detail { margin-bottom:0.6em; }" +
                    " .detail br { display:block; margin: 0em; content: \"\"; }" +
                    " br { display:block; margin: 0.5em; content: \"\"; }" +
                    " .desctitle { font-size:15px !important; font-family: CustomFontSemibold; text-decoration:underline !important; }" +
                    " </style><body><span id=\'foo\' style=\"font-family: CustomFont; font-size: 14px; line-height:1.325em\">" + item.getText() + "</span></body>";
            bottomTextWebView.setVerticalScrollBarEnabled(false);
            bottomTextWebView.getSettings().setJavaScriptEnabled(true);
            // Any load still running in this WebView is stopped before the new page is given to
            // it.
            bottomTextWebView.stopLoading();
            bottomTextWebView.loadDataWithBaseURL("", fullWebViewContent, "text/html", "UTF-8", "");
        }

        topText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Worked cases: expanded gives 3; collapsed with 7 measured lines gives 7;
                // collapsed while the count is still -1 or 0 gives 100.
                Integer endValue = isExpanded ? 3 : numOfRequiredLines > 0 ? numOfRequiredLines : 100;

                // The animator calls setMaxLines on the TextView with ints stepping toward
                // endValue over 300 ms.
                ObjectAnimator animation = ObjectAnimator.ofInt(topText, "maxLines", endValue);
                animation.setDuration(300);
                animation.start();

                // The arrow shows the state being entered: up when expanding, down when
                // collapsing.
                if (!isExpanded) {
                    ((ImageView) finalView.findViewById(R.id.info_button)).setImageResource(R.drawable.arrow_up_svg);
                } else {
                    ((ImageView) finalView.findViewById(R.id.info_button)).setImageResource(R.drawable.arrow_down_svg);
                }

                // Flipped after the icon is chosen, since the branch above reads the old value.
                isExpanded = !isExpanded;
            }
        });

        // Both coordinates must be nonzero; a zero in either one hides the map section.
        if (item.getLatitude() != 0  && item.getLongitude() != 0) {
            // A new fragment is created whenever the current one is not shown in this row's frame,
            // and it replaces the previous one in that container.
            FrameLayout frameLayout = (FrameLayout)finalView.findViewById(R.id.info_map);
            if (mMapFragment == null || mMapFragment.getView() == null || mMapFragment.getView().getParent() != frameLayout) {
                mMapFragment = SupportMapFragment.newInstance();
                mMapFragment.getMapAsync(this);
                // The cast requires the adapter's context to be a FragmentActivity; any other
                // context throws ClassCastException here.
                FragmentTransaction fragmentTransaction = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                // getMapAsync was registered before the commit, and onMapReady runs on this
                // adapter once the new fragment's map is ready.
                fragmentTransaction.replace(frameLayout.getId(), mMapFragment, "map");
                fragmentTransaction.commit();
            }
        } else {
            // Without coordinates the map and the line under it are removed from the layout.
            finalView.findViewById(R.id.map_container).setVisibility(View.GONE);
            finalView.findViewById(R.id.bottom_map_line).setVisibility(View.GONE);
        }

        // Hiding happens after the description, if any, was already set.
        if (item.getDescription() == null || item.getDescription().length() == 0) {
            // The description, its icon and the separator are all hidden together.
            topText.setVisibility(View.GONE);
            finalView.findViewById(R.id.icon_container).setVisibility(View.GONE);
            finalView.findViewById(R.id.separator).setVisibility(View.GONE);
        }

        return finalView;
    }

    private void createAndPopulateWebView() {
        // Segments are split on "::::" and each one ends with a line break, e.g. "A::::B" becomes
        // "A<br/>B<br/>"; String.split drops trailing empty pieces, so "A::::" becomes "A<br/>".
        String[] itemArray = item.getText2().split("::::");

        String finalStr = "";

        for (String itemStr : itemArray) {
            finalStr += itemStr + "<br/>";

        }

        // Unlike the plain-text page, this one colours links without underline, shifts the body up
        // by one pixel and hides any element with the legacy-hidden class.
        String fullWebViewContent = "<style>" +
                "@font-face { font-family: CustomFont; src: url(\"file:///android_res/font/open_sans.ttf\")}" +
                " @font-face { font-family: CustomFontSemibold; src: url(\"file:///android_res/font/open_sans_semibold.ttf\")}" +
                " html,body { color:#222222; padding: 0; margin:0; margin-top:-1px }" +
                " strong,b { font-family: CustomFontSemibold; }" +
                " a,a:link,a:visited,a:active { text-decoration:none; color:#0000ee }" +
                " br { display:block; margin: 0.5em; content: \"\"; }" + " .legacy-hidden { display: none !important; } </style><body><span id=\'foo\' style=\"font-family: CustomFont; font-size: 14px; line-height:1.325em\">" + finalStr + "</span></body>";

        bottomTextWebView.setVerticalScrollBarEnabled(false);
        bottomTextWebView.getSettings().setJavaScriptEnabled(true);
        bottomTextWebView.stopLoading();
        bottomTextWebView.loadDataWithBaseURL("", fullWebViewContent, "text/html", "UTF-8", "");
    }

    /**
     * Each segment must contain "<b>" before "</b>", or substring throws; "<b>Hours</b> 9-5" gives
     * title "Hours" and text " 9-5".
     */
    private void createAndPopulateTextContainer() {
        String[] itemArray = item.getText2().split("::::");

        boolean first = true;
        for (String itemStr : itemArray) {
            FontableTextView textView = new FontableTextView(context);
            int titleStartIndex = itemStr.indexOf("<b>");
            int titleEndIndex = itemStr.indexOf("</b>");

            String title = itemStr.substring(titleStartIndex + 3, titleEndIndex);
            // Adding 1 + 3 skips the four characters of "</b>".
            String text = itemStr.substring(titleEndIndex + 1 + 3, itemStr.length());

            textView.setText(spannableTextWithTitle(title, text, fontOpenSansBold));
            textView.setTypeface(fontOpenSans);
            textView.setTextColor(ContextCompat.getColor(context, R.color.darkText));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            textView.setLineSpacing(DpUtils.getPixelsFromDP(-0.5f), 1f);

            // Only the first segment has no top padding; every later one gets 6 dp to separate it
            // from the segment above.
            if (first) {
                textView.setPadding(0, 0, 0, 0);
                first = false;
            } else {
                textView.setPadding(0, DpUtils.getPixelsFromDP(6), 0, 0);
            }

            bottomText2Container.addView(textView);
        }

    }

    private SpannableStringBuilder spannableTextWithTitle(String title, String text, Typeface typeface) {
        // String concatenation calls toString on the fromHtml result, so its spans are dropped and
        // only the title span styles the returned text.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(title + Html.fromHtml(text));

        // The span covers characters 0 to title.length(), which is exactly the title text.
        spannableString.setSpan(new CustomTypefaceSpan("", typeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Clearing the map and the list together keeps hotelNameMarkers in step with the markers
        // on this map.
        mMap.clear();
        hotelNameMarkers.clear();

        LatLng latLng = new LatLng(item.getLatitude(), item.getLongitude());

        Bitmap imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.yellow_pin);
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(imageBitmap, 40, 40, true);
        Bitmap editedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(editedBitmap);
        canvas.drawBitmap(imageBitmap, 0, 0, new Paint());

        // The 40 by 40 pixel bitmap is the pin icon, centred on the item's position by the 0.5,
        // 0.5 anchor.
        mMap.addMarker(new MarkerOptions().position(latLng).title(null).icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap)).anchor(0.5f, 0.5f));

        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setScrollGesturesEnabled(false);
        // All gestures are off, so the small map stays where the code puts it; taps still reach
        // the click listeners below.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        // isHotel is checked first, so the cast to Hotel only runs for hotels; a hotel with
        // location id 668 gets zoom 16, and every other item gets 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (item.isHotel() && ((Hotel)item).getLocationId() == 668) ? 16 : 15));

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent fullMapIntent = new Intent(context, FullMapActivity.class);
                fullMapIntent.putExtra("categoryId", item.getCategoryId());
                fullMapIntent.putExtra("title", item.getName());
                fullMapIntent.putExtra("lat", item.getLatitude());
                fullMapIntent.putExtra("lng", item.getLongitude());
                fullMapIntent.putExtra("image_path", item.getThumbnailUrl());
                context.startActivity(fullMapIntent);
            }
        });

        // Returning true consumes the marker click, so the map's default marker handling does not
        // run.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Intent fullMapIntent = new Intent(context, FullMapActivity.class);
                fullMapIntent.putExtra("categoryId", item.getCategoryId());
                fullMapIntent.putExtra("title", item.getName());
                fullMapIntent.putExtra("lat", item.getLatitude());
                fullMapIntent.putExtra("lng", item.getLongitude());
                fullMapIntent.putExtra("image_path", item.getThumbnailUrl());
                context.startActivity(fullMapIntent);

                return true;
            }
        });

        // The error action does nothing, so a failed fetch leaves only the pin on the map.
        getGeoJson(new TAction<JSONObject>() {
            @Override
            public void execute(JSONObject json) {
                if (context == null)
                    return;

                // The layer needs mMap, which is set at the top of this method before the fetch
                // starts.
                hotelsLayer = new GeoJsonLayer(mMap, json);

                // Labels are added before the layer's polygons are put on the map.
                populateMarkersFromHotelsLayer();

                addGeoJsonLayerToMap(hotelsLayer);

                // The listener refreshes labels only when the zoom changes; moves at the same zoom
                // do nothing.
                mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (latestZoom != mMap.getCameraPosition().zoom) {
                            latestZoom = mMap.getCameraPosition().zoom;

                            showNameLabelMarkersForZoom(latestZoom);
                        }
                    }
                });

                // A first pass sets label visibility for the current zoom without waiting for a
                // camera move.
                showNameLabelMarkersForZoom(mMap.getCameraPosition().zoom);

                // Set after addGeoJsonLayerToMap, so this listener takes the place of the empty
                // one installed there.
                hotelsLayer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
                    @Override
                    public void onFeatureClick(Feature feature) {
                        Intent fullMapIntent = new Intent(context, FullMapActivity.class);
                        fullMapIntent.putExtra("categoryId", item.getCategoryId());
                        fullMapIntent.putExtra("title", item.getName());
                        fullMapIntent.putExtra("lat", item.getLatitude());
                        fullMapIntent.putExtra("lng", item.getLongitude());
                        fullMapIntent.putExtra("image_path", item.getThumbnailUrl());
                        context.startActivity(fullMapIntent);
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
     * Wraps the fetched feature array as {"type":"FeatureCollection","features":[...]}. A null or
     * empty array counts as an error. A JSONException is only printed, and then neither callback
     * runs.
     */
    private void getGeoJson(final TAction<JSONObject> completionAction, final Action errorAction) {
        Api.getService().getGeoJsonFeatures(new TAction<JSONArray>() {
            @Override
            public void execute(JSONArray jsonArray) {
                if (jsonArray == null || jsonArray.length() == 0) {
                    if (errorAction != null)
                        errorAction.execute();

                    return;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", "FeatureCollection");
                    jsonObject.put("features", jsonArray);

                    if (completionAction != null)
                        completionAction.execute(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Action() {
            @Override
            public void execute() {
                if (errorAction != null)
                    errorAction.execute();
            }
        });
    }

    /**
     * Each feature gets a new polygon style from its "stroke", "stroke-width" and "fill"
     * properties. A property that is missing leaves that attribute at the style's default. A
     * colour string that Color.parseColor cannot parse throws IllegalArgumentException.
     */
    private void addColorsToPolygons(GeoJsonLayer layer) {
        IconGenerator iconGenerator = new IconGenerator(context);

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
        addColorsToPolygons(layer);

        // Styles are applied before the layer is added to the map.
        layer.addLayerToMap();

        layer.setOnFeatureClickListener(new GeoJsonLayer.GeoJsonOnFeatureClickListener() {
            @Override
            public void onFeatureClick(Feature feature) {
            }
        });
    }

    /**
     * Only features having all three of title, titleLatitude and titleLongitude get a label. Every
     * other feature is skipped. One IconGenerator is reused, but its rotation and style are set
     * again for each feature.
     */
    private void populateMarkersFromHotelsLayer() {
        IconGenerator iconGenerator = new IconGenerator(context);

        for (GeoJsonFeature feature : hotelsLayer.getFeatures()) {
            if (feature.hasProperty("title") && feature.hasProperty("titleLatitude") && feature.hasProperty("titleLongitude")) {
                String title = feature.getProperty("title").toString();
                double titleLatitude = Double.parseDouble(feature.getProperty("titleLatitude").toString());
                double titleLongitude = Double.parseDouble(feature.getProperty("titleLongitude").toString());
                String iconSide = "left";
                if (feature.hasProperty("arrow")) {
                    iconSide = feature.getProperty("arrow").toString();
                }

                // A missing arrow property or the value "left" rotates the bubble 90 degrees; any
                // other value rotates it -90. The content is turned the opposite way so the text
                // stays upright.
                if (iconSide.equals("left")) {
                    iconGenerator.setRotation(90);
                    iconGenerator.setContentRotation(-90);
                } else {
                    iconGenerator.setRotation(-90);
                    iconGenerator.setContentRotation(90);
                }

                iconGenerator.setStyle(IconGenerator.STYLE_WHITE);

                Map<String, Float> zoomLevels = null;

                // A zoom map is created only if at least one bound is present, so a title without
                // either bound gets no entry and its label is always shown.
                if (feature.getProperty("androidTitleMinZoom") != null) {
                    float minimumHotelLabelZoom = Float.parseFloat(feature.getProperty("androidTitleMinZoom").toString());
                    zoomLevels = new HashMap<String, Float>();
                    zoomLevels.put("min", minimumHotelLabelZoom);
                }

                if (feature.getProperty("androidTitleMaxZoom") != null) {
                    float maximumHotelLabelZoom = Float.parseFloat(feature.getProperty("androidTitleMaxZoom").toString());
                    if (zoomLevels == null)
                        zoomLevels = new HashMap<String, Float>();
                    zoomLevels.put("max", maximumHotelLabelZoom);
                }

                if (zoomLevels != null)
                    hotelNameMarkerZoomLevels.put(title, zoomLevels);

                addLabelIcon(iconGenerator, title, new LatLng(titleLatitude, titleLongitude));
            }
        }
    }

    /**
     * The marker starts hidden, and showNameLabelMarkersForZoom decides when it appears. The
     * anchor comes from the generator, so the rotated bubble points at pos.
     */
    private void addLabelIcon(IconGenerator generator, CharSequence text, LatLng pos) {
        generator.setTextAppearance(R.style.MapNameLabelTextStyleSmall);
        int padding = DpUtils.getPixelsFromDP(4);
        generator.setContentPadding(padding, padding, padding, padding);

        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(generator.makeIcon(text))).
                position(pos).
                visible(false).
                anchor(generator.getAnchorU(), generator.getAnchorV());
        Marker marker = mMap.addMarker(markerOptions);

        NameLabelMarker nameLabelMarker = new NameLabelMarker();
        nameLabelMarker.setMarker(marker);
        nameLabelMarker.setName(text.toString());

        hotelNameMarkers.add(nameLabelMarker);
    }

    /**
     * A label is hidden when zoom <= min or zoom > max. With min 15 and max 17: zoom 15 is hidden,
     * 15.5 and 17 are shown, and 17.1 is hidden. Labels whose name has no zoom entry are always
     * shown.
     */
    private void showNameLabelMarkersForZoom(float currentZoomLevel) {
        for(NameLabelMarker attractionNameMarker : hotelNameMarkers) {
            if (attractionNameMarker.getName() != null && hotelNameMarkerZoomLevels.containsKey(attractionNameMarker.getName())) {
                Map<String, Float> zoomLevels = hotelNameMarkerZoomLevels.get(attractionNameMarker.getName());

                boolean makeVisible = true;

                if (zoomLevels.containsKey("min") && currentZoomLevel <= zoomLevels.get("min"))
                    makeVisible = false;

                if (zoomLevels.containsKey("max") && currentZoomLevel > zoomLevels.get("max"))
                    makeVisible = false;

                attractionNameMarker.getMarker().setVisible(makeVisible);
            } else {
                attractionNameMarker.getMarker().setVisible(true);
            }
        }
    }
}
