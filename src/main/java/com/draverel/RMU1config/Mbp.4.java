package com.draverel.RMU1config;
import android.os.SystemClock;
import android.util.Log;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

final class Mbp {
    private static final String TAG;
    static boolean updatingFw;
    MbpDevice PGMDevice;
    MbpDevice RMU1Device;
    MbpDevice INT1Device;
    private final BTService mBTService;
    private final T_MBP_PACKET rxBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER int1FwHeader;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu123PgmFwHeader;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G1FwHeader;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G2FwHeader;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G4FwHeader;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1PgmFwHeader;
    private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);

    {
        // The receive buffer holds a 4096-byte payload plus 5 bytes of framing.
        rxBuffer = new T_MBP_PACKET(4096 + 5);
        RMU1Device = new MbpDevice("RMU1", (byte) 0x10);
        PGMDevice = new MbpDevice("PGM", (byte) 0x03);
    }

    /**
     * Must run before each send so that MessageWait sees only the reply to that send and not an
     * earlier one.
     */
    private void ResetLastRxValid(MbpDevice device) {
        device.msgReceived = false;
        device.ack = 0;
    }

    void ResetRxBuffer() {
        rxBuffer.reset();
    }

    private MbpError Encapsulate(byte mtype, ByteBuffer payload, MbpDevice device) {
        byte destAddr = device.address;
        byte protoType = device.getProtocol();

        // Nothing is built into txBuffer while the link is down, so its last contents stay
        // unchanged.
        if (!mBTService.isConnected()) {
            Log.e(TAG, "Not connected, Encapsulate failed.");
            return MbpError.Disconnected;
        }

        short fcs16;
        txBuffer.reset();
        txBuffer.setProtocolType(protoType);
        txBuffer.setAddress(destAddr);
        txBuffer.setMessageType(mtype);
        if (payload != null) {
            txBuffer.setPayload(payload);
        }

        // The checksum covers everything written to the transmit buffer so far, so it must be
        // computed after the payload is set and before its two bytes are appended; the low byte
        // goes out first.
        fcs16 = FCS16.fcs16_Add(txBuffer.getRawBuffer());
        txBuffer.appendPayload((byte) FCS16.LOWBYTE(fcs16));
        txBuffer.appendPayload((byte) FCS16.HIGHBYTE(fcs16));

        return Transmit();
    }

    MbpError MessageWait(byte expectedResp, int timeout, MbpDevice device) {

        Calendar timeoutSpec = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        boolean wasTimeout = false;

        timeoutSpec.add(Calendar.MILLISECOND, timeout);
        while (!wasTimeout) {
            // The deadline is checked before the received flag, so a reply that arrives only once
            // the deadline has passed is reported as Timeout.
            if (!startCal.before(timeoutSpec)) {
                wasTimeout = true;
            } else if (device.msgReceived) {
                break;
            } else {
                if (!mBTService.isConnected())
                    return MbpError.Disconnected;
                startCal = Calendar.getInstance();
                SystemClock.sleep(1);
            }
        }
        // A reply whose message code is not the expected one is treated the same as a timeout.
        if (!wasTimeout && device.msgReceived && device.lastRxMsgCode != expectedResp) {
            Log.w(TAG, "lastRxMsgCode = " + device.lastRxMsgCode + ", expectedResp = " + expectedResp);
            wasTimeout = true;
        }

        if (!wasTimeout) {
            // startCal holds the time of the last poll, so timeout minus diff gives the elapsed
            // time to within about the 1 ms sleep.
            long diff = timeoutSpec.getTimeInMillis() - startCal.getTimeInMillis();
            Log.d(TAG, "Received expected response " + Integer.toHexString(((int) expectedResp) & 0xFF) + " in " + (timeout - diff) + "ms");
        } else {
            Log.w(TAG, "Failed to receive expected response " + Integer.toHexString(((int) expectedResp) & 0xFF) + " in " + timeout + " ms");
        }
        return wasTimeout ? MbpError.Timeout : MbpError.Success;
    }

    private boolean SendEnablePowerOut(byte status) {
        Log.i(TAG, "SendEnablePowerOut state " + status);
        ByteBuffer out = ByteBuffer.allocate(1);
        out.order(ByteOrder.LITTLE_ENDIAN);
        out.put(status);
        ResetLastRxValid(PGMDevice);
        // Returns true when the send or the wait fails, so true means failure, not success.
        return Encapsulate((byte) 15, out, PGMDevice) != MbpError.Success ||
                MessageWait((byte) -113, 5000, PGMDevice) != MbpError.Success;
    }

    private MbpError WriteFlash(int address, int size, ByteBuffer source, boolean doBusyUpdate, MbpDevice device) {
        int packetSize;
        int packetMaxSize = 768;
        int remaining = size;
        int trials = 0;
        long startTime;
        int dataindex;
        Calendar currentTime;
        int diffTimeMS;
        int hr;
        int min;
        int sec;
        int msec;
        float lastProgress;
        float progress;
        double version;
        Locale eng = Locale.ENGLISH;
        ByteBuffer txBuf;

        startTime = Calendar.getInstance().getTimeInMillis();
        dataindex = 0;
        // At most 768 bytes go out per packet; the loop ends when every byte is acknowledged or
        // after five failed tries.
        while ((remaining > 0) && (trials < 5)) {
            packetSize = remaining;
            if (packetSize > packetMaxSize)
                packetSize = packetMaxSize;
            // Write Flashpage
            currentTime = Calendar.getInstance();
            diffTimeMS = (int) (currentTime.getTimeInMillis() - startTime);
            hr = diffTimeMS / 3600000;
            min = diffTimeMS / 60000 % 60;
            sec = diffTimeMS / 1000 % 60;
            msec = diffTimeMS % 1000;
            // Progress is the fraction already sent, from 0.0 up to just below 1.0; e.g. 768 of
            // 3072 bytes sent gives 0.25.
            lastProgress = 1.0f - ((float) remaining / (float) size);
            progress = lastProgress % 100.0f;
            Log.i(TAG, String.format(eng, "\tWriting flash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d", address, progress * 100, hr, min, sec, msec));
            if (doBusyUpdate) {
                if (device == PGMDevice) {
                    if (BTService.programmerType == 0) {
                        version = rmu1PgmFwHeader.version;
                    } else {
                        version = rmu123PgmFwHeader.version / 100.0;
                    }
                    BusyScreen.update("Sending " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware File v" + String.format(eng, "%.02f", version), 60, progress);
                } else if (device == RMU1Device) {
                    BusyScreen.update("Sending " + device.name + " Firmware File v" + String.format(eng, "%.02f", RMU1_FIRMWARE_CURRENT() / 100.0), 60, progress);
                } else if (device == INT1Device) {
                    BusyScreen.update("Sending " + device.name + " Firmware File v" + String.format(eng, "%.02f", INT1_FIRMWARE_CURRENT() / 100.0), 60, progress);
                }
            }
            txBuf = MBP_STRUCTS.subByteBufferOf(source, dataindex, packetSize);
            if (!mBTService.isConnected()) {
                String msg = MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " disconnected, attempting to reconnect...";
                BusyScreen.update(msg, 12);
                // Waits 10 s before reconnecting, then polls every 5 s for up to 60 s; if the link
                // is still down, connectTrials is set to -1 and the transfer gives up as
                // Disconnected.
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);
                long connectTimeout = 0;
                while (!mBTService.isConnected() && (connectTimeout < 60000)) {
                    connectTimeout += 5000;
                    SystemClock.sleep(5000);
                }
                if (!mBTService.isConnected()) {
                    mBTService.connectTrials = -1;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else {
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                    // After a reconnect the current packet is resent with a fresh try count, since
                    // address and index were not advanced.
                    trials = 0;
                }
            } else {
                if (trials < 5) {
                    // A failed send still waits for an ack on the first four tries; only on the
                    // fifth try does a send failure skip the wait and count straight away.
                    if ((SendWriteFlash(address, txBuf, device) == MbpError.Success || (trials < 4))
                            && (MessageWait((byte) -0x7a, 20000, device) == MbpError.Success)) {
                        // An ack of zero means the device rejected the packet, so address, index
                        // and remaining stay put and the same packet is sent again.
                        if (device.ack != 0) {
                            // Prepare for next packet
                            address += packetSize;
                            dataindex += packetSize;
                            remaining = remaining - packetSize;
                        } else {
                            trials++;
                            // Try this packet again...
                        }
                    } else {
                        // Try this packet again...
                        trials++;
                    }
                } else {
                    break;
                }
            }
        }
        // Any run that reached five tries counts as Timeout, even if the last try made progress.
        return (trials >= 5) ? MbpError.Timeout : MbpError.Success;
    }

    private MbpError SendEraseFlash(int address, int size, MbpDevice device) {
        ByteBuffer txBuf;
        txBuf = ByteBuffer.allocate(8); // 2x4 byte
        txBuf.order(ByteOrder.LITTLE_ENDIAN);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(size));
        ResetLastRxValid(device);
        return Encapsulate((byte) 4, txBuf, device);
    }

    private MbpError SendWriteFlash(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
        // The 2040 limit plus the 8-byte address and length header gives 2048 payload bytes;
        // packets from WriteFlash are at most 768, so this limit is not reached from there.
        if (buffer.limit() > 2040)
            return MbpError.SizeMismatch;
        txBuf = ByteBuffer.allocate(buffer.limit() + 8);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(buffer.limit()));
        ((Buffer) buffer).position(0);
        txBuf.put(buffer);
        ResetLastRxValid(device);
        return Encapsulate((byte) 6, txBuf, device);
    }

    private MbpError WriteDataFlash(int addressBase, int size, ByteBuffer buffer, String msg, MbpDevice device) {
        Locale eng = Locale.ENGLISH;
        Calendar currentTime;
        long startTime;
        int address = addressBase;
        int remaining = size;
        int trials = 0;
        int packetSize = 0;
        int dataindex = 0;
        int packetMaxSize = 768;
        long diffTimeMS;
        int hr, min, sec, msec;
        float progress, lastProgress = 0.0f;
        ByteBuffer txBuf;
        startTime = Calendar.getInstance().getTimeInMillis();
        while ((remaining > 0) && (trials < 5)) {
            // Remaining is rounded up to a multiple of 4 before each packet, so the last packet
            // can reach past size; e.g. size 1001 leaves 233 after one 768-byte packet, which is
            // padded to 236.
            if ((remaining & 3) > 0)
                remaining = (remaining & ~3) + 4; // pad to a multiple of 4
            packetSize = remaining;
            if (packetSize > packetMaxSize)
                packetSize = packetMaxSize;
            // Write Flashpage
            currentTime = Calendar.getInstance();
            diffTimeMS = currentTime.getTimeInMillis() - startTime;
            hr = (int) (diffTimeMS / 3600000);
            min = (int) (diffTimeMS / 60000) % 60;
            sec = (int) (diffTimeMS / 1000) % 60;
            msec = (int) diffTimeMS % 1000;
            lastProgress = 1.0f - ((float) remaining / (float) size);
            progress = lastProgress % 100.0f;
            // The rate divides by whole seconds, so within the first second the divisor is zero
            // and the logged rate is infinite or NaN.
            Log.i(TAG, String.format(eng, "\tWriting dataflash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d @ %.02f", address, progress * 100, hr, min, sec, msec, (address - addressBase) / (diffTimeMS / 1000 * 1024.0f)));
            BusyScreen.update(msg, 180, progress);
            txBuf = MBP_STRUCTS.subByteBufferOf(buffer, dataindex, packetSize);
            if (!mBTService.isConnected()) {
                BusyScreen.update(60, progress);
                String xmsg = MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " disconnected, attempting to reconnect...";
                BusyScreen.update(xmsg, 12);
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);
                long connectTimeout = 0;
                while (!mBTService.isConnected() && (connectTimeout < 60000)) {
                    connectTimeout += 5000;
                    SystemClock.sleep(5000);
                }
                if (!mBTService.isConnected()) {
                    mBTService.connectTrials = -1;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                // The try count is cleared whether or not the reconnect worked; on failure the
                // method has already returned.
                trials = 0;
            } else {
                if (trials < 5) {
                    if ((SendWriteDataFlash(address, txBuf, device) == MbpError.Success || (trials < 4)) &&
                            (MessageWait((byte) -0x77, 5000, device) == MbpError.Success)) {
                        if (device.ack != 0) {
                            // Prepare for next packet
                            address += packetSize;
                            remaining -= packetSize;
                            dataindex += packetSize;
                            // The try count is cleared after every accepted packet here, so five
                            // failures in a row abort the transfer; WriteFlash never clears it on
                            // success and counts failures over the whole transfer.
                            trials = 0;
                        } else
                            trials++; // Try this packet again...
                    } else
                        // Try this packet again...
                        trials++;
                } else
                    break;
            }
        }
        return (trials >= 5) ? MbpError.Timeout : MbpError.Success;
    }


    private MbpError SendEraseDataFlash(int address, int size, int eraseSectors, MbpDevice device) {
        ByteBuffer txBuf;
        txBuf = ByteBuffer.allocate(12); // 2x4 byte + 1x4byte
        txBuf.order(ByteOrder.LITTLE_ENDIAN);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(size));
        txBuf.put(MBP_STRUCTS.intToBytes(eraseSectors));
        ResetLastRxValid(device);
        return Encapsulate((byte) 7, txBuf, device);
    }

    private MbpError SendWriteDataFlash(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
        // The limit here is 2032 rather than 2040; data-flash packets of at most 768 bytes stay
        // under it.
        if (buffer.limit() > 2032) {
            return MbpError.SizeMismatch;
        }
        txBuf = ByteBuffer.allocate(buffer.limit() + 8);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(buffer.limit()));
        ((Buffer) buffer).position(0);
        txBuf.put(buffer);
        ResetLastRxValid(device);
        return Encapsulate((byte) 9, txBuf, device);
    }

    private boolean SendGetLE910NVMInfo(boolean chipInfoOnly) {
        return SendWaitGenericBuffer((byte) 40, ByteBuffer.wrap(new byte[]{(byte) (chipInfoOnly ? 1 : 0)}), RMU1Device);
    }

    private MbpError ReadEeprom(int address, int size, MbpDevice device) {
        int packetSize;
        int packetMaxSize = 1024;
        int remaining = size;
        int trials = 0;
        ((Buffer) device.dataBuffer).clear();

        while ((remaining > 0) && (trials < 5)) {
            packetSize = remaining;
            if (packetSize > packetMaxSize)
                packetSize = packetMaxSize;
            if (!mBTService.isConnected())
                return MbpError.Disconnected;
            if ((SendReadEEPROM(address, packetSize, device) == MbpError.Success) &&
                    (MessageWait((byte) -126, 10000, device) == MbpError.Success)) {
                if (device.ack != 0) {
                    // Prepare for next packet
                    address += packetSize;
                    remaining -= packetSize;
                } else
                    trials++; // Try this packet again...
            } else
                // Try this packet again...
                trials++;
        }
        // The size is checked before the try count, so a run that stopped after five failures is
        // also caught here when fewer bytes than size arrived.
        if (device.dataBuffer.position() != size) {
            Log.e(TAG, "databuffer position " + device.dataBuffer.position() + " != size " + size);
            return MbpError.Eeprom;
        }
        if (trials >= 5) {
            Log.d(TAG, "Unable to receive EEPROM from RMU1");
            return MbpError.Eeprom;
        }
        return MbpError.Success;
    }

    private MbpError SendReadEEPROM(int address, int size, MbpDevice device) {
        ByteBuffer txBuf = ByteBuffer.allocate(8); // 2x4 byte
        txBuf.order(ByteOrder.LITTLE_ENDIAN);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(size));
        ResetLastRxValid(device);
        return Encapsulate((byte) 2, txBuf, device);
    }

    private MbpError SendWriteEEPROM(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
        if (buffer.limit() > 2040)
            return MbpError.SizeMismatch;
        // Size and length come from the capacity while the check above uses the limit, so a buffer
        // whose limit is below its capacity sends its full capacity.
        txBuf = ByteBuffer.allocate(buffer.capacity() + 8);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(buffer.capacity()));
        ((Buffer) buffer).position(0);
        txBuf.put(buffer);
        ResetLastRxValid(device);
        return Encapsulate((byte) 3, txBuf, device);
    }

    MbpError SendGeneric(byte messageId, MbpDevice device) {
        ResetLastRxValid(device);
        return Encapsulate(messageId, null, device);
    }

    private MbpError SendGenericBuffer(byte messageId, ByteBuffer byteBuf, MbpDevice device) {
        ResetLastRxValid(device);
        // This limit checks the position, not the limit, so it assumes the caller has not flipped
        // the buffer.
        if (byteBuf.position() > 2048)
            return MbpError.SizeMismatch;
        return Encapsulate(messageId, byteBuf, device);
    }

    void PgmShowFirmwareLoading() {
        final Timer rebootQueue = new Timer();
        TimerTask pgmFirmwareLoadingTimer = new TimerTask() {
            @Override
            public void run() {
                MBP_STRUCTS.T_FIRMWARE_HEADER fw = (BTService.programmerType == 0) ? rmu1PgmFwHeader : rmu123PgmFwHeader;
                // 5 sec + 1 sec per 10 KB
                final int installTime = 5 + (fw.length / 10 / 1000);
                Log.d(TAG, "installTime=" + installTime);
                final Calendar startCal = Calendar.getInstance();
                // Every 100 ms after a 500 ms delay, progress is shown as elapsed time over
                // installTime; once installTime has passed, the final step is queued on the same
                // timer and this repeating task cancels itself.
                rebootQueue.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        long diff = Calendar.getInstance().getTimeInMillis() - startCal.getTimeInMillis();
                        if (diff < installTime * 1000L) {
                            BusyScreen.update(MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " loading new Firmware...", 5, diff / (installTime * 1000.0f));
                        } else {
                            rebootQueue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    BusyScreen.stop();
                                    mBTService.startScanning(20);
                                }
                            }, 100);
                            cancel();
                        }
                    }
                }, 500, 100);
            }
        };
        rebootQueue.schedule(pgmFirmwareLoadingTimer, 0);
    }

    private void ShowRmu1FirmwareLoading() {
        final Timer rebootQueue = new Timer();
        TimerTask rmuStreamFirmwareLoadingTimer = new TimerTask() {
            @Override
            public void run() {
                final Calendar startCal;
                // 5 sec + 1 sec per 10 KB
                int installSeconds;
                if (MBP_STRUCTS.rmu1Status.generation() == 1)
                    installSeconds = rmu1G1FwHeader.length / 10000;
                else if ((MBP_STRUCTS.rmu1Status.generation() == 2) || (MBP_STRUCTS.rmu1Status.generation() == 3))
                    installSeconds = rmu1G2FwHeader.length / 10000;
                else // default to G4
                    installSeconds = rmu1G4FwHeader.length / 10000;
                installSeconds += 5;
                final int installTime = installSeconds;
                startCal = Calendar.getInstance();
                Log.d(TAG, "installTime=" + installTime);
                rebootQueue.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        long diff = Calendar.getInstance().getTimeInMillis() - startCal.getTimeInMillis();
                        if (diff < installTime * 1000L) {
                            BusyScreen.update("RMU1 loading new Firmware...", 5, diff / (installTime * 1000.0f));
                        } else {
                            rebootQueue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The update flag is cleared before the LE910 check, so the
                                    // next step starts with no firmware update marked as running.
                                    updatingFw = false;
                                    if (Le910NeedsUpdate())
                                        Le910UpdateFirmware(true);
                                    else
                                        InitialReadTask();
                                }
                            }, 200);
                            cancel();
                        }
                    }
                }, 500, 100);
            }
        };
        rebootQueue.schedule(rmuStreamFirmwareLoadingTimer, 0);
    }

    private void ShowInt1FirmwareLoading() {
        final Timer rebootQueue = new Timer();
        TimerTask int1FirmwareLoadingTimer = new TimerTask() {
            @Override
            public void run() {
                final Calendar startCal;
                // 5 sec + 1 sec per 10 KB
                final int installTime = 5 + (int1FwHeader.length / 10 / 1000);
                startCal = Calendar.getInstance();
                Log.d(TAG, "installTime=" + installTime);
                rebootQueue.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        long diff = Calendar.getInstance().getTimeInMillis() - startCal.getTimeInMillis();
                        if (diff < installTime * 1000L) {
                            BusyScreen.update("INT1 loading new Firmware...", 5, diff / (installTime * 1000.0f));
                        } else {
                            rebootQueue.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    updatingFw = false;
                                    if (Le910NeedsUpdate())
                                        Le910UpdateFirmware(true);
                                    else
                                        InitialReadTask();
                                }
                            }, 200);
                            cancel();
                        }
                    }
                }, 500, 100);
            }
        };
        rebootQueue.schedule(int1FirmwareLoadingTimer, 0);
    }

    enum MbpError {
        Success(0), Timeout(1), Disconnected(2), CrcError(3), SizeMismatch(4), Eeprom(5), ParameterVersion(6);

        public int rawValue;

        MbpError(int rawValue) {
            this.rawValue = rawValue;
        }
    }

    class MbpDevice {
        String name;
        byte address;
        byte lastRxMsgCode = -1;
        byte ack = 0;
        boolean msgReceived = false;
        boolean inBootMode = false;
        private byte bootProtocol = 0;
        private byte appProtocol = 1;
        /**
         * Fixed at 4096 bytes in little-endian order; it collects the payload bytes of replies, as
         * ReadEeprom checks through its position.
         */
        private final ByteBuffer dataBuffer;

        @SuppressWarnings("SameParameterValue")
        MbpDevice(String name, int address) {
            dataBuffer = ByteBuffer.allocate(4096);
            this.name = name;
            this.address = (byte) address;
            ((Buffer) dataBuffer).position(0);
            ((Buffer) dataBuffer).mark();
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        byte getProtocol() {
            // Boot mode and application mode use different protocol bytes, 0 and 1 by default,
            // which Encapsulate writes into every packet header.
            return inBootMode ? bootProtocol : appProtocol;
        }

    }
}
