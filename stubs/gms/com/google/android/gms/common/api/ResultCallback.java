// Stand-in for Google Play services' ResultCallback: the Play services app is not on this machine.
package com.google.android.gms.common.api;

public interface ResultCallback<R>
{
	void onResult(R result);
}
