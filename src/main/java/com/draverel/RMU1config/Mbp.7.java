package com.draverel.RMU1config;
import android.os.SystemClock;
import android.util.Log;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends MBP commands to the RMU1, its PGM and an attached INT1 over the BT service. Public
 * operations queue their work on mMbpQueue, so requests run one at a time off the caller's thread.
 */
final class Mbp {
    private static final String TAG = Mbp.class.getSimpleName();

    enum MbpError {
        Success (0x00000000),
        Timeout (0x00000001),
        Disconnected (0x00000002),
        CrcError (0x00000003),
        SizeMismatch (0x00000004),
        Eeprom (0x00000005),
        ParameterVersion (0x00000006)
        ;

        public int rawValue;

        private MbpError(int val)
        {
            this.rawValue = val;
        }
    }

    private static final long MESSAGE_WAIT_TIMEOUT = 5000;             // milliseconds
    private static final int MESSAGE_RETRY_COUNT = 3;
    MbpDevice RMU1Device = new MbpDevice("RMU1", 16);
    MbpDevice PGMDevice = new MbpDevice("PGM", 3);
    MbpDevice INT1Device;
    private final BTService mBTService;

    private Timer mMbpQueue;

    void SendActivationCode(final OkayScreen okayScreen, final byte[] code) {
        TimerTask o = new TimerTask() {
            @Override
            public void run() {
                // SendWaitGeneric returns true on failure, the reverse of the MbpError convention
                // used by the other helpers.
                if (SendWaitGeneric((byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping the RMU1");
                    return;
                }

                // Activation codes need RMU1 firmware v1.05 or later
                if (MBP_STRUCTS.rmu1Status.appVersion < 105) {
                    okayScreen.start("Unable to send Activation Code",
                            "Activation codes require RMU1 firmware v1.05 or higher! Update RMU1 firmware first.");
                    return;
                }

                // A send failure and a missing or zero ack count toward the same limit, so at most
                // MESSAGE_RETRY_COUNT (3) attempts are made in total.
                int retryCount = 0;
                while (retryCount < MESSAGE_RETRY_COUNT) {
                    if (SendGenericBuffer((byte) 0x24, ByteBuffer.wrap(code), RMU1Device) != MbpError.Success) {
                        if (++retryCount == MESSAGE_RETRY_COUNT) {
                            okayScreen.start("Error", "Error sending activation code to RMU1.");
                            return;
                        }
                        continue;
                    }
                    // The reply is command 0x24 with the high bit set (0xA4). A reply with a zero
                    // ack is treated as a rejection and retried.
                    if (MessageWait((byte) 0xA4, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device) == MbpError.Success
                            && RMU1Device.ack != 0) {
                        okayScreen.start("Success!", "Activation code accepted");
                        Log.d(TAG, "Activation Code sent successfully");
                        // Parameter data is written only after the code has been accepted, before
                        // the mfg data is read back.
                        StartWriteParamData();
                        break;
                    }
                    if (++retryCount == MESSAGE_RETRY_COUNT) {
                        okayScreen.start("Error", "RMU1 rejected activation code. Please try again.");
                        return;
                    }
                }

                // This step is reached only when the loop breaks on an accepted code, since every
                // failure path returns first.
                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the RMU1");
                }
            }
        };
        mMbpQueue.schedule(o, 0);
    }

    void SendSetRtc() {
        TimerTask o = new TimerTask() {
            @Override
            public void run() {
                // Four bytes of seconds since the Unix epoch in UTC, little-endian. For example,
                // 1700000000 s is sent as 00 F1 53 65. The cast to int truncates values past
                // 2^31-1.
                ByteBuffer TxBuff = ByteBuffer.allocate(4);
                TxBuff.order(ByteOrder.LITTLE_ENDIAN);
                long utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                TxBuff.putInt((int) utcTime);
                // The last-received state is cleared before sending, so MessageWait cannot be
                // satisfied by an earlier reply.
                ResetLastRxValid(RMU1Device);
                if (Encapsulate((byte) 0x15, TxBuff, RMU1Device) != MbpError.Success) {
                    return;
                }
                // The reply result is ignored, so a missing RTC acknowledgement is never reported.
                MessageWait((byte) 0x95, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
            }
        };
        mMbpQueue.schedule(o, 0);
    }

    private MbpError ReadMfgData() {
        MbpError ret = MbpError.Success;

        // Reads 639 bytes of mfg data starting at EEPROM address 2048. The block must end in an
        // FCS16 that fcs16_Verify can check.
        ret = ReadEeprom(2048, 639, RMU1Device);
        if (ret != MbpError.Success) {
            return ret;
        }

        if (!FCS16.fcs16_Verify(RMU1Device.dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
            return MbpError.CrcError;
        }

        ((Buffer)RMU1Device.dataBuffer).position(0);
        MBP_STRUCTS.T_PARAM_MFGDATA mfgData = new MBP_STRUCTS.T_PARAM_MFGDATA(RMU1Device.dataBuffer);

        // Check parameter version.
        if (mfgData.paramVersion != 0) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + mfgData.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.rmu1Status.mfgData = mfgData;

        return MbpError.Success;
    }


    private MbpError ReadSubRmuMfgData() {
        MbpError ret = MbpError.Success;

        // This is the same block layout as the RMU1 mfg data, but read from the INT1.
        ret = ReadEeprom(2048, 639, INT1Device);
        if (ret != MbpError.Success) {
            return ret;
        }

        // A CRC failure here is only logged, and parsing continues on the unverified data.
        if (!FCS16.fcs16_Verify(INT1Device.dataBuffer)) {
            Log.d(TAG, "CRC error in parameter data");
        }

        // Position the buffer to the head.
        ((Buffer)INT1Device.dataBuffer).position(0);

        MBP_STRUCTS.T_PARAM_MFGDATA mfgData = new MBP_STRUCTS.T_PARAM_MFGDATA(INT1Device.dataBuffer);

        // Check parameter version.
        if (mfgData.paramVersion != 0) {
            Log.d(TAG, "Parameter version mismatch, 0 != " + mfgData.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.rmu1Status.subRmuMfgData = mfgData;

        return MbpError.Success;
    }

    MbpError ReadCapDetect()
    {
        Log.d(TAG, "ReadCapDetect() START");
        // The cap detect parameters are 8 bytes at EEPROM address 4064. WriteCapDetect writes the
        // same range.
        MbpError ret = ReadEeprom(4064, 8, RMU1Device);
        if (ret != MbpError.Success)
            return ret;

        ((Buffer) RMU1Device.dataBuffer).position(0);
        MBP_STRUCTS.rmu1Status.capParam.parse(RMU1Device.dataBuffer);

        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES");
        Log.d(TAG, "ReadCapDetect() END");
        return MbpError.Success;
    }

    MbpError WriteCapDetect()
    {
        Log.d(TAG, "WriteCapDetect() START");
        MbpError ret = WriteEeprom(4064, 8, MBP_STRUCTS.rmu1Status.capParam.compose(), RMU1Device);
        if (ret != MbpError.Success)
            return ret;

        Log.d(TAG, "WriteCapDetect() END");
        return MbpError.Success;
    }

    MbpError GetLightLevels(final byte displayLevel) {
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.put(displayLevel);
        ResetLastRxValid(RMU1Device);
        MbpError ret = Encapsulate((byte) 33, payload, RMU1Device);
        if (ret != MbpError.Success) {
            return ret;
        }
        // A byte of -95 is 0xA1, which is command 33 (0x21) with the reply bit 0x80 set. The same
        // rule gives -108 = 0x94 for 20 and -90 = 0xA6 for 38.
        return MessageWait((byte) -95, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
    }

    private MbpError SendWaitSetGPSPwr(final byte state) {
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.put(state);
        ResetLastRxValid(RMU1Device);
        MbpError ret = Encapsulate((byte) 20, payload, RMU1Device);
        if (ret != MbpError.Success) {
            return ret;
        }
        return MessageWait((byte) -108, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
    }

    private MbpError SendWaitSetRadioPwr(final byte state) {
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.put(state);
        ResetLastRxValid(RMU1Device);
        MbpError ret = Encapsulate((byte) 38, payload, RMU1Device);
        if (ret != MbpError.Success) {
            return ret;
        }
        return MessageWait((byte) -90, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
    }

    /**
     * GPS power is set before radio power, and the radio step is skipped if GPS power fails. A
     * failed ping is reported as Disconnected.
     */
    MbpError EnableRadio(boolean bool) {
        byte state;
        if(SendWaitGeneric((byte) 0)) return MbpError.Disconnected;
        // State byte is 1 to enable and 0 to disable, and it is sent to both the GPS and radio
        // commands.
        state = (bool==true) ? (byte)1:(byte)0;
        MbpError ret = SendWaitSetGPSPwr(state);
        if(ret != MbpError.Success) return ret;

        return SendWaitSetRadioPwr(state);
    }

    /**
     * Returns true on failure, including mode numbers above 4. The reply is command 13 with the
     * reply bit set (-115 = 0x8D).
     */
    private boolean SendSetMode(byte modeNumber) {
    	
    	if (modeNumber > 4) {
    		Log.e(TAG, "Illegal mode number");
    		return true;
    	}
    	
		Log.i(TAG, "PgmSetMode mode " + modeNumber);
		
        ByteBuffer TxByteBuf = ByteBuffer.allocate(1);
        TxByteBuf.order(ByteOrder.LITTLE_ENDIAN);
		TxByteBuf.put(modeNumber);

        ResetLastRxValid(PGMDevice);
        return !(Encapsulate((byte) 13, TxByteBuf, PGMDevice) == MbpError.Success && MessageWait((byte) -115, (int) MESSAGE_WAIT_TIMEOUT, PGMDevice) == MbpError.Success);
    }
	
	void SetBondState(boolean state) {
        ByteBuffer params;

		// The version warning is shown, but the command is still sent afterwards.
		if (MBP_STRUCTS.rmu1Status.pgmAppVersion < 103) { // PGM firmware before v1.03 does not support this
			MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware Not Current",
					"RMU Programmer version is not current, this function "
							+ "is not supported.", false );
		}

        // one state byte followed by the interruption cycle and schedule parameters
        params = ByteBuffer.allocate(21);

        // The bond state byte is inverted: 0 means true and 1 means false.
        byte value = state ? (byte)0 : (byte)1;
        params.put(value);
        params.put(MBP_STRUCTS.rmu1Status.paramData.interruptionCycleParams.compose());


        params.put(MBP_STRUCTS.rmu1Status.paramData.interruptionScheduleParams.compose());

        // This goes to the INT1 device, so INT1Device must be set before the call.
        if (SendWaitGenericBuffer((byte) 48, params, INT1Device))
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error setting Bond State");
	}

    void UpdateReadings() {
        // This shows an initial 60 s busy estimate until the real wait time is computed inside the
        // task.
        BusyScreen.update("Updating Readings", 60);

        TimerTask o = new TimerTask() {
            @Override
            public void run() {

                if (SendWaitGeneric((byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping the RMU1");
                }

                if (SendWaitGeneric((byte) 30))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");

                // 4 to 20mA warm-up time
                int maxWaitTime_seconds = 35;
                // Flag 8192 (bit 13) enables the 4 to 20 mA warm-up. The unsigned warm-up seconds,
                // plus 35 s when a sub-RMU is present or 15 s otherwise, are added to the base 35
                // s. For example, 20 s of warm-up with a sub-RMU gives 35 + 20 + 35 = 90 s.
                boolean isWarmup4to20 = MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 8192);
                if (isWarmup4to20)
                    maxWaitTime_seconds += MBP_STRUCTS.rmu1Status.isSubRmuDetected() ?
                            ((int) MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF) + 35 : ((int) MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF) + 15;

                // The busy screen gets 15 s more than the polling deadline.
                BusyScreen.update("Updating Readings", maxWaitTime_seconds + 15);

                Calendar endTime = Calendar.getInstance();
                endTime.add(Calendar.SECOND, maxWaitTime_seconds);

                while (true) {
                    // Command 31 is polled every 2 s until slotReadingsBusy clears or the deadline
                    // passes. The new-readings broadcast is sent even after a timeout.
                    if (SendWaitGeneric((byte) 31)) {
                        BusyScreen.stop();
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                        return;
                    } else {
                        SystemClock.sleep(2000);
                        if (MBP_STRUCTS.rmu1Status.slotReadingsBusy != 0 && Calendar.getInstance().before(endTime))
                            continue;
                        if (Calendar.getInstance().after(endTime)) {
                            BusyScreen.stop();
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                        }

                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_NEW_READINGS");
                    }
                    break;
                }
                BusyScreen.stop();
            }
        };

        mMbpQueue.schedule(o, 0);
    }

    void ReadDetailedStatus() {

        TimerTask o = new TimerTask() {
            @Override
            public void run() {

                //Verify that the RMU1 is still connected
                if (SendWaitGeneric((byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                // If the INT1 is attached, verify that it is still connected
                if ( MBP_STRUCTS.rmu1Status.subRmuDetected[0] && SendWaitGeneric((byte) 0, INT1Device) ) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error pinging INT1",
                            "Unable to get INT1 information", false);
                }

                if( SendWaitGeneric((byte) 13 )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if( SendWaitGeneric( (byte) 34 )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if( SendWaitGeneric( (byte) 14 )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }

                if ( MBP_STRUCTS.rmu1Status.subRmuDetected[0] && SendWaitGeneric( (byte) 14, INT1Device ) ) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error reading from INT1",
                            "Unable to get RTC information from INT1", false );
                }

                if( SendWaitGeneric( (byte) 22 )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The specified device has disconnect from us.");
                    return;
                }
                if ( MBP_STRUCTS.rmu1Status.subRmuDetected[0] && SendWaitGeneric( (byte) 22, INT1Device ) ) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error reading from INT1",
                            "Unable to get RTC information from INT1", false );
                }

                // This is the only INT1 failure that stops the sequence, and it skips the final
                // broadcast.
                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0] && ReadSubRmuMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error getting MFG Data",
                            "Unable to get MFG Data from the INT1", false );
                    return;
                }

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_NEW_READINGS");
                BusyScreen.stop();
            }
        };
        mMbpQueue.schedule(o, 0);
    }


    void ClearFaults() {
        Log.i(TAG, "ClearFaults Start");

        TimerTask o = new TimerTask() {
            @Override
            public void run() {
                // The local fault history is cleared before the device command, so the UI shows it
                // as empty even if command 29 fails. Command 15 then reloads the faults from the
                // device.
                MBP_STRUCTS.rmu1Status.faultHistory = new MBP_STRUCTS.T_FAULT_HISTORY();
                if (SendWaitGeneric((byte) 29))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Clear Faults on the RMU1");

                if (SendWaitGeneric((byte) 15))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Get Faults on the RMU1");

                Log.i(TAG, "ClearFaults End");

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_FAULTS_CLEARED");
            }
        };
        mMbpQueue.schedule(o, 0);
    }

    void ClearSubRmuFaults() {

        Log.i(TAG, "ClearFaults Start");
        TimerTask o = new TimerTask() {

            @Override
            public void run() {
                MBP_STRUCTS.rmu1Status.subRmuFaultHistory[0] = new MBP_STRUCTS.T_FAULT_HISTORY();
                if ( SendWaitGeneric((byte) 29, INT1Device )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Clear Faults on the INT1");
                }
                if ( SendWaitGeneric((byte) 15, INT1Device )) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to Get Faults on the INT1");
                }
                Log.i(TAG, "ClearFaults End");

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_FAULTS_CLEARED");
            }
        };

        mMbpQueue.schedule(o, 0);
    }


};
