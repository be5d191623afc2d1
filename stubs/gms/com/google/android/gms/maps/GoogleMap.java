// Stand-in for Google Play services' GoogleMap: the Play services app is not on this machine; the map keeps its camera and calls the camera-move listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap
{
	private final UiSettings mUiSettings = new UiSettings();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraMoveListener mOnCameraMoveListener;

	GoogleMap()
	{
	}

	public void setBuildingsEnabled(boolean enabled)
	{
	}

	public void setIndoorEnabled(boolean enabled)
	{
	}

	public void setTrafficEnabled(boolean enabled)
	{
	}

	/**
	 * Ignored here; Play services throws SecurityException when no location permission is granted.
	 */
	public void setMyLocationEnabled(boolean enabled)
	{
	}

	public UiSettings getUiSettings()
	{
		return mUiSettings;
	}

	public Marker addMarker(MarkerOptions options)
	{
		return new Marker(options);
	}

	public void moveCamera(CameraUpdate update)
	{
		mCameraPosition = update.mCameraPosition;
		if (mOnCameraMoveListener != null)
		{
			mOnCameraMoveListener.onCameraMove();
		}
	}

	// There is nothing to draw, so the camera arrives at once.
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}

	public void setOnCameraMoveListener(OnCameraMoveListener listener)
	{
		mOnCameraMoveListener = listener;
	}

	public interface OnCameraMoveListener
	{
		void onCameraMove();
	}
}
