package com.draverel.RMU1config;
import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

final class Mbp {

    private static final String TAG;

    MbpDevice RMU1Device = new MbpDevice("RMU1", 16);
    MbpDevice PGMDevice = new MbpDevice("PGM", 3);
    MbpDevice INT1Device;

    private Timer mMbpQueue;
    private final BTService mBTService;

    private boolean pairingCodeChanged;

    /**
     * Queues the command on the shared Timer. Its single background thread runs tasks one at a
     * time in the order they were scheduled, so this never overlaps another exchange on the link.
     * An error is reported only after all three tries in SendWaitGeneric fail.
     */
    void SendWaitGenericTask(final byte command)
    {
        // Use the timer as a task queue to keep this work off the UI thread
        TimerTask tt = new TimerTask()
        {
            @Override
            public void run()
            {
                boolean result =  SendWaitGeneric(command);
                if(result)
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), String.format(Locale.ENGLISH,"Unable to send command 0x%02X", command));
                }
            }
        };

        mMbpQueue.schedule(tt, 0);

    }

    /**
     * Status of one exchange. rawValue holds the numeric code of each constant, from 0 for Success
     * to 6 for ParameterVersion.
     */
    enum MbpError
    {
        Success(0),
        Timeout(1),
        Disconnected(2),
        CrcError(3),
        SizeMismatch(4),
        Eeprom(5),
        ParameterVersion(6);

        public int rawValue;

        MbpError (int r){ rawValue = r;}
    };

    /**
     * Per-target link state. address is the bus address passed in: RMU1 is 16, PGM is 3.
     * dataBuffer is a 4096-byte little-endian scratch area, large enough for the 3118-byte XL
     * block.
     */
    class MbpDevice
    {
        MbpDevice (String nm, int addr)
        {
            name=nm;
            address = (byte) addr;
            dataBuffer.position(0);
            dataBuffer.mark();
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }


        /**
         * Boot mode selects protocol 0 and normal application mode selects protocol 1.
         */
        byte getProtocol()
        {
            return inBootMode ? bootProtocol: appProtocol;
        }

        String name;
        byte address;

        byte lastRxMsgCode = -1;
        byte ack= 0;
        boolean msgReceived = false;
        boolean inBootMode = false;

        private byte bootProtocol = 0;
        private byte appProtocol = 1;

        private final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
    }

    /**
     * Returns true on failure and false on success, the reverse of what the name suggests. The
     * expected reply code is the command plus 0x80, for example 0x0E gives 0x8E.
     */
    private boolean SendWaitGenericBuffer(byte c, ByteBuffer byteBuffer, MbpDevice dev)
    {
        byte resp = (byte) (c+0x80);

        // Up to three send-and-wait rounds of 5000 ms each, so the call can block for about 15 s
        // before it gives up.
        for(int ii=0; ii< 3; ii++)
        {
            SendGenericBuffer(c, byteBuffer, dev);
            //Wait for response to command
            MbpError s = MessageWait(resp, 5000,dev);

            if (s== MbpError.Success)
            {
                return false;
            }

        }
        return true;
    }

    private boolean SendWaitGeneric(byte c)
    {
        return SendWaitGeneric(c,RMU1Device);
    }

    /**
     * Returns true when all three attempts failed. Callers treat true as the error case.
     */
    private boolean SendWaitGeneric(byte c, MbpDevice dev)
    {
        byte resp = (byte) (c+0x80);

        Log.d(TAG, String.format("SendWaitGeneric 0x%02x", c));

        for(int ii=0; ii< 3; ii++)
        {
            SendGeneric(c, dev);
            //Wait for response to command
            MbpError s = MessageWait(resp, 5000, dev);

            if (s== MbpError.Success)
            {
                return false;
            }

        }
        Log.e(TAG, "No response from SendWaitGeneric");
        return true;
    }

    /**
     * Runs on the queue thread. It sends an 8-byte little-endian payload: a fixed 32-bit word
     * followed by the new pairing code.
     */
    void PgmSetPairingCode()
    {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                ByteBuffer b = ByteBuffer.allocate(8);
                b.order(ByteOrder.LITTLE_ENDIAN);

                b.putInt(0x12AA0F33);
                b.putInt(MBP_STRUCTS.rmu1Status.pgmParamData.bluetoothPairingCode);

                // Programmer type 1 uses command 8 with reply 0x88. Other types use 0x11 with
                // reply 0x91, which is the command plus 0x80 in both cases.
                byte cmd = BTService.programmerType == 1?(byte)8:(byte)0x11;
                MbpError result = SendGenericBuffer(cmd, b, PGMDevice);

                if (result != MbpError.Success) {

                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set pairing code");
                    return;
                }

                cmd = BTService.programmerType == 1?(byte)0x88:(byte)0x91;

                // The reply wait here is 10 s, twice the usual 5 s.
                result = MessageWait(cmd, 10000, PGMDevice);

                if (result != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set pairing code");
                    return;
                }

                // The flag is true only while the reboot command (10) is in progress and the link
                // is unpaired, and it is cleared afterwards whether or not those steps succeed.
                pairingCodeChanged = true;

                if(PgmSendWaitGeneric((byte) 10))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]);
                }
                else
                {
                    // After a successful reboot request the bond is dropped, since the device now
                    // expects the new code.
                    mBTService.unpair();
                }

                pairingCodeChanged = false;
            }
        };

        mMbpQueue.schedule(tt, 0);
    }

    private boolean PgmSendWaitGeneric(byte c)
    {
        return SendWaitGeneric(c,PGMDevice);
    }

    /**
     * The crc field is zeroed before compose(). The composed buffer is built before the version
     * check, so it reflects the values held at call time.
     */
    public MbpError PgmWriteParamData()
    {
        MBP_STRUCTS.rmu1Status.pgmParamData.crc = 0;
        ByteBuffer b = MBP_STRUCTS.rmu1Status.pgmParamData.compose();

        PgmSendWaitGeneric((byte) 1);

        MbpError s = MessageWait((byte)(1+0x80), 5000, PGMDevice);
        if (s!= MbpError.Success)
        {
            return MbpError.Timeout;
        }

        if(MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion != 0)
        {
            Log.d(TAG, "Target pgm param data version is not compatible with this version of RMU1-Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(),"Target param data version is not compatible with this version of RMU1-Config");

            return MbpError.ParameterVersion;
        }
        if (MBP_STRUCTS.rmu1Status.appVersion<RMU1PGM_FIRMWARE_CURRENT())
        {
            Log.d(TAG, "Target RMU1PGM firmware version is not current, update before saving parameters");
        }
        // The 137-byte PGM block is rounded up to 140 bytes inside WriteEeprom.
        return WriteEeprom(0x00, 137, b, PGMDevice);
    }

    /**
     * The device must answer command 0 (reply 0x80) within 5 s before any write. The stored
     * paramVersion must be 0, otherwise nothing is written.
     */
    private MbpError WriteParamData()
    {

        ByteBuffer b = MBP_STRUCTS.rmu1Status.paramData.compose();


        SendGeneric((byte) 0, RMU1Device);
        MbpError s = MessageWait((byte)(0x80+0), 5000, RMU1Device);
        if (s!= MbpError.Success)
        {
            return MbpError.Timeout;
        }

        if(MBP_STRUCTS.rmu1Status.paramData.paramVersion != 0)
        {
            Log.d(TAG, "Target param data version is not compatible with this version of RMU1Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(),"Target param data version is not compatible with this version of RMU1-Config");

            return MbpError.ParameterVersion;
        }
        if (MBP_STRUCTS.rmu1Status.appVersion<RMU1_FIRMWARE_CURRENT())
        {
            Log.d(TAG, "Target RMU1 firmware version is not current, update before saving parameters");
        }

        // The buffer is composed again after the flag is cleared. Without this, the buffer written
        // would still carry the old flag bit.
        if (MBP_STRUCTS.rmu1Status.radioType == 0)
        {
            // Radio type 0: clear system flag 0x08 before writing
            MBP_STRUCTS.rmu1Status.paramData.systemFlags &=~8;
            b = MBP_STRUCTS.rmu1Status.paramData.compose();
        }
        // The 884-byte block at address 0 fits in a single 2040-byte chunk.
        return WriteEeprom(0x00, 884, b, RMU1Device);
    }

    /**
     * Before writing, the device must answer command 1 (reply 0x81). The XL block goes to address
     * 0x1000.
     */
    private MbpError WriteParamXLData()
    {
        // This is only valid for RMU1 generation 4 or beyond
        ByteBuffer b = MBP_STRUCTS.rmu1Status.paramXlData.compose();


        SendGeneric((byte) 1, RMU1Device);
        MbpError s = MessageWait((byte)(0x80+1), 5000, RMU1Device);
        if (s!= MbpError.Success)
        {
            return MbpError.Timeout;
        }

        if(MBP_STRUCTS.rmu1Status.paramXlData.paramVersion != 0)
        {
            Log.d(TAG, "Target param xl data version is not compatible with this version of RMU1Config");
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(),"Target param xl data version is not compatible with this version of RMU1-Config");

            return MbpError.ParameterVersion;
        }
        if (MBP_STRUCTS.rmu1Status.appVersion<RMU1_FIRMWARE_CURRENT())
        {
            Log.d(TAG, "Target RMU1 firmware version is not current, update before saving parameters");
        }


        // 3118 bytes are sent as two chunks: 2040 bytes, then 1078 bytes.
        return WriteEeprom(0x1000, 3118, b, RMU1Device);
    }

    /**
     * Writes in chunks of at most 2040 bytes. address, size and index advance together, so each
     * chunk starts where the previous one ended. tries counts failures across the whole transfer,
     * not per chunk, so five failed chunks in total end the write with Timeout.
     */
    private MbpError WriteEeprom(int address, int size, ByteBuffer data, MbpDevice dev)
    {
        int maxTries = 5;
        int tries = 0;
        int index = 0;

        int maxWriteContentSize = 2040;

        while(size>0 && tries <maxTries)
        {
            // The PGM device takes only whole 4-byte words, so its size is rounded up, for example
            // 137 to 140. After the first pass the size stays a multiple of 4 for every later
            // chunk.
            if((dev == PGMDevice) && (size & 3)>0)
            {
                size = ((size & 0x7ffffffc)+4);
            }

            int bytesToSend = maxWriteContentSize;
            if (bytesToSend>size)
            {
                bytesToSend = (int) size;
            }

            ByteBuffer toa = MBP_STRUCTS.subByteBufferOf(data ,(int) (index), bytesToSend);

            // A dropped link returns at once rather than using up the remaining tries.
            if(!mBTService.isConnected())
            {
                return MbpError.Disconnected;
            }

            MbpError res= SendWriteEEPROM( address, toa, dev);

            // A chunk counts as delivered only when reply 0x83 arrives within 20 s and the device
            // sets a nonzero ack. Any other outcome costs one try and resends the same chunk.
            if ((res == MbpError.Success || tries <(maxTries-1))
                    && MessageWait((byte) 0x83, 20000, dev) == MbpError.Success && dev.ack!=0)
            {
                address +=bytesToSend;
                size -=bytesToSend;
                index +=bytesToSend;
            }
            else
            {
                tries++;
            }

        }
        if(tries>=maxTries)
        {
            return MbpError.Timeout;
        }
        return MbpError.Success;
    }

    /**
     * Reads the 137-byte PGM block, then verifies its CRC before parsing it. The global copy is
     * replaced only when the parsed paramVersion matches the one already held.
     */
    private MbpError PgmReadParamData()
    {
        MbpError rc = ReadEeprom(0x00, 137, PGMDevice);
        if (rc!=MbpError.Success)
        {
            return rc;
        }
        boolean crccheck = FCS16.fcs16_Verify(PGMDevice.dataBuffer);

        if(!crccheck )
        {
            Log.d(TAG, "CRC error in parameter data");

            return MbpError.CrcError;
        }

        // Reset position in temp buffer

        PGMDevice.dataBuffer.position(0);

        MBP_STRUCTS.T_PGMPARAM_PARAMETERS pgmParamData =  new MBP_STRUCTS.T_PGMPARAM_PARAMETERS(PGMDevice.dataBuffer);

        if(MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion != pgmParamData.paramVersion)
        {
            Log.d(TAG, "Parameter version mismatch, " +  MBP_STRUCTS.rmu1Status.pgmParamData.paramVersion + " != " + pgmParamData.paramVersion);
            return MbpError.ParameterVersion;
        }

        MBP_STRUCTS.rmu1Status.pgmParamData = pgmParamData;

        return MbpError.Success;

    }



    /**
     * Each write is attempted twice before an error is reported. XL data is written only for
     * generation 4 or later, and only after the main block has succeeded.
     */
    void StartWriteParamData()
    {

        Log.i(TAG, "StartWriteParamData started");
        TimerTask tt = new TimerTask() {
            @Override
            public void run()
            {
                Log.i(TAG,"Write Config Data");
                // Write the paramdata
                if (WriteParamData() !=MbpError.Success)
                {
                    if (WriteParamData() !=MbpError.Success)
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to write  Config Data to the RMU1");
                        return;
                    }
                }
                if( MBP_STRUCTS.rmu1Status.generation()>=4)
                {
                    if (WriteParamXLData() !=MbpError.Success)
                    {
                        if (WriteParamXLData() !=MbpError.Success)
                        {
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to write XL Config Data to the RMU1");
                            return;
                        }
                    }
                }

                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_WRITE_PARAMS");

            }
        };

        mMbpQueue.schedule(tt, 0);

    }

    /**
     * Runs the full read sequence on the queue thread. Any failure on the RMU1 stops the sequence
     * without sending the final broadcast.
     */
    void StartReadParamData()
    {
        Log.i(TAG, "StartReadParamData started");
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                BusyScreen.update("Reading Config Data", 80);

                Log.i(TAG, "Read Config Data");
                if (ReadParamData() !=MbpError.Success)
                {
                    // retry once
                    if (ReadParamData() !=MbpError.Success)
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Config Data from the RMU1");
                        return;
                    }
                }
                Log.i(TAG,"Battery Info" );
                if(SendWaitGeneric((byte) 14))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the RMU1");
                    return;
                }

                Log.i(TAG,"Faults Info" );
                if(SendWaitGeneric((byte) 15))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the RMU1");
                    return;
                }
                Log.i(TAG, "Radio Info");
                if(SendWaitGeneric((byte) 34))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1");
                    return;
                }
                Log.i(TAG, "RTC Info");

                if(SendWaitGeneric((byte) 22))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get RTC Info from the RMU1");
                    return;
                }
                Log.i(TAG, "Gps Info");

                if(SendWaitGeneric((byte) 13))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get GPS Info from the RMU1");
                    return;
                }
                Log.i(TAG, "Mfg Data");

                if(ReadMfgData() !=MbpError.Success)
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get MFG Data from the RMU1");
                    return;
                }
                Log.i(TAG, "Read ConfigXL Data");

                if (ReadParamXlData() !=MbpError.Success)
                {
                    // retry once
                    if (ReadParamXlData() !=MbpError.Success)
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get ConfigXL Data from the RMU1");
                        return;
                    }
                }
                Log.i(TAG, "Getting Sub RMU Status");


                // INT1 steps run only when sub-RMU 0 was detected. Ping, fault, RTC and
                // manufacturing-data failures only raise a message and the sequence continues, but
                // a battery-info failure stops the sequence.
                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0])
                {
                    if (SendWaitGeneric((byte) 0,INT1Device))
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error pinging INT1", "Unable to get INT1 information", false);

                    }
                }

                Log.i(TAG,"Sub RMU Battery Information");


                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0])
                {
                    if(SendWaitGeneric((byte) 14, INT1Device))
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Battery Info from the INT1");
                        return;
                    }
                }
                Log.i(TAG, "Read Sub RMU fault data");


                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0])
                {
                    if(SendWaitGeneric((byte) 15, INT1Device))
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Faults Info from the INT1", "Unable to get fault data from INT1", false);
                    }
                }
                Log.i(TAG, "Read Sub Rmu RTC information");

                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0])
                {
                    if(SendWaitGeneric((byte) 22, INT1Device))
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error reading from INT1", "Unable to get RTC information from INT1", false);
                    }
                }
                Log.i(TAG, "Sub RMU MFG Data");

                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0])
                {


                    if(ReadSubRmuMfgData() !=MbpError.Success)
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error getting MFG Data", "Unable to get MFG Data from the INT1", false);
                    }
                }

                Log.i(TAG, "StartReadParamData finished");
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_READ_PARAMS");
            }
        };

        mMbpQueue.schedule(tt, 0);
    }

    /**
     * Reads the 884-byte block and checks its CRC. It then requires paramVersion 0 and only then
     * replaces the global data and its original copy.
     */
    private MbpError ReadParamData()
    {
        MbpError rc = ReadEeprom(0x00, 884, RMU1Device);
        if (rc!=MbpError.Success)
        {
            return rc;
        }
        boolean crccheck = FCS16.fcs16_Verify(RMU1Device.dataBuffer);

        // Check CRC
        if(!crccheck )
        {
            Log.d(TAG, "CRC error in parameter data");

            return MbpError.CrcError;
        }

        // Reset position in temp buffer

        RMU1Device.dataBuffer.position(0);

        MBP_STRUCTS.T_PARAM_PARAMETERS paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(RMU1Device.dataBuffer);

        if(paramData.paramVersion !=  0)
        {
            Log.d(TAG, "Parameter version mismatch, 0 != " + paramData.paramVersion);
            return MbpError.ParameterVersion;
        }

        // All checks passed, so copy received params to global
        MBP_STRUCTS.rmu1Status.paramData = paramData;
        // The original copy is built as a separate instance from the received data.
        MBP_STRUCTS.rmu1Status.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS(paramData);

        // The RF location is updated from GPS only when the location page has not been visited,
        // auto-set is on and a position exists.
        if(!MBP_STRUCTS.rmu1Status.visitedLocationPage && MBP_STRUCTS.rmu1Status.autoSetLocation && MBP_STRUCTS.rmu1Status.hasGpsPosition())
        {
            MBP_STRUCTS.rmu1Status.UpdateRfWithLocation(MBP_STRUCTS.rmu1Status.currentLocation.getLatitude(),MBP_STRUCTS.rmu1Status.currentLocation.getLongitude());
        }

        if (!MBP_STRUCTS.rmu1Status.isSubRmuSelected())
        {
            // When the main unit is selected and the channel is 7, slots 4 and 5 take slot 0's
            // scale and offset.
            if(MBP_STRUCTS.rmu1Status.paramData.getChannel() == 7)
            {
                // Channel 7: initialize slots 4 and 5 from slot 0

                MBP_STRUCTS.rmu1Status.paramData.slot[4].slotScaleFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotScaleFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[5].slotScaleFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotScaleFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[4].slotOffsetFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotOffsetFactor;
                MBP_STRUCTS.rmu1Status.paramData.slot[5].slotOffsetFactor = MBP_STRUCTS.rmu1Status.paramData.slot[0].slotOffsetFactor;
            }
        }
        return MbpError.Success;
    }

    /**
     * On devices that are too old, the XL data is replaced with default instances and Success is
     * returned, so the caller continues.
     */
    private MbpError ReadParamXlData()
    {
        // ParamXL data needs firmware above 115 and generation 4 or later
        if((MBP_STRUCTS.rmu1Status.appVersion > 115) && (MBP_STRUCTS.rmu1Status.generation()>=4))
        {


            // This read overwrites the same dataBuffer used for the main block, so the main block
            // must already be parsed.
            MbpError rc = ReadEeprom(0x1000, 3118, RMU1Device);
            if (rc!=MbpError.Success)
            {
                return rc;
            }
            // Reset position in temp buffer

            RMU1Device.dataBuffer.position(0);

            // Trial copy of the XL paremeters
            MBP_STRUCTS.T_PARAM_XLPARAMETERS paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(RMU1Device.dataBuffer);

            // The version is compared before the CRC is verified. Both checks must pass before the
            // global copies are replaced.
            if(MBP_STRUCTS.rmu1Status.paramXlData.paramVersion != paramXlData.paramVersion)
            {
                Log.d(TAG, "Parameter version mismatch, " + MBP_STRUCTS.rmu1Status.paramXlData.paramVersion + " != " + paramXlData.paramVersion);
                return MbpError.ParameterVersion;
            }
            boolean crccheck = FCS16.fcs16_Verify(RMU1Device.dataBuffer);

            // Check CRC
            if(!crccheck )
            {
                Log.d(TAG, "CRC error in parameter data");

                return MbpError.CrcError;
            }


            MBP_STRUCTS.rmu1Status.paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(paramXlData);
            MBP_STRUCTS.rmu1Status.originalParamXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(paramXlData);

            return MbpError.Success;
        }
        else
        {
            Log.d(TAG, "RMU1 too old to have paramXL data");
            MBP_STRUCTS.rmu1Status.paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS();
            MBP_STRUCTS.rmu1Status.originalParamXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS();
        }
        return MbpError.Success;
    }
}
