// Stand-in for Google Play services' LocationServices: the Play services app is not on this machine; both APIs use the phone's LocationManager.
package com.google.android.gms.location;

public class LocationServices
{
	public static final Object API = new Object();
	public static final SettingsApi SettingsApi = new SettingsApi();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
