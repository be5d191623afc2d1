// Stand-in for Google Play services' Status: the Play services app is not on this machine.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.util.Log;

public class Status
{
	private static final String TAG = "Status";
	private final int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	// There is no settings dialog to show here: the user switches the GPS on in the phone's settings.
	public void startResolutionForResult(Activity activity, int requestCode)
	{
		Log.d(TAG, "startResolutionForResult " + requestCode + ": switch the GPS on");
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + mStatusCode + "}";
	}
}
