// Stand-in for the Maps SDK's SupportMapFragment: a support-v4 Fragment that shows a plain grey
// placeholder instead of map tiles and hands its GoogleMap stand-in to onMapReady.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View placeholder = new View(inflater.getContext());
        placeholder.setBackgroundColor(0xFFB0BEC5);
        return placeholder;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back at once, where the real fragment waits until the map is ready.
        callback.onMapReady(map);
    }
}
