/*
 * Wraps one map marker for a CategoryItem. The first loadMarker adds a hidden marker at the item's
 * coordinates, then fetches the thumbnail asynchronously; when it arrives, the icon is built from
 * it, anchored bottom-centre and shown. Later loadMarker calls on the same instance only move that
 * marker. removeMarker clears the reference, so the next load builds a new one.
 */
package com.norrador.smartervegas_android.ui.custom_views.markers;

import android.graphics.Bitmap;

import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.models.CategoryItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class CategoryMarker {


    private float anchorX;
    private float anchorY;
    private Marker marker;
    private CategoryItem categoryItem;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public CategoryItem getCategoryItem() {
        return categoryItem;
    }

    public void setCategoryItem(CategoryItem categoryItem) {
        this.categoryItem = categoryItem;
    }

    /**
     * Applies the anchor at once only when a marker exists; with no marker yet, only the fields
     * change.
     */
    public void setAnchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;

        if (marker != null) {
            marker.setAnchor(x, y);
        }
    }

    /**
     * Removes the marker from the map and drops the reference, so a later loadMarker creates a new
     * one.
     */
    public void removeMarker() {
        if (getMarker() != null) {
            getMarker().remove();
            setMarker(null);
        }
    }


    /**
     * Calling again with new coordinates moves the same marker rather than adding a second one.
     */
    public void loadMarker(final GoogleMap map, CategoryItem categoryItem) {
        loadNormalMarker(map, categoryItem);
    }


    private void loadNormalMarker(final GoogleMap map, CategoryItem categoryItem) {

        if (categoryItem == null) {return;}
        // A coordinate of exactly 0 on either axis counts as no location, so items on the equator
        // or prime meridian get no marker.
        if (categoryItem.getLatitude() == 0 || categoryItem.getLongitude() == 0) {return;}

        LatLng markerLatLng = new LatLng(categoryItem.getLatitude(), categoryItem.getLongitude());
        // True means no marker exists yet and one must be created.
        boolean isMarkerCreated = (getMarker() == null);

        // Create Marker
        if (isMarkerCreated) {

            // Added hidden so the default pin never shows while the thumbnail is still loading.
            this.setMarker(map.addMarker(new MarkerOptions()
                .position(markerLatLng)
                .visible(false)));

            // Tag string marking the marker kind; the coin, contact and me markers use their own
            // strings.
            this.getMarker().setTag("categoryMarker");

            // Load marker image, stick it in the marker, then set the anchor point and visibility.
            new ImageLoaderUtils().loadSmallImage(categoryItem.getThumbnailUrl(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap loadedImage) {

                    // Icon drawn from the downloaded thumbnail; the second argument is null here,
                    // whereas ContactMarker passes a name when it has no image.
                    Bitmap bitmap = MarkerUtils.getCategoryMarker(loadedImage, null);

                    // If removeMarker ran before the image arrived, getMarker() is null and the
                    // exception is swallowed, so the late callback does nothing.
                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        setAnchor(0.5f, 1.0f);
                        getMarker().setVisible(true);
                    } catch (Exception e) {}
                }
            });



        // Refresh Marker
        } else {

            // Refresh changes only the position; the icon, tag and visibility stay as first set.
            this.getMarker().setPosition(markerLatLng);
        }
    }


}
