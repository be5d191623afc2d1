package com.draverel.RMU1config;

import android.os.SystemClock;
import android.util.Log;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the message exchange with the programmer and, through it, the RMU1 and the INT1. Each
 * step sends a request and waits for the reply, and the order matters because later steps depend
 * on values that earlier replies store in MBP_STRUCTS.rmu1Status.
 */
final class Mbp {
    private static final String TAG;
    private final BTService mBTService;
    private Timer mMbpQueue;
    MbpDevice RMU1Device = new MbpDevice("RMU1", 16);
    MbpDevice PGMDevice = new MbpDevice("PGM", 0x03);
    MbpDevice INT1Device;
    static boolean updatingFw;

    private enum RxStates {
        FlagSearch(0),
        GetData(1),
        GetEscData(2);

        public int rawValue;

        RxStates(int _rawValue) {
            rawValue = _rawValue;
        }
    }

    static enum MbpError {
        Success(0),
        Timeout(1),
        Disconnected(2),
        CrcError(3),
        SizeMismatch(4),
        Eeprom(5),
        ParameterVersion(6);

        public int rawValue;

        MbpError(int _rawValue) {
            rawValue = _rawValue;
        }
    }

    /**
     * Main task that contacts programmer and then the RMU
     */
    void InitialReadTask() {
        // While firmware is updating, the initial read is skipped so that it does not compete for
        // the link.
        if (updatingFw) {
            Log.w(TAG, "Updating Firmware, skipping InitialReadTask");
            return;
        }
        Log.i(TAG, "InitialReadTask");
        // Java's Timer runs tasks one at a time on a single thread, so this task runs in order
        // after anything already queued.
        mMbpQueue.schedule(getInitialReadTask(), 1000); // Start after one second
    }

    private TimerTask getInitialReadTask() {
        return new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Contacting the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType], 60); // 60 seconds for contacting programmer
                Log.d(TAG, "InitialRead() start");
                // Contact the programmer
                if (SendGeneric((byte) 0, PGMDevice) != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnected from us.");
                    BusyScreen.stop();
                    return;
                }
                // If the programmer gives no reply within 60 s, one more send-and-wait is tried
                // before giving up.
                if (MessageWait((byte) -128, 60 * 1000, PGMDevice) != MbpError.Success) {
                    if(PgmSendWaitGeneric((byte) 0)){
                        // Error
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnected from us.");
                        BusyScreen.stop();
                        return;
                    }
                }

                // Set the programmer to the correct mode
                if (BTService.programmerType == 1) {
                    if (SendSetMode((byte) 4)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set the programmer into RMU1 Mode.");
                        BusyScreen.stop();
                        return;
                    }
                    if (SendEnablePowerOut((byte) 1)) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to turn on the RMU1ADP.");
                        return;
                    }

                } if (BTService.programmerType == 2) {
                    if (SendSetMode((byte) 3)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set the programmer into RMU1 Mode.");
                        BusyScreen.stop();
                        return;
                    }

                }
                // A programmer update ends this read. The read is expected to be started again
                // after the update.
                if (Rmu123pgmNeedsUpdate()) {
                    Rmu123pgmUpdateFirmware();
                    return;
                }
                BusyScreen.update("Contacting the RMU1", 60); // 60 seconds for contacting RMU1
                // The bootloader answers two quick polls in a row. If both 250 ms waits succeed,
                // the device is treated as being in boot mode and the read stops with the
                // IN_BOOT_MODE broadcast. inBootMode must be true before sending, so the poll goes
                // out with the boot protocol.
                RMU1Device.inBootMode = true;  // Set inBootMode, and then check if we are in it
                if (SendGeneric((byte) 0, RMU1Device) != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1");
                    return;
                }
                if (MessageWait((byte) -128, 250, RMU1Device) == MbpError.Success) {
                    if (MessageWait((byte) -128, 250, RMU1Device) == MbpError.Success) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_IN_BOOT_MODE");
                        return;
                    }
                }
                RMU1Device.inBootMode = false; // RMU1 is not in boot mode
                // Loop runs i = 0..60, so up to 61 polls spaced about 1.5 s apart (500 ms wait
                // plus 1 s sleep). It exits early once no sub RMU is reported, or once the sub RMU
                // reports a nonzero app version. A zero version means the sub RMU is not ready
                // yet.
                for (int i = 0; i <= 60; i++) {
                    if (SendGeneric((byte) 0, RMU1Device) != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1");
                        return;
                    }
                    if (MessageWait((byte) -128, 500, RMU1Device) == MbpError.Success) {
                        if (!MBP_STRUCTS.rmu1Status.subRmuDetected[0] || (MBP_STRUCTS.rmu1Status.subRmuDetected[0] && MBP_STRUCTS.rmu1Status.subRmuAppVersion[0] != 0)) {
                            break;
                        }
                    }
                    BusyScreen.update("Contacting the RMU1", 2);
                    SystemClock.sleep(1000L);
                    // Checked after the sleep, so the last poll still gets its full wait before
                    // NO_RMU1 is broadcast.
                    if (i == 60) {
                        // No RMU1 detected
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NO_RMU1");
                        return;
                    }
                }
                if(BTService.programmerType == 1) {
                    if (MBP_STRUCTS.rmu1Status.isRmu1Sub() && SendEnablePowerOut((byte) 0)) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to configure the RMU1/2/3PGM.");
                        return;
                    }
                }

                // Update the programmer firmware if its version is too old
                if((MBP_STRUCTS.rmu1Status.pgmAppVersion < 103 && BTService.programmerType == 0) ||
                        ((MBP_STRUCTS.rmu1Status.pgmAppVersion < 110 && BTService.programmerType == 1))) {
                    if (BTService.programmerType == 0) {
                        mBTService.mMbp.Rmu1PgmUpdateFirmware();
                    } else {
                        mBTService.mMbp.Rmu123pgmUpdateFirmware();
                    }
                    return;
                }

                if (PgmSendWaitGeneric((byte) 12)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " application information.");
                    BusyScreen.stop();
                    return;
                }
                // Check if we are connected and should continue
                if (!mBTService.isConnected()) {
                    BusyScreen.stop();
                    return;
                }
                // Get Param Data from the programmer
                MbpError error = PgmReadParamData();
                if (error != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the programmer");
                    BusyScreen.stop();
                    return;
                }
                BusyScreen.update("Reading Config Data", 50);
                // Get Param Data from the RMU1
                if (ReadParamData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the RMU1");
                    BusyScreen.stop();
                    return;
                }
                error = ReadParamXlData();
                // The INT1 parameter read gets one retry before it is reported as a failure.
                if (error != MbpError.Success) {
                    error = ReadParamXlData();
                    if (error != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get INT1 Config Data");
                        BusyScreen.stop();
                        return;
                    }
                }
                // INT1Device is used from here on, so it must be constructed before this task
                // runs.
                INT1Device.inBootMode = false; // Assume not in boot mode
                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    if (SendWaitGeneric((byte) 0, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get INT1 information");
                    }
                }
                // Get Mfg Data
                error = ReadMfgData();
                // A failure to read Mfg Data stops the busy screen but does not return. The
                // sequence carries on.
                if (error != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the RMU1");
                    BusyScreen.stop();
                }
                if(MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    error = ReadSubRmuMfgData();
                    if (error != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error getting MFG Data", "Unable to get MFG Data from the INT1", false);
                    }
                }
                // Get Cap Detect Data
                error = ReadCapDetect();
                if (error != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Cap Detect Data from the RMU1");
                    BusyScreen.stop();
                    return;
                }
                // Get Light Data
                error = GetLightLevels((byte) -28);
                // A light-level failure is also reported without returning.
                if (error != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Cap Detect Data from the RMU1");
                    BusyScreen.stop();
                }

                if (SendWaitGeneric((byte) 14)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the RMU1");
                    BusyScreen.stop();
                    return;
                }
                if(MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    if (SendWaitGeneric((byte) 14, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the INT1");
                        BusyScreen.stop();
                        return;
                    }
                }

                if (SendWaitGeneric((byte) 15)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the RMU1");
                    BusyScreen.stop();
                    return;
                }
                Log.i(TAG, "Read Sub RMU fault data");
                if(MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    if (SendWaitGeneric((byte) 15, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get fault data from INT1");
                    }
                }

                if (SendWaitGeneric((byte) 22)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the RMU1");
                    BusyScreen.stop();
                    return;
                }
                Log.i(TAG, "Read Sub Rmu RTC information");
                if(MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    if (SendWaitGeneric((byte) 22, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error reading from INT1", "Unable to get RTC information from INT1", false);
                    }
                }

                if (SendWaitGeneric((byte) 34)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1");
                    BusyScreen.stop();
                    return;
                }

                if (SendWaitGeneric((byte) 13)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the RMU1");
                    BusyScreen.stop();
                    return;
                }

                if (MBP_STRUCTS.rmu1Status.appVersion >= 113 && MBP_STRUCTS.rmu1Status.radioType == 2) {
                    Log.i(TAG, "LE910 Info");
                    if(SendGetLE910NVMInfo(true)) { // Send get LE910 info waiting for response
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1");
                        return;
                    }
                }

                // Estimate length of time, that the new header goes out until new readings come in
                int ResponseTime = 35; // Base response time is 35 seconds
                if (MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 8192)) {
                    if (MBP_STRUCTS.rmu1Status.isSubRmuDetected()) {
                        ResponseTime = 35  + (MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xff);
                    } else {
                        ResponseTime = 15 + (MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xff);
                    }
                }
                if (SendWaitGeneric((byte) 30)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to start getting new readings");
                    BusyScreen.stop();
                    return;
                }
                BusyScreen.update("Updating Readings", ResponseTime + 15);  // Added 15 seconds to current readings
                Calendar ReadingTO = Calendar.getInstance();
                ReadingTO.add(Calendar.SECOND, ResponseTime);

                // Polls every 2 s or more until slotReadingsBusy reaches 0 or the ReadingTO
                // deadline passes. The busy screen allows 15 s beyond the deadline.
                while (true) {
                    if(SendWaitGeneric((byte) 31))
                    {
                        BusyScreen.stop();
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                        return;
                    }
                    SystemClock.sleep(2000L);
                    if (MBP_STRUCTS.rmu1Status.slotReadingsBusy == 0 || !Calendar.getInstance().before(ReadingTO)) {
                        break;
                    }
                }
                // On a timeout the error is shown, but NEW_VALUES is still broadcast with whatever
                // readings have arrived.
                if (Calendar.getInstance().after(ReadingTO)) {
                    BusyScreen.stop();
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                }
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_INITIAL_READ");
                Log.i(TAG, "InitialRead() stop");
            }
        };
    }
    /**
     * Reset MBP State and clear the timer queue
     */
    void reset() {
        Log.d(TAG, "reset");
        // Once cancelled, a Timer cannot accept new tasks, so a new daemon Timer replaces it.
        // Tasks already queued on the old timer never run, but a task that is currently running is
        // not stopped.
        mMbpQueue.cancel();
        mMbpQueue.purge();
        mMbpQueue = new Timer(true);
    }

    /**
     * Per-device link state. The address is the device's bus address, and the protocol byte
     * depends on whether the device is in boot or application mode.
     */
    class MbpDevice {
        String name;
        byte address;
        byte lastRxMsgCode = (byte) 0xFF;
        byte ack = 0;
        boolean msgReceived = false;
        boolean inBootMode = false;
        private byte bootProtocol = 0;
        private byte appProtocol = 1;
        /**
         * A fixed 4096-byte receive buffer, read in little-endian order. Because of the mark at
         * position 0, reset() returns the position to the start.
         */
        private final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);

        MbpDevice(String _name, int _address) {
            name = _name;
            address = (byte) _address;
            ((Buffer) dataBuffer).position(0);
            ((Buffer) dataBuffer).mark();
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        byte getProtocol() {
            // The protocol byte follows inBootMode, so set inBootMode before sending to have it
            // used.
            return (inBootMode) ? bootProtocol : appProtocol;
        }
    }
}
