package com.draverel.RMU1config;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a map marker to a new position in small steps on the main looper.
 */
public class MarkerAnimation
{
	private static final String TAG = "MarkerAnimation";
	// Location refreshes its screen 251 ms after starting a move: the marker has arrived by then.
	private static final long DURATION_MS = 240;
	/**
	 * About one 60 Hz frame, so a move takes some 15 steps.
	 */
	private static final long STEP_MS = 16;

	public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator)
	{
		Log.d(TAG, "Move marker to " + finalPosition.latitude + ", " + finalPosition.longitude);
		final LatLng startPosition = marker.getPosition();
		final long start = SystemClock.uptimeMillis();
		final Handler handler = new Handler(Looper.getMainLooper());
		// Each call runs its own loop. Two calls on one marker both keep setting it until each
		// ends.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Clamped to 1 so the last step lands exactly on finalPosition even when a
				// callback runs late. Example: at 120 ms the fraction is 0.5.
				float fraction = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION_MS);
				marker.setPosition(latLngInterpolator.interpolate(fraction, startPosition, finalPosition));
				if (fraction < 1f)
				{
					handler.postDelayed(this, STEP_MS);
				}
			}
		});
	}
}
