package com.draverel.RMU1config;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

final class Mbp {
    private static final String TAG;
    private Timer mMbpQueue;
    private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(4101);
    private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);

    private final BTService mBTService;

    private short rxBufferCrc;

    private ByteBuffer int1FwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER int1FwHeader;
    private ByteBuffer rmu123PgmFwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu123PgmFwHeader;

    MbpDevice PGMDevice = new MbpDevice("PGM", 3);
    MbpDevice INT1Device;

    MbpDevice[] allDevices;

    private enum RxStates {
        FlagSearch(0),
        GetData(1),
        GetEscData(2);
        public int rawValue;

        RxStates(int rawValue) {
            this.rawValue = rawValue;
        }
    }

    enum MbpError {
        Success(0),
        Timeout(1),
        Disconnected(2),
        CrcError(3),
        SizeMismatch(4),
        Eeprom(5),
        ParameterVersion(6);
        public int rawValue;

        MbpError(int rawValue) {
            this.rawValue = rawValue;
        }
    }

    private RxStates rxState;

    class MbpDevice {
        String name;
        byte address;
        byte lastRxMsgCode = -1;
        byte ack = 0;
        boolean msgReceived = false;
        boolean inBootMode = false;

        private byte bootProtocol = 0;
        private byte appProtocol = 1;

        private final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);

        MbpDevice(String name, int address) {
            this.name = name;
            this.address = (byte) address;
            ((Buffer) dataBuffer).position(0);
            ((Buffer) dataBuffer).mark();
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        byte getProtocol() {
            return inBootMode ? this.bootProtocol : this.appProtocol;
        }
    }


    /**
     * Runs on the mMbpQueue timer thread so the caller is not blocked. The image is a 512-byte
     * header followed by the application; every header check must pass before the device is
     * touched.
     */
    void Int1UpdateFirmware() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Checking INT1 Firmware file", 30);
                int firmwareLengthINT1 = int1FwBuffer.limit();
                Log.d(TAG, "firmwareLengthINT1 = " + firmwareLengthINT1);
                // At least a full 512-byte header must be present before header fields or the
                // checksum bytes are read.
                if (MBP_STRUCTS.unsigned(firmwareLengthINT1) < 512) {
                    Log.e(TAG, "Bad int1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(int1FwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D87)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }
                ((Buffer) int1FwBuffer).position(0);
                int num = 0;
                // The header checksum is the byte sum of the first 508 header bytes, with the
                // remaining 4 bytes not included.
                for (int i = 0; i < 508; i++)
                {
                    num += int1FwBuffer.get(i) & 0xFF;
                }
                if (MBP_STRUCTS.unsigned(num) != MBP_STRUCTS.unsigned(int1FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in INT1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in INT1 firmware image!");
                    return;
                }
                // The buffer must hold exactly the header plus length bytes; e.g. length 100000
                // needs limit 100512.
                if (MBP_STRUCTS.unsigned(firmwareLengthINT1) != MBP_STRUCTS.unsigned(int1FwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }
                // 491008 is the largest application area accepted for INT1.
                if (MBP_STRUCTS.unsigned(int1FwHeader.length) > MBP_STRUCTS.unsigned(491008)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }
                long num2 = 0;
                // The body checksum is the sum of little-endian 32-bit words, kept modulo 2^32. It
                // assumes length is a multiple of 4, or the last getInt reads past the end.
                for (int i = 512; i < int1FwHeader.length + 512; i += 4) {
                    num2 = ((num2   + (int1FwBuffer.getInt(i) & 0xFFFFFFFFL & 0xFFFFFFFFL))& 0xFFFFFFFFL);
                }
                if (MBP_STRUCTS.unsigned(int1FwHeader.checksum) != num2) {
                    Log.e(TAG, "Checksum error in INT1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in INT1 firmware image");
                    return;
                }

                // A device in app mode is first rebooted (code 10) and then sent code 11
                // repeatedly, waiting 250 ms each time, up to 60 times, about 15 s in total.
                // inBootMode is cleared on failure so later requests use the app protocol again.
                if (!INT1Device.inBootMode) {
                    if (SendWaitGeneric((byte) 10, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the INT1");
                        return;
                    } else {
                        INT1Device.inBootMode = true;
                    }
                    // Try to lock the bootloader, up to 60 attempts
                    for (int index = 0; index < 60; index++) {
                        MbpError error = SendGeneric((byte) 11, INT1Device);
                        if (error != MbpError.Success) {
                            INT1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock INT1 bootloader! Verify INT1 is powered and connected.");
                            return;
                        } else {
                            // -117 is 0x8B, the reply expected to code 11; a timeout just moves on
                            // to the next attempt.
                            if ((error = MessageWait((byte) -117, 250, INT1Device)) == MbpError.Success) {
                                break;
                            }
                            if (index == 59) {
                                INT1Device.inBootMode = false;
                                MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock INT1 bootloader! Verify INT1 is powered and connected.");
                                return;
                            }
                        }
                    }
                }

                if (SendWaitGeneric((byte) 0, INT1Device)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping INT1 bootloader! Verify INT1 is powered.");
                    return;
                }

                String s = String.format(Locale.ENGLISH, "%.02f", (float) int1FwHeader.version / 100f);

                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", s, int1FwHeader.checksum));
                BusyScreen.update("Sending INT1 Firmware File v" + s, 60, 0f);
                int length = int1FwBuffer.limit();

                // Erase the app area, retrying up to 5 times
                for (int index = 0; index < 5; index++) {
                    // The erase covers the image length plus 32768 bytes, matching the 32768 write
                    // offset, so the erased range ends where the written image ends.
                    SendEraseDataFlash(0, length + 32768, 2, INT1Device);
                    MbpError error = MessageWait((byte) -121, 20000, INT1Device);
                    if (error == MbpError.Success) {
                        break;
                    }
                    Log.e(TAG, "Unable to erase the flash for firmware");
                    if (index == 4) {
                        Log.e(TAG, "No more retries, returning..");
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
                        return;
                    }
                }

                updatingFw = true;
                Calendar startTime = Calendar.getInstance();
                // A failed write is only logged; the code still goes on to code 12 and then checks
                // the status for the app-valid flag, which is where a bad write is reported.
                if (WriteDataFlash(32768, length, int1FwBuffer,
                        "Sending INT1 Firmware File v" + String.format(Locale.ENGLISH, "%.02f", (((float) int1FwHeader.version / 100.0))),
                        INT1Device) != MbpError.Success) {
                    long elapse = (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()) / 1000L;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", (elapse / 3600L),
                            (elapse / 60L) % 60L, (elapse % 60L)));
                }
                if (SendWaitGeneric((byte) 12, INT1Device)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping INT1 bootloader! Verify INT1 is powered and connected.");
                    updatingFw = false;
                    return;
                }

                // This relies on the code 12 exchange having refreshed rmu1Status.
                if (MBP_STRUCTS.rmu1Status.subRmuAppValid[0] == 0) {
                    Log.d(TAG, String.format(Locale.ENGLISH, "INT1 indicates application area is invalid (Dev Check=0x%08X Firm Check=0x%08X",
                            MBP_STRUCTS.rmu1Status.subRmuAppChecksum[0], int1FwHeader.checksum));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "INT1 application area is invalid. Retry update process!");
                    updatingFw = false;
                    return;
                }

                if (SendWaitGeneric((byte) 10, INT1Device)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the INT1!");
                    updatingFw = false;
                }
                ShowInt1FirmwareLoading();

            }
        };
        mMbpQueue.schedule(task, 0);
    }


    /**
     * An update is offered only when a PGM image is loaded, the programmer type is 1 and the image
     * version is newer than the one reported by the device.
     */
    boolean Rmu123pgmNeedsUpdate() {
        return rmu123PgmFwHeader != null &&
                BTService.programmerType == 1 &&
                rmu123PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion;
    }


    /**
     * Same image checks as INT1, but with the PGM signature, a 196096-byte limit, and only when
     * the programmer type is 1. Errors are sent as ACTION_MBP_ERROR broadcasts.
     */
    void Rmu123pgmUpdateFirmware() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int firmwareLength = rmu123PgmFwBuffer.limit();
                if (BTService.programmerType != 1) {
                    Log.e(TAG, "Not a RMU123 Programmer!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Not a RMU123 Programmer!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(firmwareLength) < 512) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Bad firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D84)) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Bad signature in firmware image!");
                    return;
                }
                ((Buffer) rmu123PgmFwBuffer).position(0);
                int num = 0;
                for (int i = 0; i < 508; i++) {
                    num += rmu123PgmFwBuffer.get(i) & 0xFF;
                }
                if (MBP_STRUCTS.unsigned(num) != MBP_STRUCTS.unsigned(rmu123PgmFwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Bad header checksum in firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(firmwareLength) != MBP_STRUCTS.unsigned(rmu123PgmFwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Incorrect firmware image size!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.length) > MBP_STRUCTS.unsigned(196096)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Firmware image too large to fit!");
                    return;
                }
                long num2 = 0L;
                for (int i = 512; i < rmu123PgmFwHeader.length + 512; i += 4) {
                    num2 = ((num2  + (rmu123PgmFwBuffer.getInt(i) & 0xFFFFFFFFL & 0xFFFFFFFFL))& 0xFFFFFFFFL);
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.checksum) != num2) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Checksum error in firmware image");
                    return;
                }

                // The version is in hundredths and is shown with integer arithmetic, e.g. 123
                // gives "1.23".
                String s = String.format(Locale.ENGLISH, "%d.%02d", rmu123PgmFwHeader.version / 100, rmu123PgmFwHeader.version % 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", s, rmu123PgmFwHeader.checksum));

                BusyScreen.update("Sending " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware File v" + s, 60, 0f);
                for (int index = 0; index < 5; index++) {
                    // An erase counts as done only if both the send and the -124 (0x84) reply
                    // succeed; any failure retries, up to 5 times in all.
                    if (SendEraseFlash(134742016, firmwareLength, PGMDevice) == MbpError.Success) {
                        if ((MessageWait((byte) -124, 20000, PGMDevice)) == MbpError.Success) {
                            break;
                        }
                    }
                    Log.e(TAG, "Unable to erase the flash for firmware");
                    if (index == 4) {
                        Log.e(TAG, "No more retries, returning..");
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to erase the flash for firmware");
                        return;
                    }
                }

                updatingFw = true;
                Calendar startTime = Calendar.getInstance();
                // The whole buffer, header included, is written at the same address the erase
                // used.
                if ((WriteFlash(134742016, firmwareLength, rmu123PgmFwBuffer, true, PGMDevice)) != MbpError.Success) {
                    long elapse = (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()) / 1000L;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", (elapse / 3600L),
                            (elapse / 60L) % 60L, (elapse % 60L)));
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "FW Write flash failed!");
                    updatingFw = false;
                    return;
                }
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_FW_WRITE");
                if (PgmSendWaitGeneric((byte) 10)) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to reboot the RMU123PGM");
                    updatingFw = false;

                }

            }
        };
        mMbpQueue.schedule(task, 0);
    }


    MbpError RxProcess(ByteArrayInputStream bytesIn) {
        while (bytesIn.available() > 0) {
            byte rxByte = (byte) bytesIn.read();

            // 0x7E (126) is the frame flag: it both ends the current frame and starts the next, so
            // the state always moves to GetData afterwards and a stray flag between frames just
            // resets an empty buffer.
            if (rxByte == 126) {

                // Frames shorter than 5 raw bytes are dropped without a CRC check or dispatch;
                // this covers back-to-back flags, which produce empty frames.
                if (rxBuffer.getRawLength() >= 5) {
                    // Both the running FCS accumulated byte by byte and a full recomputation over
                    // the raw buffer must agree; a CRC failure returns at once, leaving any bytes
                    // still in the stream unread for this call.
                    if (rxBufferCrc != FCS16.FCS16_GOOD ||
                            (!FCS16.fcs16_Verify(rxBuffer.getRawBuffer()))) {
                        Log.e(TAG, "CRC Check failed");

                        return MbpError.CrcError;
                    }
                    // The CRC must be stripped only after verification and before dispatch, so
                    // handlers see the payload alone.
                    rxBuffer.removeCrc(); // remove the trailing CRC bytes

                    // A dispatch failure is only logged; parsing carries on with the next frame
                    // and the method still returns Success.
                    MbpError mbpError = DispatchPacket();
                    if (mbpError != MbpError.Success) {
                        Log.e(TAG, "DispatchPacket Error!");
                    }
                }
                Log.v(TAG, "Resetting RxProcess");
                rxBufferCrc = FCS16.FCS16_INIT;
                rxState = RxStates.GetData;
                rxBuffer.resetRaw();
                continue;
            }
            switch (rxState) {
                case FlagSearch:
                    Log.d(TAG, "Searching for flag...");
                    break;
                case GetData:
                    // 0x7D (125) is the escape byte: it is not stored and does not touch the CRC;
                    // the next byte is un-escaped instead.
                    if (rxByte == 125) {
                        rxState = RxStates.GetEscData;
                    } else {
                        // The raw buffer holds at most 4100 bytes (the rx packet is sized 4101).
                        // An oversize frame switches to FlagSearch, which ignores every byte until
                        // the next flag.
                        if (rxBuffer.getRawLength() < 4100) {
                            rxBuffer.appendPayload(rxByte); // append payload byte
                            rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, rxByte); // Compute the checksum
                        } else // too many bytes
                        {
                            Log.d(TAG, "MBP maximum packet size exceeded");
                            rxState = RxStates.FlagSearch;
                        }
                    }
                    break;
                case GetEscData:
                    if (rxBuffer.getRawLength() < 4100) {
                        // An escaped byte is restored by XOR with 0x20, e.g. 0x5E becomes 0x7E,
                        // and the CRC is computed over the restored value, not the wire value.
                        rxByte = (byte) (rxByte ^ 0x20);

                        rxBuffer.appendPayload(rxByte);
                        rxBufferCrc = FCS16.fcs16_AddByte(rxBufferCrc, rxByte); // Compute the checksum

                        rxState = RxStates.GetData;
                    } else // too many bytes
                    {
                        Log.d(TAG, "MBP maximum packet size exceeded");
                        rxState = RxStates.FlagSearch;
                    }
                    break;
                default:
                    rxState = RxStates.FlagSearch;
                    Log.d(TAG, "Unknown RxState = " + rxState.rawValue);
                    break;
            }
        }

        return MbpError.Success;
    }

    /**
     * Frames the tx packet for the link: a leading flag, the raw bytes with 0x7E/0x7D escaped as
     * 0x7D followed by byte^0x20, then a closing flag. Output goes out in chunks of about 2047
     * bytes.
     */
    private MbpError Transmit() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(126);
        // Clears the last received code on the addressed device before sending, so a later wait
        // cannot match a reply left over from an earlier exchange.
        for (MbpDevice mbpDevice : allDevices) {
            if (txBuffer.getAddress() == mbpDevice.address) {
                mbpDevice.lastRxMsgCode = -1;
                break;
            }
        }
        ByteBuffer bytes = MBP_STRUCTS.subByteBufferOf(txBuffer.getRawBuffer(),0, txBuffer.getRawLength());

        // A null slice is reported as Timeout, since the enum has no better code; nothing has been
        // sent at this point.
        if (bytes == null) {
            return MbpError.Timeout;
        }

        byte[] dataBuffer =bytes.array();
        for (byte data : dataBuffer) {
            if (data != (byte) 126 && data!= (byte) 125) {
                stream.write(data);
            } else {
                stream.write(125);
                // The chunk may be flushed between the escape byte and the escaped byte; the
                // receiver's state machine keeps its escape state across reads, so the split is
                // harmless.
                if (stream.size() >= 2047) {
                    mBTService.sendMessage(ByteBuffer.wrap(stream.toByteArray()));
                    stream.reset();
                }
                stream.write(data ^ 0x20);
            }
            if (stream.size() >= 2047) {
                mBTService.sendMessage(ByteBuffer.wrap(stream.toByteArray()));
                stream.reset();
            }
        }
        stream.write(126);
        mBTService.sendMessage(ByteBuffer.wrap(stream.toByteArray()));
        return MbpError.Success;
    }


    static boolean updatingFw = false;

}
