// Stand-in for Google Play services' MarkerOptions: the Play services app is not on this machine.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	LatLng mPosition;
	String mTitle;

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}
}
