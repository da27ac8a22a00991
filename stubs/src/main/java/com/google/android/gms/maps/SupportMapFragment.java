// Stand-in for the Google Maps API's SupportMapFragment (com.google.android.gms.maps), a renderer
// no registry serves: a support-v4 fragment showing a plain placeholder, whose map keeps state.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(getActivity());
        placeholder.setText("Map");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.rgb(0xCC, 0xE5, 0xCC));
        return placeholder;
    }

    public GoogleMap getMap() {
        // Never null here, while Google Maps returns null until the map is ready.
        return map;
    }
}
