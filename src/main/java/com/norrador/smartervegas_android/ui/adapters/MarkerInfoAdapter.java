/*
 * Builds the info window content for map markers whose title holds a JSON object. Each call fills
 * one shared view with the required name, a distance when lat and lng are both present, and an
 * idle time when idleTime is zero or more. Each optional section is hidden and blanked otherwise,
 * since the reused view still holds the last marker's values.
 */
package com.norrador.smartervegas_android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.common.Utils;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter
{
	/**
	 * One view, inflated once, is reused for every marker.
	 */
	private final View myContentsView;
    private final LayoutInflater mInflater;

	public MarkerInfoAdapter(Context context)
	{
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContentsView = mInflater.inflate(R.layout.item_info_window, null);
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// Returning null makes the map use its default window frame and call getInfoContents for
		// the inside.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		// A marker with no title gets null here, so the map's default content is used.
		if(marker.getTitle() == null)
        {
            return null;
        }

        JsonParser parser=new JsonParser();
        // Gson throws if the title is not valid JSON or its top level is not an object.
        JsonObject markerData =  parser.parse(marker.getTitle()).getAsJsonObject();

        if(markerData == null)
        {
            return myContentsView;
        }

        TextView nameTv = myContentsView.findViewById(R.id.name);
        TextView distanceTv = myContentsView.findViewById(R.id.distance);
        View distanceLayout = myContentsView.findViewById(R.id.distance_layout);

        TextView updateTimeTv = myContentsView.findViewById(R.id.update_time);
        View updateTimeLayout = myContentsView.findViewById(R.id.update_time_layout);

        // The name key must be present; a missing key returns null from get and the getAsString
        // call throws.
        nameTv.setText(markerData.get("name").getAsString());

        if(markerData.has("lat") && markerData.has("lng"))
        {
            distanceLayout.setVisibility(View.VISIBLE);
            // Distance is worked out by LocManager2 from the marker's coordinates, e.g. lat 36.1,
            // lng -115.1.
            String text = LocManager2.getDistanceString(markerData.get("lat").getAsDouble(), markerData.get("lng").getAsDouble());
            distanceTv.setText(text);
        }
        else
        {
            distanceLayout.setVisibility(View.GONE);
            distanceTv.setText("");
        }

        if(markerData.has("idleTime"))
        {
            int i = markerData.get("idleTime").getAsInt();

            // A negative idle time hides the section; 0 or more is shown as minutes formatted by
            // Utils.DateUtils.
            if(i < 0)
            {
                updateTimeLayout.setVisibility(View.GONE);
                updateTimeTv.setText("");
            }
            else
            {
                updateTimeLayout.setVisibility(View.VISIBLE);

                updateTimeTv.setText(Utils.DateUtils.minutesToString(i));
            }

        }
        else
        {
            updateTimeLayout.setVisibility(View.GONE);
            updateTimeTv.setText("");
        }


        return myContentsView;
	}

}
