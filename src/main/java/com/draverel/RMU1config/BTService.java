/*
 * Runs a bound Android service that scans for BLE programmers, connects and bonds with one of
 * them, and then carries messages over a single serial-over-BLE characteristic. Connecting is a
 * chain of asynchronous steps. connect queues connectGatt. The connection callback or the bond
 * receiver schedules a connect-timeout task that starts service discovery. The discovered
 * characteristic is subscribed through its client configuration descriptor, the descriptor
 * callback requests a larger MTU, and the MTU callback sets STATE_CONNECTED. Two daemon timers
 * serialize the work: mBtQueue for connection steps and packet sending, mGattQueue for the GATT
 * calls, and reset replaces both. Outgoing messages wait in unsentMsgs, are cut into BT_MTU-sized
 * packets and written one confirmed write at a time; incoming indications go to mMbp, and each
 * status change is broadcast with one of the ActionStrings actions.
 */
package com.draverel.RMU1config;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Timer tasks, GATT callbacks and broadcast receivers each run on their own threads and share the
 * fields below; most methods of the service are synchronized on the service object.
 */
public class BTService extends Service {
    /**
     * Created in onCreate; it gets each indication value from getCharacteristicValue, is reset by
     * every reset, and has its InitialReadTask called when the status becomes STATE_CONNECTED.
     */
    public Mbp mMbp;

    public final static String ACTION_GATT_CONNECTED = "com.draverel.btservice.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.draverel.btservice.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_CONNECTING = "com.draverel.btservice.ACTION_GATT_CONNECTING";
    public final static String ACTION_GATT_DEVICE_UNABLE_TO_CONNECT = "com.draverel.btservice.ACTION_GATT_DEVICE_UNABLE_TO_CONNECT";
    public final static String ACTION_GATT_REBOOTING = "com.draverel.btservice.ACTION_GATT_REBOOTING";
    public final static String ACTION_SCAN_COMPLETE = "com.draverel.btservice.ACTION_SCAN_COMPLETE";
    public final static String ACTION_DEVICE_FOUND = "com.draverel.btservice.ACTION_DEVICE_FOUND";

    public static final String[] ActionStrings = {ACTION_GATT_DISCONNECTED, ACTION_GATT_CONNECTING, ACTION_GATT_CONNECTED, ACTION_GATT_REBOOTING, ACTION_SCAN_COMPLETE, ACTION_GATT_DEVICE_UNABLE_TO_CONNECT, ACTION_DEVICE_FOUND};

    /* Bluetooth STATUS */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Values of mStatus; setStatus maps each to the broadcast action of the same name and ignores
     * a call that repeats the current value.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_REBOOTING = 3;

    /**
     * Used as two separate limits: write attempts per packet inside transmit, and calls of
     * sendBuffer per message counted by sendTries in send.
     */
    final int TRANSMIT_TRIES = 2; //Number of times to retry sending a packet
    /**
     * Milliseconds added before most queued tasks; startConnectTimeout also uses it times 1000,
     * giving the 10 000 ms wait while a bond is still forming.
     */
    private static final int BT_QUEUE_DELAY = 10;    //Add 10ms to the queue each time

    //Get Started
    public static final int REQUEST_ENABLE_BT = 1;

    private static final String TAG = BTService.class.getSimpleName();
    /************************************************
     *                 PRIVATE                      *
     ***********************************************/
    private BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;

    /**
     * MTU asked for in setMtu; getCharacteristicsForService sets it to 160 for each new link and
     * getCharacteristicValue raises it to 247 when the model value matches ninaB1ModelNumber.
     */
    private static int BT_MAX_MTU = 160;
    /**
     * Payload bytes per packet in sendBuffer; onMtuChanged sets it to the negotiated MTU minus 3,
     * reset does not touch it, and being static it is shared by every instance.
     */
    public static int BT_MTU = 20;  //DEFAULT SHOULD BE 20

    private static final byte[] ninaB1ModelNumber = "NINA-B1".getBytes();

    private final IBinder mBinder = new LocalBinder();

    /**
     * Whole messages waiting to go out, oldest first; the head stays in the list while its packets
     * are sent and is removed only when its last packet is confirmed, so a failed attempt can
     * resend it.
     */
    private final ArrayList<ByteBuffer> unsentMsgs = new ArrayList<>();
    /**
     * Packets of the head message only; onCharacteristicWrite removes the head packet on success
     * and transmit clears the list after its retries fail.
     */
    private final ArrayList<ByteBuffer> packets = new ArrayList<>();

    /**
     * Runs mScanTimeout; it is bound to the looper of the thread that constructs the service, so
     * the timeout does not run on a timer thread.
     */
    private final Handler mScanHandler = new Handler();
    /**
     * Milliseconds; startConnectTimeout waits this long for a bonded device, and transmit waits
     * half of it, 5000 ms, for each write confirmation.
     */
    public static final int CONNECT_TIMEOUT = 10000; //10 second timeout
    /**
     * In seconds, as the busy screen shows it; the Timer delay is this times 1000.
     */
    public static final int BOND_CONNECT_TIMEOUT = 60; //60 s timeout
    /**
     * Keyed by advertised name, not address, so two programmers sharing a name end up as one entry
     * holding the one seen last.
     */
    public HashMap<String, BluetoothDevice> foundDevices = new HashMap<>();

    // Housekeeping
    static final int CONNECT_TRIALS_INVALID = -1;
    /**
     * Reaching this many counted trials makes connect, the connect-timeout task and the status 22
     * branch of onConnectionStateChange give up.
     */
    private static final int CONNECT_TRIALS_MAX = 3;
    /**
     * CONNECT_TRIALS_INVALID means no retries are wanted; connect turns it into 0, the timeout
     * task and the ACL-disconnect receiver count it up, and every real setStatus change sets it
     * back to -1.
     */
    int connectTrials = CONNECT_TRIALS_INVALID;
    /**
     * Index of the first entry of MBP_STRUCTS.PROGRAMMERTYPE_NAMES that prefixes the device name;
     * a device matching none keeps the previous index.
     */
    static int programmerType = 0;
    /**
     * Saved right after connectGatt and kept through reset, so reconnect paths can call
     * connect(mDeviceAddress) after mBluetoothDevice has been cleared.
     */
    private String mDeviceAddress;
    public String mDeviceName;

    /**
     * Every task made by getConnectTimeout is added here so stopConnectTimeout can cancel all of
     * them at once and then empty the list.
     */
    ArrayList<TimerTask> futureConnectTimeouts = new ArrayList<>();

    /**
     * Set when a scan starts on API 21 and later and cleared by stopScanning, whose stopScan call
     * needs the same callback object that startScan got.
     */
    BluetoothLeScanner mBleScanner = null;
    BleScanCallback mBleScannerCallback = null;

    /**
     * Each Timer runs its tasks one by one on its own daemon thread; transmit busy-waits on the
     * mBtQueue thread while the write it waits for is issued on the mGattQueue thread, so the two
     * queues must stay separate.
     */
    private Timer mBtQueue = new Timer(true);   //Used to allow other BLE buttons to continue to be used once 1 BLE GUI is sending raw buffers.
    private Timer mGattQueue = new Timer(true);   //Used to allow other BLE buttons to continue to be used once 1 BLE GUI is sending raw buffers.

    /**
     * True from the call of startScanning until stopScanning, including the 10 ms before the scan
     * actually starts.
     */
    private boolean mScanning = false;
    /**
     * Posted by startScanning with the requested number of seconds and withdrawn by stopScanning,
     * so a scan stopped early does not later report completion.
     */
    Runnable mScanTimeout = () -> {
        Log.d(TAG, "Scan timeout");
        stopScanning();
        MBP_STRUCTS.SendBroadcast(getApplicationContext(), BTService.ACTION_SCAN_COMPLETE);
    };

    //BLUETOOTH LE VALUES
    private List<BluetoothGattService> mBluetoothGattServices = null;
    /**
     * Set when discovery finds the serial-over-BLE characteristic and cleared by reset; transmit
     * writes every packet to it.
     */
    private BluetoothGattCharacteristic sppOverBleChar = null;

    //Program management flags/variables
    private boolean mConnectActive = false;
    /**
     * True for 2000 ms after each manualDisconnect call; setStatus sends it as the
     * suppressBroadcast extra.
     */
    private boolean mManualDisconnect = false;
    /**
     * Last status seen by onConnectionStateChange; the bond receiver reads it to skip its failure
     * handling when it is 8.
     */
    private int mLastStateChangeStatus = 0;

    /**
     * Cleared by transmit before each write and set by onCharacteristicWrite on success; transmit
     * spins until it is set.
     */
    private boolean writeComplete = true;
    /**
     * True while a message's packets are queued, so send keeps polling instead of starting another
     * message.
     */
    private boolean isBusy = false;
    /**
     * Counts sendBuffer calls for the current head message; zeroed when the message completes and
     * by reset, and static, so shared across instances.
     */
    private static int sendTries = 0;

    /**
     * Makes a nested call of reset return at once while a reset is running.
     */
    private boolean mBtResetting = false;
    /**
     * Set when connectGatt starts on an unbonded device and cleared only in the connect-timeout
     * task; while set, the connect timeout starts at once and the bond receiver tolerates a drop
     * from bonding to none.
     */
    private boolean mInstaBond = false;

    //Status
    private int mStatus = STATE_DISCONNECTED;

    //METHODS FOR THE BLUETOOTH make sure to add action to ActionStrings
    public static synchronized IntentFilter makeGattUpdateIntentFilter() {
        // Adds every action of ActionStrings, so a receiver registered with this filter hears all
        // status broadcasts of this service.
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : ActionStrings)
            intentFilter.addAction(action);
        return intentFilter;
    }

    /**
     * True only inside the 2000 ms window opened by manualDisconnect.
     */
    public boolean isManualDisconnect() {
        return mManualDisconnect;
    }

    public synchronized String getAddress() {
        return mDeviceAddress;
    }

    /**
     * Runs 200 ms after the subscription descriptor is written. On API 21 and later a successful
     * request finishes the connection in onMtuChanged; a refused request, or an older API with no
     * MTU request, marks the link connected at the current BT_MTU here and cancels the pending
     * connect timeouts.
     */
    public synchronized void setMtu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!mBluetoothGatt.requestMtu(BT_MAX_MTU)) {
                Log.e(TAG, "Unable to set the MTU, connecting without");
                setStatus(STATE_CONNECTED);
                stopConnectTimeout();
            }
        } else {
            setStatus(STATE_CONNECTED);
            stopConnectTimeout();
        }
    }

    // Implements callback methods for GATT events that the app cares about.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Callbacks marked synchronized lock this callback object, not the service, so they
        // exclude one another but not the service's methods; onCharacteristicWrite locks the
        // service instead.
        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, final int status, final int newState) {
            if (mBluetoothDevice != null)
                Log.d(TAG, "onConnectionStateChange newState = " + newState + ", status = " + status + ", bondState = " + mBluetoothDevice.getBondState());
            else
                Log.d(TAG, "onConnectionStateChange newState = " + newState + ", status = " + status + ", bondState = null");
            mLastStateChangeStatus = status;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:

                    // Only logs; a link that already counts as connected still goes on to the bond
                    // check and the timeout task.
                    if (getStatus() == STATE_CONNECTED)
                        Log.i(TAG, "Not attempting to start service discovery, connecting anyways");

                    Log.i(TAG, "Attempting to start service discovery");

                    // An unbonded link stops here; the bond receiver's BOND_BONDED branch
                    // schedules the same timeout task once bonding finishes.
                    if (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                        Log.e(TAG, "Not yet bonded, returning...");
                        return;
                    }

                    // The task from getConnectTimeout, run 10 ms later, queues discoverServices
                    // while trials are valid; with connectTrials at -1 or at the maximum, or no
                    // device, it reports failure and resets instead.
                    mBtQueue.schedule(getConnectTimeout(), BT_QUEUE_DELAY);

                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.e(TAG, "BluetoothProfile.STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.e(TAG, "BluetoothProfile.STATE_DISCONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i(TAG, "Disconnected from GATT server, status = " + status + " wait for the acl disconnect"); //Close out everything on the ACL disconnect

                    // mConnectActive makes connect reject overlapping attempts; clearing it here
                    // lets the ACL-disconnect receiver or a timeout start the next one.
                    mConnectActive = false;   //Allow for another connection attempt...

                    // A clean disconnect, or the loss of a link that was already connected, is
                    // left to the ACL-disconnect receiver.
                    if (status == BluetoothGatt.GATT_SUCCESS || getStatus() == STATE_CONNECTED) {
                        Log.d(TAG, "Disconnected with no error...");
                    } else if (status == 19) {
                        connectTrials = CONNECT_TRIALS_INVALID; //Prevents reconnecting after we unpair the device
                        unpair();   //Unpair this reluctant device
                        manualDisconnect(true);
                        MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                    } else if (status == 22) {
                        unpair();  //Unpair this reluctant device
                        if (connectTrials >= CONNECT_TRIALS_MAX) {
                            Log.w(TAG, "22 error");
                            MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                            reset(true);   //Stop the connection references
                        }
                    } else if (status == 61) {
                        Log.w(TAG, "Status error " + status + ", RECONNECTING");
                        // The busy screen gets 30 more seconds; the reconnect itself is left to
                        // the timeout or ACL-disconnect path.
                        BusyScreen.update("Error connecting, retrying...", 30);
                        unpair();
                    } else {
                        Log.w(TAG, "Status error " + status + ", RETRYING");
                    }
                    break;
            }
        }

        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d(TAG, "onServicesDiscovered");

            // Success walks every service to find and subscribe the serial characteristic. On
            // failure, status 129 also sets connectTrials to -1 so no timeout retries, and the
            // link is torn down after the user is asked to reboot the programmer.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getSupportedServices();
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
                if (status == 129) connectTrials = CONNECT_TRIALS_INVALID;
                MBP_STRUCTS.SendError(getApplicationContext(), "Bluetooth Error", "Please reboot the programmer and try again.");
                reset(true);
            }
        }

        @Override
        public synchronized void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, "onCharacteristicRead");

            // A successful read is handled exactly like an incoming indication; a failed one tears
            // the whole link down.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getCharacteristicValue(characteristic);
            } else {
                reset(true);
            }
        }

        // Setting writeComplete below releases the transmit task that is spinning on the mBtQueue
        // thread for this packet.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Packets leave strictly one at a time. The head packet is removed only when its write
            // is confirmed, and the next one is scheduled from here, never in parallel. The packet
            // and message lists are the service's, so the service is locked, not this callback.
            synchronized (BTService.this) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (packets.size() > 0) {
                        packets.remove(0);
                        if (packets.size() > 0) {
                            // More packets of the same message remain, so a fresh transmit task
                            // writes the next one 10 ms later.
                            mBtQueue.schedule(transmit(), BT_QUEUE_DELAY);
                        } else {
                            // Last packet confirmed: the message counts as sent, so its retry
                            // count and busy flag are cleared before the head message is dropped.
                            sendTries = 0;
                            isBusy = false;
                            //Clear the message we just sent from the beginning of the queue
                            unsentMsgs.remove(0);

                            //If there are more messages to send, send them!
                            if (unsentMsgs.size() > 0)
                                send();
                        }
                    } else {
                        // A confirmation with no packet pending is only logged, but the write is
                        // still marked complete below.
                        Log.d(TAG, "onCharacteristicWrite failure 1, status = " + status);
                    }
                    //Mark complete
                    writeComplete = true;
                } else {
                    // Not marked complete: transmit times out and writes the packet again.
                    Log.d(TAG, "onCharacteristicWrite failure 2, status = " + status);
                }
            }
        }

        @Override
        public synchronized void onReliableWriteCompleted(final BluetoothGatt gatt, final int status) {
            Log.d(TAG, "onReliableWriteCompleted");
            if (status == BluetoothGatt.GATT_SUCCESS)
                Log.i(TAG, "Reliable write success");
            else
                Log.i(TAG, "Reliable write failed");
        }

        //A characteristic changed, usually a SPP_OVER_BLE
        @Override
        public synchronized void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Indications are ignored until the status is CONNECTED, which is set only after the
            // MTU step, so data the programmer sends earlier is dropped.
            if (getStatus() == STATE_CONNECTED)
                getCharacteristicValue(characteristic);
            else {
                Log.w(TAG, "not connected, trashing packet");
            }
        }

        @Override
        public synchronized void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            Log.d(TAG, "onDescriptorWrite, status = " + status);

            // Success ends the subscription step only when it is the client configuration
            // descriptor of the serial characteristic; any other descriptor tears the link down.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "GATT_SUCCESS!");
                if (BleDefinedUUIDs.Characteristic.SPP_OVER_BLE.equals(descriptor.getCharacteristic().getUuid())) {
                    Log.d(TAG, "Wrote SPP_OVER_BLE_Descriptor");
                    if (BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG.equals(descriptor.getUuid())) {
                        if (mBluetoothDevice != null) {
                            // Bonded: the MTU is requested 200 ms later on mBtQueue, the last step
                            // before STATE_CONNECTED.
                            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                                mBtQueue.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        setMtu();
                                    }
                                }, 200);
                            } else {
                                Log.e(TAG, "mBluetoothDevice not Bonded");
                                // Not bonded: the cache is refreshed and the whole connection is
                                // started again; connect ignores this while an attempt is still
                                // marked active.
                                unpair();
                                connect(mDeviceAddress);
                            }
                        } else {
                            Log.e(TAG, "mBluetoothDevice == null");
                            reset(true);
                        }
                    } else {
                        Log.e(TAG, "can not find CHAR_CLIENT_CONFIG descriptor");
                        reset(true);
                    }
                } else {
                    Log.e(TAG, "can not find SPP_OVER_BLE characteristic");
                    reset(true);
                }
            } else if (status == 133) {
                Log.e(TAG, "Error 133");
                connect(mDeviceAddress);
            } else {
                Log.e(TAG, "GATT_OTHER_ERROR " + status);
                reset(true);    //Stop the connection
            }
        }

        @Override
        public synchronized void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // Mtu Change occurs
        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Any status ends the connection step. Success sets BT_MTU to the MTU minus 3, so 247
            // gives 244 and 160 gives 157, while a failure keeps the previous BT_MTU.
            Log.i(TAG, "onMtuChanged to " + mtu + " with status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BT_MTU = mtu - 3;   //Subtract 3 for the required bytes
                Log.i(TAG, "New BT_MTU = " + BT_MTU);
            }
            setStatus(STATE_CONNECTED);
            // Cancels the queued connect timeouts; setStatus has just set connectTrials to -1, so
            // a timeout that still ran would take its give-up branch and reset the new link.
            stopConnectTimeout();
        }
    };

    /********************************************************************************************
     * METHODS
     ********************************************************************************************/

    public synchronized void getSupportedServices() {
        // Runs once per successful discovery; the list from a previous discovery is emptied before
        // the new one replaces it.
        if (mBluetoothGattServices != null && mBluetoothGattServices.size() > 0) {
            mBluetoothGattServices.clear();
        }

        mBluetoothGattServices = mBluetoothGatt.getServices();

        if (mBluetoothGattServices == null)
            return;

        for (BluetoothGattService gattService : mBluetoothGattServices) {
            getCharacteristicsForService(gattService);
        }
    }

    /**
     * Acts on two characteristics only. The serial one is kept, set to write-with-response so each
     * packet gets an onCharacteristicWrite confirmation, and subscribed; the model-number one is
     * read. Both calls are queued on mGattQueue, the read after 10 ms and the subscription after
     * 500 ms, so the read is requested first and its reply can raise BT_MAX_MTU before setMtu uses
     * it.
     */
    public synchronized void getCharacteristicsForService(final BluetoothGattService service) {
        Log.d(TAG, "getCharacteristicsForService()");

        if (service == null) {
            Log.e(TAG, "getCharacteristicsForService(), service == null");
            return;
        }

        List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();

        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            if (gattCharacteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE)) {
                //Found our characteristic
                Log.i(TAG, "SPP_OVER_BLE characteristic found");
                // Resetting BT_MAX_MTU to 160 for each new link keeps a 247 found on an earlier
                // device from carrying over.
                sppOverBleChar = gattCharacteristic;
                sppOverBleChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);  //DEFAULT
                //Set our MTU (max transmission unit)
                BT_MAX_MTU = 160;
                //Subscribe to notifications
                setCharacteristicNotification(sppOverBleChar, true);
            } else if (gattCharacteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING)) {
                readCharacteristic(gattCharacteristic);
                Log.i(TAG, "Found Model Number");
            }
        }
    }

    /**
     * Handles both read replies and indications; the three null checks return early so a value
     * arriving after reset, which clears mBluetoothGatt, is ignored.
     */
    public synchronized void getCharacteristicValue(final BluetoothGattCharacteristic ch) {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "mBluetoothAdapter == null");
            return;
        } else if (mBluetoothGatt == null) {
            Log.e(TAG, "mBluetoothGatt == null");
            return;
        } else if (ch == null) {
            Log.e(TAG, "ch == null");
            return;
        }

        //Just to show debug log
        final byte[] value = ch.getValue();
        final UUID characteristicUuid = ch.getUuid();

        Log.d(TAG, String.format(Locale.ENGLISH, "\t%02d", value.length) + "\t<-- " + MBP_STRUCTS.toHexString(ByteBuffer.wrap(value)));

        // Model-number and firmware-revision values are both compared byte for byte with
        // ninaB1ModelNumber; a match raises BT_MAX_MTU to 247, which setMtu then requests.
        if (characteristicUuid.equals(BleDefinedUUIDs.Characteristic.MODEL_NUMBER_STRING) || characteristicUuid.equals(BleDefinedUUIDs.Characteristic.FIRMWARE_REVISION_STRING)) {
            if (Arrays.equals(value, ninaB1ModelNumber)) {
                Log.d(TAG, "Found NINA-B1");
                BT_MAX_MTU = 247;
            }
            Log.d(TAG, "Found model or firmware string" + characteristicUuid.toString());
        } else if (characteristicUuid.equals(BleDefinedUUIDs.Characteristic.BATTERY_LEVEL)) {
            Log.d(TAG, "Found battery string" + characteristicUuid.toString());
        } else if (characteristicUuid.equals(BleDefinedUUIDs.Characteristic.SPP_OVER_BLE)) {
            // Each notification is handed to the parser as its own stream. A CRC error from the
            // parser tears the whole connection down.
            //Send the input stream to be processed
            if (mMbp.RxProcess(new ByteArrayInputStream(value)) == Mbp.MbpError.CrcError) {
                reset(true);   //Stop the connection because of an error
            }
        } else {
            Log.d(TAG, "Characteristic for unknown uuid " + characteristicUuid.toString());
        }
    }

    /**
     * Fetches the system BluetoothManager once and the adapter on every call; false means no
     * manager or adapter. onCreate ignores the result, and several later methods check
     * mBluetoothAdapter for null themselves.
     */
    private synchronized boolean initialize() {
        Log.d(TAG, "initialize");
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Connects to the GATT server and relies on the onConnectionStateChange callback
     * to complete the process.
     */
    public synchronized void connect(final String address) {
        // Uses a 2 second wait, 2010 ms once BT_QUEUE_DELAY is added.
        connect(address, 2);
    }

    /**
     * Guards and the trial count are checked now, but the connection happens in three queued
     * stages: after seconds*1000+10 ms the device is looked up on mBtQueue, 10 ms later
     * connectGatt runs on mGattQueue, and 0 or 5000 ms after that the connect timeout is started.
     */
    public synchronized void connect(final String address, final int seconds) {
        final TimerTask connectTimerTask = new TimerTask() {
            public void run() {
                Log.i(TAG, "Connecting to " + address);

                // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
                if (mBluetoothAdapter == null || address == null) {
                    Log.w(TAG, "BluetoothAdapter not initialized or unspecified address");
                    return;
                }

                // getRemoteDevice builds a handle from the address alone; the device is not
                // contacted here.
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

                //Protect against null device
                if (device == null) {
                    Log.w(TAG, "Device not found.  Unable to connect.");
                    return;
                }

                mBluetoothDevice = device;

                BusyScreen.update("Connecting to " + mBluetoothDevice.getName() + "...", 10);

                //Find which type of programmer we are connecting to.
                for (int x = 0; x < MBP_STRUCTS.PROGRAMMERTYPE_NAMES.length; x++) {
                    // Case-sensitive prefix test, and the first listed name that matches wins.
                    if (device.getName().regionMatches(false, 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[x], 0, MBP_STRUCTS.PROGRAMMERTYPE_NAMES[x].length())) {
                        programmerType = x;
                        break;
                    }
                }

                mGattQueue.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (mBluetoothDevice == null)
                            return;

                        // The returned handle is stored at once, before any connection callback
                        // arrives; reset closes it.
                        mBluetoothGatt = mBluetoothDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                        Log.d(TAG, "mBluetoothGatt set to " + mBluetoothGatt);

                        if (mBluetoothGatt == null)
                            Log.e(TAG, "unable to connect to Gatt server, mBluetoothGatt = null");
                        else
                            Log.d(TAG, "mBluetoothGatt connected");

                        mDeviceAddress = address;
                        mDeviceName = mBluetoothDevice.getName();

                        // For an unbonded device the timeout task below runs at once, and
                        // startConnectTimeout then calls createBond and waits up to 60 s.
                        if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                            //Device not bonded
                            mInstaBond = true;   //We will bond during the connect timeout
                        }

                        //Start the connect timeout after 5s, or right away if the device still has to bond
                        mBtQueue.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                //Try to subscribe if not connected
                                if (isConnecting()) {
                                    startConnectTimeout();
                                }
                                // Clearing mConnectActive here, whether or not a timeout was
                                // started, lets a later connect proceed while this link is still
                                // being set up.
                                mConnectActive = false; //No longer trying to connect, must be authorized now
                            }
                        }, mInstaBond ? 0 : 5000);   //5000ms
                        Log.i(TAG, "instaBond = " + mInstaBond);
                    }
                }, BT_QUEUE_DELAY);
            }
        };

        //Don't try to connect with another connect, it fails...
        if (!mConnectActive) {
            stopScanning();

            // -1 becomes 0 so this call starts a fresh count; a count already running is left for
            // the timeouts to advance.
            if (connectTrials == CONNECT_TRIALS_INVALID) connectTrials = 0;

            // Reaching exactly CONNECT_TRIALS_MAX stops retrying: the link is reset to
            // DISCONNECTED and the UI is told the device cannot connect.
            if (connectTrials == CONNECT_TRIALS_MAX) {
                //Limit when we stop trying to connect to a max number of 3 retries...
                reset(true);
                MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
            } else {
                // Resets the previous link without changing the status and opens the 2 s
                // manual-disconnect window.
                manualDisconnect();
                // Order matters: reset inside manualDisconnect replaces mBtQueue, so scheduling
                // afterwards puts the task on the new timer instead of the cancelled one. With
                // seconds = 2 it runs after 2010 ms.
                mBtQueue.schedule(connectTimerTask, seconds * 1000 + BT_QUEUE_DELAY);
                // Stays true until the disconnect callback, setStatus to REBOOTING or
                // DISCONNECTED, or the timeout-start task clears it.
                mConnectActive = true;
            }
        } else {
            Log.e(TAG, "Already connecting unable to start a new connection");
        }
    }

    /**
     * Derived only from mStatus, not from the state of the GATT link.
     */
    public synchronized boolean isConnected() {
        return getStatus() == STATE_CONNECTED;
    }

    //Start or restart a connect timeout timer
    protected synchronized void startConnectTimeout() {
        // Does nothing without a device or when isConnecting reports false. Otherwise the wait
        // depends on the bond state: bonded 10 000 ms; bonding 10 × 1000 = 10 000 ms with the bond
        // receiver registered; none 60 000 ms after createBond, with the receiver registered.
        if (mBluetoothDevice == null)
            return;

        if (isConnecting() && !isConnected()) {
            Log.d(TAG, "startConnectTimeout(), bondState = " + mBluetoothDevice.getBondState());

            // 60 × 1.034 = 62.04, cast to 62 seconds on the busy screen.
            BusyScreen.update("Connecting to " + mDeviceName + "...", (int) (BOND_CONNECT_TIMEOUT * 1.034));	//Add 3.4% for the delay

            //Attempt to start the subscription to have bonding happen building the security
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            switch (mBluetoothDevice.getBondState()) {
                case BluetoothDevice.BOND_BONDED:
                    mBtQueue.schedule(getConnectTimeout(), CONNECT_TIMEOUT);
                    break;
                case BluetoothDevice.BOND_BONDING:
                    registerReceiver(mBondingBroadcastReceiver, filter);    //register our listener
                    Log.i(TAG, "Still bonding, lets let that finish...");
                    mBtQueue.schedule(getConnectTimeout(), BT_QUEUE_DELAY * 1000);//10 s timeout
                    break;
                case BluetoothDevice.BOND_NONE:
                    registerReceiver(mBondingBroadcastReceiver, filter);    // register our listener
                    Log.e(TAG, "Device create bond " + mBluetoothDevice.createBond());    //Generally this will return true upon success
                    //Start a new connectTimeout
                    mBtQueue.schedule(getConnectTimeout(), BOND_CONNECT_TIMEOUT * 1000);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cancelling stops tasks that have not run yet; a task already running goes on. Returns true
     * in every case.
     */
    protected synchronized boolean stopConnectTimeout() {
        Log.d(TAG, "stopConnectTimeout()");
        for (TimerTask futureConnectTimeout : futureConnectTimeouts) {
            futureConnectTimeout.cancel();
        }
        futureConnectTimeouts.clear();
        return true;
    }

    /**
     * A device counts as bonded only when both its address and its name match an entry of the
     * adapter's bonded set; mBluetoothAdapter must be set.
     */
    private synchronized boolean previouslyBonded() {
        //Check whether the current device is on the bonded list
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            if (mBluetoothDevice != null && device.getAddress().equals(mBluetoothDevice.getAddress()) && device.getName().equals(mBluetoothDevice.getName())) {
                Log.i(TAG, "Device " + mBluetoothDevice.getName() + " is currently on the bonded list");
                return true;
            }
        }
        Log.w(TAG, "Device is NOT currently on the bonded list");
        return false;
    }

    /**
     * Each task returned is also kept in futureConnectTimeouts. When it runs, it cancels all
     * pending timeouts and then either gives up or, for a bonded device, queues service discovery
     * and re-arms itself as the next counted trial. Runs with trials 0, 1 and 2 retry; once the
     * count reaches 3 the next run gives up.
     */
    private synchronized TimerTask getConnectTimeout() {
        final TimerTask futureConnectTimeout = new TimerTask() {
            public void run() {
                Log.w(TAG, "Connect attempt timeout, trials = " + connectTrials);
                stopConnectTimeout();
                if (mBluetoothDevice == null || connectTrials == CONNECT_TRIALS_INVALID || connectTrials >= CONNECT_TRIALS_MAX) {
                    Log.i(TAG, "connect Timeout trials exceeded, " + connectTrials);
                    MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                    reset(true);
                } else {
                    if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        Log.i(TAG, "Start Service Discovery");
                        // Discovery is queued on mBtQueue, the thread this task runs on, so it
                        // starts only after the 2000 ms sleep below and any re-arming; the GATT
                        // call itself then goes through mGattQueue.
                        mBtQueue.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Log.d(TAG, "startServicesDiscovery");
                                if (null != mBluetoothGatt) {
                                    mGattQueue.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            mBluetoothGatt.discoverServices();
                                        }
                                    }, BT_QUEUE_DELAY);
                                } else {
                                    Log.e(TAG, "mBluetoothGatt is null, cannot start service discovery, connect instead");
                                    connect(mDeviceAddress);
                                }
                            }
                        }, BT_QUEUE_DELAY);
                    }

                    // Blocks the mBtQueue thread for 2 s, holding back every other task on that
                    // queue, packet transmission included.
                    SystemClock.sleep(2000);

                    if (connectTrials == CONNECT_TRIALS_INVALID) return; //No further retries wanted...
                    // Still not connected after the wait: a new timeout is armed and counted, so
                    // each pass here uses up one of the CONNECT_TRIALS_MAX trials.
                    if (isConnecting() && !isConnected()) {
                        startConnectTimeout();
                        connectTrials++;
                        mInstaBond = false; //Once we connect, we won't insta-bond again
                    }
                }
            }
        };

        //retain this for clearing later
        futureConnectTimeouts.add(futureConnectTimeout);

        return futureConnectTimeout;
    }

    /**
     * Leaves the bond in place; when the current device is on the adapter's bonded list it only
     * refreshes the GATT cache, and other devices get no refresh.
     */
    public synchronized void unpair() {
        if (previouslyBonded()) {
            try {
                refreshDeviceCache();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public synchronized boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        // mMbp must exist before anything can call reset, which calls mMbp.reset.
        mMbp = new Mbp(this);

        initialize();

        // The ACL-disconnect receiver stays registered for the life of the service and is removed
        // in onDestroy.
        registerReceiver(mConnectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        // The scan, the link and the queue threads end with the service.
        stopScanning();
        // reset(true) replaces both timers, so they are cancelled after it; cancelling first would
        // leave the fresh ones running.
        reset(true);
        mBtQueue.cancel();
        mGattQueue.cancel();
        unregisterReceiver(mConnectionReceiver);
        // The bond receiver is registered only while a bond is pending, so unregistering it may
        // throw; that case is caught.
        try {
            unregisterReceiver(mBondingBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "mBondingReceiver not registered.");
        }
        Log.d(TAG, "onDestroy");
    }

    //Read Response from the BT device
    synchronized public void readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        // Both checks run 10 ms later on mGattQueue, not now, since reset may clear the link in
        // between. The value arrives in onCharacteristicRead.
        Log.d(TAG, "readCharacteristic()");
        mGattQueue.schedule(new TimerTask() {
            @Override
            public void run() {
                // Check if there is an active connection.
                // Unable to communicate with the GATT server.
                if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                    Log.w(TAG, "BluetoothAdapter not initialized");
                } else {
                    if (!mBluetoothGatt.readCharacteristic(characteristic)) {
                        Log.w(TAG, "Read characteristic failed");
                    }
                }
            }
        }, BT_QUEUE_DELAY);
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param ch          The characteristic to write to.
     * @param dataToWrite The data to write.
     */
    synchronized public void writeDataToCharacteristic(final BluetoothGattCharacteristic ch, final byte[] dataToWrite) {
        // Runs on the mGattQueue thread, separate from the mBtQueue thread where transmit waits
        // for the confirmation; a refused write is only logged, and transmit then times out after
        // 5000 ms and writes the packet again.
        mGattQueue.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBluetoothAdapter == null || mBluetoothGatt == null || ch == null) {
                    Log.e(TAG, "mBluetoothAdapter == null || mBluetoothGatt == null || ch == null");
                } else {
                    if (ch.setValue(dataToWrite)) {
                        if (!mBluetoothGatt.writeCharacteristic(ch)) {
                            Log.e(TAG, "Unable to writeCharacteristic");
                        }
                    } else {
                        Log.e(TAG, "Unable to set value for characteristic");
                    }
                }
            }
        }, BT_QUEUE_DELAY);
    }

    // Enables or disables the given BluetoothGattCharacteristic from sending notifications. The
    // registration result is reported asynchronously through the BluetoothGattCallback#onDescriptorWrite() callback.
    synchronized public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        Log.d(TAG, "setCharacteristicNotification()");
        // Waits 500 ms, then enables the characteristic locally and writes its client
        // configuration descriptor: the indication value to enable, the disable value otherwise.
        // Success is confirmed in onDescriptorWrite.
        mGattQueue.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                    Log.w(TAG, "BluetoothAdapter not initialized");
                } else {
                    /* The registration result is reported asynchronously through the BluetoothGattCallback#onDescriptorWrite() callback. */
                    if (!mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
                        Log.e(TAG, "setCharacteristicNotification failed");
                    }

                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleDefinedUUIDs.Descriptor.CHAR_CLIENT_CONFIG);

                    if (descriptor == null) {
                        Log.e(TAG, "Unable to find CHAR_CLIENT_CONFIG descriptor");
                    } else {
                        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
                            Log.e(TAG, "Set notification status of characteristic to " + enabled + " failed");
                            // A refused descriptor write refreshes the cache and restarts the
                            // connection after 5 s, 5010 ms with the queue delay.
                            unpair();
                            connect(mDeviceAddress, 5);
                        } else {
                            Log.i(TAG, "Set notification status of characteristic to " + enabled);
                            // setValue only changes the locally held value of sppOverBleChar;
                            // nothing is sent by this call.
                            sppOverBleChar.setValue(new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06});
                        }
                    }
                }
            }
        }, 500);
    }

    //***************************
    // Broadcast Receiver
    //***************************
    //Broadcast Receiver to monitor bond state changes
    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        // Reacts to bond changes of any device, not only the current one. Registered by
        // startConnectTimeout and unregistered on a final outcome; a drop from BONDING to NONE
        // while mInstaBond is set leaves it registered for the next change.
        @Override
        public synchronized void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            Log.i(TAG, "Bond state changed for: " + device.getAddress() + " new state: " + bondState + " previous: " + previousBondState);
            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                    Log.d(TAG, "Device is not bonded");
                    if (previousBondState == BluetoothDevice.BOND_BONDING && mInstaBond) {
                        Log.d(TAG, "Bonding has not really failed, hopefully...");
                    } else {
                        unregisterReceiver(mBondingBroadcastReceiver);
                        // A bonding failure, unless the last connection status was 8: the link is
                        // force-reset, connectTrials is set to -1 so nothing retries, and the UI
                        // is told.
                        if (previousBondState == BluetoothDevice.BOND_BONDING) {
                            if (mLastStateChangeStatus == 8) break;   //This was a bond loss error, don't both connecting
                            manualDisconnect(true);
                            connectTrials = CONNECT_TRIALS_INVALID;
                            MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_GATT_DEVICE_UNABLE_TO_CONNECT);
                        }
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.d(TAG, "Device is bonding");
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d(TAG, "Device now bonded");
                    // Now start the connection process
                    unregisterReceiver(mBondingBroadcastReceiver);

                    // Steps back one trial so the timeout scheduled below does not give up at
                    // once: 3 becomes 2, which passes its check against CONNECT_TRIALS_MAX.
                    if (connectTrials == CONNECT_TRIALS_MAX) {
                        connectTrials--;
                        Log.d(TAG, "Allowing one more connectTrial = " + connectTrials); //processing our connection's pending timeout
                    }

                    // Restarts the connection chain; now that the device is bonded, this timeout
                    // task queues service discovery.
                    mBtQueue.schedule(getConnectTimeout(), BT_QUEUE_DELAY);
                    break;
                default:
                    Log.d(TAG, "Unknown bondState = " + bondState);
                    break;
            }
        }
    };

    //Callback function for when the BLE scan finds a device
    public void deviceFound(final BluetoothDevice device) {
        // Shared by both scan callbacks; devices without a name or address, and names that start
        // with none of the PROGRAMMERTYPE_NAMES prefixes, are dropped.
        Log.i(TAG, "mDeviceFoundCallback BLE device found: " + device.getName() + "; MAC " + device.getAddress());

        if (device.getName() == null || device.getAddress() == null) {
            return;
        }

        boolean match = false;
        for (String programmerTypeName : MBP_STRUCTS.PROGRAMMERTYPE_NAMES) {
            if (device.getName().regionMatches(false, 0, programmerTypeName, 0, programmerTypeName.length())) {
                match = true;
                Log.d(TAG, "match success");
                break;
            }
        }

        if (!match) {
            Log.d(TAG, "match failed");
            return;
        }

        // While REBOOTING the scan only looks for the previous address to reconnect, and nothing
        // is added to foundDevices.
        if (mStatus == BTService.STATE_REBOOTING) {
            //Reconnect to this device!
            if (device.getAddress().equals(mDeviceAddress)) {
                //Only try to connect if we are not already connected...
                if (!mConnectActive) {
                    Log.d(TAG, "Rebooting, connecting to previously connected device " + device.getName());
                    BTService.this.connect(mDeviceAddress);
                } else {
                    Log.d(TAG, "Rebooting, but mConnectActive == true");
                }
            } else {
                Log.d(TAG, "Rebooting, but address doesn't match. Prev = " + mDeviceAddress + ", New = " + device.getAddress());
            }
        } else {
            // A name already seen with an equal device is skipped; a different device under that
            // name replaces it without a broadcast. Only a new name sends ACTION_DEVICE_FOUND.
            if (foundDevices.containsKey(device.getName())) {
                if (!device.equals(foundDevices.get(device.getName()))) {
                    Log.d(TAG, "Device already exists, updating");
                    foundDevices.remove(device.getName());
                    foundDevices.put(device.getName(), device);
                }
            } else {
                foundDevices.put(device.getName(), device);
                MBP_STRUCTS.SendBroadcast(getApplicationContext(), ACTION_DEVICE_FOUND);    //Allows the GUI to add another entry to the list of devices found
            }
        }
    }

    /*************************************************
     * BLUETOOTH SPECIFIC OPERATIONS
     **************************************************/
    // Device scan callback.
    // Work on all Android versions (including deprecated ones)
    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback mDeviceFoundCallback = new BluetoothAdapter.LeScanCallback() {
        // Used only below API 21; startScanning and stopScanning pass this same object.
        @Override
        public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            deviceFound(device);    //Process the device
        }
    };

    //Scan result handler for Lollipop and newer devices.
    private class BleScanCallback extends ScanCallback {
        /**
         * Used on API 21 and later; batch results are handled one by one, the same way as single
         * ones.
         */
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deviceFound(result.getDevice());    //Process the device
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                deviceFound(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan turns Bluetooth off on the default adapter, drops the scanner
            // reference and shows an error to the user.
            Log.e(TAG, "BLE Scan Failed with code " + errorCode);
            BluetoothAdapter.getDefaultAdapter().disable();
            mBleScanner = null;
            MBP_STRUCTS.SendError(BTService.this.getApplicationContext(), "Scanning failed, please try rebooting the tablet to fix this issue.");
        }
    }


    /**
     * Returned by onBind; getService hands clients bound in the same process this service object
     * directly.
     */
    class LocalBinder extends Binder {
        BTService getService() {
            return BTService.this;
        }
    }

    /**
     * refresh is looked up on the runtime class of the link; if the lookup or the call throws, the
     * exception is logged and nothing else happens.
     */
    synchronized void refreshDeviceCache() {
        try {
            if (mBluetoothGatt == null) return;
            // BluetoothGatt.refresh() is hidden, call it through reflection
            Method refreshMethod = mBluetoothGatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean refreshed = (Boolean) refreshMethod.invoke(mBluetoothGatt);
                if (refreshed) Log.i(TAG, "Refreshing device succeeded");
                else Log.w(TAG, "Refreshing device failed");
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    //Resets the BT service to a clean slate
    public synchronized void manualDisconnect() {
        // Keeps the current status; only the variant called with true moves it to DISCONNECTED.
        manualDisconnect(false);
    }

    /**
     * Each call starts a new Timer thread that clears the flag after 2000 ms, so overlapping calls
     * each end the window at their own time; the reset itself runs right away.
     */
    public synchronized void manualDisconnect(boolean force) {
        mManualDisconnect = true;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                mManualDisconnect = false;
            }
        }, 2000);
        reset(force);
    }

    /**
     * Tears down the link and all queued work. The GATT client is closed, mGattQueue is replaced,
     * mBtQueue is cancelled unless the status is REBOOTING, and both message lists and the mMbp
     * state are cleared. Without force the status is untouched, which lets connect reset an old
     * link while staying CONNECTING.
     */
    private synchronized void reset(boolean force) {
        if (mBtResetting) return;
        Log.d(TAG, "reset(), force = " + force + ", manual = " + mManualDisconnect);
        mBtResetting = true;
        // While REBOOTING the old mBtQueue is not cancelled, so tasks already on it still run,
        // while new tasks go to the fresh timer created below.
        if (mStatus != STATE_REBOOTING) {
            if (mBtQueue != null) {
                // Cancelling a timer from one of its own tasks lets that running task finish; only
                // its later tasks are dropped.
                mBtQueue.cancel();
                mBtQueue = null;
            }
        }
        if (mBluetoothGatt != null) {
            Log.d(TAG, "Closing down gatt server");
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mBtQueue = new Timer(true);
        mGattQueue.cancel();
        mGattQueue.purge();
        mGattQueue = new Timer(true);
        packets.clear();
        unsentMsgs.clear();
        isBusy = false;
        sendTries = 0;
        mMbp.reset();
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
        mBluetoothDevice = null;
        sppOverBleChar = null;
        mBluetoothGattServices = null;
        mBtResetting = false;
        if (force) setStatus(STATE_DISCONNECTED);
    }

    /**
     * Any real change resets connectTrials to -1 and broadcasts the matching action, with
     * suppressBroadcast 1 inside the manual-disconnect window and 0 otherwise. Example: CONNECTING
     * to CONNECTED calls mMbp.InitialReadTask and sends ACTION_GATT_CONNECTED.
     */
    public synchronized void setStatus(int newState) {
        // A repeated status sends nothing and keeps connectTrials, so re-asserting the current
        // status does not restart the trial count.
        if (newState == mStatus) return;

        mStatus = newState;
        String action = "";
        String stateName = "";

        connectTrials = CONNECT_TRIALS_INVALID;

        switch (newState) {
            case STATE_CONNECTING:
                stateName = "CONNECTING";
                action = ACTION_GATT_CONNECTING;
                break;
            case STATE_CONNECTED:
                stateName = "CONNECTED";
                action = ACTION_GATT_CONNECTED;
                mMbp.InitialReadTask();  //Read initialization data from the device
                break;
            case STATE_REBOOTING:
                stateName = "REBOOTING";
                action = ACTION_GATT_REBOOTING;
                // deviceFound reconnects to a rebooting device only while mConnectActive is false,
                // so it is cleared on entering REBOOTING.
                mConnectActive = false;
                break;
            case STATE_DISCONNECTED:
                stateName = "DISCONNECTED";
                action = ACTION_GATT_DISCONNECTED;

                unsentMsgs.clear(); //Cancel any pending messages to send to the device...

                mConnectActive = false;
                break;
        }

        Log.i(TAG, "***  NEW STATUS - " + stateName + " ***");


        MBP_STRUCTS.SendBroadcast(getApplicationContext(), action, "suppressBroadcast", mManualDisconnect ? 1 : 0);
    }


    /**
     * Accepted in every status but DISCONNECTED, so messages sent while CONNECTING wait in
     * unsentMsgs; a rejected message also drops everything still queued.
     */
    public synchronized void sendMessage(final ByteBuffer buffer) {
        if (mStatus == STATE_DISCONNECTED) {
            Log.e(TAG, "Device disconnected, cannot send packet");
            unsentMsgs.clear(); //Cancel any pending messages to send to the device...
            return;
        }

        unsentMsgs.add(buffer);

        send();
    }

    /**
     * Starts the head message when idle; while busy, or with nothing queued, it schedules itself
     * again 10 ms later on mBtQueue and checks then.
     */
    private synchronized void send() {
        if (isBusy || unsentMsgs.size() <= 0) {
            final TimerTask waitToSend = new TimerTask() {
                @Override
                public void run() {
                    send();
                }
            };
            mBtQueue.schedule(waitToSend, BT_QUEUE_DELAY);
            return;
        }

        //2 tries
        if (sendTries >= TRANSMIT_TRIES) {
            // With TRANSMIT_TRIES at 2, the third call for one message resets to DISCONNECTED;
            // reset empties unsentMsgs, so the check below then sends nothing.
            Log.e(TAG, "Too many send failures, ending the connection...");
            reset(true);    //Too many failures, restart the connection
        }

        //Allow us to delete this later
        if (unsentMsgs.size() > 0) {
            sendBuffer(unsentMsgs.get(0)); //If this fails, we want to retry it
            sendTries++;
        }
    }

    /**
     * Breaks the ByteBuffer into packets for the BLE Tx Characteristic and sends the packets
     *
     * @param buffer send to the BLE device
     */
    private synchronized void sendBuffer(final ByteBuffer buffer) {
        //Error States
        if (buffer == null) {
            // A null message is dropped; with others waiting, send is rescheduled, and with none,
            // control falls through to a transmit task that finds no packets.
            Log.e(TAG, "tried to send null buffer");
            unsentMsgs.remove(0);
            if (!unsentMsgs.isEmpty()) {
                mBtQueue.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        send();
                    }
                }, BT_QUEUE_DELAY);
                return;
            }
        } else {
            // Set before slicing, so send waits until onCharacteristicWrite or a transmit timeout
            // clears it.
            isBusy = true;
            int srcPos = 0;
            // Slices from index 0 up to capacity, regardless of limit or position; capacity 50
            // with BT_MTU 20 gives packets of 20, 20 and 10 bytes.
            while (srcPos < buffer.capacity()) {
                //Set our packet to send
                final int sizeOfNextRead = buffer.capacity() - srcPos;
                final int dataSize = sizeOfNextRead > BT_MTU ? BT_MTU : sizeOfNextRead;

                final ByteBuffer packet = MBP_STRUCTS.subByteBufferOf(buffer, srcPos, dataSize);
                packets.add(packet);
                srcPos += dataSize;
            }
        }
        mBtQueue.schedule(transmit(), BT_QUEUE_DELAY);
    }

    /**
     * If READY, this sends a write command to the BLE device and blocks until sent
     *
     * @return TimerTask to handle an indefinite sending lock
     */
    private synchronized TimerTask transmit() {
        // Writes the head packet and spins on the mBtQueue thread for up to 5000 ms per try until
        // onCharacteristicWrite marks it complete. After TRANSMIT_TRIES timed-out tries all
        // packets are discarded and, if still connected, the whole head message is sent again
        // through send. The head packet stays in the list here; onCharacteristicWrite removes it
        // and schedules the next transmit.
        return new TimerTask() {
            @Override
            public void run() {
                if (packets.size() > 0) {
                    writeComplete = false;
                    final ByteBuffer buffer = packets.get(0);
                    int count = 0;

                    // Ends once the write is confirmed, once the link drops, or after two tries; a
                    // lost link forces count to the limit, so the failure branch below runs
                    // without resending.
                    while (isConnected() && !writeComplete && count < TRANSMIT_TRIES) {
                        if (buffer != null && buffer.hasArray()) {
                            Log.d(TAG, String.format(Locale.ENGLISH, "\t%02d", buffer.capacity()) + "\t--> " + MBP_STRUCTS.toHexString(buffer));
                            // The whole backing array is written, so each packet's array must hold
                            // exactly that packet's bytes.
                            writeDataToCharacteristic(sppOverBleChar, buffer.array());
                        } else {
                            Log.e(TAG, "No array found");
                        }

                        final Calendar timeout = Calendar.getInstance();
                        timeout.add(Calendar.MILLISECOND, CONNECT_TIMEOUT / 2);
                        //Wait for the write callback to mark the write complete
                        while (!writeComplete) {
                            //Or break if we've disconnected
                            if (!isConnected()) {
                                count = TRANSMIT_TRIES;
                                break;
                            }

                            //Retry up to TRANSMIT_TRIES times before giving up and assuming the connection is lost
                            if (Calendar.getInstance().after(timeout)) {
                                Log.e(TAG, "sendBuffer Timeout after " + CONNECT_TIMEOUT / 2 + "ms");
                                // Clearing isBusy after a timeout lets a later send start even
                                // when no confirmation ever arrives.
                                isBusy = false;
                                count++;
                                SystemClock.sleep(100);
                                break;
                            }
                        }
                    }

                    // unsentMsgs still holds the failed message, so send restarts it from its
                    // first packet and counts one more sendTries.
                    if (count >= TRANSMIT_TRIES) {
                        //Failure to respond after TRANSMIT_TRIES number of times
                        packets.clear(); //Clear the packets, the send operation failed
                        if (isConnected()) {
                            Log.e(TAG, "Failed all " + TRANSMIT_TRIES + " packet retries, resending message...");
                            send(); //Initiate the entire send with buffer invalidation checking upon failure
                        }
                    }
                } else {
                    Log.i(TAG, "No more packets.");
                }
            }
        };
    }

    /**
     * With no trial in progress or trials used up, a cleared device or one still bonding reads as
     * not connecting; in every other case the result is simply "not connected". Example:
     * connectTrials -1, a bonded device and status DISCONNECTED return true.
     */
    synchronized public boolean isConnecting() {
        Log.i(TAG, "isConnecting() connectTrials = " + connectTrials);
        if (connectTrials == CONNECT_TRIALS_INVALID || connectTrials >= CONNECT_TRIALS_MAX) {
            if (mBluetoothDevice == null || mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                return false;
            }
        }
        return !isConnected();
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    /**
     * Does nothing unless a scan is marked running; removing mScanTimeout keeps a stopped scan
     * from later broadcasting ACTION_SCAN_COMPLETE.
     */
    synchronized public void stopScanning() {
        if (!mScanning) {
            Log.d(TAG, "Previously stopped scanning");
            return;
        }

        Log.d(TAG, "Stop Scanning");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mBleScanner is null when the scan task has not run yet or the scan failed; then only
            // the flag and the timeout are cleared.
            if (mBleScanner != null) {
                mBleScanner.stopScan(mBleScannerCallback);
                mBleScanner = null;
                mBleScannerCallback = null;
            }
        } else {
            mBluetoothAdapter.stopLeScan(mDeviceFoundCallback);
        }

        //Stop the timer to avoid duplication of timers
        mScanHandler.removeCallbacks(mScanTimeout);

        mScanning = false;
    }

    /**
     * timeout is in seconds: 10 posts mScanTimeout at 10 000 ms, while 0 or less scans until
     * stopScanning. The flag is set at once so repeated calls are ignored, and the scan itself
     * starts 10 ms later on mBtQueue.
     */
    synchronized public void startScanning(final int timeout) {
        Log.d(TAG, "startScanning = " + mScanning);

        if (!mScanning) {
            mScanning = true;
            mBtQueue.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Start Scanning");
                    // Entering CONNECTING also resets connectTrials to -1; a reboot keeps
                    // REBOOTING so deviceFound reconnects to the previous address.
                    if (mStatus != STATE_REBOOTING) setStatus(STATE_CONNECTING);
                    foundDevices.clear();   //We are searching for new devices...
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Log.d(TAG, "Using new BLE scanner");
                        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                        mBleScannerCallback = new BleScanCallback();
                        mBleScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        // An empty filter list reports every advertiser; deviceFound does the name
                        // filtering.
                        mBleScanner.startScan(new ArrayList<>(), settings, mBleScannerCallback);
                    } else {
                        Log.d(TAG, "Using old BLE scanner");
                        mBluetoothAdapter.startLeScan(mDeviceFoundCallback);
                    }

                    if (timeout > 0) {
                        BusyScreen.update("Scanning...", timeout);
                        mScanHandler.postDelayed(mScanTimeout, timeout * 1000);
                    }
                }
            }, BT_QUEUE_DELAY);
        }
    }

    /**
     * Handles ACL disconnects of any device, 100 ms later on mBtQueue so the status has settled. A
     * disconnect while scanning in CONNECTING is ignored, one during a connection attempt starts
     * the next trial, and any other outside REBOOTING resets to DISCONNECTED.
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                    Log.d(TAG, "Bluetooth Disconnection");
                    if (mBtQueue != null) {
                        mBtQueue.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (mScanning && getStatus() == STATE_CONNECTING) {
                                    Log.d(TAG, "started scanning since we last disconnected");
                                } else if (isConnecting()) {
                                    //Trying to connect and we've now been disconnected, let's just try to reconnect
                                    Log.w(TAG, "But still connecting... do nothing");
                                    manualDisconnect();
                                    // setStatus does nothing when already CONNECTING, keeping the
                                    // count; otherwise it sets connectTrials to -1, which the next
                                    // lines turn into 0.
                                    setStatus(STATE_CONNECTING);    //Release the lock
                                    if (connectTrials == CONNECT_TRIALS_INVALID)
                                        connectTrials = 0;
                                    else connectTrials++;
                                    connect(mDeviceAddress);
                                } else if (getStatus() != STATE_REBOOTING) {
                                    //device disconnect by RMU
                                    reset(true);
                                }
                            }
                        }, 100); // allow 100 for the state to update
                    }
                }
            }
        }
    };
}
