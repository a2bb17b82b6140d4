// Stand-in for Google Maps: a support Fragment with a plain view and one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();
	private final ArrayList<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map.view = new View(inflater.getContext());
		return map.view;
	}

	/** Callbacks that came before the view get the map here. */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : callbacks) {
			callback.onMapReady(map);
		}
		callbacks.clear();
	}

	/** Calls onMapReady at once if the view exists, else once it does. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) {
			callback.onMapReady(map);
		} else {
			callbacks.add(callback);
		}
	}
}
