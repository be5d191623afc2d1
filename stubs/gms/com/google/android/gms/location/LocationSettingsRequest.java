// Stand-in for Google Play services' LocationSettingsRequest: the Play services app is not on this machine; the settings check only looks at the GPS provider, so nothing is kept.
package com.google.android.gms.location;

public class LocationSettingsRequest
{
	public static class Builder
	{
		public Builder addLocationRequest(LocationRequest request)
		{
			return this;
		}

		public Builder setAlwaysShow(boolean show)
		{
			return this;
		}

		public Builder setNeedBle(boolean needBle)
		{
			return this;
		}

		public LocationSettingsRequest build()
		{
			return new LocationSettingsRequest();
		}
	}
}
