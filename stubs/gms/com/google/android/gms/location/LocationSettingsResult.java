// Stand-in for Google Play services' LocationSettingsResult: the Play services app is not on this machine.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult
{
	private final Status mStatus;

	LocationSettingsResult(Status status)
	{
		mStatus = status;
	}

	public Status getStatus()
	{
		return mStatus;
	}
}
