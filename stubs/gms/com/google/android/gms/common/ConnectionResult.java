// Stand-in for Google Play services' ConnectionResult: the Play services app is not on this machine.
package com.google.android.gms.common;

public class ConnectionResult
{
	private final int mErrorCode;

	public ConnectionResult(int errorCode)
	{
		mErrorCode = errorCode;
	}

	public int getErrorCode()
	{
		return mErrorCode;
	}
}
