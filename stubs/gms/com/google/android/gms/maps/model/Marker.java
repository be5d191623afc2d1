// Stand-in for Google Play services' Marker: the Play services app is not on this machine; the marker only keeps its state.
package com.google.android.gms.maps.model;

public class Marker
{
	private LatLng mPosition;
	private final String mTitle;
	private boolean mVisible = true;
	private BitmapDescriptor mIcon;
	private boolean mInfoWindowShown;

	public Marker(MarkerOptions options)
	{
		mPosition = options.mPosition;
		mTitle = options.mTitle;
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public void setPosition(LatLng position)
	{
		mPosition = position;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	public void setVisible(boolean visible)
	{
		mVisible = visible;
	}

	public void setIcon(BitmapDescriptor icon)
	{
		mIcon = icon;
	}

	public boolean isInfoWindowShown()
	{
		return mInfoWindowShown;
	}

	public void showInfoWindow()
	{
		mInfoWindowShown = true;
	}
}
