package com.draverel.RMU1config;

import android.content.res.AssetManager;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Drives the firmware update for the RMU1 over the Bluetooth service. It checks all four bundled
 * images before touching the device, then moves the device into its bootloader, erases and writes
 * flash, and resets it.
 */
final class Mbp {

    private static final String TAG = Mbp.class.getSimpleName();


    enum MbpError {
        Success(0), Timeout(1), Disconnected(2), CrcError(3), SizeMismatch(4), Eeprom(5), ParameterVersion(6);
        public int rawValue;

        MbpError(int value) {
            rawValue = value;
        }
    }


    /**
     * Shared flag that is true while flash is being written, so code elsewhere can tell that an
     * update is in progress.
     */
    static boolean updatingFw;

    private final BTService mBTService;

    // Firmware headers and buffer
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G1FwHeader;
    private ByteBuffer rmu1G1FwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G2FwHeader;
    private ByteBuffer rmu1G2FwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G4FwHeader;
    private ByteBuffer rmu1G4FwBuffer;
    private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1SubG4FwHeader;
    private ByteBuffer rmu1SubG4FwBuffer;

    MbpDevice RMU1Device = new MbpDevice("RMU1", 16);

    private Timer mMbpQueue;


    private ByteBuffer OpenFwFile(final AssetManager mgr, String filename) {
        InputStream inputStream;
        int bytesRead = 0;
        ArrayList<ByteBuffer> arrayList = new ArrayList<>();
        try {
            inputStream = mgr.open(filename);
            do {
                try {
                    // The stream is read in 2040-byte chunks, each copied to its own buffer, and
                    // the chunks are joined once the total length is known. A read error ends the
                    // loop with whatever chunks were collected so far.
                    byte[] tmp = new byte[2040];
                    bytesRead = inputStream.read(tmp);
                    if (bytesRead > 0) {
                        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(tmp, 0, bytesRead));
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        arrayList.add(byteBuffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } while (bytesRead > 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Concatenate the parts together
        int firmwareLength;
        // Length assumes every chunk except the last is full-sized, which holds only when each
        // read fills its 2040-byte buffer; a shorter read in the middle would overstate the total.
        // An empty or unopenable asset leaves the list empty, so get(0) throws here.
        firmwareLength = ((arrayList.size() - 1) * arrayList.get(0).limit());
        firmwareLength += arrayList.get(arrayList.size() - 1).limit();
        Log.i(TAG, "firmwareLength = " + firmwareLength);
        ByteBuffer fwTmp;

        fwTmp = ByteBuffer.allocate(firmwareLength);
        fwTmp.order(ByteOrder.LITTLE_ENDIAN);
        fwTmp.position(0);
        fwTmp.limit(firmwareLength);

        for (ByteBuffer part : arrayList) {
            // Each put advances the destination position, so the chunks land back to back in read
            // order. With chunk sizes 2040, 2040 and 100, the image is 4180 bytes.
            fwTmp.put(part);
        }
        // The buffer is returned with its position at the end, so callers must reposition it or
        // use absolute gets before reading.
        return fwTmp;
    }

    // Asynchronous RMU1 Firmware update
    @SuppressWarnings("WeakerAccess")
    void Rmu1UpdateFirmware() {
        // Create a new TimerTask object
        TimerTask taskPerformer = new TimerTask() {
            @Override
            public void run() {
                String str = "Checking RMU1 Firmware file";
                BusyScreen.update(str, 30);
                // Make sure firmware files exist, are not corrupt, etc.
                int firmwareLengthG1 = rmu1G1FwBuffer.limit();
                int firmwareLengthG2 = rmu1G2FwBuffer.limit();
                int firmwareLengthG4 = rmu1G4FwBuffer.limit();
                int firmwareLengthSubG4 = rmu1SubG4FwBuffer.limit();
                Log.d(TAG, "firmwareLengthG1 = " + firmwareLengthG1);
                Log.d(TAG, "firmwareLengthG2 = " + firmwareLengthG2);
                Log.d(TAG, "firmwareLengthG4 = " + firmwareLengthG4);
                Log.d(TAG, "firmwareLengthSubG4 = " + firmwareLengthSubG4);

                // Every image must hold at least the 512-byte header. All four are checked even
                // though only one will be flashed, so a single bad asset blocks the update for
                // every hardware version.
                if ((MBP_STRUCTS.unsigned(firmwareLengthG1) < 512) || (MBP_STRUCTS.unsigned(firmwareLengthG2) < 512) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG4) < 512) ||
                        MBP_STRUCTS.unsigned(firmwareLengthSubG4) < 512) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
    
                // The Sub G4 image carries a different signature from the other three, which keeps
                // it from being flashed onto the wrong hardware family.
                if ((MBP_STRUCTS.unsigned(rmu1G1FwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D86)) ||
                        (MBP_STRUCTS.unsigned(rmu1G2FwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D86)) ||
                        (MBP_STRUCTS.unsigned(rmu1G4FwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D86)) ||
                        (MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.signature) != MBP_STRUCTS.unsigned(0xF0615D88))) {
                    Log.e(TAG, "Bad signature in firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
                    return;
                }
    
                // Calculate header checksum for all image files before flashing anything
                rmu1G1FwBuffer.position(0);
                rmu1G2FwBuffer.position(0);
                rmu1G4FwBuffer.position(0);
                rmu1SubG4FwBuffer.position(0);
                int headerChecksum = 0;
                // The header checksum is the byte sum of the first 508 header bytes. The last 4 of
                // the 512 are left out, presumably because they hold the stored checksum itself.
                for(int i = 0; i < 508; i++) {
                    headerChecksum += rmu1G1FwBuffer.get(i) & 0xff;
                }
                if(MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(rmu1G1FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in G1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in G1 firmware image!");
                    return;
                }
                headerChecksum = 0;
                for(int i = 0; i < 508; i++) {
                    headerChecksum += rmu1G2FwBuffer.get(i) & 0xff;
                }
                if(MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(rmu1G2FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in G2 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in G2 firmware image!");
                    return;
                }
                headerChecksum = 0;
                for(int i = 0; i < 508; i++) {
                    headerChecksum += rmu1G4FwBuffer.get(i) & 0xff;
                }
                if(MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(rmu1G4FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in G4 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in G4 firmware image!");
                    return;
                }
                headerChecksum = 0;
                for(int i = 0; i < 508; i++) {
                    headerChecksum += rmu1SubG4FwBuffer.get(i) & 0xff;
                }
                if(MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in Sub G4 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in Sub G4 firmware image!");
                    return;
                }

                // The file size must equal the payload length in the header plus the 512-byte
                // header. For example, a header length of 90000 requires a 90512-byte file.
                if ((MBP_STRUCTS.unsigned(firmwareLengthG1) != MBP_STRUCTS.unsigned(rmu1G1FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG2) != MBP_STRUCTS.unsigned(rmu1G2FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG4) != MBP_STRUCTS.unsigned(rmu1G4FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthSubG4) != MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.length + 512))) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }

                // These are per-generation upper limits on the payload length. They are checked
                // only after the size match, so an oversized image fails here and not earlier.
                if ((MBP_STRUCTS.unsigned(rmu1G1FwHeader.length) > MBP_STRUCTS.unsigned(97792)) || (MBP_STRUCTS.unsigned(rmu1G2FwHeader.length) > MBP_STRUCTS.unsigned(359936)) ||
                        (MBP_STRUCTS.unsigned(rmu1G4FwHeader.length) > MBP_STRUCTS.unsigned(491008)) || (MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.length) > MBP_STRUCTS.unsigned(491008))) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }

                //  Calculate and verify image checksums before doing anything else
                long checksum = 0L;
                // The image checksum is a sum of little-endian 32-bit words, kept modulo 2^32 by
                // the mask. Because the loop steps by 4 and getInt reads 4 bytes, a payload length
                // that is not a multiple of 4 would read past the limit.
                for (int i = 512; i < (512 + rmu1G1FwHeader.length); i += 4) {
                    checksum += ((rmu1G1FwBuffer.getInt(i) & 0xffffffffL) & 0xffffffffL);
                    checksum &= 0xffffffffL;
                }
                // Check G1 firmware image checksum
                if ((MBP_STRUCTS.unsigned(rmu1G1FwHeader.checksum)) != checksum) {
                    Log.e(TAG, "Checksum error in G1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in G1 firmware image");
                    return;
                }

                // Check G2/G3 firmware image checksum
                checksum = 0;
                for (int i = 512; i < (512 + rmu1G2FwHeader.length); i += 4) {
                    checksum += ((rmu1G2FwBuffer.getInt(i) & 0xffffffffL) & 0xffffffffL);
                    checksum &= 0xffffffffL;
                }
                if ((MBP_STRUCTS.unsigned(rmu1G2FwHeader.checksum)) != checksum) {
                    Log.e(TAG, "Checksum error in G2 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in G2 firmware image");
                    return;
                }

                // Check G4 firmware image checksum
                checksum = 0;
                for (int i = 512; i < (512 + rmu1G4FwHeader.length); i += 4) {
                    checksum += ((rmu1G4FwBuffer.getInt(i) & 0xffffffffL) & 0xffffffffL);
                    checksum &= 0xffffffffL;
                }
                if ((MBP_STRUCTS.unsigned(rmu1G4FwHeader.checksum)) != checksum) {
                    Log.e(TAG, "Checksum error in G4 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in G4 firmware image");
                    return;
                }
                // Check  Sub G4 firmware image checksum
                checksum = 0;
                for (int i = 512; i < (512 + rmu1SubG4FwHeader.length); i += 4) {
                    checksum += ((rmu1SubG4FwBuffer.getInt(i) & 0xffffffffL) & 0xffffffffL);
                    checksum &= 0xffffffffL;
                }
                if ((MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.checksum)) != checksum) {
                    Log.e(TAG, "Checksum error in Sub G4 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in Sub G4 firmware image");
                    return;
                }

                // Must reboot the RMU1 into the bootloader to start the update process.
                // SKIP REBOOT IF IN A SUB MODE
                if (!RMU1Device.inBootMode && !MBP_STRUCTS.rmu1Status.isRmu1Sub()) {
                    // Send reboot command
                    if (SendWaitGeneric((byte) 10)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1");
                        return;
                    } else {
                        RMU1Device.inBootMode = true;
                    }
                    // Send the lock command
                    for (int tries = 0; tries < 60; tries++) {
                        if (SendGeneric((byte) 11, RMU1Device) != MbpError.Success) {
                            RMU1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock RMU1 bootloader! Verify RMU1 is powered.");
                            return;
                        }
                        // Wait for the lock response
                        if (MessageWait((byte) -117, 250, RMU1Device) == MbpError.Success) {
                            break;
                        } else if (tries == 60 - 1) {
                            RMU1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock RMU1 bootloader! Verify RMU1 is powered.");
                            return;
                        }
                    }
                }

                // If we are here, we should be communicating with the bootloader. Make sure
                // by pinging.
                if (SendWaitGeneric((byte) 0)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping RMU1! Verify RMU1 is powered.");
                    return;
                }


                // Identify the hardware version
                MBP_STRUCTS.T_FIRMWARE_HEADER fw;
                ByteBuffer fwBuffer;
                // The bootloader reports the hardware version, which selects the image. G2 and G3
                // share one image, and value 36 picks the Sub G4 image.
                switch (MBP_STRUCTS.rmu1Status.hwVersion) {
                    case 1:
                        Log.d(TAG, "Found RMU1 G1 Hardware");
                        fw = rmu1G1FwHeader;
                        fwBuffer = rmu1G1FwBuffer;
                        break;
                    case 36:
                        Log.d(TAG, "Found RMU1 SUB G4 Hardware");
                        fw = rmu1SubG4FwHeader;
                        fwBuffer = rmu1SubG4FwBuffer;
                        break;
                    case 2:
                    case 3:
                        Log.d(TAG, "Found RMU1 G2/G3 Hardware");
                        fw = rmu1G2FwHeader;
                        fwBuffer = rmu1G2FwBuffer;
                        break;
                    case 4:
                        Log.d(TAG, "Found RMU1 G4 Hardware");
                        fw = rmu1G4FwHeader;
                        fwBuffer = rmu1G4FwBuffer;
                        break;
                    default:
                        Log.d(TAG, "Unknown RMU1 Hardware");
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unknown RMU1 Hardware, try updating the app to the latest version");
                        return;
                }

                // The version is stored as hundredths, so 215 is shown as "2.15".
                String mVersion = String.format(Locale.ENGLISH, "%.02f", (float) fw.version / 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", mVersion, fw.checksum));

                str = "Sending RMU1 Firmware File v" + mVersion;
                BusyScreen.update(str, 180, 0f);

                // Calculate the firmware area length
                boolean result;
                // Generations below 4 add the 0x08000000 flash base to the application offset,
                // while generation 4 and later use the bare offset with the data-flash commands.
                int appAreaSize = 0x00008000;
                if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                    appAreaSize += 0x08000000;
                }

                // Erase flash
                int length = fwBuffer.limit();
                int firmwareResponse;
                // The expected erase reply code depends on which erase command is sent. Each
                // attempt waits up to 20 seconds, and there are 5 attempts in total.
                if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                    firmwareResponse = -124;
                } else {
                    firmwareResponse = -121;
                }
                for (int tries = 0; tries < 5; tries++) {
                    if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                        SendEraseFlash(appAreaSize, length, RMU1Device);
                    } else {
                        SendEraseDataFlash(0, appAreaSize + length, 2, RMU1Device);
                    }
                    result = MessageWait((byte) firmwareResponse, 20000, RMU1Device) == MbpError.Success;
                    if (result) {
                        break;
                    }
                    Log.e(TAG, "Unable to erase the flash for firmware");
                    if (tries == 5 - 1) {
                        Log.e(TAG, "No more retries, returning..");
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
                        return;
                    }
                }

                updatingFw = true;
                // Update the firmware data
                Calendar startCal = Calendar.getInstance();
                MbpError mResult;
                // The branch here tests hwVersion < 4, while the erase step tests generation().
                // The two agree only when generation() maps hwVersion to the same side of 4.
                if (MBP_STRUCTS.rmu1Status.hwVersion < 4) {
                    mResult = WriteFlash(appAreaSize, length, fwBuffer, true, RMU1Device);
                } else {
                    String mMsg = "Sending RMU1 Firmware File v" + String.format(Locale.ENGLISH, "%.02f", (float) RMU1_FIRMWARE_CURRENT() / 100.0);
                    mResult = WriteDataFlash(appAreaSize, length, fwBuffer, mMsg, RMU1Device);
                }

                // A failed write is only logged with its elapsed time. The flow still continues to
                // the validity check, which reports the failure to the user.
                if (mResult != MbpError.Success) {
                    Calendar stopCal = Calendar.getInstance();
                    long mTimeDiff = (stopCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",
                            mTimeDiff / 3600, (mTimeDiff / 60) % 60, mTimeDiff % 60));
                }

                // Make sure flash is valid
                if (SendWaitGeneric((byte) 12)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping RMU1 bootloader! Verify RMU1 is powered.");
                    updatingFw = false;
                    return;
                }
                // If the flash isn't valid, then exit
                if (MBP_STRUCTS.rmu1Status.appValid == 0) {
                    Log.d(TAG, String.format(Locale.ENGLISH, "RMU1 indicates application area is invalid (Dev Check=0x%08X Firm Check=0x%08X", MBP_STRUCTS.rmu1Status.appChecksum, fw.checksum));
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "RMU1 application area is invalid. Retry update process!");
                    updatingFw = false;
                    return;
                }

                // If the area is valid, hard reset the RMU1 so that the firmware is loaded.
                if (SendWaitGeneric((byte) 10)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1!");
                    updatingFw = false;
                }
                ShowRmu1FirmwareLoading();
            } // end TimerTask implementation of run()
        };
        mMbpQueue.schedule(taskPerformer, 0);
    }
}
