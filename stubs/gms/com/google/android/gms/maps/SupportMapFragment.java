// Stand-in for Google Play services' SupportMapFragment: the Play services app is not on this machine, so the map is a plain coloured view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment
{
	private final GoogleMap mMap = new GoogleMap();

	public static SupportMapFragment newInstance()
	{
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE5EEE0);
		return view;
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		// Calls back even before any view exists; the real fragment waits for its map.
		new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
	}
}
