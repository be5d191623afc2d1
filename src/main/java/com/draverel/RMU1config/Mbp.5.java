package com.draverel.RMU1config;

import android.util.Log;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Link layer that decodes received MBP packets and stores their payloads in the shared status
 * values. Packets are routed by the address and protocol byte of each known device.
 */
final class Mbp
{

    private static final String TAG;

    /**
     * Per-device receive state. Each device has two protocols: a boot protocol (0) and an
     * application protocol (1). Which one last answered is tracked in inBootMode.
     */
    class MbpDevice
    {
        byte lastRxMsgCode = -1;            // Message code from most recent response
        byte ack = 0;        // Acknowledgment from response
        boolean msgReceived = false;        // A response has been received
        boolean inBootMode = false;            // Device is operating in boot mode
        private byte bootProtocol = 0;
        private byte appProtocol = 1;
        /**
         * Holds the raw bytes of bulk responses. Every put() appends after the previous one, and
         * once 4096 bytes are used a further put() throws BufferOverflowException, which
         * DispatchPacket reports as SizeMismatch.
         */
        private final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
        String name;
        byte address;

        MbpDevice(String nm, int addr)
        {
            name = nm;
            address = (byte) addr;
            ((Buffer) dataBuffer).position(0);
            ((Buffer) dataBuffer).mark();                        // Reset the file/data pointer
            // Multi-byte values written to or read from this buffer use device (little-endian)
            // order.
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);    // Force the MSB/LSB orientation
        }

        /**
         * The protocol byte to use when addressing this device. It follows whichever protocol the
         * device last answered with.
         */
        byte getProtocol()
        {
            if (inBootMode)
                return bootProtocol;

            return appProtocol;
        }

    }

    /**
     * Receive buffer sized for 4101 bytes, which leaves room for a 4096-byte payload plus packet
     * framing.
     */
    private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(4101);

    private final BTService mBTService;
    private Timer mMbpQueue;

    /**
     * Devices are matched against the packet address byte. RMU1 is at 16 and the programmer is at
     * 3.
     */
    MbpDevice RMU1Device = new MbpDevice("RMU1", 16);
    MbpDevice INT1Device;
    MbpDevice PGMDevice = new MbpDevice("PGM", 3);

    /**
     * Static, so the flag is shared by every instance. It is cleared when the programmer's reboot
     * task runs.
     */
    static boolean updatingFw;
    private boolean pairingCodeChanged;

    /**
     * Reads the received packet and copies its payload into the status values of the
     * addressed device (RMU1, INT1 sub-unit or PGM), then signals the upper layers.
     */
    private MbpError DispatchPacket()
    {
        // The message type is masked with 0xFF so that negative byte codes log as two hex digits.
        // For example, -128 logs as 0x80.
        Log.d(TAG, "Dispatching packet: ln=" + rxBuffer.getRawLength() +
                ", addr=0x" + Integer.toHexString((int) rxBuffer.getAddress()) +
                ", prt=0x" + Integer.toHexString((int) rxBuffer.getProtocolType()) +
                ", msgType=0x" + Integer.toHexString((int) rxBuffer.getMessageType() & 0xFF));
        // The payload is written up to its position and then flipped. Reads start at byte 0 and
        // stop at the written length, so any read past the end throws BufferUnderflowException.
        ByteBuffer p = rxBuffer.getPayload();    // Get copy of the payload pointer
        ((Buffer) p).flip();    // move pointer to the start of the buffer
        p.order(ByteOrder.LITTLE_ENDIAN);    // Ensure little endian byte order

        // Each branch reads fields strictly in wire order. Inserting, removing or reordering a
        // get() shifts every field after it.
        try
        {


        // RMU1 Boot Protocol
        if ((rxBuffer.getAddress() == RMU1Device.address) && (rxBuffer.getProtocolType() == RMU1Device.bootProtocol))
        {
            // A boot-protocol reply means the device is in its bootloader, so later requests use
            // the boot protocol.
            RMU1Device.inBootMode = true;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            // Every reply starts with a one-byte acknowledgement, read before the message-specific
            // fields.
            RMU1Device.ack = p.get();
            switch (RMU1Device.lastRxMsgCode)
            {
                // BOOT COMMANDS
                case -128:
                // Codes -128 and -127 (0x80 and 0x81) share one layout.
                case -127:
                    MBP_STRUCTS.rmu1Status.bootVersion = p.getShort();
                    // Boot versions below 103 send no hardware byte, so hardware version 1 is
                    // assumed. Whatever follows is kept raw in the device data buffer.
                    if(MBP_STRUCTS.rmu1Status.bootVersion >= 103)   // Hardware version is reported from boot version 103
                    {
                        MBP_STRUCTS.rmu1Status.hwVersion = p.get();
                        RMU1Device.dataBuffer.put(p);
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.hwVersion=1;
                        RMU1Device.dataBuffer.put(p);
                    }
                    break;

                // These replies carry raw data that is appended to the data buffer for the caller
                // to read back.
                case -126:
                case -123:
                case -120:
                    RMU1Device.dataBuffer.put(p);
                    break;

                // Replies with nothing beyond the acknowledgement.
                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -118:
                case -117:
                    break;

                // Application image status: a valid flag, then the version and the checksum, each
                // as four-byte ints.
                case -116:
                    MBP_STRUCTS.rmu1Status.appValid = p.get();
                    MBP_STRUCTS.rmu1Status.appVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.appChecksum = p.getInt();
                    break;

                default: //ERROR
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            // Signal the upper layers
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            // Set only after the payload was decoded and the broadcast sent. If the payload is too
            // short, the exception skips this line and the flag keeps its old value.
            RMU1Device.msgReceived = true;
        }

        // INT1 Boot Protocol
        else if ((rxBuffer.getAddress() == INT1Device.address) && (rxBuffer.getProtocolType() == INT1Device.bootProtocol))
        {
            INT1Device.inBootMode = true;
            INT1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            INT1Device.ack = p.get();
            switch (INT1Device.lastRxMsgCode)
            {
                // BOOT COMMANDS
                case -128:
                case -127:
                    MBP_STRUCTS.rmu1Status.subRmuBootVersion[0] = p.getShort();
                    // The sub-unit reports a board type from boot version 100 onward; older
                    // versions are treated as type 1.
                    if(MBP_STRUCTS.rmu1Status.subRmuBootVersion[0] >= 100)
                    {
                        MBP_STRUCTS.rmu1Status.subRmuBoardType[0] = p.get();
                        INT1Device.dataBuffer.put(p);
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.subRmuBoardType[0]=1;
                        INT1Device.dataBuffer.put(p);
                    }
                    break;

                case -126:
                    INT1Device.dataBuffer.put(p);
                    break;

                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -118:
                case -117:
                    break;

                case -123:
                    INT1Device.dataBuffer.put(p);
                    break;

                case -120:
                    INT1Device.dataBuffer.put(p);
                    break;

                case -116:
                    MBP_STRUCTS.rmu1Status.subRmuAppValid[0] = p.get();
                    MBP_STRUCTS.rmu1Status.subRmuAppVersion[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuAppChecksum[0] = p.getInt();
                    break;

                default: //ERROR
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            // Signal the upper layers
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            INT1Device.msgReceived = true;
        }

                // RMU1 APP Protocol
        else if ((rxBuffer.getAddress() == RMU1Device.address) && (rxBuffer.getProtocolType() == RMU1Device.appProtocol))
        {
            // An app-protocol reply means the device has left boot mode.
            RMU1Device.inBootMode = false;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            RMU1Device.ack = p.get();

            switch (RMU1Device.lastRxMsgCode)
            {
                // APP COMMANDS
                case -128:
                case -127:
                    MBP_STRUCTS.rmu1Status.appVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.bootVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.serialNumber = p.getInt();
                    MBP_STRUCTS.rmu1Status.paramVersion = p.get();
                    MBP_STRUCTS.rmu1Status.storageUsedBytes = p.getInt();
                    MBP_STRUCTS.rmu1Status.storageTotalBytes = p.getInt();
                    // The status reply grew over app versions. Each version check below must match
                    // the firmware exactly, because skipping or adding a byte misaligns every
                    // later field. The appVersion read just above governs all of these checks.
                    if(MBP_STRUCTS.rmu1Status.appVersion < 107)
                    {
                        MBP_STRUCTS.rmu1Status.hwVersion = 1;
                        MBP_STRUCTS.rmu1Status.radioType=0;
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.hwVersion = p.get();
                        MBP_STRUCTS.rmu1Status.radioType=p.get();
                    }
                    if(MBP_STRUCTS.rmu1Status.appVersion < 108)
                    {
                        // Versions before 108 send no run time, so the stored value is reset to 0
                        // rather than kept from an earlier device.
                        MBP_STRUCTS.rmu1Status.runTimeSeconds = 0;
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.runTimeSeconds = p.getInt();
                    }
                    if(MBP_STRUCTS.rmu1Status.appVersion < 110)
                    {
                        MBP_STRUCTS.rmu1Status.optionTypes = 0;
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.optionTypes = p.get();
                    }

                    if(MBP_STRUCTS.rmu1Status.appVersion < 117) //Track the added subrmu data
                    {
                        // Fresh arrays are assigned here, so older firmware leaves no sub-unit
                        // data from a previous connection.
                        MBP_STRUCTS.rmu1Status.subRmuDetected = (new boolean[] {false, false, false, false, false, false, false});
                        MBP_STRUCTS.rmu1Status.subRmuAppVersion=(new int [] {0,0,0,0,0,0,0});
                        MBP_STRUCTS.rmu1Status.subRmuSerialNumber = (new int[] {0, 0, 0, 0, 0, 0, 0});
                        MBP_STRUCTS.rmu1Status.subRmuTypes = (new byte[] {0, 0, 0, 0, 0, 0, 0});
                    }
                    else
                    {
                        int timeVal= p.getInt();
                        // The long cast comes before the multiplication. For example, 2,000,000 s
                        // gives 2,000,000,000 ms, while 3,000,000 s gives 3,000,000,000 ms, which
                        // only fits in a long.
                        MBP_STRUCTS.rmu1Status.buildTime = new Date((long)timeVal*1000);
                        byte detMask=p.get();
                        for(byte i=0; i < 7; i++)
                        {
                            // Bit i+1 of the mask marks sub-unit i, so bit 0 is not used here. For
                            // example, a mask of 0x06 marks sub-units 0 and 1.
                            MBP_STRUCTS.rmu1Status.subRmuDetected[i] = MBP_STRUCTS.rmu1Status.getBit(detMask,(byte)(i+1))!=0;
                        }
                        for(byte i=0; i < 7; i++)
                        {
                            MBP_STRUCTS.rmu1Status.subRmuAppVersion[i]=p.getInt();
                        }
                        for(byte i=0; i < 7; i++)
                        {
                            MBP_STRUCTS.rmu1Status.subRmuSerialNumber[i]=p.getInt();
                        }
                        for(byte i=0; i < 7; i++)
                        {
                            MBP_STRUCTS.rmu1Status.subRmuTypes[i]=p.get();
                        }
                    }

                    if(MBP_STRUCTS.rmu1Status.appVersion < 120 )
                    {
                        // Firmware before 120 does not report the cell model. Radio type 2 maps to
                        // model 0, and any other radio type maps to -1.
                        MBP_STRUCTS.rmu1Status.cellModel=MBP_STRUCTS.rmu1Status.radioType==2?(byte)0:(byte)-1;
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.cellModel=p.get();
                    }
                    break;

                case -88:
                    // Fields are read only for app 113 or later with radio type 2. Otherwise the
                    // payload is left unread.
                    if(MBP_STRUCTS.rmu1Status.appVersion >= 113 && MBP_STRUCTS.rmu1Status.radioType==2)
                    {
                        MBP_STRUCTS.rmu1Status.le910AppValid = p.get()!=0;
                        MBP_STRUCTS.rmu1Status.le910AppVersion = p.getInt();
                        MBP_STRUCTS.rmu1Status.le910Checksum=p.getInt();
                        MBP_STRUCTS.rmu1Status.le910Length=p.getInt();
                    }
                    break;

                case -1:
                    break;

                case -126:
                    RMU1Device.dataBuffer.put(p);
                    break;

                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -117:
                case -112:
                    break;

                case -123:
                    RMU1Device.dataBuffer.put(p);
                    break;

                case -120:
                    RMU1Device.dataBuffer.put(p);
                    break;

                case -118:
                    // The device reboots after this reply, so the "rebooted" broadcast is delayed
                    // by 4000 ms on the queue timer instead of being sent at once.
                    BusyScreen.update("Rebooting...", 60);
                    mMbpQueue.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_REBOOTED");
                        }
                    }, 4000L);
                    break;

                case -116:
                    MBP_STRUCTS.rmu1Status.appValid = p.get();
                    MBP_STRUCTS.rmu1Status.appVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.appChecksum = p.getInt();
                    break;

                case -115:
                    // The GPS parser consumes its own fields from the current payload position.
                    MBP_STRUCTS.rmu1Status.gpsInfo.parse(p);
                    break;

                case -114:
                    MBP_STRUCTS.rmu1Status.batteryVolts = p.getFloat();
                    MBP_STRUCTS.rmu1Status.batteryTemperature = p.getFloat();
                    break;

                case -113:
                    MBP_STRUCTS.rmu1Status.faults = p.getInt();
                    // The fault history parser reads what follows the fault bitmask in the same
                    // payload.
                    MBP_STRUCTS.rmu1Status.faultHistory.parse(p);
                    break;

                case -110:
                    // Six input ports are read as shorts, 12 bytes in total, followed by three
                    // single-byte flags.
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.inputPorts[i] = p.getShort();
                    MBP_STRUCTS.rmu1Status.currentRelayInput = p.get();
                    MBP_STRUCTS.rmu1Status.couponRelayOpen = p.get();
                    MBP_STRUCTS.rmu1Status.inputRange = p.get();
                    break;

                case -109:
                case -108:
                case -107:
                case -105:
                case -103:
                case -102:
                case -99:
                case -98:
                case -96:
                case -92:
                case -91:
                case -90:
                    break;

                case -106:
                    MBP_STRUCTS.rmu1Status.rtcTime = p.getInt();
                    break;

                case -104:
                    MBP_STRUCTS.rmu1Status.storageClearBusy = p.get();
                    MBP_STRUCTS.rmu1Status.storageClearPercent = p.get();
                    MBP_STRUCTS.rmu1Status.storageClearFailure = p.get();
                    break;

                case -101:
                    MBP_STRUCTS.rmu1Status.rawMeasurement = p.getInt();
                    break;

                case -100:
                    MBP_STRUCTS.rmu1Status.scaledMeasurement = p.getFloat();
                    break;

                // The main block is 1 + 6*4 + 5*6 = 55 bytes.
                case -97:
                    MBP_STRUCTS.rmu1Status.slotReadingsBusy = p.get();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotReadings[i] = p.getFloat();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotDisabled[i] = p.get();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotOverPos[i] = p.get();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotOverNeg[i] = p.get();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotLimitEnabled[i] = p.get();
                    for (int i = 0; i < 6; i++)
                        MBP_STRUCTS.rmu1Status.slotLimitViolation[i] = p.get();
                    // Generation 4 and app versions above 116 append 7 sub-units of 6*4 + 5*6 = 54
                    // bytes each, 378 bytes in all. Both conditions must match the firmware, or
                    // the remaining data is misread.
                    if(MBP_STRUCTS.rmu1Status.generation() >= 4 && MBP_STRUCTS.rmu1Status.appVersion > 116)
                    {
                        // Each sub-RMU sends its complete set of slot values in turn
                        for(int i=0; i< 7; i++)
                        {
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotReadings[i][j]=p.getFloat();
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotDisabled[i][j]=p.get();
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotOverPos[i][j]=p.get();
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotOverNeg[i][j]=p.get();
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotLimitEnabled[i][j]=p.get();
                            for(int j=0;j< 6; j++)
                                MBP_STRUCTS.rmu1Status.subRmuSlotLimitViolation[i][j]=p.get();
                        }
                    }
                    {
                        // Signal the upper layers that new readings were received
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_NEW_READINGS");
                    }
                    break;

                case -95:
                    MBP_STRUCTS.rmu1Status.proximityLevel = p.getShort();
                    MBP_STRUCTS.rmu1Status.ambientLevel = p.getShort();
                    MBP_STRUCTS.rmu1Status.ambientIrLevel = p.getShort();
                    break;

                case -94:
                    MBP_STRUCTS.rmu1Status.radioType = p.get();
                    // The radio info layout depends on the radio type byte just read. Types 1 and
                    // 2 share a layout, and any other type leaves the rest unread.
                    switch(MBP_STRUCTS.rmu1Status.radioType)
                    {
                        case 0:
                            MBP_STRUCTS.rmu1Status.stxRadioInfo.parse(p);
                            break;
                        case 1:
                        case 2:
                            MBP_STRUCTS.rmu1Status.iridiumRadioInfo.parse(p);
                            break;
                    }
                    break;

                case -93:
                    MBP_STRUCTS.rmu1Status.rawMeasurement = p.getInt();
                    MBP_STRUCTS.rmu1Status.scaledMeasurement = p.getFloat();
                    break;

                // Unknown codes are only logged, and the broadcast below is still sent.
                default: //ERROR
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            // Signal the upper layers
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            RMU1Device.msgReceived = true;
        }

                // INT1 APP Protocol
        else if ((rxBuffer.getAddress() == INT1Device.address) && (rxBuffer.getProtocolType() == INT1Device.appProtocol))
        {
            INT1Device.inBootMode = false;
            INT1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            INT1Device.ack = p.get();

            switch (INT1Device.lastRxMsgCode)
            {
                // Sub-unit replies with no payload to decode.
                case -88:
                case -1:
                    break;

                // APP COMMANDS
                case -128:
                case -127:
                    MBP_STRUCTS.rmu1Status.subRmuAppVersion[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuBootVersion[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuSerialNumber[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuParamVersion[0] = p.get();
                    MBP_STRUCTS.rmu1Status.subRmuStorageUsedBytes[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuStorageTotalBytes[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuBoardType[0] = p.get();

                    // App version 100 reports no valid board type, so type 1 is forced.
                    if(MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]==100) MBP_STRUCTS.rmu1Status.subRmuBoardType[0]=1;
                    // This byte is read only to keep the following fields aligned.
                    p.get(); //unused radio type
                    MBP_STRUCTS.rmu1Status.subRmuRunTimeSeconds[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuOptionTypes[0] = p.get();
                    MBP_STRUCTS.rmu1Status.subRmuRelayClosed[0] = p.get()==1;
                    MBP_STRUCTS.rmu1Status.subRmuCapInstalled[0] = p.get()==1;
                    MBP_STRUCTS.rmu1Status.subRmuIsInterrupting[0] = p.get()==1;
                    MBP_STRUCTS.rmu1Status.subRmuBatteryTemp[0] = p.getFloat();
                    MBP_STRUCTS.rmu1Status.subRmuBatteryVolts[0] = p.getFloat();
                    break;

                case -126:
                    INT1Device.dataBuffer.put(p);
                    break;

                case -125:
                case -124:
                case -123:
                case -122:
                case -121:
                case -120:
                case -119:
                case -117:
                case -116:
                case -115:
                case -112:
                    break;

                case -118:
                    BusyScreen.update("Rebooting...", 60);
                    mMbpQueue.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", "com.draverel.mbp.MBP_REBOOTED");
                        }
                    }, 4000L);
                    break;

                case -114:
                    // The order is volts then temperature, the reverse of the status reply further
                    // up.
                    MBP_STRUCTS.rmu1Status.subRmuBatteryVolts[0] = p.getFloat();
                    MBP_STRUCTS.rmu1Status.subRmuBatteryTemp[0] = p.getFloat();
                    break;

                case -113:
                    MBP_STRUCTS.rmu1Status.subRmuFaults[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuFaultHistory[0].parse(p);
                    break;

                case -106:
                    MBP_STRUCTS.rmu1Status.subRmuRtcTime[0] = p.getInt();
                    break;

                case -110:
                case -109:
                case -108:
                case -107:
                case -105:
                case -104:
                case -103:
                case -102:
                case -101:
                case -100:
                case -99:
                case -98:
                case -97:
                case -96:
                case -95:
                case -94:
                case -93:
                case -92:
                case -91:
                case -90:
                    break;
                default: //ERROR
                    Log.d(TAG, String.format("No dispatch response to command 0x%02x", rxBuffer.getMessageType()));
                    break;
            }

            // Signal the upper layers
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            INT1Device.msgReceived = true;
        }

        // Programmer Protocol
        else if ((rxBuffer.getAddress() == PGMDevice.address) && (rxBuffer.getProtocolType() == PGMDevice.appProtocol))
        {
            PGMDevice.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            PGMDevice.ack = p.get();

            switch (PGMDevice.lastRxMsgCode)
            {
                case -128:
                case -127:
                    MBP_STRUCTS.rmu1Status.pgmAppVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.pgmBootVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.pgmSerialVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.pgmParamVersion = p.get();
                    break;
                case -116:
                    MBP_STRUCTS.rmu1Status.pgmAppValid = p.get();
                    MBP_STRUCTS.rmu1Status.pgmAppVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.pgmAppChecksum = p.getInt();
                    break;
                case -126:
                    PGMDevice.dataBuffer.put(p);
                    break;
                case -123:
                    PGMDevice.dataBuffer.put(p);
                    break;
                case -1:
                    // The raw buffer is logged reinterpreted as two-byte chars.
                    Log.d(TAG, String.format("%s", rxBuffer.getRawBuffer().asCharBuffer()));
                    break;

                case -118:
                    // After a pairing code change, the programmer has forgotten all its pairings,
                    // so the user is told to unpair instead of the link being rebooted.
                    if (pairingCodeChanged)
                    {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(),
                                "Unpair device",
                                "Changing the pairing code caused the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " to forget all of its paired devices.\n\n" +
                                        "Please close this app and open Settings -> Bluetooth There, please click on the gear icon of the " + mBTService.mDeviceName +
                                        " and then \"Unpair\". \n\n" +
                                        "Once unpaired, return to the app and \"Connect to RMU1\" with your new pairing code.");
                    }
                    else
                    {
                        BusyScreen.update("Rebooting...", 60);
                        // The disconnect runs on the timer thread rather than inside dispatch.
                        // Both paths disconnect, and the firmware-update flag is cleared if it was
                        // set.
                        TimerTask reboot = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                mBTService.setStatus(3);
                                if (!updatingFw)
                                {
                                    mBTService.manualDisconnect();
                                }
                                else
                                {
                                    updatingFw = false;
                                    mBTService.manualDisconnect();
                                }
                            }
                        };
                        // A delay of 0 runs the task as soon as the timer thread is free.
                        mMbpQueue.schedule(reboot, 0L);
                    }
                    break;
                default:
                    break;
            }

            // Signal the upper layers
            MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES", MbpError.Success);

            PGMDevice.msgReceived = true;
        }
        }
        catch (BufferUnderflowException | BufferOverflowException e)
        {
            Log.d(TAG, String.format("Payload size mismatch for command 0x%02x", rxBuffer.getMessageType()));
            return MbpError.SizeMismatch;
        }

        return MbpError.Success;
    }

    /**
     * 0x00 : MBP_SUCCESS    -- Acknowledged, but no error code
     * 0x01 : MBP_TIMEOUT    -- No response
     * 0x02 : MBP_DISCONNECTED
     * 0x03 : MBP_CRCERROR   -- Response contained bad checksum
     * 0x04 : MBP_SIZEMISMATCH  -- Payload was not the expected length
     * 0x05 : MBP_EEPROMERROR   -- Failed to resolve EEPROM
     * 0x06 : MBP_PARAMETERVERSION
     */
    enum MbpError
    {
        /**
         * The enumerated type setting "rawValue" assigns a specific identifying integer to each enumerator.
         */
        Success(0), Timeout(1), Disconnected(2), CrcError(3), SizeMismatch(4), Eeprom(5), ParameterVersion(6);
        /**
         * Numeric code for each error, matching the table above.
         */
        public int rawValue;

        MbpError(int rawValue)
        {
            this.rawValue = rawValue;
        }
    }


}
