/*
 * Receives a new map coordinate when a location update is reported.
 */
package com.norrador.smartervegas_android.common.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface CoordinatesUpdateListener {
    public void locationUpdated(LatLng location);
}
