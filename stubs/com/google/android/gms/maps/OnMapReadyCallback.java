// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (com.google.android.gms:play-services-maps):
// the real map runs inside Google Play services, which the build and test machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
