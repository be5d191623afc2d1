// Stand-in for Google Play services' UiSettings: the Play services app is not on this machine; the placeholder map has no controls.
package com.google.android.gms.maps;

public class UiSettings
{
	UiSettings()
	{
	}

	public void setMapToolbarEnabled(boolean enabled)
	{
	}

	public void setZoomControlsEnabled(boolean enabled)
	{
	}
}
