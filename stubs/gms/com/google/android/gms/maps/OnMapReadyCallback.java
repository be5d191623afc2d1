// Stand-in for Google Play services' OnMapReadyCallback: the Play services app is not on this machine.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
