// Stand-in for Google Play services' FusedLocationProviderApi: the Play services app is not on this machine; updates come from the phone's GPS provider.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi
{
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener)
	{
		android.location.LocationListener gpsListener = listener::onLocationChanged;
		android.location.LocationListener previous = mListeners.put(listener, gpsListener);
		if (previous != null)
		{
			locationManager(client).removeUpdates(previous);
		}
		// Only the interval reaches the GPS provider. The fastest interval and the priority set on
		// the request are ignored, whereas the fused provider honours both.
		locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.mInterval, 0, gpsListener, Looper.getMainLooper());
		return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener)
	{
		android.location.LocationListener gpsListener = mListeners.remove(listener);
		if (gpsListener != null)
		{
			locationManager(client).removeUpdates(gpsListener);
		}
		return new PendingResult<>(new Status(LocationSettingsStatusCodes.SUCCESS));
	}

	private static LocationManager locationManager(GoogleApiClient client)
	{
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}
}
