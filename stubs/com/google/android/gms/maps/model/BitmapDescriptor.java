// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (com.google.android.gms:play-services-maps):
// the maps SDK runs inside Google Play services, which the build and test machines lack.
// It holds the marker image it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
