/*
 * Lets the user choose the device location on a map, by panning it, typing coordinates or locking
 * to the phone's GPS fix, and writes the result into rmu1Status when the view is destroyed.
 * onResume attaches a new map fragment whose ready callback stores the map. configureMap is also
 * called from onResume and onBtServiceConnected, and it returns until the map, rmu1Status and a
 * context all exist. gpsLat and gpsLong are the shared coordinate state: configureMap, the camera
 * move listener and typed entries set them, and updateUI shows them. newMarker follows the camera
 * centre while unlocked, and oldMarker shows the previous location from originalParamData.
 */
package com.draverel.RMU1config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class Location extends ViewContainerKeyboard implements OnMapReadyCallback {
	/**
	 * Null until onMapReady and again after onPause; each use checks for null first.
	 */
	GoogleMap googleMap;
	Marker newMarker;
	Marker oldMarker;
	/**
	 * Current candidate coordinates in degrees, set from paramData, the GPS fix, the camera target
	 * or typed text.
	 */
	double gpsLat;
	double gpsLong;

	AppCompatEditText latEditView;
	AppCompatTextView latTextView;
	AppCompatEditText longEditView;
	AppCompatTextView longTextView;
	AppCompatTextView accuracyTextView;
	AppCompatTextView accuracyLabelTextView;
	SwitchCompat lockGpsSwitch;
	AppCompatTextView lockGpsLabel;
	private static final String TAG = "Location";

	@Override
	public final String getTAG() {
		return TAG;
	}

	public Location() {
		Log.d(TAG, "New Locations View");
	}

	public static Location newInstance() {
		return new Location();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container,
							 final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.location_view, container, false);

		addClickListeners(mRootView, R.id.location_view);

		latEditView = mRootView.findViewById(R.id.latEditView);
		latTextView = mRootView.findViewById(R.id.latTextView);
		longEditView = mRootView.findViewById(R.id.longEditView);
		longTextView = mRootView.findViewById(R.id.longTextView);
		accuracyTextView = mRootView.findViewById(R.id.accuracyValue);
		accuracyLabelTextView = mRootView.findViewById(R.id.accuracyLabel);
		lockGpsSwitch = mRootView.findViewById(R.id.lockSwitch);
		lockGpsLabel = mRootView.findViewById(R.id.lockTextView);

		return mRootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Start the map
		FragmentManager fm = getChildFragmentManager();
		SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
		// A fresh map fragment is created on each resume, and its map is delivered asynchronously
		// to onMapReady.
		fm.beginTransaction().replace(R.id.map_holder, supportMapFragment).commit();
		supportMapFragment.getMapAsync(this);

		// Returns at once while googleMap is null, as it is after onPause; the setup then runs
		// from onMapReady.
		configureMap();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the map stops configureMap, the camera listener and typed entries from touching
		// it until the next onMapReady.
		googleMap = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// newMarker is set once configureMap has run with a map; without it nothing was shown or
		// moved, and nothing is written back.
		if (newMarker == null) return;
		// The float cast drops precision, so an unchanged position can come out slightly
		// different; the approx checks below snap such values back to the original exactly.
		float latitude = (float)newMarker.getPosition().latitude;
		float longitude = (float)newMarker.getPosition().longitude;

		// Work around google maps stupidity and make any approximate location changes
		// resolve exactly
		if (rmu1Status.originalParamData != null) {
			if (MBP_STRUCTS.approx(latitude, rmu1Status.originalParamData.latitude)) {
				latitude = rmu1Status.originalParamData.latitude;
			}
			if (MBP_STRUCTS.approx(longitude, rmu1Status.originalParamData.longitude)) {
				longitude = rmu1Status.originalParamData.longitude;
			}
		}

		// Writes back the marker position, not gpsLat and gpsLong.
		rmu1Status.UpdateRfWithLocation(latitude, longitude);
	}

	@Override
	public void onBtServiceConnected(BTService btService) {
		super.onBtServiceConnected(btService);
		// Seeds the coordinates from the stored parameters; configureMap may replace them with the
		// GPS fix.
		gpsLat = rmu1Status.paramData.latitude;
		gpsLong = rmu1Status.paramData.longitude;

		configureMap();
	}

	@Override
	public void onClick(View v) {
		if (mBTService == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.lockSwitch:
				// Lock the map GUI, once the map has its marker
				if (newMarker == null) break;
				newMarker.showInfoWindow();
				// Locking with a fix moves the marker to the GPS position. Unlocking, or locking
				// without a fix, moves it back to gpsLat and gpsLong, but only when original
				// parameters exist.
				if (lockGpsSwitch.isChecked() && rmu1Status.hasGpsPosition()) {
					MarkerAnimation.animateMarkerToGB(newMarker, new LatLng(rmu1Status.currentLocation.getLatitude(), rmu1Status.currentLocation.getLongitude()), new LatLngInterpolator.Linear());
				} else if (rmu1Status.originalParamData != null){
					MarkerAnimation.animateMarkerToGB(newMarker, new LatLng(gpsLat, gpsLong), new LatLngInterpolator.Linear());
				}

				// updateUI runs once straight away below and again 251 ms later, refreshing the
				// info windows and fields a second time after the move has started.
				new Handler(Looper.getMainLooper()).postDelayed(this::updateUI, 251);
		}

		updateUI();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void updateUI() {
		setTitle(R.string.title_location);

		if (mBTService == null) {
			return;
		}

		double latitude = gpsLat;
		double longitude = gpsLong;
		// While locked, the fields show the phone's GPS fix instead of gpsLat and gpsLong, and
		// they are disabled.
		if (lockGpsSwitch.isChecked()) {
			latitude = rmu1Status.currentLocation.getLatitude();
			longitude = rmu1Status.currentLocation.getLongitude();
		}

		latEditView.setEnabled(!lockGpsSwitch.isChecked());
		latTextView.setEnabled(!lockGpsSwitch.isChecked());
		longEditView.setEnabled(!lockGpsSwitch.isChecked());
		longTextView.setEnabled(!lockGpsSwitch.isChecked());

		// When the new marker sits approximately on the previous location, the previous marker's
		// info window is shown in place of the new one's.
		if (newMarker != null && oldMarker != null) {
			if (MBP_STRUCTS.approx(newMarker.getPosition().latitude, oldMarker.getPosition().latitude) &&
				MBP_STRUCTS.approx(newMarker.getPosition().longitude, oldMarker.getPosition().longitude)) {
				oldMarker.showInfoWindow();
			} else {
				newMarker.showInfoWindow();
			}
		}

		// Locking is offered only while a GPS position exists.
		lockGpsSwitch.setEnabled(rmu1Status.hasGpsPosition());

		if (rmu1Status.currentLocation != null) {
			accuracyTextView.setText(String.format(Locale.ENGLISH, "%.01fm", rmu1Status.currentLocation.getAccuracy()));
		}

		// Six decimal places is about 0.1 m of latitude.
		latEditView.setText(String.format(Locale.ENGLISH, "%.6f", latitude));
		longEditView.setText(String.format(Locale.ENGLISH, "%.6f", longitude));
	}


	@Override
	public void onMapReady(final GoogleMap map) {
		// A map already held is kept; a new one is taken only when none is stored.
		if (googleMap == null) {
			googleMap = map;
		}
		configureMap();
	}

	void configureMap() {
		if (rmu1Status == null) {
			return;
		}

		if (googleMap == null) {
			return;
		}

		if (getContext() == null) {
			return;
		}

		googleMap.setBuildingsEnabled(false);
		googleMap.setIndoorEnabled(false);
		googleMap.setTrafficEnabled(false);

		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// The my-location layer is turned on only when fine location permission has been granted.
		if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(true);
		}

		// Enable gps locking if we have a last known gps position, and the user hasn't visited this page yet
		// and if the user hasn't disabled location mode
		final boolean lockGpsEnabledState = rmu1Status.hasGpsPosition() && !rmu1Status.visitedLocationPage &&
				rmu1Status.autoSetLocation;
		// The GPS fix is used only on the first setup of this page with auto-set enabled; later
		// calls use the stored parameter position.
		if (lockGpsEnabledState) {
			gpsLat = rmu1Status.currentLocation.getLatitude();
			gpsLong = rmu1Status.currentLocation.getLongitude();
		} else {
			gpsLat = rmu1Status.paramData.latitude;
			gpsLong = rmu1Status.paramData.longitude;
		}


		// Add a new marker to the map
		newMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(gpsLat, gpsLong)).title("New RMU1 Location"));
		// Each configureMap call adds a new marker and reassigns newMarker. Its visibility follows
		// the switch state from before the setChecked below.
		newMarker.setVisible(!lockGpsSwitch.isChecked());
		newMarker.showInfoWindow();

		if (rmu1Status.originalParamData != null) {
			final double oldLatitude = rmu1Status.originalParamData.latitude;
			final double oldLongitude= rmu1Status.originalParamData.longitude;
			// The previous location from the original parameters, drawn in orange to tell it apart
			// from the new marker.
			oldMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(oldLatitude, oldLongitude)).title("Previous RMU1 Location"));
			oldMarker.setVisible(true);

			oldMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
		}

		lockGpsSwitch.setChecked(lockGpsEnabledState);
		// Move the camera instantly to the new location with a zoom of 12.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsLat, gpsLong), 12));
		// The camera target is the chosen point. Moving the map updates gpsLat and gpsLong even
		// while locked, but moves the marker and redraws only when unlocked.
		googleMap.setOnCameraMoveListener(() -> {
			if (googleMap == null) {
				return;
			}
			gpsLat = googleMap.getCameraPosition().target.latitude;
			gpsLong = googleMap.getCameraPosition().target.longitude;
			if (!lockGpsSwitch.isChecked()) {
				newMarker.setPosition(new LatLng(gpsLat, gpsLong));
				updateUI();
			}
		});

		// Don't update the marker and lock the GPS anymore
		rmu1Status.visitedLocationPage = true;

		updateUI();
	}

	@Override
	public String getDialogTitle(View v) {
		// Any other view gets null.
		switch (v.getId()) {
			case R.id.latEditView:
				return "Latitude";
			case R.id.longEditView:
				return "Longitude";
		}
		return null;
	}


	@Override
	public void textChangedAction(View v, String result) {
		double latReal;
		double longReal;

		if (mBTService == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.latEditView:
				// Only pull and push the latitude
				try {
					latReal = Double.parseDouble(result);
					// Bounds are exclusive, so 85 itself is rejected. On a rejected or unparsable
					// entry gpsLat keeps its old value, and updateUI below rewrites the field with
					// it.
					if (latReal < 85.0 && latReal > -85.0) {
						// We only accept numbers within the proper range
						gpsLat = latReal;
					} else {
						break;
					}
				} catch (NumberFormatException e) {
					break;
				}
				break;
			case R.id.longEditView:
				// Only pull and push the longitude
				try {
					longReal = Double.parseDouble(result);
					// Longitude must lie strictly between -180 and 180.
					if (longReal < 180.0 && longReal > -180) {
						// We only accept numbers within the proper range
						gpsLong = longReal;
					} else {
						break;
					}
				} catch (NumberFormatException e) {
					break;
				}
				break;
		}

		// Without a map (not ready yet, or cleared by onPause) only the fields show the value.
		if (googleMap != null)
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsLat, gpsLong), 12));
		// The animation also drives the camera move listener, which copies the camera target into
		// gpsLat and gpsLong as it moves and moves the marker while unlocked.
		updateUI();
	}
}
