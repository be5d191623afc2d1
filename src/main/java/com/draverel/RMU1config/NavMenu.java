package com.draverel.RMU1config;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class NavMenu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener,
        BluetoothConnection.ShowDevicesFragmentDialog.OnDeviceSelectedListener,
        YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback<LocationSettingsResult> {

    private static final String TAG = "NavMenu";

    /**
     * Tag of the fragment now in the content frame, taken from its getTAG(). It is saved in
     * onSaveInstanceState and used after recreation to find the fragment again through the
     * fragment manager.
     */
    protected String activeFragmentTag;
    /**
     * Fragment that receives forwarded broadcasts and updateFragment calls. Every fragment placed
     * here is cast to BluetoothFragmentInterface, so it must implement that interface.
     */
    protected Fragment activeFragment;
    /**
     * Drawer toggle that also queues a pending fragment swap until the drawer stops moving (see
     * runWhenIdle).
     */
    SmoothActionBarDrawerToggle mDrawerToggle;

    //google location services
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Static, so it is shared by every instance of this activity. onCreate and CheckLocation set
     * it to true, and the first SUCCESS settings result without permission clears it after
     * requesting permission directly. Later results only show an explanatory dialog.
     */
    static boolean askOnce = false;
    protected LocationRequest mLocationRequest;
    protected LocationSettingsRequest mLocationSettingsRequest;
    /**
     * Set to true or false only inside the result callbacks of startLocationUpdates and
     * stopLocationUpdates. onResume reads it to decide whether to restart updates.
     */
    protected Boolean mRequestingLocationUpdates;

    public final String getTAG() {
        return TAG;
    }

    /**
     * Assigned in onResume from the BusyScreen singleton. onPause uses it to unregister the
     * receiver, so it must not be reset between those two calls.
     */
    public BusyScreen busyScreen;
    public OkayScreen okayScreen;
    /**
     * Recreated in each onResume around the current fragment manager. Its titles are the keys that
     * onSelected dispatches on.
     */
    public YesNoScreen yesNoScreen;

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        // Both the connection screen and the device-picker dialog must still exist. Otherwise the
        // selection arrived after one of them was removed, and it is ignored.
        BluetoothConnection connectionFragment = (BluetoothConnection) getSupportFragmentManager()
                .findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog devicesDialog = (BluetoothConnection.ShowDevicesFragmentDialog) getSupportFragmentManager()
                .findFragmentByTag("ShowDevices");
        if (connectionFragment == null)
            return;
        if (devicesDialog == null) {
            return;
        }

        BusyScreen.update("Connecting to " + device.getName() +  "...", 10);

        // Picks the first programmer type whose name is a case-sensitive prefix of the device
        // name. If entry 1 were "ABC" and the device were named "ABC-7", programmerType becomes 1.
        // When no name matches, programmerType keeps the value from the last connection.
        for (int i = 0; i < MBP_STRUCTS.PROGRAMMERTYPE_NAMES.length; i++) {
            if (device.getName().regionMatches(false, 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i], 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[i].length())) {
                BTService.programmerType = i;
                break;
            }
        }

        // The receive buffer is reset before connect so the new session starts parsing from an
        // empty buffer.
        mBTService.mMbp.ResetRxBuffer();
        mBTService.connect(device.getAddress());

        // The picker dialog is removed only after the connect request is issued. If it is ever
        // dismissed as a cancel, onDismiss would disconnect instead.
        getSupportFragmentManager().beginTransaction().remove(devicesDialog).commit();
    }

    /**
     * Runs when the device picker is cancelled. It uses the same both-fragments-present guard as
     * onDeviceSelected, drops any connection attempt with manualDisconnect(true), removes the
     * dialog and refreshes the connection screen.
     */
    @Override
    public void onDismiss() {
        BluetoothConnection connectionFragment = (BluetoothConnection) getSupportFragmentManager()
                .findFragmentByTag("BluetoothConnection");
        BluetoothConnection.ShowDevicesFragmentDialog devicesDialog = (BluetoothConnection.ShowDevicesFragmentDialog) getSupportFragmentManager()
                .findFragmentByTag("ShowDevices");
        if (connectionFragment == null)
            return;
        if (devicesDialog == null) {
            return;
        }

        mBTService.manualDisconnect(true);

        getSupportFragmentManager().beginTransaction().remove(devicesDialog).commit();
        connectionFragment.updateUI();
    }

    /**
     * Dispatches yes/no answers by comparing the dialog title with the titles used when each
     * prompt was started. A title string that changes on one side and not the other stops the
     * answer from being recognised, and it is then forwarded to the active fragment.
     */
    @Override
    public void onSelected(boolean yes, String title) {
        if (title.equals(getString(R.string.UpdateRMU1PgmFirmwareTitle)) || title.equals(getString(R.string.UpdateRMU123PgmFirmwareTitle))) {
            if (yes) {
                // programmerType indexes PROGRAMMERTYPE_NAMES, so it must be a valid index here.
                // Only types 0 and 1 start an update below, and any other value leaves the busy
                // screen showing.
                BusyScreen.update("Reading " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware...", 30);

                if (BTService.programmerType == 0) {
                    mBTService.mMbp.Rmu1PgmUpdateFirmware();
                } else if (BTService.programmerType == 1) {
                    mBTService.mMbp.Rmu123pgmUpdateFirmware();
                }
            } else {

                // Declining the programmer update chains to the RMU1 firmware prompt when that
                // prompt is enabled and needed. This is the only place a second prompt follows a
                // first, because MBP_INITIAL_READ shows just one. The return keeps the busy screen
                // from being stopped while that dialog is open.
                if (MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates) {
                    if (mBTService.mMbp.Rmu1NeedsUpdate()) {
                        // Versions are stored as hundredths. An appVersion of 123 prints as v1.23
                        // with %.02f, and 105 prints as v1.05.
                        yesNoScreen.start(getString(R.string.UpdateRMU1FirmwareTitle),
                                String.format(Locale.ENGLISH, "The firmware in the RMU1 is outdated. Would you like to update it from v%.02f to v%.02f?",
                                        MBP_STRUCTS.rmu1Status.appVersion / 100f, mBTService.mMbp.RMU1_FIRMWARE_CURRENT() / 100f));
                        return;
                    }
                }

                BusyScreen.stop();
            }
        } else if (title.equals(getString(R.string.UpdateRMU1FirmwareTitle))) {
            if (yes) {
                BusyScreen.update("Updating RMU1 Firmware...", 30);

                mBTService.mMbp.Rmu1UpdateFirmware();
            } else {
                BusyScreen.stop();
            }
        } else if (title.equals(getString(R.string.UpdateINT1FirmwareTitle))) {
            if (yes) {
                BusyScreen.update("Updating INT1 Firmware...", 30);

                mBTService.mMbp.Int1UpdateFirmware();
            } else {
                BusyScreen.stop();
            }
        } else if (title.equals("No RMU1 Detected")) {
            if (yes) {
                BusyScreen.update("Updating RMU1 Firmware...", 30);

                mBTService.mMbp.Rmu1UpdateFirmware();
            } else {
                BusyScreen.stop();
                mBTService.manualDisconnect(true);
            }
        } else if (title.equals(getString(R.string.UpdateRMU1RadioFirmwareTitle))) {
            if (yes) {
                BusyScreen.update("Reading RMU1 Radio Firmware...", 30);

                mBTService.mMbp.Le910UpdateFirmware(true);
            }
        } else {
            ((YesNoScreen.YesNoScreenDialogFragment.YesNoScreenListener)activeFragment).onSelected(yes, title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate under the same key, falling back to "BluetoothConnection" when
        // absent.
        outState.putString("ActiveFragmentTag", activeFragmentTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate()");
        // startService makes BTService a started service, so it is not destroyed when onPause
        // unbinds it. It is started only if not already running, per isMyServiceRunning.
        if (!isMyServiceRunning(BTService.class)) {
            Log.d(TAG, "Started BTService");
            Intent startIntent = new Intent(NavMenu.this, BTService.class);
            startService(startIntent);
        }

        setContentView(R.layout.activity_menu);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        mDrawerToggle = new SmoothActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        if (drawer!= null) {
            drawer.setDrawerListener(mDrawerToggle);
        }
        // The drawer starts unlocked with the hamburger indicator. shouldDisplayHomeUp in onResume
        // switches to the up arrow if a back stack was restored.
        setDrawerState(true);

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // On a fresh start the connection screen is shown immediately, without the back stack.
        // Deferring it with runWhenIdle would wait for a drawer state change that may never come.
        // After recreation the fragment manager has already restored the fragments, so only the
        // reference and tag are looked up again.
        if (savedInstanceState == null) {
            loadFragment(BluetoothConnection.newInstance(), false, true);
        } else {
            // The restored tag must equal a fragment's getTAG() for findFragmentByTag to return
            // it. Otherwise activeFragment is null.
            activeFragmentTag = savedInstanceState.getString("ActiveFragmentTag", "BluetoothConnection");
            activeFragment = getSupportFragmentManager().findFragmentByTag(activeFragmentTag);
        }

        if (mBTService != null) {
            new Handler(getMainLooper()).post(updateFragment);
        }

        mRequestingLocationUpdates = false;
        askOnce = true;
        buildGoogleApiClient();

        createLocationRequest();
        buildLocationSettingsRequest();

        // These registrations are matched by the unregisterReceiver calls in onStop. onRestart
        // registers them again for each later start, so each start/stop cycle registers exactly
        // once.
        registerReceiver(mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter());
        registerReceiver(mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter());
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-registers the two receivers that onStop removed. onCreate covers the first start, and
        // this covers every later one.
        registerReceiver(mGattUpdateReceiver, BTService.makeGattUpdateIntentFilter());
        registerReceiver(mMbpUpdateReceiver, Mbp.MakeMbpUpdateIntentFilter());
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Sets up the location request: high accuracy, a 20 second update interval and
     * a fastest interval of 1 second.
     */
    protected void createLocationRequest() {
        Log.i(TAG, "createLocationRequest");
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(20000);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(1000);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        Log.i(TAG, "buildLocationSettingsRequest");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsApi#checkLocationSettings(GoogleApiClient,
     * LocationSettingsRequest)} method, with the results provided through a {@code PendingResult}.
     */
    protected void checkLocationSettings() {
        // The result arrives asynchronously in onResult(LocationSettingsResult), because this
        // activity is the callback. That method may go on to ask for permission and start updates.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(
                        mGoogleApiClient,
                        mLocationSettingsRequest
                );
        result.setResultCallback(this);
    }

    protected void startLocationUpdates() {
        // The final argument to {@code requestLocationUpdates()} is a LocationListener
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this
        ).setResultCallback(new ResultCallback<Status>() {
        public void onResult(Status status) {
            // Set to true on any result status, not only success. onResume then treats updates as
            // requested.
            mRequestingLocationUpdates = true;
                    }
                });
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        // Called from onPause while the client is connected. The flag goes back to false only when
        // the removal result arrives.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this
        ).setResultCallback(new ResultCallback<Status>() {
            public void onResult(Status status) {
                mRequestingLocationUpdates = false;
            }
        });
    }

    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult r) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + r.getErrorCode());
    }

    /**
     * Shows the system location-enable dialog when GPS is off, with request code 199 carried back
     * to the activity's result. It then runs a settings check with setAlwaysShow and setNeedBle
     * whose result reaches onResult. It always returns true.
     */
    boolean CheckLocation() {
        Log.e(TAG, "CheckLocation");
        askOnce = true;

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Status status;
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // mLocationRequest is normally built in onCreate by createLocationRequest. This
            // fallback creates a high-accuracy request only if it is still null.
            if (mLocationRequest == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
        } else {
            try {
                // A Status built by hand with RESOLUTION_REQUIRED carries no resolution intent, so
                // startResolutionForResult may throw. The exception is only logged.
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED);
                status.startResolutionForResult(NavMenu.this, 199);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }

        }
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(mLocationRequest)
                .setAlwaysShow(true)
                .setNeedBle(true)
                .build();
        PendingResult<LocationSettingsResult> pendingResult = LocationServices
                .SettingsApi
                .checkLocationSettings(mGoogleApiClient, settingsRequest);
        pendingResult.setResultCallback(this);
        return true;
    }

    /**
     * Handles settings-check results from both checkLocationSettings and CheckLocation.
     * RESOLUTION_REQUIRED opens the system dialog, SETTINGS_CHANGE_UNAVAILABLE is only logged, and
     * SUCCESS leads to a permission request or to startLocationUpdates.
     */
    @Override
    public void onResult(LocationSettingsResult result) {
        final Status status = result.getStatus();
        Log.w(TAG, "LocationSettingsResult Status = " + status.toString());

        final int locationSettingStatusCode = status.getStatusCode();

        switch (locationSettingStatusCode) {
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    status.startResolutionForResult(NavMenu.this, 199);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                break;
            case LocationSettingsStatusCodes.SUCCESS:
                // Permission handling has three paths. When Android says a rationale should be
                // shown, a dialog explains it and can re-request. Otherwise the first time since
                // onCreate or CheckLocation it requests directly, and afterwards it only shows the
                // extended message, with no further request. Request code 1 is used for location,
                // and createManualFile uses 0 for storage.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getResources().getString(R.string.locationPermissionTitle))
                                .setMessage(getResources().getString(R.string.locationPermissionMsg))
                                .setPositiveButton("Allow Location Permission", (dialogInterface, i) -> ActivityCompat.requestPermissions(NavMenu.this,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1))
                                .setNegativeButton("Cancel", (dialogInterface, i) -> {})
                                .show();
                    } else {
                        if (askOnce) {
                            askOnce = false;
                            ActivityCompat.requestPermissions(NavMenu.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle(getResources().getString(R.string.locationPermissionTitle))
                                    .setMessage(getResources().getString(R.string.locationPermissionExtMsg))
                                    .setPositiveButton("Okay", (dialogInterface, i) -> {})
                                    .show();
                        }
                    }
                } else {
                    startLocationUpdates();
                }
                break;
            default:
                Log.w(TAG, "Unhandled locationSettingStatusCode " + status.toString());
        }
    }

    @Override
    public void onLocationChanged(Location RMU1Location) {
        Log.i(TAG, "New location = " + RMU1Location.toString());

        if (MBP_STRUCTS.rmu1Status == null) {
            return;
        }

        // Each fix replaces currentLocation in the shared status object that other code reads.
        MBP_STRUCTS.rmu1Status.currentLocation = RMU1Location;

        // Accuracy is a radius in metres, so smaller is better and bestAccuracy keeps the minimum
        // seen. With bestAccuracy 15, a fix of 8 lowers it to 8, and a later fix of 20 leaves it
        // at 8.
        if (MBP_STRUCTS.rmu1Status.currentLocation.getAccuracy() < MBP_STRUCTS.rmu1Status.bestAccuracy) {
            MBP_STRUCTS.rmu1Status.bestAccuracy = MBP_STRUCTS.rmu1Status.currentLocation.getAccuracy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connection is asynchronous and finishes in onConnected, which does nothing. Code that
        // needs the client checks isConnected() first.
        mGoogleApiClient.connect();

    }

    @Override
    public void onResume() {
        super.onResume();
        shouldDisplayHomeUp();

        // Bound on every resume and unbound in onPause with the same ServiceConnection object.
        // onServiceConnected delivers the service instance.
        bindService(new Intent(this, BTService.class), getConnection(), BIND_AUTO_CREATE);

        // BusyScreen is a singleton whose fragment manager must be refreshed for each resumed
        // activity before dialogs are shown through it.
        busyScreen = BusyScreen.getInstance();
        busyScreen.configure(getSupportFragmentManager(), getApplicationContext());

        okayScreen = new OkayScreen(getSupportFragmentManager());
        yesNoScreen = new YesNoScreen(getSupportFragmentManager());

        registerReceiver(busyScreen.UpdateReceiver, BusyScreen.makeBusyScreenUpdateIntentFilter());

        // createManualFile may show okayScreen, so this must run after okayScreen is created
        // above. The flag is per instance, so a recreated activity tries again. A copy skipped for
        // lack of permission is retried when the manual menu item is chosen.
        if (!createManualOnce) {
            createManualFile("RMU1-MAN-001-121.pdf");
            createManualFile("SUB1-MAN-001-100.pdf");
            createManualOnce = true;
        }

        // The location client connects asynchronously, so on the first resume it is usually not
        // connected yet. In that case updates start through checkLocationSettings and onResult
        // instead.
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }

        checkLocationSettings();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unbinding needs the exact ServiceConnection used in onResume, which getConnection always
        // returns.
        unbindService(getConnection());

        unregisterReceiver(busyScreen.UpdateReceiver);
        // The receiver is removed before pause, so busy-screen broadcasts sent while the activity
        // is in the background are not received.
        busyScreen.pause();

        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Matches the registrations in onCreate and onRestart. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, so the pairing must be kept.
        unregisterReceiver(mGattUpdateReceiver);
        unregisterReceiver(mMbpUpdateReceiver);

        mGoogleApiClient.disconnect();
    }

    public BTService mBTService;

    private void setBtService(BTService btService) {
        mBTService = btService;
    }

    /**
     * Created once, when the activity object is constructed, so bindService and unbindService
     * always receive the same instance.
     */
    private final ServiceConnection mServiceConnection = getServiceConnection();

    public final ServiceConnection getConnection() {
        return mServiceConnection;
    }

    /**
     * Gives the active fragment the current service and redraws it. It is posted to the main
     * looper and returns early if the fragment is no longer attached. The active fragment must be
     * non-null and implement BluetoothFragmentInterface.
     */
    Runnable updateFragment = new Runnable() {
            @Override
        public void run() {
            if (!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
                return;
            }
            if (mBTService != null) {
                ((BluetoothFragmentInterface) activeFragment).onBtServiceConnected(mBTService);
            }
            ((BluetoothFragmentInterface) activeFragment).updateUI();
            }
        };

    private ServiceConnection getServiceConnection() {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service. Cast the IBinder and get the BTService instance


                if (mBTService == null || MBP_STRUCTS.rmu1Status == null) {
                    // Setup runs only when no service is held yet or the shared status is still
                    // null. This keeps a re-bind on each onResume from reloading the firmware
                    // header and preferences every time.
                    BTService.LocalBinder binder = (BTService.LocalBinder) service;
                    mBTService = binder.getService();
                    setBtService(mBTService);

                    // Firmware images are described by a header read from the app assets. This
                    // must be done before any NeedsUpdate check or version comparison in the
                    // prompts.
                    mBTService.mMbp.loadFwHeader(getAssets());

                    // Loads saved preferences into MBP_STRUCTS.rmu1Status, so that object must
                    // already exist when this runs.
                    load();

                    if (activeFragment != null) {
                        new Handler(getMainLooper()).post(updateFragment);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clearing the field makes the next onServiceConnected run the full setup again.
                mBTService = null;
            }
        };
    }

    /**
     * Set once both manuals have been attempted in onResume, even if the copy stopped early.
     */
    boolean createManualOnce = false;

    /**
     * Receives BTService connection events. Each intent goes to the active fragment first, and
     * then the activity handles the disconnect, scan-complete, rebooting and unable-to-connect
     * actions.
     */
    BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (activeFragment == null) {
                Log.e(TAG, "NULLL!");
                return;
            }

            ((BluetoothFragmentInterface) activeFragment).mGattUpdateReceiver(context, intent);
            ((BluetoothFragmentInterface) activeFragment).updateUI();

            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.draverel.btservice.ACTION_GATT_DISCONNECTED":
                    // A device rebooting during a firmware update or a scan drops the link on
                    // purpose. Those disconnects leave the status data intact and show no error.
                    if (Mbp.updatingFw) {
                        Log.i(TAG, "Updating firmware, ignoring disconnect message");
                       return;
                    }
                    if (mBTService.isScanning()) {
                        Log.i(TAG, "Scanning, ignoring disconnect message");
                        return;
                    }
                    MBP_STRUCTS.rmu1Status.clearData();
                    BusyScreen.stop();

                    // A sender can pass a non-zero "suppressBroadcast" extra to skip the error
                    // dialog. A missing extra reads as 0, so the dialog is shown.
                    if (intent.getIntExtra("suppressBroadcast", 0) == 0) {
                        okayScreen.start("ERROR", "RMU1 Disconnected");
                    }

                    break;

                case "com.draverel.btservice.ACTION_SCAN_COMPLETE":
                    BusyScreen.stop();
                    mBTService.stopScanning();

                    //if BTService is still trying to connect to device
                    if (mBTService.getStatus() == BTService.STATE_REBOOTING && !mBTService.isConnecting()) {
                        mBTService.setStatus(BTService.STATE_DISCONNECTED);
                        mBTService.manualDisconnect();
                    }
                    break;

                case "com.draverel.btservice.ACTION_GATT_REBOOTING":
                    BusyScreen.start("Rebooting... ");

                    // 400 ms after the reboot notice, a normal reboot waits another 5000 ms and
                    // then calls startScanning(20). A firmware-update reboot clears updatingFw and
                    // shows firmware loading instead. Because the flag is cleared, the next
                    // disconnect is handled normally.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {

                        Log.d(TAG, "Rebooting, updatingFw = " + Mbp.updatingFw);

                        if (!Mbp.updatingFw) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> mBTService.startScanning(20), 5000);
                        } else {
                            Mbp.updatingFw = false;

                            mBTService.mMbp.PgmShowFirmwareLoading();
                        }
                    }, 400);
                    break;

                case "com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT":
                    BusyScreen.stop();
                    okayScreen.start(getString(R.string.pairingErrorTitle), getString(R.string.pairingErrorMsg));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives Mbp protocol events. Intents carrying a non-success "error" extra are dropped here
     * entirely and never reach the fragment. A missing extra reads as 0.
     */
    BroadcastReceiver mMbpUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (intent.getIntExtra("error", 0) != Mbp.MbpError.Success.rawValue) {
                Log.d(TAG, "Received MbpError " + intent.getIntExtra("error", 0));
                return;
            }

            if (action == null) return;

            switch (action) {
                case "com.draverel.mbp.ACTION_MBP_SAVE":
                    save();
                    break;

                case "com.draverel.mbp.ACTION_MBP_NO_RMU1":
                    // programmerType indexes PROGRAMMERTYPE_NAMES and was set when the device was
                    // selected.
                    okayScreen.start("RMU1 Powered off", "Unable to contact the RMU1. Is it powered on with the "
                            + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " attached?");
                    mBTService.manualDisconnect(true);
                    BusyScreen.stop();
                    break;

                case "com.draverel.mbp.ACTION_MBP_IN_BOOT_MODE":
                    // The title must match the literal checked in onSelected. The version is
                    // concatenated as a float, so 123 shows as 1.23 but 120 shows as 1.2.
                    yesNoScreen.start("No RMU1 Detected", "This could be due to the RMU1 not being plugged in or the firmware failed in programming. Would you like to update the RMU1 firmware to v" + (float) mBTService.mMbp.RMU1_FIRMWARE_CURRENT() / 100f + "?");
                    break;

                case "com.draverel.mbp.ACTION_MBP_ERROR":
                    // After a user or app disconnect, trailing errors are ignored. Otherwise the
                    // busy screen stops, the sender's title is shown (or the default error title),
                    // and the link is dropped.
                    if (mBTService.isManualDisconnect()) {
                        Log.d(TAG, "Manually disconnected, not displaying okay screen.");
                        break;
                    }
                    BusyScreen.stop();
                    okayScreen.start(
                            intent.hasExtra("com.draverel.EXTRA_TITLE") ? intent.getStringExtra("com.draverel.EXTRA_TITLE") : getString(R.string.ERROR_MSG),
                            intent.getStringExtra("com.draverel.EXTRA_MESSAGE"));
                    mBTService.manualDisconnect(true);
                    break;

                case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                    String mbpNewActions = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");

                    if (mbpNewActions == null) {
                        break;
                    }

                    switch (mbpNewActions) {
                        // After the first read, at most one update prompt is shown, chosen in this
                        // order: RMU1PGM, RMU123PGM, RMU1, INT1, radio. Each prompt's title tells
                        // onSelected which update to start. When none is needed, the busy screen
                        // is stopped.
                        case "com.draverel.mbp.MBP_INITIAL_READ":
                            if (MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates && mBTService.mMbp.Rmu1PgmNeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen.start(getString(R.string.UpdateRMU1PgmFirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the RMU1PGM is outdated. Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.rmu1Status.pgmAppVersion / 100f, mBTService.mMbp.RMU1PGM_FIRMWARE_CURRENT() / 100f));
                            } else if (MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates && mBTService.mMbp.Rmu123pgmNeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen.start(getString(R.string.UpdateRMU123PgmFirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the RMU123PGM is outdated. Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.rmu1Status.pgmAppVersion / 100f, mBTService.mMbp.RMU123PGM_FIRMWARE_CURRENT() / 100f));
                            } else if (MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates && mBTService.mMbp.Rmu1NeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen.start(getString(R.string.UpdateRMU1FirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the RMU1 is outdated. Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.rmu1Status.appVersion / 100f, mBTService.mMbp.RMU1_FIRMWARE_CURRENT() / 100f));
                            } else if (MBP_STRUCTS.rmu1Status.promptInt1FwUpdates && mBTService.mMbp.Int1NeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen.start(getString(R.string.UpdateINT1FirmwareTitle),
                                        String.format(Locale.ENGLISH, "The firmware in the INT1 is outdated. Would you like to update it from v%.02f to v%.02f?",
                                                MBP_STRUCTS.rmu1Status.subRmuAppVersion[0] / 100f, mBTService.mMbp.INT1_FIRMWARE_CURRENT() / 100f));
                            } else if (mBTService.mMbp.Le910NeedsUpdate()) {
                                BusyScreen.stop();
                                yesNoScreen.start(getString(R.string.UpdateRMU1RadioFirmwareTitle),
                                        String.format(Locale.ENGLISH, "The radio firmware in the RMU1 Radio is outdated. Would you like to update it to v%.02f?",
                                                mBTService.mMbp.LE910_FIRMWARE_CURRENT() / 100f));
                            } else {
                                BusyScreen.stop();
                            }
                            break;

                        case "com.draverel.mbp.MBP_NEW_READINGS":
                            break;

                        default:
                            Log.i(TAG, "Unable to handle " + mbpNewActions);
                            break;
                    }
                    break;

                case "com.draverel.mbp.ACTION_MBP_FW_WRITE":
                    BusyScreen.stop();
                    break;
            }
            // Every successful Mbp intent, handled above or not, is forwarded to the fragment. The
            // fragment receives it even when detached, but its UI is redrawn only while it is
            // added.
            if (activeFragment == null) {
                Log.e(TAG, "activeFragment == null");
                return;
            }
            ((BluetoothFragmentInterface) activeFragment).mMbpUpdateReceiver(context, intent);

            if (!activeFragment.isAdded()) {
                Log.w(TAG, "Fragment detached");
                return;
            }

            ((BluetoothFragmentInterface) activeFragment).updateUI();
        }
    };

    /**
     * Searches the running services for a class name equal to the given class's name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlocked shows the drawer and hamburger. Locked closed hides the drawer and lets the toolbar
     * button call onSupportNavigateUp. syncState redraws the indicator after each change.
     */
    public void setDrawerState(boolean isEnabled) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer == null) {
            return;
        }
        if (isEnabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();

        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.setToolbarNavigationClickListener(view -> onSupportNavigateUp());
            mDrawerToggle.syncState();
        }
    }

    /**
     * Called on every back-stack change and on resume, so the toolbar follows the stack depth.
     * With entries it shows the up arrow and a locked drawer, and with none the drawer comes back.
     */
    public void shouldDisplayHomeUp(){
        //Enable Up button only  if there are entries in the back stack
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (hasBackStack()){
                setDrawerState(false);
                actionBar.setDisplayOptions(
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP |
                                ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
            }else {
                actionBar.setDisplayOptions(
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
                setDrawerState(true);
            }
        } else {
            Log.e(TAG, "actionBar = null");
        }
    }

    private boolean hasBackStack(){
        return getSupportFragmentManager().getBackStackEntryCount()>0;
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    /**
     * Handles back in this order: close an open drawer, pop a back-stack entry, return to the
     * connection screen from any other top-level screen, and only on the connection screen fall
     * through to the default, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (hasBackStack()) {
            popBackStack();
            shouldDisplayHomeUp();
        } else if (activeFragment != getSupportFragmentManager().findFragmentByTag(BluetoothConnection.newInstance().getTAG())) {
            loadFragment(BluetoothConnection.newInstance(), false, true);
            navigationView.setCheckedItem(R.id.menu_bluetooth_connection);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (hasBackStack()) {
            popBackStack();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return false;
        }
    }

    /**
     * The swap is deferred until the drawer is idle, so closing the drawer afterwards is what
     * triggers it. The new fragment is committed after the close animation rather than during it.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        int id = item.getItemId();
        item.setChecked(true);
        loadFragmentWithId(id);

        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    private void popBackStack() {
        // The immediate pop means the content frame already holds the previous fragment when
        // findFragmentById runs. Its tag and service state are refreshed at once.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            //Will return true if a state is popped otherwise false is returned.
            activeFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (activeFragment instanceof BluetoothFragmentInterface) {
                activeFragmentTag = ((BluetoothFragmentInterface) activeFragment).getTAG();
                updateFragment.run();
            }
        }
    }

    /**
     * Adds a one-slot queue to the drawer toggle. A runnable given to runWhenIdle runs once, the
     * next time the drawer reaches STATE_IDLE, and is then cleared.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable mRunnable;

        SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                    int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Redraws the options menu when the drawer fully opens or closes.
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            if (mRunnable != null && newState == DrawerLayout.STATE_IDLE) {
                mRunnable.run();
                mRunnable = null;
            }
        }

        /**
         * Sets a Runnable to run once the drawer becomes idle.
         *
         * @param r the Runnable to run
         */
        void runWhenIdle(Runnable r) {
            // Only one runnable is held. A second call before the drawer goes idle replaces the
            // first, so only the latest fragment swap happens.
            mRunnable = r;
        }
    }

    private void loadFragmentWithId(final int id) {
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Maps each drawer menu id to its screen. An unknown id falls back to the connection
        // screen.
        if (id == R.id.menu_configuration) {
            loadFragment(ConfigurationTableView.newInstance());
        } else if (id == R.id.menu_readings) {
            loadFragment(Readings.newInstance());
        } else if (id == R.id.menu_interruption) {
            loadFragment(Interruption.newInstance());
        } else if (id == R.id.menu_detailed_status) {
            loadFragment(DetailedStatus.newInstance());
        } else if (id == R.id.menu_RMU1_commands) {
            loadFragment(RMU1Commands.newInstance());
        } else if (id == R.id.menu_faults) {
            loadFragment(Faults.newInstance());
        } else if (id == R.id.menu_manual) {
            // The PDF is copied out of assets first, so the viewer can open it if the copy
            // succeeds.
            createManualFile("RMU1-MAN-001-121.pdf");
            loadFragment(ManualViewer.newInstance("RMU1-MAN-001-121.pdf", getString(R.string.title_manual)));
        }
        else if (id == R.id.menu_sub_manual) {
            createManualFile("SUB1-MAN-001-100.pdf");
            loadFragment(ManualViewer.newInstance("SUB1-MAN-001-100.pdf", getString(R.string.title_submanual)));
        } else if (id == R.id.menu_application_settings) {
            loadFragment(ApplicationSettings.newInstance());
        } else {
            loadFragment(BluetoothConnection.newInstance());
        }
    }



    /**
     * Replaces the screen without the back stack, deferred until the drawer is idle.
     */
    public void loadFragment(Fragment fragment){
        loadFragment(fragment, new Bundle(), false, false);
    }

    public void loadFragment(Fragment fragment, boolean addToBack, final boolean immediate){
        loadFragment(fragment, new Bundle(), addToBack, immediate);
    }

    /**
     * Any arguments already on the fragment are replaced with args, which the public overloads
     * pass as an empty Bundle. The fragment must implement BluetoothFragmentInterface, and its
     * getTAG() becomes the transaction tag used by findFragmentByTag elsewhere.
     */
    private void loadFragment(final Fragment fragment, final Bundle args, final boolean addToBack, final boolean immediate){

        fragment.setArguments(args);
        Runnable pendingRunnable = () -> {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            BluetoothFragmentInterface bluetoothFragment = (BluetoothFragmentInterface) fragment;
            fragmentTransaction.replace(R.id.content_frame, fragment, bluetoothFragment.getTAG());
            // Back-stack entries get an open transition and enable the up arrow through
            // onBackStackChanged. Plain replacements fade in and out.
            if (addToBack){
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.addToBackStack(null);
            } else {
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            // commit() is asynchronous, so the fragment may not be added yet. updateFragment is
            // therefore posted rather than run directly, and it skips a fragment that is still not
            // added.
            fragmentTransaction.commit();
            activeFragment = fragment;
            activeFragmentTag = bluetoothFragment.getTAG();

            if (mBTService != null) {
                new Handler(getMainLooper()).post(updateFragment);
            }
        };

        // Run now, or defer until the drawer is idle
        if (immediate) {
            pendingRunnable.run();
        } else {
            mDrawerToggle.runWhenIdle(pendingRunnable);
        }
    }

    /**
     * Reads the user settings from this activity's private preferences into the shared status. The
     * four update prompts default to true, and sub-RMU display, auto location and super-user mode
     * default to false.
     */
    public void load() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        MBP_STRUCTS.rmu1Status.showSubRmus = settings.getBoolean("com.draverel.SHOW_SUBRMUS", false);
        MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates = settings.getBoolean("com.draverel.PROMPT_RMU1_FW_UPDATE", true);
        MBP_STRUCTS.rmu1Status.promptInt1FwUpdates = settings.getBoolean("com.draverel.PROMPT_INT1_FW_UPDATE", true);
        MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates = settings.getBoolean("com.draverel.PROMPT_RMU1PGM_FW_UPDATE", true);
        MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates = settings.getBoolean("com.draverel.PROMPT_RMU123PGM_FW_UPDATE", true);
        MBP_STRUCTS.rmu1Status.autoSetLocation = settings.getBoolean("com.draverel.AUTO_SET_RMU1_LOCATION", false);
        MBP_STRUCTS.rmu1Status.superUserMode = settings.getBoolean("com.draverel.SUPER_USER_MODE", false);
    }


    /**
     * Writes the same keys that load() reads. apply() stores them in memory at once and writes to
     * disk in the background. It runs when an ACTION_MBP_SAVE broadcast arrives.
     */
    public void save() {
        SharedPreferences.Editor settingsEditor = getPreferences(MODE_PRIVATE).edit();
        settingsEditor.putBoolean("com.draverel.SHOW_SUBRMUS", MBP_STRUCTS.rmu1Status.showSubRmus);
        settingsEditor.putBoolean("com.draverel.PROMPT_RMU1_FW_UPDATE", MBP_STRUCTS.rmu1Status.promptRmu1FwUpdates);
        settingsEditor.putBoolean("com.draverel.PROMPT_INT1_FW_UPDATE", MBP_STRUCTS.rmu1Status.promptInt1FwUpdates);
        settingsEditor.putBoolean("com.draverel.PROMPT_RMU1PGM_FW_UPDATE", MBP_STRUCTS.rmu1Status.promptRmu1PgmFwUpdates);
        settingsEditor.putBoolean("com.draverel.PROMPT_RMU123PGM_FW_UPDATE", MBP_STRUCTS.rmu1Status.promptRmu123PgmFwUpdates);
        settingsEditor.putBoolean("com.draverel.AUTO_SET_RMU1_LOCATION", MBP_STRUCTS.rmu1Status.autoSetLocation);
        settingsEditor.putBoolean("com.draverel.SUPER_USER_MODE", MBP_STRUCTS.rmu1Status.superUserMode);
        settingsEditor.apply();
    }

    /**
     * Copies an asset PDF to a folder on external storage unless the file already exists. Without
     * write permission it shows a rationale or requests the permission and returns, so the copy
     * happens on a later call after the permission is granted.
     */
    private void createManualFile(String name) {
        String rootDirectory = Environment.getExternalStorageDirectory().toString();
        File draverelDir = new File(rootDirectory, "/Draverel Data/");
        File file = new File(draverelDir, name);
        if (file.exists()) {
            return;
        }
        try {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    okayScreen.start("Need STORAGE permission", "To save the manual, please allow the app STORAGE permissions to your device.");
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            0);
                }
                return;
            }
            //user gave permission
            InputStream in;
            in = getAssets().open(name);

            // mkdir() returns false when the folder already exists, so isDirectory() tells an
            // existing folder apart from a failure. The check on another folder only adds a log
            // line.
            if (!draverelDir.mkdir() && !draverelDir.isDirectory()) {
                Log.e(TAG, "Directory not made, failing!");
                if (new File(rootDirectory, "Alarms").isDirectory()) {
                    Log.e(TAG, "Alarms exists!");
                }
                return;
            }
            if (!file.exists()) {
                try {
                    // createNewFile returns false if the file appeared after the exists() check
                    // above. The copy is then skipped.
                    if (!file.createNewFile()) {
                        Log.e(TAG, "Unable to create the file");
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                OutputStream out;
                out = new FileOutputStream(file);
                byte[] buff = new byte[1024];
                int read;
                try {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream. A read
                    // error is logged and the partly written file is kept.
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out.close();
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
