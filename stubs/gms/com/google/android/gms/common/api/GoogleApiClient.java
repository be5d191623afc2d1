// Stand-in for Google Play services' GoogleApiClient: the Play services app is not on this machine, so connect() always succeeds.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient
{
	private final Context mContext;
	private final ConnectionCallbacks mConnectionCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Builder builder)
	{
		mContext = builder.mContext;
		mConnectionCallbacks = builder.mConnectionCallbacks;
	}

	public Context getContext()
	{
		return mContext;
	}

	public void connect()
	{
		// No service is bound here, unlike Play services: onConnected(null) is posted to the main
		// looper.
		new Handler(Looper.getMainLooper()).post(() -> {
			mConnected = true;
			mConnectionCallbacks.onConnected(null);
		});
	}

	public void disconnect()
	{
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context mContext;
		private ConnectionCallbacks mConnectionCallbacks;

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mConnectionCallbacks = callbacks;
			return this;
		}

		// Connecting never fails here, so the listener is not kept.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			return this;
		}

		/**
		 * The API is not kept, whereas the real builder records each API it is given.
		 */
		public Builder addApi(Object api)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}
}
