/*
 * Places one map marker for a contact. The first load adds a hidden marker and picks its icon.
 * With a Facebook id, the profile image is fetched asynchronously and drawn into the icon;
 * otherwise, with a phone number, an icon is drawn from the name at once. Either way the marker is
 * then anchored bottom-centre and shown, and later loads only move it.
 */
package com.norrador.smartervegas_android.ui.custom_views.markers;

import android.graphics.Bitmap;

import com.norrador.smartervegas_android.common.interfaces.TAction;
import com.norrador.smartervegas_android.common.utils.ImageLoaderUtils;
import com.norrador.smartervegas_android.common.utils.MarkerUtils;
import com.norrador.smartervegas_android.framework.models.SVUser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class ContactMarker {


    private float anchorX;
    private float anchorY;
    private Marker marker;
    private SVUser user;

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public SVUser getUser() {
        return user;
    }

    public void setUser(SVUser user) {
        this.user = user;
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


    public void loadMarker(final GoogleMap map, SVUser user) {
        loadNormalMarker(map, user);
    }


    private void loadNormalMarker(final GoogleMap map, SVUser user) {

        if (user == null) {return;}
        // Null coordinates mean no location, so no marker is created.
        if (user.getLatitude() == null || user.getLongitude() == null) {return;}

        LatLng markerLatLng = new LatLng(user.getLatitude(), user.getLongitude());
        boolean isMarkerCreated = (getMarker() == null);

        // Create Marker
        if (isMarkerCreated) {

            this.setMarker(map.addMarker(new MarkerOptions()
                    .position(markerLatLng)
                    .visible(false)));

            this.getMarker().setTag("contactMarker");

            // The image icon takes priority; the URL comes from getImageUrl, and the Facebook id
            // only decides the branch.
            if (user.getFacebookId() != null) {
                // Load marker image, stick it in the marker, then set the anchor point and visibility.
                new ImageLoaderUtils().loadSmallImage(user.getImageUrl(), new TAction<Bitmap>() {
                    @Override
                    public void execute(Bitmap loadedImage) {

                        Bitmap bitmap = MarkerUtils.getContactMarker(loadedImage, null);

                        try {
                            // Any exception here is swallowed before setVisible runs, leaving the
                            // marker hidden.
                            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                            setAnchor(0.5f, 1.0f);
                            getMarker().setVisible(true);
                        } catch (Exception e){};
                    }
                });

            } else if (user.getPhone() != null) {

                // Icon drawn from the name alone; a user with neither a Facebook id nor a phone
                // keeps a hidden marker with the default icon.
                Bitmap bitmap = MarkerUtils.getContactMarker(null, user.getName());

                try {
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    setAnchor(0.5f, 1.0f);
                    getMarker().setVisible(true);
                } catch (Exception e){};


            }


            // Refresh Marker
        } else {

            // Refresh only moves the marker; the icon picked at creation stays even if the user's
            // image or name changes.
            this.getMarker().setPosition(markerLatLng);
        }
    }


}
