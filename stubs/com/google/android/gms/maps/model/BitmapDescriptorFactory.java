// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (com.google.android.gms:play-services-maps):
// the maps SDK runs inside Google Play services, which the build and test machines lack.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
