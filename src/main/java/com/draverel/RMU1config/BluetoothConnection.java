/*
 * Runs the connection screen: one button starts a BLE scan, cancels a scan or a reboot, or
 * disconnects, depending on the service state, and labels show the base and programmer firmware
 * and serial numbers. Broadcasts from the Bluetooth service and the protocol layer arrive in
 * mGattUpdateReceiver and mMbpUpdateReceiver. Each receiver reacts to scan completion, disconnects
 * or reads, then calls updateUI to redraw from the service state and rmu1Status. A finished scan
 * with results opens the nested ShowDevicesFragmentDialog, which passes the chosen device to the
 * host activity through OnDeviceSelectedListener. The busy screen is closed when a GATT disconnect
 * arrives, or when a recurring read follows the initial read.
 */
package com.draverel.RMU1config;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.Locale;

/**
 * This is the Bluetooth connect fragment.  It shows a button to connect/disconnect from MoTXanter devices
 * It also shows the firmware and serial numbers once we are done with initial read
 */

public class BluetoothConnection extends ViewContainerKeyboard
{
    private static final String TAG = BluetoothConnection.class.getSimpleName();
    /**
     * Bundle key under which the device dialog saves its device array, so the list survives the
     * dialog being recreated.
     */
    private static final String SAVED_DEVICES = "com.draverel.SAVED_DEVICES";

    private AppCompatTextView connectionText;
    private AppCompatButton versionTitle;
    private AppCompatButton connectBtn;
    private AppCompatTextView rmuFirmwareValue;
    private AppCompatTextView rmuSerialValue;
    private AppCompatTextView pgmFirmwareValue;
    private AppCompatTextView pgmSerialValue;
    private AppCompatTextView pgmFirmwareName;
    private AppCompatTextView pgmSerialName;
    /**
     * Set by the initial-read broadcast; until it is true, recurring-task broadcasts leave the
     * busy screen open.
     */
    boolean initialReadComplete = false;


    // UI Interface

    /**
     * Construct an instance of the Fragment
     */
    public BluetoothConnection() { Log.d(TAG, "New " + TAG); }

    @Override
    public final String getTAG()
    {
        return TAG;
    }

    /**
     * Create a new instance of the fragment
     */
    public static BluetoothConnection newInstance() { return new BluetoothConnection(); }


    /**
     * Only scan completion and GATT disconnection do anything here beyond the closing updateUI
     * call; other actions just redraw.
     */
    @Override
    public void mGattUpdateReceiver(final Context context, Intent intent)
    {
        final String action = intent.getAction();
        Log.i(TAG, action);

        if (action != null)
        {
            switch (action)
            {
                case "com.draverel.btservice.ACTION_SCAN_COMPLETE":
                    // A scan that ends while the unit reboots is ignored, and results are acted on
                    // only while the service is still in STATE_CONNECTING, for example not after
                    // the user cancelled.
                    if (mBTService.getStatus() != BTService.STATE_REBOOTING)
                    {
                        if (mBTService.getStatus() == BTService.STATE_CONNECTING)
                        {
                            if (mBTService.foundDevices.isEmpty())
                            {
                                // With nothing found, the user gets a message and the attempt ends
                                // through manualDisconnect(true), the same call the cancel button
                                // uses.
                                Log.d(TAG, "No devices found");
                                okayScreen.start(getString(R.string.noDevicesFoundTitle), getString(R.string.noDevicesFoundMsg));
                                mBTService.manualDisconnect(true);
                            }
                            else
                            {
                                // The found devices are copied out of the service's map into an
                                // array; the dialog is not cancelable, so it closes through a
                                // choice or its Cancel button.
                                ShowDevicesFragmentDialog dialog = ShowDevicesFragmentDialog.newInstance(mBTService.foundDevices.values().toArray(new BluetoothDevice[0]));
                                dialog.setCancelable(false);
                                // The fragment manager is null while this fragment is detached;
                                // the dialog is then skipped and this scan's results are never
                                // shown.
                                if (getFragmentManager() != null)
                                {
                                    dialog.show(getFragmentManager(), "ShowDevices");
                                }
                            }
                        }
                    }
                    break;
                case "com.draverel.btservice.ACTION_GATT_DISCONNECTED":
                    // Closes the busy screen, such as the one the disconnect button opens; stop()
                    // first resets its alarm to now, so it closes even if its 60 second window has
                    // not run out.
                    BusyScreen.stop();
                    break;
            }
        }
        updateUI();
    }

    @Override
    public void mMbpUpdateReceiver(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if (action != null)
        {
            switch (action)
            {
                case "com.draverel.mbp.ACTION_MBP_NEW_VALUES":
                    String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
                    if (message != null)
                    {
                        switch (message)
                        {
                            case "com.draverel.mbp.MBP_INITIAL_READ":
                                // Only records that the initial read finished; the busy screen
                                // stays open until the next recurring task.
                                initialReadComplete = true;
                                break;
                            case "com.draverel.mbp.MBP_RECURRING_TASK":
                                // The busy screen is dismissed only by a recurring-task broadcast
                                // that comes after an initial read, so it stays up until a full
                                // read of the values has completed.
                                if (initialReadComplete)
                                {
                                    BusyScreen.stop();
                                }
                                break;
                        }
                   }
                   break;
            }
        }
        updateUI();
    }

    /**
     * Required to get permissions on Android Marshmallow and above
     * @param requestCode Code given when call initiated permissions check.
     * @param permissions Permissions we checked for.
     * @param grantResults Result of permissions check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request code 1 is the location permission check.
        // This isn't an actual request to get the location.
        if (requestCode == 1)
        {
            // An interrupted permission request delivers an empty grantResults array, which is
            // handled the same as a denial.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) //Permission granted.
            {
                Log.d(TAG, "Got Location permissions granted");
            }
            else if (getActivity() != null)
            {
                // Only display the permission message when a rationale should be shown
                boolean showRequestPermission;
                // Android returns false here once the user has chosen not to be asked again, so in
                // that case no explanation is shown.
                showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                if (showRequestPermission)
                {
                    okayScreen.start(getString(R.string.locationPermissionTitle), getString(R.string.locationPermissionMsg));
                }
            }
        }
    }

    /**
     * Create all of the UI elements
     * @param inflater The LayoutInflater
     * @param container The ViewGroup the layout inflater will attach to
     * @param savedInstanceState The previously saved state, usually from rotation change
     * @return The root of the UI tree to be rendered to the user
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.bt_connection_view, container, false);

        connectionText = mRootView.findViewById(R.id.connectText);
        versionTitle = mRootView.findViewById(R.id.versionTitle);
        connectBtn = mRootView.findViewById(R.id.connectBtn);
        rmuFirmwareValue = mRootView.findViewById(R.id.baseFirmwareValue);
        rmuSerialValue = mRootView.findViewById(R.id.baseSerialValue);
        pgmFirmwareValue = mRootView.findViewById(R.id.pgmFirmwareValue);
        pgmSerialValue = mRootView.findViewById(R.id.pgmSerialValue);
        pgmFirmwareName = mRootView.findViewById(R.id.pgmFirmware);
        pgmSerialName = mRootView.findViewById(R.id.pgmSerial);

        addClickListeners(mRootView, R.id.bt_connection_view);
        // Starts with the version name, for example "v1.1.2"; onClick compares against this exact
        // string to decide which text to show next.
        versionTitle.setText(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME));

        // "Secret" Easter egg: pressing the version title toggles it to show the build code.
        // It is a button without a background so it looks like plain text.
        versionTitle.setBackgroundDrawable(null);

        return mRootView;
    }

    /**
     * Handler for all click events
     * @param view The view the user touched
     */
    @Override
    public void onClick(View view)
    {
        // Each press ends in updateUI, except the connect paths that return early after handing
        // off to the enable-Bluetooth request, the no-BLE message or the location check.
        switch (view.getId())
        {
            case R.id.connectBtn:
                Log.d(TAG, "connectBtn clicked");
                if (mBTService != null)
                {
                    Log.d(TAG, "mBTService = " + mBTService.toString());
                }
                else
                {
                    Log.d(TAG, "mBTService = null");
                    break;
                }
                // Checks run in this order: Bluetooth enabled, BLE supported, location permission
                // granted. Each failure returns before the state switch, so no scan starts until
                // all three pass.
                if ((mBTService.mBluetoothAdapter == null) || (!mBTService.mBluetoothAdapter.isEnabled()))
                {
                    Intent turnOnBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The outcome of this request arrives in onActivityResult under
                    // REQUEST_ENABLE_BT.
                    startActivityForResult(turnOnBtIntent, BTService.REQUEST_ENABLE_BT);
                    return;
                }
                else if (getContext() != null && !getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                {
                    okayScreen.start(getString(R.string.noBleTitle), getString(R.string.noBleMsg));
                    return;
                }
                else if (getActivity() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
                {
                    ((NavMenu) getActivity()).CheckLocation();
                    return;
                }
                // The press acts on the current state: disconnected starts a scan, connecting or
                // rebooting cancels, and connected disconnects.
                switch (mBTService.getStatus())
                {
                    case BTService.STATE_DISCONNECTED:
                        Mbp.updatingFw = false; // Clear any previous firmware update state before scanning
                        mBTService.startScanning(4);
                        break;

                    case BTService.STATE_CONNECTING:
                    case BTService.STATE_REBOOTING:
                        // A rebooting unit is first marked disconnected. Both states then stop
                        // scanning and disconnect in the same way as an empty scan result.
                        if (mBTService.getStatus() == BTService.STATE_REBOOTING)
                        {
                            mBTService.setStatus(BTService.STATE_DISCONNECTED);
                        }
                        mBTService.stopScanning();
                        mBTService.manualDisconnect(true);
                        break;

                    case BTService.STATE_CONNECTED:
                        mBTService.manualDisconnect();
                        // Requests a spinner busy screen that lasts up to 60 seconds; the GATT
                        // disconnect broadcast closes it sooner through mGattUpdateReceiver.
                        BusyScreen.update("Disconnecting... this can take up to a minute.", 60);
                        break;

                    default:
                        Log.e(TAG, "Unknown BTService state for connect button, " + mBTService.getStatus() );
                        break;
                }
                break;
            case R.id.versionTitle:
                // Toggles between "v" plus the version name and "Build" plus the version code; any
                // text other than the version string switches back to it.
                if (versionTitle.getText().equals(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME)))
                {
                    versionTitle.setText(String.format(Locale.ENGLISH, "Build %s", BuildConfig.VERSION_CODE));
                }
                else
                {
                    versionTitle.setText(String.format(Locale.ENGLISH, "v%s", BuildConfig.VERSION_NAME));
                }
                break;

            default:
                Log.w(TAG, "No code is implemented for this button yet");
                break;
        }

        updateUI();
    }

    @Override
    public String getDialogTitle(View view)
    {
        // Returns an empty title for every view.
        return "";
    }

    @Override
    public void textChangedAction(View view, String text)
    {
        // No components which call this for BluetoothConnection fragment!
    }

    /**
     * Show the results of the read back of the base state
     */
    @Override
    public void updateUI()
    {
        // The title is set before the null check, so it appears even when the service is missing.
        setTitle(R.string.title_bluetooth_connection);

        if (mBTService == null) // Something went wrong during init, do nothing.
        {
            return;
        }

        // The button and status text are refreshed before the value fields, using the same service
        // state.
        updateConnectButton();
        // These are only enabled when the unit is connected
        rmuFirmwareValue.setEnabled(mBTService.isConnected());
        rmuSerialValue.setEnabled(mBTService.isConnected());
        pgmFirmwareValue.setEnabled(mBTService.isConnected());
        pgmSerialValue.setEnabled(mBTService.isConnected());
        // The labels take the programmer type's name, so a name X gives "X Firmware" and "X
        // Serial"; programmerType is used directly as the array index.
        pgmFirmwareName.setText(String.format("%s Firmware", MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));
        pgmSerialName.setText(String.format("%s Serial", MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]));

       if (mBTService.isConnected())
        {
            // The raw version counts hundredths: an unsigned value of 123 becomes 1.23. With
            // generation 2 the text is "1.23 G2", or "1.23 G2-Lite" for a lite unit.
            float rmu1_appVersion = MBP_STRUCTS.unsigned(rmu1Status.appVersion) / 100.0f;
            short rmu1_generation = MBP_STRUCTS.unsigned(rmu1Status.generation());
            String baseFirmwareString = String.format(Locale.ENGLISH, "%.02f G%d", rmu1_appVersion, rmu1_generation);
            if (rmu1Status.isLiteUnit())
            {
                baseFirmwareString += "-Lite"; // case where it's a lite unit, show -Lite naming after the G1/G2
            }
            // TODO: Show as HEX?
            rmuFirmwareValue.setText(baseFirmwareString);

            // Serials are zero-padded to six digits, so 4521 shows as "004521"; longer values
            // print in full.
            rmuSerialValue.setText(String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.unsigned(rmu1Status.serialNumber)));

            // The programmer version uses the same hundredths scale, but without a generation or
            // lite suffix.
            float pgm_appVersion = MBP_STRUCTS.unsigned(rmu1Status.pgmAppVersion) / 100.0f;
            String pgmFirmwareString = String.format(Locale.ENGLISH, "%.02f", pgm_appVersion);
            pgmFirmwareValue.setText(pgmFirmwareString);

            // The programmer serial is taken from pgmSerialVersion and uses the same six-digit
            // padding.
            pgmSerialValue.setText(String.format(Locale.ENGLISH, "%06d", MBP_STRUCTS.unsigned(rmu1Status.pgmSerialVersion)));
      }
        else
        {
            // Not connected, show value of 0 on every one
            rmuFirmwareValue.setText(R.string._0);
            rmuSerialValue.setText(R.string._000000);
            pgmFirmwareValue.setText(R.string._0_00);
            pgmSerialValue.setText(R.string._000000);
       }
    }

    /**
     * Sets the status text and button label from the service state; any state not listed leaves
     * the previous text in place.
     */
    public void updateConnectButton()
    {

        if (mBTService == null)
        {
            return;
        }

        switch (mBTService.getStatus())
        {
            case BTService.STATE_DISCONNECTED:
                connectionText.setText(R.string.disconnectedText);
                connectBtn.setText(R.string.disconnectedBtn);
                break;
            case BTService.STATE_REBOOTING:
                connectionText.setText(R.string.rebootedText);
                connectBtn.setText(R.string.rebootedBtn);
                break;
            case BTService.STATE_CONNECTING:
                connectionText.setText(R.string.scanningText);
                connectBtn.setText(R.string.scanningBtn);
                break;
            case BTService.STATE_CONNECTED:
                // When connected, the status text is the connected string followed by the device
                // name held by the service.
                connectionText.setText(String.format("%s %s", getText(R.string.connectedText), mBTService.mDeviceName));
                connectBtn.setText(R.string.connectedBtn);
                break;
            default:
                break;
        }
    }


    /**
     * The following is used for devices found message dialog.  This isn't anything within
     * our UI class.  Since this should only stay open until the device is chosen we add it here
     * instead of a new dialog class.
     */
    public static class ShowDevicesFragmentDialog extends DialogFragment
    {
        /**
         * The host activity must implement this interface, because the dialog casts getActivity()
         * to it for every selection and cancel.
         */
        public interface OnDeviceSelectedListener
        {
            public void onDeviceSelected(BluetoothDevice device);
            public void onDismiss();
        }

        /**
         * Set by newInstance; after the dialog is recreated, it is restored from the saved bundle
         * in onCreateDialog.
         */
        BluetoothDevice devices[];

        public static ShowDevicesFragmentDialog newInstance(BluetoothDevice devices[])
        {
            ShowDevicesFragmentDialog dialogFragment = new ShowDevicesFragmentDialog();
            dialogFragment.devices = devices;
            return dialogFragment;
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            outState.putParcelableArray(SAVED_DEVICES, devices);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            if (savedInstanceState != null)
            {
                // A recreated dialog gets no array from newInstance, so the array is read back
                // from the state saved in onSaveInstanceState.
                devices = (BluetoothDevice[]) savedInstanceState.getParcelableArray(SAVED_DEVICES);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.devicesFoundTitle);
            String[] deviceNames = new String[devices.length];
            // Sorts in place by name before the names are copied, so row i in the list matches
            // devices[i] in the click handler.
            Arrays.sort(devices, (one, two) -> one.getName().compareTo(two.getName()));
            for (int i = 0; i < devices.length; i++)
            {
                deviceNames[i] = devices[i].getName();
            }
            // Without an activity no listeners are set; the list still shows, but a choice is not
            // reported.
            if (getActivity() != null)
            {
                // Choosing a row passes the device at that sorted index to the activity.
                builder.setItems(deviceNames, (dialog, i) -> ((OnDeviceSelectedListener)getActivity()).onDeviceSelected(devices[i]));
                builder.setNegativeButton("Cancel", (dialog, which) -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
                // The Cancel button, dismissal and cancellation each report to the activity
                // through onDismiss.
                builder.setOnDismissListener(dialogInterface -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
                builder.setOnCancelListener(dialogInterface -> ((OnDeviceSelectedListener)getActivity()).onDismiss());
            }
            return builder.create();
        }
    }

}
