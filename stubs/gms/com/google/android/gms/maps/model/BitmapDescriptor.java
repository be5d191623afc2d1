// Stand-in for Google Play services' BitmapDescriptor: the Play services app is not on this machine.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	BitmapDescriptor()
	{
	}
}
