// Stand-in for Google Play services' CameraUpdate: the Play services app is not on this machine.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate
{
	final CameraPosition mCameraPosition;

	CameraUpdate(CameraPosition cameraPosition)
	{
		mCameraPosition = cameraPosition;
	}
}
