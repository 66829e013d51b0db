/*
 * Shows the device user's own position, taken from LocManager2's last location. The first load
 * adds the marker with the MarkerUtils "my" icon, a centre anchor and a z-index of 100000, and
 * later loads only move it. getUser reads the current user from UserManager2 instead of storing
 * one.
 */
package com.norrador.smartervegas_android.ui.custom_views.markers;

import android.graphics.Bitmap;

import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.managers.UserManager2;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MeMarker {


    private float anchorX;
    private float anchorY;
    private Marker marker;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public SVUser getUser() {
        return UserManager2.getUser();
    }


    public void setAnchor(float x, float y) {
        this.anchorX = x;
        this.anchorY = y;

        if (marker != null) {
            marker.setAnchor(x, y);
        }
    }

    public void removeMarker() {
        if (getMarker() != null) {
            getMarker().remove();
        }
    }


    public void loadMarker(final GoogleMap map) {
        loadNormalMarker(map);
    }


    private void loadNormalMarker(final GoogleMap map) {

        LocManager2.Loc myCurrentLocation = LocManager2.getLastLocation();

        if (myCurrentLocation == null) {return;}
        // A zero latitude or longitude counts as no fix, and nothing is drawn.
        if (myCurrentLocation.getLatitude() == 0 || myCurrentLocation.getLongitude() == 0) {return;}

        LatLng markerLatLng = new LatLng(myCurrentLocation.getLatitude(), myCurrentLocation.getLongitude());
        boolean isMarkerCreated = (getMarker() == null);

        // Create Marker
        if (isMarkerCreated) {

            this.setMarker(map.addMarker(new MarkerOptions()
                    .position(markerLatLng)
                    .visible(false)));

            this.getMarker().setTag("meMarker");


            Bitmap bitmap = MarkerUtils.getMyMarker();

            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            // Centre anchor, so the icon sits on the position instead of above it like the
            // pin-style markers.
            setAnchor(0.5f, 0.5f);
            getMarker().setVisible(true);
            // Above every coin z-index (900 to 1002), so the user's own marker stays on top.
            getMarker().setZIndex(100000.0f);

            // Refresh Marker
        } else {

            // Moves the marker to the newest fix; the icon and z-index stay unchanged.
            this.getMarker().setPosition(markerLatLng);
        }
    }


}
