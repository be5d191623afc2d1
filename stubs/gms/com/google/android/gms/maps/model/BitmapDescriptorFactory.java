// Stand-in for Google Play services' BitmapDescriptorFactory: the Play services app is not on this machine.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory
{
	public static final float HUE_ORANGE = 30.0f;

	public static BitmapDescriptor defaultMarker(float hue)
	{
		// The hue is ignored here; Play services also needs its maps initialized first.
		return new BitmapDescriptor();
	}
}
