/*
 * Drives a framed request/response protocol over the Bluetooth link owned by BTService to three
 * addressed units: the RMU1, the PGM programmer and the INT1 sub-unit. Outgoing commands are built
 * in txBuffer by Encapsulate (header, optional payload, FCS16) and byte-stuffed and sent by
 * Transmit. Incoming bytes pass through RxProcess, which unstuffs them and checks the CRC;
 * DispatchPacket then decodes the payload into MBP_STRUCTS.rmu1Status and sets the matching
 * device's reply flags, which MessageWait polls. Longer operations, such as firmware updates,
 * parameter reads and writes, and reading refreshes, run as TimerTasks on one shared timer thread,
 * so they run one after another and block on MessageWait between commands. loadFwHeader must run
 * before any version check or update, and results reach the UI through BusyScreen and broadcasts.
 */
package com.draverel.RMU1config;

import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all protocol state for one connection: the receive state machine and its buffers, the
 * shared transmit buffer, the in-memory firmware images with their parsed headers, and one record
 * per addressed unit. It is built with the owning BTService, which it uses to send bytes, test the
 * connection, reconnect and reach the application context.
 */
final class Mbp {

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
        public int rawValue;

        MbpError(int rawValue)
        {
            this.rawValue = rawValue;
        }
    }
	
	private static final String TAG = Mbp.class.getSimpleName();
	/**
	 * Owning service: every frame leaves through its sendMessage, and isConnected is checked by
	 * Encapsulate, MessageWait and the flash and EEPROM write loops before they go on.
	 */
	private final BTService mBTService;	
	
	/**
	 * States of the unstuffing machine in RxProcess: FlagSearch drops bytes until a flag byte,
	 * GetData stores bytes, and GetEscData stores the next byte XORed with 0x20. The flag byte
	 * itself is handled before the state switch, so it resets the frame from any state.
	 */
	private enum RxStates
	{
		FlagSearch (0),
		GetData (1),
		GetEscData (2);
		
		/**
		 * Read only by the log line in RxProcess's default branch.
		 */
		public int rawValue;
		
	    private RxStates(int value)
	    {
	    	rawValue = value;
	    }
	}

    /**
     * Per-address record shared by the senders and DispatchPacket. Senders clear msgReceived and
     * ack through ResetLastRxValid before a command; DispatchPacket fills lastRxMsgCode, ack and
     * the status fields, appends data payloads to dataBuffer and then sets msgReceived, which
     * MessageWait polls.
     */
    class MbpDevice
    {
        /**
         * Transmit sets this back to -1 before each frame to this address, so a reply code left
         * over from an earlier exchange cannot match a new expected code.
         */
        byte lastRxMsgCode = -1;            // Message code from most recent response
        /**
         * First payload byte of the last reply; the flash and EEPROM transfer loops treat zero as
         * a rejected packet and send that packet again.
         */
        byte ack = 0;        // Acknowledgment from response
        boolean msgReceived = false;        // A response has been received
        /**
         * Chooses the protocol type stamped on outgoing frames through getProtocol. DispatchPacket
         * sets it from the protocol type of each incoming frame, and the update flows set it when
         * they reboot a unit into or out of its bootloader.
         */
        boolean inBootMode = false;            // Device is operating in boot mode
        /**
         * The two protocol-type values: DispatchPacket routes a frame to the boot or app branch by
         * comparing its protocol type with these, and getProtocol picks one of them for sending.
         */
        private byte bootProtocol = 0;
        private byte appProtocol = 1;
        /**
         * Collects the data payloads of read replies across several packets. ReadEeprom clears it
         * and then requires its position to equal the bytes requested; 4096 bytes holds the
         * largest read made here, the 3118-byte XL block.
         */
        private final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
        String name;
        byte address;

        /**
         * The address is narrowed to a byte because each frame carries one address byte; the
         * buffer is set little-endian so the parsers read multi-byte fields in the device's order.
         */
        MbpDevice(String nm, int addr)
        {
            name = nm;
            address = (byte) addr;
            ((Buffer) dataBuffer).position(0);
            ((Buffer) dataBuffer).mark();                        // Reset the file/data pointer
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);    // Force the MSB/LSB orientation
        }

        /**
         * Returns the boot or app protocol type that Encapsulate writes into each frame for this
         * unit.
         */
        byte getProtocol()
        {
            if (inBootMode)
                return bootProtocol;

            return appProtocol;
        }

    }

	
	// Message receive state variables
	private RxStates rxState = RxStates.FlagSearch;
	/**
	 * Running FCS16 over every unstuffed byte of the current frame, including the two trailing CRC
	 * bytes; a well-formed frame leaves it equal to FCS16_GOOD when its closing flag arrives.
	 */
	private short rxBufferCrc = FCS16.FCS16_INIT;
	/**
	 * Holds one unstuffed incoming frame; RxProcess stops appending at 4100 raw bytes and falls
	 * back to FlagSearch.
	 */
	private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(4101);	// Input data buffer
	/**
	 * One buffer is reused for every outgoing frame; Encapsulate resets it first, so a frame must
	 * be fully sent before the next one is built.
	 */
	private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);	// Output data buffer
    // Firmware headers and buffer
	private ByteBuffer rmu1G1FwBuffer;
	/**
	 * Each image buffer is paired with the header parsed from that same buffer by loadFwHeader.
	 * All of these are null until loadFwHeader has run, and the version getters and update checks
	 * read them directly.
	 */
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G1FwHeader;
	private ByteBuffer rmu1G2FwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G2FwHeader;
	private ByteBuffer rmu1G4FwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1G4FwHeader;
	private ByteBuffer rmu1SubG4FwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1SubG4FwHeader;
	private ByteBuffer rmu1PgmFwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu1PgmFwHeader;
	private ByteBuffer rmu123PgmFwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER rmu123PgmFwHeader;
	private ByteBuffer le910FwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER le910FwHeader;
	private ByteBuffer int1FwBuffer;
	private MBP_STRUCTS.T_FIRMWARE_HEADER int1FwHeader;
	
	/**
	 * One record per bus address (0x10, 0x03 and 0x11); DispatchPacket picks the record by
	 * matching both the frame's address and its protocol type.
	 */
	MbpDevice RMU1Device = new MbpDevice ("RMU1", 0x10);
	MbpDevice PGMDevice = new MbpDevice ("PGM", 0x03);
	MbpDevice INT1Device = new MbpDevice("INT1", 0x11);
	/**
	 * Searched by Transmit to find the record whose address matches the outgoing frame.
	 */
	MbpDevice allDevices[] = {
		RMU1Device,
		PGMDevice,
		INT1Device
	};
	
	/**
	 * Daemon timer used as a serial task queue: every long operation is scheduled here, so tasks
	 * run in order on one thread, and a task blocked in MessageWait delays all tasks behind it.
	 * reset() cancels it and puts a new timer in its place.
	 */
	private Timer mMbpQueue = new Timer(true);		// Background queue for the MBP tasks
	/**
	 * Set by PgmSetPairingCode while it reboots the programmer; DispatchPacket's programmer reboot
	 * reply then shows the unpair instructions instead of queuing the disconnect.
	 */
	private boolean pairingCodeChanged = false;
	/**
	 * Raised while a firmware image is being written. InitialReadTask returns at once while it is
	 * set, and the loading screens, the programmer's reboot reply and the failure paths clear it.
	 */
	static boolean updatingFw = false;
    private static final long MESSAGE_WAIT_TIMEOUT = 5000;             // milliseconds
    private static final int MESSAGE_RETRY_COUNT = 3;

	Mbp (BTService ctx)
	{
		mBTService = ctx;
	}
	
	/**
	 * Builds a filter that accepts every action string listed in MBP_STRUCTS.MbpActionStrings, one
	 * addAction call each.
	 */
	static IntentFilter MakeMbpUpdateIntentFilter ()
	{
		final IntentFilter filter = new IntentFilter();
		
		for (String aMbpActionString : MBP_STRUCTS.MbpActionStrings)
			filter.addAction(aMbpActionString);

		return filter;
	}

	/**
	 * Picks the bundled image version for the connected RMU1's generation: generations 2 and 3
	 * share the G2 image, 0x24 uses the sub-G4 image, and any other generation gives 0. Calling it
	 * before loadFwHeader dereferences a null header.
	 */
	int RMU1_FIRMWARE_CURRENT()
	{
		if (MBP_STRUCTS.rmu1Status.generation() == 0x01)
			return rmu1G1FwHeader.version;
		else if (MBP_STRUCTS.rmu1Status.generation() == 0x02)
			return rmu1G2FwHeader.version;
		else if (MBP_STRUCTS.rmu1Status.generation() == 0x03)
			return rmu1G2FwHeader.version;
		else if (MBP_STRUCTS.rmu1Status.generation() == 0x04)
			return rmu1G4FwHeader.version;
		else if (MBP_STRUCTS.rmu1Status.generation() == 0x24)
			return rmu1SubG4FwHeader.version;
		else
			return 0;
	}

	/**
	 * This getter and the three below return the bundled image versions straight from the headers,
	 * so each needs loadFwHeader to have run.
	 */
	int INT1_FIRMWARE_CURRENT()
	{
		return int1FwHeader.version;
	}

	int LE910_FIRMWARE_CURRENT() { return le910FwHeader.version; }
	
	int RMU1PGM_FIRMWARE_CURRENT() {return rmu1PgmFwHeader.version; }
	
	int RMU123PGM_FIRMWARE_CURRENT() {return rmu123PgmFwHeader.version; }
	
	/**
	 * Reads all eight bundled images from the app assets into memory and parses a header from
	 * each, replacing any earlier buffers. OpenFwFile returns a zero-length buffer when an asset
	 * cannot be opened, and the update tasks reject any image shorter than 512 bytes before using
	 * it.
	 */
	void loadFwHeader(AssetManager amgr)
	{
		rmu1G1FwBuffer = OpenFwFile(amgr, "rmu1_g1.bin");
		rmu1G1FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1G1FwBuffer);
		rmu1G2FwBuffer = OpenFwFile(amgr, "rmu1_g2.bin");
		rmu1G2FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1G2FwBuffer);
		rmu1G4FwBuffer = OpenFwFile(amgr, "rmu1_g4.bin");
		rmu1G4FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1G4FwBuffer);
		rmu1SubG4FwBuffer = OpenFwFile(amgr, "rmu1_sub_g4.bin");
		rmu1SubG4FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1SubG4FwBuffer);
		rmu1PgmFwBuffer = OpenFwFile(amgr, "rmu1pgm_104.bin");
		rmu1PgmFwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu1PgmFwBuffer);
		rmu123PgmFwBuffer = OpenFwFile(amgr, "rmu3pgm_112.bin");
		rmu123PgmFwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(rmu123PgmFwBuffer);
		le910FwBuffer = OpenFwFile(amgr, "LE910NVM.bin");
		le910FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(le910FwBuffer);
		int1FwBuffer = OpenFwFile(amgr, "int1_101.bin");
		int1FwHeader = new MBP_STRUCTS.T_FIRMWARE_HEADER(int1FwBuffer);
	}
	
	/**
	 * True only for RMU1 app version 0x71 (113) or later with radio type 2, cell model 0 and
	 * hardware version 2 to 4, and then only when the module reports no valid app or a version or
	 * checksum different from the bundled LE910 image. The LE910 fields come from the -88 reply
	 * that DispatchPacket parses under the same version and radio-type conditions.
	 */
	boolean Le910NeedsUpdate ()
	{
		// Cellular radio with an LE910 module on hardware versions 2 to 4
		return (MBP_STRUCTS.rmu1Status.appVersion >= 0x71 && MBP_STRUCTS.rmu1Status.radioType == 2 &&
				MBP_STRUCTS.rmu1Status.cellModel == 0 &&
				(MBP_STRUCTS.rmu1Status.hwVersion >= 0x02 && MBP_STRUCTS.rmu1Status.hwVersion <=0x04) &&
				(MBP_STRUCTS.rmu1Status.le910AppValid == false ||
				MBP_STRUCTS.rmu1Status.le910AppVersion != le910FwHeader.version || MBP_STRUCTS.rmu1Status.le910Checksum != le910FwHeader.checksum));
	}
	
	/**
	 * Checks the bundled LE910 image and streams it into the RMU1 data flash at 0x00F80000 on the
	 * queue thread. forced skips the need check, as the RMU1 and INT1 loading screens do after
	 * their own updates. The checks run in this order: at least 512 bytes, signature, header byte
	 * sum, file no shorter than length plus 512, length at most 0x7FE00, then the 32-bit word sum.
	 */
	void Le910UpdateFirmware (final boolean forced)
	{
		if (!forced && !Le910NeedsUpdate())
			return;
		
		TimerTask task = new TimerTask() {
			public void run() {
				// Whole file length, header included; it is used for the size checks and also as
				// the erase and write size, so the 512-byte header is written to flash along with
				// the body.
				int fwSize = le910FwBuffer.limit();
				
				// Do a bit of error checking
				if (fwSize < 512)	// check we have at least one page worth of FW
				{
					Log.e(TAG, "Bad firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
					return;
				}
				// Both sides go through MBP_STRUCTS.unsigned so that a signature with the top bit
				// set compares equal despite Java's signed int.
				if (MBP_STRUCTS.unsigned(le910FwHeader.signature) != MBP_STRUCTS.unsigned(825836876))	// check signature
				{
					Log.e(TAG, "Bad signature in firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
					return;
				}
				
				{	// check firmware header checksum
					// Sums the first 508 bytes, each masked to 0..255; the last 4 bytes of the
					// 512-byte header hold the stored sum and are left out of it. Example: bytes
					// 0xFF and 0x01 add to 256, whereas the unmasked signed values would give -1 +
					// 1 = 0.
					int checksum = 0, i;
					le910FwBuffer.position(0);
					for (i = 0; i < 512 - 4; i++)
					{
						checksum += le910FwBuffer.get(i) & 0x00ff;
					}

					if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(le910FwHeader.headerChecksum))
					{
						Log.e(TAG, "Bad header checksum in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in firmware image!");
						return;
					}
				}
				
				// Check firmware image length against header value
				if (MBP_STRUCTS.unsigned(fwSize) < MBP_STRUCTS.unsigned(le910FwHeader.length) + 512)
				{
					// Reached when the file is shorter than the header length plus 512; unlike the
					// other images, extra trailing bytes are accepted for this one.
					Log.e(TAG, "Incorrect firmware image size!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
					return;
				}
				// Check firmware image length against radio module memory size.
				if (MBP_STRUCTS.unsigned(le910FwHeader.length) > MBP_STRUCTS.unsigned(0x0007_FE00))
				{
					Log.e(TAG, "Firmware image too large to fit!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
					return;
				}
				
				{	// check firmware image checksum
					// Word sum over the body with the length rounded up to a multiple of 4, so a
					// partial last word is still counted. Example: length 1001 has low bits 1,
					// becomes (1001 | 3) + 1 = 1004, and the loop reads words at offsets 512
					// through 1512.
					long calcdFwChecksum = 0;
					long checkLength = le910FwHeader.length;
					if ((checkLength & 3L) != 0)	// round size up to next long int
					{
						checkLength = (checkLength | 3L) + 1;
					}
					
					for (int position = 512; position < 512 + checkLength; position+= 4)
					{
						// Each word is read little-endian, the order OpenFwFile sets, and the
						// running sum is masked to 32 bits so it can be compared with the header's
						// unsigned checksum.
						calcdFwChecksum = calcdFwChecksum + (le910FwBuffer.getInt(position) & 0x00FFFFFFFFL) & 0x0FFFFFFFFL;  // we're only comparing the low 4 bytes
					}
		
					if (MBP_STRUCTS.unsigned(le910FwHeader.checksum) != calcdFwChecksum)
					{
						Log.e(TAG, "Checksum error in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image!");
						return;
					}
				}
		
				// Versions are integers in hundredths: 123 formats as "1.23" and 105 as "1.05",
				// because %02d keeps the leading zero.
				String versionStr = String.format(Locale.ENGLISH, "%d.%02d", le910FwHeader.version/100, le910FwHeader.version%100);
				String msgText = "Sending RMU1 Radio Firmware File v";
				msgText += versionStr;
				Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, le910FwHeader.checksum));
				BusyScreen.update(msgText, 60, 0);
		
				// Erase the flash for the new firmware
				int retries = 5;
				// Up to five erase attempts. Each sends the data-flash erase (command 7) with
				// sector argument 2 and waits 20 s for reply 0x87, which is the command plus 0x80;
				// the last failure reports an error and ends the task.
				while (retries > 0)
				{
					retries--;
					SendEraseDataFlash (0x00F8_0000, fwSize, 2, RMU1Device);					
					if (MessageWait((byte) 0x87, 20000, RMU1Device) == MbpError.Success)
						break;
					
					Log.e(TAG, "Unable to erase the dataflash for firmware");
					if (retries == 0)
					{
						Log.e(TAG, "No more retries, returning..");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the dataflash for firmware");
						return;
					}
				}
				// Raised only around the write itself, so a call to InitialReadTask during the
				// transfer is skipped; it is lowered again before the result is checked.
				Mbp.updatingFw = true;
				Calendar startTime = Calendar.getInstance();
				MbpError sendResult = WriteDataFlash(0x00F8_0000, fwSize, le910FwBuffer, msgText, RMU1Device);
				Mbp.updatingFw = false;
				if (sendResult != MbpError.Success)
				{
					Calendar endTime = Calendar.getInstance();
					// Seconds are split into h:m:s for the log: 3725 s prints as 01:02:05.
					long elapsedTime = (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000;
					String txt = String.format(Locale.ENGLISH, "FW Write dataflash failed after %02d:%02d:%02d", elapsedTime/3600, (elapsedTime/60) % 60, elapsedTime%60); 

					Log.e(TAG, txt);
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "FW Write flash failed");
					return;
				}
				else
				{
					MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_FW_WRITE");
					// Requests the full LE910 info (command 40) from the RMU1; true means no 0xA8
					// reply came in three tries. A reply refreshes le910AppValid through
					// DispatchPacket's -88 case, which the next check reads.
					if (SendGetLE910NVMInfo(false))
					{
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The RMU1 antenna firmware update failed. Please try again.");
					}
					if (MBP_STRUCTS.rmu1Status.le910AppValid)		// If there was a valid checksum then we're good to go. 
						BusyScreen.stop();
					else
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to update RMU1 Radio Firmware");
					return;
				}				
			}
		};
		// Delay 0 runs the task as soon as the queue thread is free, after any task already
		// queued.
		mMbpQueue.schedule(task, 0);
	}	

	
	/**
	 * Chooses the bundled image by hardware version (2 and 3 share the G2 image, 36 uses the
	 * sub-G4 image) and reports true when that image is newer than the running app version.
	 * Versions 0 and 5, and any value not listed, fall to the default and return false.
	 */
	boolean Rmu1NeedsUpdate()
	{
		switch (MBP_STRUCTS.rmu1Status.hwVersion)
		{
		default:
		case 0:
		case 5:		// For now, we're not checking the other versions
			return false;
		case 1:
			return (rmu1G1FwHeader.version > MBP_STRUCTS.rmu1Status.appVersion);
		case 2: 	// [[fall through]];
		case 3:
			return (rmu1G2FwHeader.version > MBP_STRUCTS.rmu1Status.appVersion);
		case 4:
			return (rmu1G4FwHeader.version > MBP_STRUCTS.rmu1Status.appVersion);
		case 36:
			return (rmu1SubG4FwHeader.version > MBP_STRUCTS.rmu1Status.appVersion);
		}
	}

	
	/**
	 * Only the first sub-RMU slot is considered: it must be detected and report an app version
	 * older than the bundled INT1 image.
	 */
	boolean Int1NeedsUpdate()
	{
		return (MBP_STRUCTS.rmu1Status.subRmuDetected[0] && (int1FwHeader.version > MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]));
	}

	/**
	 * Applies only to programmer type 0, and returns false while the headers have not been loaded.
	 */
	boolean Rmu1PgmNeedsUpdate()
	{
		if (rmu1PgmFwHeader == null)
			return false;
		if (BTService.programmerType == 0 && rmu1PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks the bundled type-0 programmer image, erases program flash at 0x08038000 on the PGM
	 * address, writes the whole file there with busy-screen progress, and then reboots the
	 * programmer with command 10. Errors go out through SendError; on success updatingFw stays set
	 * until DispatchPacket handles the programmer's reboot reply.
	 */
	void Rmu1PgmUpdateFirmware()
	{
		TimerTask task = new TimerTask() {
			public void run() {
				int fwSize = rmu1PgmFwBuffer.limit();
				
				// Do a bit of error checking
				if (MBP_STRUCTS.unsigned(fwSize) < 512)	// check we have at least one page worth of FW
				{
					Log.e(TAG, "Bad firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
					return;
				}
				if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.signature) != MBP_STRUCTS.unsigned(843204946))	// check signature
				{
					Log.e(TAG, "Bad signature in firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
					return;
				}
				
				{	// check firmware header checksum
					int checksum = 0, i;
					rmu1PgmFwBuffer.position(0);
					for (i = 0; i < 512 - 4; i++)
					{
						checksum += rmu1PgmFwBuffer.get(i) & 0x00ff;
					}
					if (MBP_STRUCTS.unsigned(checksum) != MBP_STRUCTS.unsigned(rmu1PgmFwHeader.headerChecksum))
					{
						Log.e(TAG, "Bad header checksum in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in firmware image!");
						return;
					}
				}
				
				// Check firmware image length against header value
				if (MBP_STRUCTS.unsigned(fwSize) != MBP_STRUCTS.unsigned(rmu1PgmFwHeader.length + 512))
				{
					// This image must be exactly the header length plus 512 bytes; any extra or
					// missing byte stops the update.
					Log.e(TAG, "Incorrect firmware image size!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
					return;
				}
		
				// Check firmware image length against the maximum size
				if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.length) > MBP_STRUCTS.unsigned(843204946))
				{
					Log.e(TAG, "Firmware image too large to fit!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
					return;
				}
				
				{	// calculate checksum
					// Adds each little-endian 32-bit word from offset 512 up to 512 plus the
					// header length, keeps only the low 32 bits, and compares the result with the
					// header's checksum taken as unsigned.
					long calcdFwChecksum = 0;
					for (int position = 512; position < 512 + rmu1PgmFwHeader.length; position+= 4)
					{
						calcdFwChecksum = calcdFwChecksum + (rmu1PgmFwBuffer.getInt(position) & 0x00FFFFFFFFL) & 0x0FFFFFFFFL;
					}
		
					if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.checksum) != calcdFwChecksum)
					{
						Log.e(TAG, "Checksum error in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image");
						return;
					}
				}
		
				// %.02f of the version in hundredths: 104 becomes 1.04f and prints as "1.04".
				String versionStr = String.format(Locale.ENGLISH, "%.02f", rmu1PgmFwHeader.version/100.0f);
				Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, rmu1PgmFwHeader.checksum));
				
				BusyScreen.update("Sending RMU1PGM Firmware File v" + versionStr, 90, 0);
		
				// Erase the flash for the new firmware
				{
					// Five attempts; an attempt counts only when SendEraseFlash (command 4) is
					// sent and reply 0x84 then arrives within 20 s.
					int retries = 5;
					while (retries > 0)
					{
						retries--;
						MbpError retVal = SendEraseFlash(0x0803_8000, fwSize, PGMDevice);
						if (retVal == MbpError.Success)
						{
							retVal = MessageWait((byte) 0x84, 20000, PGMDevice);
							if (retVal == MbpError.Success)
								break;
						}
						
						Log.e(TAG, "Unable to erase the flash for firmware");
						if (retries == 0)
						{
							Log.e(TAG, "No more retries, returning..");
							MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to erase the flash for firmware");
							return;
						}
					}
				}
				
				// Left set on success: the programmer's reply to the reboot command is handled in
				// DispatchPacket, which clears the flag in the task it queues before
				// disconnecting.
				updatingFw = true;
				Calendar startTime = Calendar.getInstance();
				MbpError sendResult = WriteFlash(0x0803_8000, fwSize, rmu1PgmFwBuffer, true, PGMDevice);
				if (sendResult != MbpError.Success)
				{
					Calendar endTime = Calendar.getInstance();
					long elapsedTime = (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000;
					String txt = String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", elapsedTime/3600, (elapsedTime/60) % 60, elapsedTime%60); 
					Log.e(TAG, txt);
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "FW Write flash failed!");
					updatingFw = false;
					return;
				}
				else
				{
					MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_FW_WRITE");
					// Command 10 expects reply 0x8A; true means three 5 s waits passed without it.
					if (PgmSendWaitGeneric((byte) 10))	// reboot the programmer
					{
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the RMU1PGM");
						updatingFw = false;
					}
					return;
				}
			}
		};
		mMbpQueue.schedule(task, 0);
	}

    /**
     * Reads an asset in reads of up to 2040 bytes, keeps a copy of each chunk, then concatenates
     * them into one heap buffer sized to their total. The result is little-endian with its limit
     * at the file length and its position at the end; callers use limit() and absolute gets, so
     * the position is left there. A failed open or read is only printed, which gives an empty or
     * shorter buffer.
     */
    private ByteBuffer OpenFwFile(final AssetManager mgr, String filename) {
        InputStream inputStream;
        int bytesRead = 0;
        ArrayList<ByteBuffer> parts = new ArrayList<>();
        try {
            inputStream = mgr.open(filename);
            do {
                try {
                    byte[] tmp = new byte[2040];
                    bytesRead = inputStream.read(tmp);
                    if (bytesRead > 0) {
                        // Copies only the bytes this read returned, so a short read adds no zero
                        // padding to the image.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(tmp, 0, bytesRead));
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        parts.add(byteBuffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } while (bytesRead > 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Concatenate the parts together
        int firmwareLength = 0;
        // The length is the sum of the chunks, whatever each read returned.
        for (ByteBuffer part : parts)
            firmwareLength += part.limit();
        Log.i(TAG, "firmwareLength = " + firmwareLength);
        ByteBuffer fwTmp;

        // Exactly the total of the chunk lengths, so the limit equals the file length that the
        // size checks compare against.
        fwTmp = ByteBuffer.allocate(firmwareLength);
        fwTmp.order(ByteOrder.LITTLE_ENDIAN);
        fwTmp.position(0);
        fwTmp.limit(firmwareLength);

        for (ByteBuffer part : parts) {
            // Each put copies a chunk from its position 0 to its limit, in read order, rebuilding
            // the file byte for byte.
            fwTmp.put(part);
        }
        return fwTmp;
    }

    // Asynchronous RMU1 Firmware update
    @SuppressWarnings("WeakerAccess")
    void Rmu1UpdateFirmware() {
        // Create a new TimerTask object
        TimerTask taskPerformer = new TimerTask() {
            // Validates all four bundled RMU1 images, reboots the RMU1 into its bootloader and
            // locks it (unless it is already in boot mode or is a sub unit), pings it, picks the
            // image by hardware version, erases, writes, asks the bootloader whether the
            // application is valid (command 12) and reboots into the new application.
            // ShowRmu1FirmwareLoading then waits out the install time.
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

                if ((MBP_STRUCTS.unsigned(firmwareLengthG1) < 512) || (MBP_STRUCTS.unsigned(firmwareLengthG2) < 512) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG4) < 512) ||
                        MBP_STRUCTS.unsigned(firmwareLengthSubG4) < 512) {
                    Log.e(TAG, "Bad firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
                    return;
                }
    
                // The sub-G4 image is expected to carry a different signature value from the other
                // three images.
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
                // Each header sum covers bytes 0 to 507 taken as unsigned values, leaving the
                // stored 4-byte checksum out of its own sum.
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

                // Each file must be exactly its header length plus the 512-byte header.
                if ((MBP_STRUCTS.unsigned(firmwareLengthG1) != MBP_STRUCTS.unsigned(rmu1G1FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG2) != MBP_STRUCTS.unsigned(rmu1G2FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthG4) != MBP_STRUCTS.unsigned(rmu1G4FwHeader.length + 512)) ||
                        (MBP_STRUCTS.unsigned(firmwareLengthSubG4) != MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.length + 512))) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }

                // Per-generation maximum body sizes; the sub-G4 image shares the G4 limit of
                // 491008 bytes.
                if ((MBP_STRUCTS.unsigned(rmu1G1FwHeader.length) > MBP_STRUCTS.unsigned(97792)) || (MBP_STRUCTS.unsigned(rmu1G2FwHeader.length) > MBP_STRUCTS.unsigned(359936)) ||
                        (MBP_STRUCTS.unsigned(rmu1G4FwHeader.length) > MBP_STRUCTS.unsigned(491008)) || (MBP_STRUCTS.unsigned(rmu1SubG4FwHeader.length) > MBP_STRUCTS.unsigned(491008))) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }

                //  Calculate and verify image checksums before doing anything else
                long checksum = 0L;
                // Sums the body as little-endian 32-bit words starting right after the header; the
                // mask keeps the total in 0..0xFFFFFFFF to match the unsigned header value.
                // Example: 0xFFFFFFFF plus 2 wraps to 1.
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
                        // Outgoing frames now carry the boot protocol type, so the lock command
                        // below is addressed to the bootloader rather than the application.
                        RMU1Device.inBootMode = true;
                    }
                    // Send the lock command
                    for (int tries = 0; tries < 60; tries++) {
                        // Lock command 11 is resent up to 60 times, each followed by a 250 ms wait
                        // for reply -117 (0x8B), which allows roughly 15 s for the bootloader to
                        // start. A send that fails outright, for example with the link down,
                        // aborts at once.
                        if (SendGeneric((byte) 11, RMU1Device) != MbpError.Success) {
                            // Boot mode is cleared on failure so that later commands go back out
                            // with the app protocol type.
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
                // hwVersion was filled from the bootloader's ping reply in DispatchPacket's boot
                // branch; bootloaders older than version 103 do not report it, and DispatchPacket
                // sets 1 for them.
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

                // Version in hundredths printed with two decimals: 345 prints as "3.45".
                String versionStr = String.format(Locale.ENGLISH, "%.02f", (float) fw.version / 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, fw.checksum));

                str = "Sending RMU1 Firmware File v" + versionStr;
                BusyScreen.update(str, 180, 0f);

                // Calculate the firmware area length
                // Generations below 4 add the 0x08000000 flash base to the application offset,
                // while generation 4 and later use the bare offset with the data-flash commands.
                int appAreaAddress = 0x00008000;
                // Thus generations below 4 write at 0x08008000 and later ones at 0x8000.
                if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                    appAreaAddress += 0x08000000;
                }

                // Erase flash
                int length = fwBuffer.limit();
                int firmwareResponse;
                // -124 is 0x84, the reply to erase command 4; -121 is 0x87, the reply to
                // data-flash erase command 7. The expected code must match the erase command
                // chosen in the loop below.
                if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                    firmwareResponse = -124;
                } else {
                    firmwareResponse = -121;
                }
                for (int tries = 0; tries < 5; tries++) {
                    if (MBP_STRUCTS.rmu1Status.generation() < 4) {
                        SendEraseFlash(appAreaAddress, length, RMU1Device);
                    } else {
                        // The data-flash erase starts at 0 and spans the app offset plus the
                        // image, so it clears everything from address 0 up to the end of the new
                        // image.
                        SendEraseDataFlash(0, appAreaAddress + length, 2, RMU1Device);
                    }
                    if (MessageWait((byte) firmwareResponse, 20000, RMU1Device) == MbpError.Success) {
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
                MbpError sendResult;
                // Hardware below 4 uses program-flash writes (command 6, reply 0x86); the rest use
                // data-flash writes (command 9, reply 0x89) with a label built from
                // RMU1_FIRMWARE_CURRENT.
                if (MBP_STRUCTS.rmu1Status.hwVersion < 4) {
                    sendResult = WriteFlash(appAreaAddress, length, fwBuffer, true, RMU1Device);
                } else {
                    String msgText = "Sending RMU1 Firmware File v" + String.format(Locale.ENGLISH, "%.02f", (float) RMU1_FIRMWARE_CURRENT() / 100.0);
                    sendResult = WriteDataFlash(appAreaAddress, length, fwBuffer, msgText, RMU1Device);
                }

                // A failed write is only logged here; the validity check that follows decides
                // whether an error reaches the user.
                if (sendResult != MbpError.Success) {
                    Calendar stopCal = Calendar.getInstance();
                    long elapsedTime = (stopCal.getTimeInMillis() - startCal.getTimeInMillis()) / 1000;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d",
                            elapsedTime / 3600, (elapsedTime / 60) % 60, elapsedTime % 60));
                }

                // Make sure flash is valid
                if (SendWaitGeneric((byte) 12)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping RMU1 bootloader! Verify RMU1 is powered.");
                    updatingFw = false;
                    return;
                }
                // If the flash isn't valid, then exit
                if (MBP_STRUCTS.rmu1Status.appValid == 0) {
                    // appValid and appChecksum come from the bootloader's -116 (0x8C) reply to
                    // command 12, which DispatchPacket stores in rmu1Status.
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
                // Reached whether or not the reboot command was answered; the loading screen
                // clears updatingFw and boot mode once the install time has passed.
                ShowRmu1FirmwareLoading();
            } // end TimerTask implementation of run()
        };
        // Scheduled on the shared queue, so the whole update runs on the timer thread and blocks
        // any task queued after it.
        mMbpQueue.schedule(taskPerformer, 0);
    }

    /**
     * Updates the INT1 from its single bundled image in the same order as the RMU1 flow: validate,
     * reboot into the bootloader and lock it unless already in boot mode, ping, erase data flash,
     * write at 32768 (0x8000), check validity with command 12, reboot, then show the loading
     * countdown. Validity is read from the first sub-RMU slot of rmu1Status.
     */
    void Int1UpdateFirmware() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                BusyScreen.update("Checking INT1 Firmware file", 30);
                int firmwareLengthINT1 = int1FwBuffer.limit();
                Log.d(TAG, "firmwareLengthINT1 = " + firmwareLengthINT1);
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
                // Sum of header bytes 0 to 507 as unsigned values, compared with the header's
                // stored sum.
                int headerChecksum = 0;
                for (int i = 0; i < 508; i++)
                {
                    headerChecksum += int1FwBuffer.get(i) & 0xFF;
                }
                if (MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(int1FwHeader.headerChecksum)) {
                    Log.e(TAG, "Bad header checksum in INT1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad header checksum in INT1 firmware image!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(firmwareLengthINT1) != MBP_STRUCTS.unsigned(int1FwHeader.length + 512)) {
                    Log.e(TAG, "Incorrect firmware image size!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Incorrect firmware image size!");
                    return;
                }
                if (MBP_STRUCTS.unsigned(int1FwHeader.length) > MBP_STRUCTS.unsigned(491008)) {
                    Log.e(TAG, "Firmware image too large to fit!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware image too large to fit!");
                    return;
                }
                // Little-endian word sum over the body after the 512-byte header, masked to 32
                // bits after each addition.
                long calcdFwChecksum = 0;
                for (int i = 512; i < int1FwHeader.length + 512; i += 4) {
                    calcdFwChecksum = ((calcdFwChecksum   + (int1FwBuffer.getInt(i) & 0xFFFFFFFFL & 0xFFFFFFFFL))& 0xFFFFFFFFL);
                }
                if (MBP_STRUCTS.unsigned(int1FwHeader.checksum) != calcdFwChecksum) {
                    Log.e(TAG, "Checksum error in INT1 firmware image!");
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in INT1 firmware image");
                    return;
                }

                // Skipped when DispatchPacket has already seen a boot-protocol frame from the INT1
                // address.
                if (!INT1Device.inBootMode) {
                    if (SendWaitGeneric((byte) 10, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the INT1");
                        return;
                    } else {
                        // Frames to the INT1 now carry the boot protocol type, so the lock command
                        // reaches its bootloader.
                        INT1Device.inBootMode = true;
                    }
                    // Try to lock the bootloader, up to 60 attempts
                    for (int index = 0; index < 60; index++) {
                        // Up to 60 lock attempts with 250 ms waits each, as in the RMU1 flow; a
                        // failed send ends the update at once.
                        MbpError error = SendGeneric((byte) 11, INT1Device);
                        if (error != MbpError.Success) {
                            INT1Device.inBootMode = false;
                            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to lock INT1 bootloader! Verify INT1 is powered and connected.");
                            return;
                        } else {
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

                // A ping in the bootloader must be answered before anything is erased; a missing
                // reply stops here with an error.
                if (SendWaitGeneric((byte) 0, INT1Device)) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Failed to ping INT1 bootloader! Verify INT1 is powered.");
                    return;
                }

                String versionStr = String.format(Locale.ENGLISH, "%.02f", (float) int1FwHeader.version / 100f);

                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, int1FwHeader.checksum));
                BusyScreen.update("Sending INT1 Firmware File v" + versionStr, 60, 0f);
                // Full file length, header included, which sets both the erase span and the write
                // size.
                int length = int1FwBuffer.limit();

                // Erase the app area, retrying up to 5 times
                for (int index = 0; index < 5; index++) {
                    // Erases from 0 over the 32768-byte app offset plus the image, matching the
                    // write base of 32768 used below.
                    SendEraseDataFlash(0, length + 32768, 2, INT1Device);
                    if (MessageWait((byte) -121, 20000, INT1Device) == MbpError.Success) {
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

                // subRmuAppValid[0] is filled from the INT1 boot branch's -116 reply in
                // DispatchPacket.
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
     * Applies only to programmer type 1, when a header is loaded and its version is newer than the
     * programmer's reported app version.
     */
    boolean Rmu123pgmNeedsUpdate() {
        return rmu123PgmFwHeader != null &&
                BTService.programmerType == 1 &&
                rmu123PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion;
    }


    /**
     * Updates the type-1 programmer: checks the programmer type, runs the usual image checks,
     * erases and writes program flash at 134742016 (0x08080000) on the PGM address, then reboots
     * it with command 10. Failures are sent as ACTION_MBP_ERROR broadcasts instead of through
     * SendError.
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
                int headerChecksum = 0;
                for (int i = 0; i < 508; i++) {
                    headerChecksum += rmu123PgmFwBuffer.get(i) & 0xFF;
                }
                if (MBP_STRUCTS.unsigned(headerChecksum) != MBP_STRUCTS.unsigned(rmu123PgmFwHeader.headerChecksum)) {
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
                long calcdFwChecksum = 0L;
                for (int i = 512; i < rmu123PgmFwHeader.length + 512; i += 4) {
                    calcdFwChecksum = ((calcdFwChecksum  + (rmu123PgmFwBuffer.getInt(i) & 0xFFFFFFFFL & 0xFFFFFFFFL))& 0xFFFFFFFFL);
                }
                if (MBP_STRUCTS.unsigned(rmu123PgmFwHeader.checksum) != calcdFwChecksum) {
                    Log.e(TAG, "Checksum error in firmware image!");
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Checksum error in firmware image");
                    return;
                }

                // Integer split of the hundredths version: 112 prints as "1.12".
                String versionStr = String.format(Locale.ENGLISH, "%d.%02d", rmu123PgmFwHeader.version / 100, rmu123PgmFwHeader.version % 100);
                Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, rmu123PgmFwHeader.checksum));

                BusyScreen.update("Sending " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " Firmware File v" + versionStr, 60, 0f);
                for (int index = 0; index < 5; index++) {
                    // Erase command 4 must send and be answered by 0x84 within 20 s; five failed
                    // attempts end the task.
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
                if ((WriteFlash(134742016, firmwareLength, rmu123PgmFwBuffer, true, PGMDevice)) != MbpError.Success) {
                    long elapse = (Calendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis()) / 1000L;
                    Log.e(TAG, String.format(Locale.ENGLISH, "FW Write flash failed after %02d:%02d:%02d", (elapse / 3600L),
                            (elapse / 60L) % 60L, (elapse % 60L)));
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "FW Write flash failed!");
                    updatingFw = false;
                    return;
                }
                MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_FW_WRITE");
                // On success updatingFw stays set; DispatchPacket's programmer reboot reply clears
                // it in the disconnect task.
                if (PgmSendWaitGeneric((byte) 10)) {
                    MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to reboot the RMU123PGM");
                    updatingFw = false;

                }

            }
        };
        mMbpQueue.schedule(task, 0);
    }


    /**
     * Feeds received bytes through the unstuffing state machine and returns CrcError as soon as
     * one frame fails its check; dispatch errors are only logged. Byte 125 (0x7D) escapes the next
     * byte, which is stored XORed with 0x20, so the pair 0x7D 0x5E yields 0x7E. Frames longer than
     * 4100 bytes switch to FlagSearch until the next flag.
     */
    MbpError RxProcess(ByteArrayInputStream bytesIn) {
        while (bytesIn.available() > 0) {
            byte rxByte = (byte) bytesIn.read();

            if (rxByte == 126) {

                // Runs shorter than 5 bytes, such as the empty gap between two back-to-back flags,
                // are dropped without a CRC check.
                if (rxBuffer.getRawLength() >= 5) {
                    // Both the running FCS accumulated byte by byte and a full recomputation over
                    // the raw buffer must agree; a CRC failure drops the frame and returns at once,
                    // leaving any bytes still in the stream unread for this call.
                    if (rxBufferCrc != FCS16.FCS16_GOOD ||
                            (!FCS16.fcs16_Verify(rxBuffer.getRawBuffer()))) {
                        // On a CRC failure the state is reset the same way as after a good frame,
                        // but the method returns now, so any bytes still in the stream are not
                        // read in this call.
                        Log.e(TAG, "CRC Check failed");
                        rxBufferCrc = FCS16.FCS16_INIT;
                        rxState = RxStates.GetData;
                        rxBuffer.resetRaw();
                        return MbpError.CrcError;
                    }
                    rxBuffer.removeCrc(); // remove the trailing CRC bytes

                    if (DispatchPacket() != MbpError.Success) {
                        Log.e(TAG, "DispatchPacket Error!");
                    }
                }
                // Reached after a dispatched frame or a short run: the closing flag also opens the
                // next frame, so state goes straight to GetData.
                Log.v(TAG, "Resetting RxProcess");
                rxBufferCrc = FCS16.FCS16_INIT;
                rxState = RxStates.GetData;
                rxBuffer.resetRaw();
                continue;
            }
            switch (rxState) {
                // The initial state and the state after an oversized frame; bytes are discarded
                // until a flag arrives.
                case FlagSearch:
                    Log.d(TAG, "Searching for flag...");
                    break;
                case GetData:
                    if (rxByte == 125) {
                        rxState = RxStates.GetEscData;
                    } else {
                        // 4100 raw bytes is the most kept per frame; the next byte past that drops
                        // the frame into FlagSearch.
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
                        // Undoes the sender's XOR with 0x20, restoring a flag or escape byte that
                        // appeared in the data.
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
                // Not reachable with the three states defined; it resets to FlagSearch before
                // logging.
                default:
                    rxState = RxStates.FlagSearch;
                    Log.d(TAG, "Unknown RxState = " + rxState.rawValue);
                    break;
            }
        }

        return MbpError.Success;
    }

    /**
     * Wraps txBuffer in flag bytes, escaping each 0x7E or 0x7D as 0x7D followed by the byte XORed
     * with 0x20, and hands the bytes to BTService in pieces of at most 2047 bytes. Example: a data
     * byte 0x7D goes out as 0x7D 0x5D. A null copy of the raw buffer is reported as Timeout.
     */
    private MbpError Transmit() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(126);
        // Clears the reply code of the destination device so that MessageWait cannot match a code
        // from an earlier reply.
        for (MbpDevice mbpDevice : allDevices) {
            if (txBuffer.getAddress() == mbpDevice.address) {
                mbpDevice.lastRxMsgCode = -1;
                break;
            }
        }
        // Copies only the used part of the raw buffer (header, payload and CRC) for the loop
        // below.
        ByteBuffer bytes = MBP_STRUCTS.subByteBufferOf(txBuffer.getRawBuffer(),0, txBuffer.getRawLength());

        if (bytes == null) {
            return MbpError.Timeout;
        }

        for (byte data : bytes.array()) {
            if (data != (byte) 126 && data!= (byte) 125) {
                stream.write(data);
            } else {
                stream.write(125);
                // Flushing between the escape byte and the escaped byte keeps every piece at 2047
                // bytes or fewer; the escaped pair may therefore span two sendMessage calls.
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
        // Closing flag; the last partial piece is always sent, even when it holds only this flag.
        stream.write(126);
        mBTService.sendMessage(ByteBuffer.wrap(stream.toByteArray()));
        return MbpError.Success;
    }

    /**
     * Must run before each send, because MessageWait returns on the first msgReceived it sees;
     * without it the previous reply would end the wait at once.
     */
    private void ResetLastRxValid(MbpDevice device) {
        device.msgReceived = false;
        device.ack = 0;
    }

    void ResetRxBuffer() {
        rxBuffer.reset();
    }

    /**
     * Builds a frame in txBuffer: protocol type from the device's boot or app mode, destination
     * address, message type, the optional payload, then the FCS16 of those bytes appended low byte
     * first. Returns Disconnected without building anything when the link is down, otherwise
     * Transmit's result.
     */
    private MbpError Encapsulate(byte mtype, ByteBuffer payload, MbpDevice device) {
        byte destAddr = device.address;
        byte protoType = device.getProtocol();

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

        // The CRC covers everything written so far; the two CRC bytes are appended after it, low
        // byte first.
        fcs16 = FCS16.fcs16_Add(txBuffer.getRawBuffer());
        txBuffer.appendPayload((byte) FCS16.LOWBYTE(fcs16));
        txBuffer.appendPayload((byte) FCS16.HIGHBYTE(fcs16));

        return Transmit();
    }

    /**
     * Polls the device's msgReceived flag about once a millisecond until it is set, the timeout
     * passes, or the link drops, which returns Disconnected. The first reply to arrive ends the
     * wait: if its code differs from expectedResp the result is Timeout, not a further wait.
     * Callers must clear the flag with ResetLastRxValid before sending.
     */
    MbpError MessageWait(byte expectedResp, int timeout, MbpDevice device) {

        Calendar timeoutSpec = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        boolean wasTimeout = false;

        // Deadline is now plus timeout; startCal then tracks the time of the latest poll.
        timeoutSpec.add(Calendar.MILLISECOND, timeout);
        while (!wasTimeout) {
            // startCal is refreshed after each 1 ms sleep, so this compares the latest poll time
            // with the deadline.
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
        // A reply for another command arrived first; it is logged and counted as a timeout.
        if (!wasTimeout && device.msgReceived && device.lastRxMsgCode != expectedResp) {
            Log.w(TAG, "lastRxMsgCode = " + device.lastRxMsgCode + ", expectedResp = " + expectedResp);
            wasTimeout = true;
        }

        if (!wasTimeout) {
            // timeoutSpec minus the last poll time is the time left, so timeout minus it is the
            // elapsed wait: a 5000 ms timeout with 4800 ms left logs 200 ms.
            long diff = timeoutSpec.getTimeInMillis() - startCal.getTimeInMillis();
            Log.d(TAG, "Received expected response " + Integer.toHexString(expectedResp & 0xFF) + " in " + (timeout - diff) + "ms");
        } else {
            Log.w(TAG, "Failed to receive expected response " + Integer.toHexString(expectedResp & 0xFF) + " in " + timeout + " ms");
        }
        return wasTimeout ? MbpError.Timeout : MbpError.Success;
    }

    /**
     * Sends command 15 with one state byte to the programmer. Like the other boolean helpers here
     * it returns true on failure: the send failed, or no -113 (0x8F) reply came within 5 s.
     */
    private boolean SendEnablePowerOut(byte status) {
        Log.i(TAG, "SendEnablePowerOut state " + status);
        ByteBuffer out = ByteBuffer.allocate(1);
        out.order(ByteOrder.LITTLE_ENDIAN);
        out.put(status);
        ResetLastRxValid(PGMDevice);
        return Encapsulate((byte) 15, out, PGMDevice) != MbpError.Success ||
                MessageWait((byte) -113, 5000, PGMDevice) != MbpError.Success;
    }

    /**
     * Streams size bytes from source in packets of up to 768 bytes with command 6; each packet
     * needs reply 0x86 (-0x7a) with a nonzero ack before address and offset advance. Example: 2000
     * bytes go as 768, 768 and 464. Failures accumulate across the whole transfer and five end it
     * with Timeout. A dropped link waits 10 s, asks BTService to reconnect, polls for up to 60 s,
     * and on success resets trials and resends the same packet.
     */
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
        // Ends when every byte is acknowledged or after five failures; only a reconnect resets the
        // count.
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
            // Fraction written so far, 0 at the start; it is passed to the busy screen and logged
            // as a percentage.
            lastProgress = 1.0f - ((float) remaining / (float) size);
            progress = lastProgress % 100.0f;
            Log.i(TAG, String.format(eng, "\tWriting flash address: 0x%08X, %f%%, %02d:%02d:%02d.%03d", address, progress * 100, hr, min, sec, msec));
            if (doBusyUpdate) {
                // Picks the label by target: the programmer's image version depends on the
                // programmer type, and the RMU1 and INT1 use their current bundled versions.
                if (device == PGMDevice) {
                    if (BTService.programmerType == 0) {
                        version = rmu1PgmFwHeader.version / 100.0;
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
            // The slice is cut before the link check, so after a reconnect the same bytes are sent
            // again at the same address.
            txBuf = MBP_STRUCTS.subByteBufferOf(source, dataindex, packetSize);
            if (!mBTService.isConnected()) {
                String msg = MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType] + " disconnected, attempting to reconnect...";
                BusyScreen.update(msg, 12);
                SystemClock.sleep(10000);
                Log.w(TAG, "Disconnected during WriteDF, reconnecting...");
                mBTService.connect(mBTService.getAddress(), 1);
                long connectTimeout = 0;
                while (!mBTService.isConnected() && (connectTimeout < 60000)) {
                    connectTimeout += 5000;
                    SystemClock.sleep(5000);
                }
                if (!mBTService.isConnected()) {
                    mBTService.connectTrials = BTService.CONNECT_TRIALS_INVALID;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else {
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                    trials = 0;
                }
            } else {
                if (trials < 5) {
                    // When the send itself fails, the reply is still waited for while trials is
                    // below 4; on the fifth try a failed send skips the wait and counts as a
                    // failure.
                    if ((SendWriteFlash(address, txBuf, device) == MbpError.Success || (trials < 4))
                            && (MessageWait((byte) -0x7a, 20000, device) == MbpError.Success)) {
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
        return (trials >= 5) ? MbpError.Timeout : MbpError.Success;
    }

    /**
     * Command 4 with eight payload bytes: start address, then byte count, each encoded by
     * MBP_STRUCTS.intToBytes.
     */
    private MbpError SendEraseFlash(int address, int size, MbpDevice device) {
        ByteBuffer txBuf;
        txBuf = ByteBuffer.allocate(8); // 2x4 byte
        txBuf.order(ByteOrder.LITTLE_ENDIAN);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(size));
        ResetLastRxValid(device);
        return Encapsulate((byte) 4, txBuf, device);
    }

    /**
     * Command 6 with address, data length and the data bytes; more than 2040 bytes returns
     * SizeMismatch without sending. The source position is reset to 0 so that the whole slice is
     * copied.
     */
    private MbpError SendWriteFlash(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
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

    /**
     * Like WriteFlash but for data flash: command 9, reply 0x89 (-0x77) with a 5 s wait, and the
     * remaining count is rounded up to a multiple of 4 before each packet. Example: 1001 bytes
     * become 1004, sent as 768 plus 236. Here trials resets after every acknowledged packet, so
     * only five failures in a row on one packet end the transfer with Timeout.
     */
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
            // Rounds up to the next multiple of 4, so every packet length is a multiple of 4: 237
            // becomes 240.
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
            // Also logs throughput as bytes written divided by whole elapsed seconds times 1024.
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
                    mBTService.connectTrials = BTService.CONNECT_TRIALS_INVALID;
                    Log.i(TAG, "Failed to reconnect, returning....");
                    return MbpError.Disconnected;
                } else
                    Log.i(TAG, "Managed to reconnect, resuming transfer....");
                // Reset after the link check whether or not a reconnect was needed, so the same
                // packet gets a fresh set of five tries.
                trials = 0;
            } else {
                if (trials < 5) {
                    // Same rule as WriteFlash: a failed send still waits for the reply while
                    // trials is below 4.
                    if ((SendWriteDataFlash(address, txBuf, device) == MbpError.Success || (trials < 4)) &&
                            (MessageWait((byte) -0x77, 5000, device) == MbpError.Success)) {
                        if (device.ack != 0) {
                            // Prepare for next packet
                            address += packetSize;
                            remaining -= packetSize;
                            dataindex += packetSize;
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


    /**
     * Command 7 with three encoded ints: start address, byte count and the sector argument.
     */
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

    /**
     * Command 9 with address, length and data; the limit here is 2032 bytes, and larger slices
     * return SizeMismatch without sending.
     */
    private MbpError SendWriteDataFlash(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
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

    /**
     * Command 40 with one flag byte, 1 when chipInfoOnly is true; true means no 0xA8 reply after
     * three 5 s tries.
     */
    private boolean SendGetLE910NVMInfo(boolean chipInfoOnly) {
        return SendWaitGenericBuffer((byte) 40, ByteBuffer.wrap(new byte[]{(byte) (chipInfoOnly ? 1 : 0)}), RMU1Device);
    }

    /**
     * Reads size bytes from device memory in requests of up to 1024 bytes (command 2, reply -126 =
     * 0x82); DispatchPacket appends each reply's payload to the device's dataBuffer, which is
     * cleared here first. Example: 884 bytes is one request, and 3118 bytes is 1024 + 1024 + 1024
     * + 46. On success the buffer position equals size, and callers reset it to 0 before parsing.
     */
    private MbpError ReadEeprom(int address, int size, MbpDevice device) {
        int packetSize;
        int packetMaxSize = 1024;
        int remaining = size;
        int trials = 0;
        ((Buffer) device.dataBuffer).clear();

        // Failures accumulate across requests; a failed send skips the wait and counts at once.
        while ((remaining > 0) && (trials < 5)) {
            packetSize = remaining;
            if (packetSize > packetMaxSize)
                packetSize = packetMaxSize;
            // A dropped link returns immediately, leaving whatever partial data is in dataBuffer.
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
        // Any reply that carried more or fewer bytes than requested shows up here as a position
        // mismatch.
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

    /**
     * Command 2 with the start address and byte count as two encoded ints.
     */
    private MbpError SendReadEEPROM(int address, int size, MbpDevice device) {
        ByteBuffer txBuf = ByteBuffer.allocate(8); // 2x4 byte
        txBuf.order(ByteOrder.LITTLE_ENDIAN);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(size));
        ResetLastRxValid(device);
        return Encapsulate((byte) 2, txBuf, device);
    }

    /**
     * Command 3 with address, length and data; a buffer whose limit exceeds 2040 returns
     * SizeMismatch without sending.
     */
    private MbpError SendWriteEEPROM(int address, ByteBuffer buffer, MbpDevice device) {
        ByteBuffer txBuf;
        if (buffer.limit() > 2040)
            return MbpError.SizeMismatch;
        txBuf = ByteBuffer.allocate(buffer.capacity() + 8);
        txBuf.put(MBP_STRUCTS.intToBytes(address));
        txBuf.put(MBP_STRUCTS.intToBytes(buffer.capacity()));
        ((Buffer) buffer).position(0);
        txBuf.put(buffer);
        ResetLastRxValid(device);
        return Encapsulate((byte) 3, txBuf, device);
    }

    /**
     * Command with no payload; the device's reply flags are cleared first so that a later
     * MessageWait waits for this command's reply.
     */
    MbpError SendGeneric(byte messageId, MbpDevice device) {
        ResetLastRxValid(device);
        return Encapsulate(messageId, null, device);
    }

    /**
     * A buffer positioned past 2048 returns SizeMismatch without sending; the flags are cleared
     * before the check either way.
     */
    private MbpError SendGenericBuffer(byte messageId, ByteBuffer byteBuf, MbpDevice device) {
        ResetLastRxValid(device);
        if (byteBuf.position() > 2048)
            return MbpError.SizeMismatch;
        return Encapsulate(messageId, byteBuf, device);
    }

    /**
     * Shows a programmer install countdown on its own timer: after 500 ms, every 100 ms it shows
     * elapsed time over installTime, and once installTime has passed it queues a task that stops
     * the busy screen and calls startScanning(20), then cancels itself.
     */
    void PgmShowFirmwareLoading() {
        final Timer rebootQueue = new Timer();
        TimerTask pgmFirmwareLoadingTimer = new TimerTask() {
            @Override
            public void run() {
                MBP_STRUCTS.T_FIRMWARE_HEADER fw = (BTService.programmerType == 0) ? rmu1PgmFwHeader : rmu123PgmFwHeader;
                // 5 sec + 1 sec per 10 KB
                final int installTime = 5 + (fw.length / 10 / 1000);
                // fw.length / 10 / 1000 counts whole tens of kilobytes: 250000 bytes gives 25, so
                // installTime is 30 s.
                Log.d(TAG, "installTime=" + installTime);
                final Calendar startCal = Calendar.getInstance();
                // The periodic task and the final task share this timer; the final task runs 100
                // ms after the periodic one cancels itself.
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

    /**
     * Shows the RMU1 install countdown, then clears updatingFw and boot mode and either starts a
     * forced LE910 update or queues the initial read. Install time is one second per 10000 bytes
     * of the image for the current generation, plus 5.
     */
    private void ShowRmu1FirmwareLoading() {
        final Timer rebootQueue = new Timer();
        TimerTask rmu1FirmwareLoadingTimer = new TimerTask() {
            @Override
            public void run() {
                final Calendar startCal;
                // 5 sec + 1 sec per 10 KB
                int installSeconds;
                // Generation 1 uses the G1 length, 2 and 3 the G2 length, and any other generation
                // the G4 length. Example: a 400000-byte G4 body gives 40 + 5 = 45 s.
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
                                    // Must be cleared before InitialReadTask, which returns early
                                    // while the flag is set.
                                    updatingFw = false;
                                    RMU1Device.inBootMode = false;	// the RMU1 now runs its new application
                                    // Le910NeedsUpdate reads the status left over from before the
                                    // reboot, since the new application has not been queried yet.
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
        rebootQueue.schedule(rmu1FirmwareLoadingTimer, 0);
    }

    /**
     * Same countdown for the INT1, with one second per 10000 bytes of the INT1 body plus 5; when
     * it ends it clears updatingFw and starts a forced LE910 update or the initial read.
     */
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
                                    // Cleared before InitialReadTask is called, since that method
                                    // does nothing while a firmware write is flagged.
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

    /**
     * Reads the received packet and copies its payload into the status values of the
     * addressed device (RMU1, INT1 sub-unit or PGM), then signals the upper layers.
     */
    private MbpError DispatchPacket()
    {
        Log.d(TAG, "Dispatching packet: ln=" + rxBuffer.getRawLength() +
                ", addr=0x" + Integer.toHexString(rxBuffer.getAddress()) +
                ", prt=0x" + Integer.toHexString(rxBuffer.getProtocolType()) +
                ", msgType=0x" + Integer.toHexString(rxBuffer.getMessageType() & 0xFF));
        ByteBuffer p = rxBuffer.getPayload();    // Get copy of the payload pointer
        ((Buffer) p).flip();    // move pointer to the start of the buffer
        p.order(ByteOrder.LITTLE_ENDIAN);    // Ensure little endian byte order

        // Each branch reads fields from p in a fixed order. A payload shorter than the fields read
        // throws BufferUnderflowException, and a data payload larger than the room left in
        // dataBuffer throws BufferOverflowException. Both return SizeMismatch before msgReceived
        // is set, so the waiting MessageWait times out.
        try
        {


        // RMU1 Boot Protocol
        if ((rxBuffer.getAddress() == RMU1Device.address) && (rxBuffer.getProtocolType() == RMU1Device.bootProtocol))
        {
            // Any boot-protocol frame from the RMU1 address marks it as in boot mode, so frames
            // sent to it afterwards carry the boot protocol type.
            RMU1Device.inBootMode = true;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            // For every reply the first payload byte is the ack, and the command-specific fields
            // follow it.
            RMU1Device.ack = p.get();
            switch (RMU1Device.lastRxMsgCode)
            {
                // BOOT COMMANDS
                case -128:
                // Replies to commands 0 and 1 in the bootloader: the boot version as a short,
                // then, from boot version 103, the hardware version byte; any remaining bytes go
                // to dataBuffer.
                case -127:
                    MBP_STRUCTS.rmu1Status.bootVersion = p.getShort();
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

                // Replies to commands 2, 5 and 8 carry data appended to dataBuffer; -126 is the
                // EEPROM read reply that ReadEeprom counts on.
                case -126:
                case -123:
                case -120:
                    RMU1Device.dataBuffer.put(p);
                    break;

                // Ack-only replies: the ack byte above is all they carry, and msgReceived is still
                // set below.
                case -125:
                case -124:
                case -122:
                case -121:
                case -119:
                case -118:
                case -117:
                    break;

                // Reply to command 12: a validity byte, then the app version and app checksum that
                // Rmu1UpdateFirmware checks after writing.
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

            // Set only after the fields are stored and the broadcast is sent; this is the flag
            // MessageWait polls.
            RMU1Device.msgReceived = true;
        }

        // INT1 Boot Protocol
        else if ((rxBuffer.getAddress() == INT1Device.address) && (rxBuffer.getProtocolType() == INT1Device.bootProtocol))
        {
            // Same boot-branch handling for the INT1 address, with every field going into sub-RMU
            // slot 0 of rmu1Status.
            INT1Device.inBootMode = true;
            INT1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            INT1Device.ack = p.get();
            switch (INT1Device.lastRxMsgCode)
            {
                // BOOT COMMANDS
                case -128:
                case -127:
                    // From boot version 100 the board type byte follows; older bootloaders do not
                    // send it and board type 1 is set instead.
                    MBP_STRUCTS.rmu1Status.subRmuBootVersion[0] = p.getShort();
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

                // Validity, version and checksum for INT1 slot 0, which Int1UpdateFirmware checks
                // after writing.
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
            // An app-protocol frame means the RMU1 is running its application, so boot mode is
            // cleared for later sends.
            RMU1Device.inBootMode = false;
            RMU1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            RMU1Device.ack = p.get();

            switch (RMU1Device.lastRxMsgCode)
            {
                // APP COMMANDS
                case -128:
                case -127:
                    // The status layout grows with the app version: hardware version and radio
                    // type from 107, run time from 108, option types from 110, build time and
                    // sub-RMU tables from 117, cell model from 120. For older versions defaults
                    // are set instead of reading, which keeps later reads aligned to the shorter
                    // payload.
                    MBP_STRUCTS.rmu1Status.appVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.bootVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.serialNumber = p.getInt();
                    MBP_STRUCTS.rmu1Status.paramVersion = p.get();
                    MBP_STRUCTS.rmu1Status.storageUsedBytes = p.getInt();
                    MBP_STRUCTS.rmu1Status.storageTotalBytes = p.getInt();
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

                    // For app versions below 117 all seven sub-RMU entries are cleared, so no
                    // sub-RMU counts as detected.
                    if(MBP_STRUCTS.rmu1Status.appVersion < 117) //Track the added subrmu data
                    {
                        MBP_STRUCTS.rmu1Status.subRmuDetected = (new boolean[] {false, false, false, false, false, false, false});
                        MBP_STRUCTS.rmu1Status.subRmuAppVersion=(new int [] {0,0,0,0,0,0,0});
                        MBP_STRUCTS.rmu1Status.subRmuSerialNumber = (new int[] {0, 0, 0, 0, 0, 0, 0});
                        MBP_STRUCTS.rmu1Status.subRmuTypes = (new byte[] {0, 0, 0, 0, 0, 0, 0});
                    }
                    else
                    {
                        // Build time arrives as seconds since the epoch; the cast to long before
                        // multiplying by 1000 avoids int overflow.
                        int timeVal= p.getInt();
                        MBP_STRUCTS.rmu1Status.buildTime = new Date((long)timeVal*1000);
                        byte detMask=p.get();
                        // Sub-RMU i is taken from bit position i + 1 of the mask, as getBit
                        // numbers bits, for seven sub-RMUs.
                        for(byte i=0; i < 7; i++)
                        {
                            MBP_STRUCTS.rmu1Status.subRmuDetected[i] = MBP_STRUCTS.rmu1Status.getBit(detMask,i+1)!=0;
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

                    // Before 120 the cell model is derived rather than read: radio type 2 gives 0,
                    // and any other type gives -1.
                    if(MBP_STRUCTS.rmu1Status.appVersion < 120 )
                    {
                        MBP_STRUCTS.rmu1Status.cellModel=MBP_STRUCTS.rmu1Status.radioType==2?(byte)0:(byte)-1;
                    }
                    else
                    {
                        MBP_STRUCTS.rmu1Status.cellModel=p.get();
                    }
                    break;

                // LE910 info is parsed only when the RMU1 app is 113 or later with radio type 2;
                // otherwise the reply is acknowledged with no fields read, and the status keeps
                // its previous values.
                case -88:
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

                // Reply to reboot command 10: after 4 s an MBP_REBOOTED broadcast is sent from the
                // shared queue.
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

                // Reply to command 12 in the application: validity, version and checksum, the same
                // layout as the boot branch.
                case -116:
                    MBP_STRUCTS.rmu1Status.appValid = p.get();
                    MBP_STRUCTS.rmu1Status.appVersion = p.getInt();
                    MBP_STRUCTS.rmu1Status.appChecksum = p.getInt();
                    break;

                case -115:
                    MBP_STRUCTS.rmu1Status.gpsInfo.parse(p);
                    break;

                case -114:
                    MBP_STRUCTS.rmu1Status.batteryVolts = p.getFloat();
                    MBP_STRUCTS.rmu1Status.batteryTemperature = p.getFloat();
                    break;

                // Fault word, then the fault history parsed from the rest of the payload.
                case -113:
                    MBP_STRUCTS.rmu1Status.faults = p.getInt();
                    MBP_STRUCTS.rmu1Status.faultHistory.parse(p);
                    break;

                // Six input port values as shorts, then the relay input, coupon relay and input
                // range bytes.
                case -110:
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

                // Reply to command 31, polled by UpdateReadings and InitialReadTask: a busy flag,
                // six float readings, then five tables of six bytes each, which is 55 bytes.
                // Generation 4 or later with app above 116 appends seven 54-byte blocks of the
                // same six tables, one per sub-RMU, for 433 bytes in all.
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
                    // Older units end after the main six slots; reading the sub-RMU blocks for
                    // them would run past the payload and throw.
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

                // The radio type byte chooses the parser: 0 reads STX info, 1 and 2 read Iridium
                // info, and any other type reads nothing more.
                case -94:
                    MBP_STRUCTS.rmu1Status.radioType = p.get();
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
            // INT1 app frames: boot mode is cleared and all fields go into sub-RMU slot 0.
            INT1Device.inBootMode = false;
            INT1Device.lastRxMsgCode = rxBuffer.getMessageType();    // Save the last received message type
            INT1Device.ack = p.get();

            switch (INT1Device.lastRxMsgCode)
            {
                case -88:
                case -1:
                    break;

                // APP COMMANDS
                case -128:
                case -127:
                    // Status reply fields in order; a reported app version of exactly 100 forces
                    // board type 1, and the radio type byte is read and dropped so the later
                    // fields stay aligned.
                    MBP_STRUCTS.rmu1Status.subRmuAppVersion[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuBootVersion[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuSerialNumber[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuParamVersion[0] = p.get();
                    MBP_STRUCTS.rmu1Status.subRmuStorageUsedBytes[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuStorageTotalBytes[0] = p.getInt();
                    MBP_STRUCTS.rmu1Status.subRmuBoardType[0] = p.get();

                    if(MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]==100) MBP_STRUCTS.rmu1Status.subRmuBoardType[0]=1;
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

                // In this reply volts come before temperature, the reverse of the RMU1 battery
                // reply.
                case -114:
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
            // Only app-protocol frames from the programmer address reach here; the programmer's
            // boot-mode flag is not changed in this branch.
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
                    Log.d(TAG, String.format("%s", rxBuffer.getRawBuffer().asCharBuffer()));
                    break;

                // Programmer reboot reply. Right after a pairing-code change the user gets unpair
                // instructions; otherwise a queued task sets the service to rebooting and
                // disconnects, clearing updatingFw left set by the programmer update flows.
                case -118:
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
                        TimerTask reboot = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                mBTService.setStatus(BTService.STATE_REBOOTING);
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
     * Queues one RMU1 command with the standard reply wait, so callers do not block; a failure
     * reports the command number in hex.
     */
    void SendWaitGenericTask(final byte command)
    {
        // Use the timer as a task queue to keep this work off the UI thread
        TimerTask tt = new TimerTask()
        {
            @Override
            public void run()
            {
                if(SendWaitGeneric(command))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), String.format(Locale.ENGLISH,"Unable to send command 0x%02X", command));
                }
            }
        };

        mMbpQueue.schedule(tt, 0);

    }

    /**
     * The reply code is the command plus 0x80 as a byte: 40 gives 0xA8 (-88). Sends up to three
     * times with a 5 s wait each, returning false at the first matching reply and true if all
     * three fail.
     */
    private boolean SendWaitGenericBuffer(byte messageId, ByteBuffer byteBuffer, MbpDevice dev)
    {
        byte resp = (byte) (messageId+0x80);

        for(int ii=0; ii< MESSAGE_RETRY_COUNT; ii++)
        {
            SendGenericBuffer(messageId, byteBuffer, dev);
            //Wait for response to command
            MbpError s = MessageWait(resp, 5000,dev);

            if (s== MbpError.Success)
            {
                return false;
            }

        }
        return true;
    }

    /**
     * Shorthand for the RMU1.
     */
    private boolean SendWaitGeneric(byte messageId)
    {
        return SendWaitGeneric(messageId,RMU1Device);
    }

    /**
     * The boolean is inverted: false means a matching reply arrived. Example: command 10 expects
     * 0x8A (-118) and command 0 expects 0x80 (-128).
     */
    private boolean SendWaitGeneric(byte messageId, MbpDevice dev)
    {
        byte resp = (byte) (messageId+0x80);

        Log.d(TAG, String.format("SendWaitGeneric 0x%02x", messageId));

        for(int ii=0; ii< MESSAGE_RETRY_COUNT; ii++)
        {
            SendGeneric(messageId, dev);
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
     * Sends a fixed leading word and the new pairing code to the programmer, with command 8 for
     * type 1 or 0x11 otherwise, and waits 10 s for the matching reply. It then reboots the
     * programmer with pairingCodeChanged set, and unpairs locally once the reboot is acknowledged.
     */
    void PgmSetPairingCode()
    {
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {

                // Two little-endian ints, the fixed word followed by the code.
                ByteBuffer b = ByteBuffer.allocate(8);
                b.order(ByteOrder.LITTLE_ENDIAN);

                b.putInt(0x12AA0F33);
                b.putInt(MBP_STRUCTS.rmu1Status.pgmParamData.bluetoothPairingCode);

                byte cmd = BTService.programmerType == 1?(byte)8:(byte)0x11;
                MbpError result = SendGenericBuffer(cmd, b, PGMDevice);

                if (result != MbpError.Success) {

                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set pairing code");
                    return;
                }

                // Expected replies are the commands plus 0x80: 8 gives 0x88 and 0x11 gives 0x91.
                cmd = BTService.programmerType == 1?(byte)0x88:(byte)0x91;

                result = MessageWait(cmd, 10000, PGMDevice);

                if (result != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to set pairing code");
                    return;
                }

                // Must be set before the reboot command, because DispatchPacket reads it while
                // handling the reboot reply.
                pairingCodeChanged = true;

                if(PgmSendWaitGeneric((byte) 10))
                {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to reboot the " + MBP_STRUCTS.PROGRAMMERTYPE_NAMES[BTService.programmerType]);
                }
                else
                {
                    mBTService.unpair();
                }

                // Cleared only after PgmSendWaitGeneric has returned, by which time the reboot
                // reply has been dispatched.
                pairingCodeChanged = false;
            }
        };

        mMbpQueue.schedule(tt, 0);
    }

    private boolean PgmSendWaitGeneric(byte messageId)
    {
        return SendWaitGeneric(messageId,PGMDevice);
    }

    /**
     * Composes the programmer parameter block with its crc field cleared, checks that the
     * programmer answers command 1 and that the cached param version is 0, then writes 137 bytes
     * from address 0. Returns Timeout, ParameterVersion or WriteEeprom's result.
     */
    public MbpError PgmWriteParamData()
    {
        MBP_STRUCTS.rmu1Status.pgmParamData.crc = 0;
        ByteBuffer b = MBP_STRUCTS.rmu1Status.pgmParamData.compose();

        PgmSendWaitGeneric((byte) 1);

        // When the call above got its reply, msgReceived and the -127 code are still set, so this
        // wait returns at once; otherwise it waits up to 5 s more.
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
        // WriteEeprom rounds the programmer's 137 bytes up to 140 before sending.
        return WriteEeprom(0x00, 137, b, PGMDevice);
    }

    /**
     * Composes the 884-byte parameter block, pings the RMU1 and requires the cached param version
     * to be 0, then writes the block from address 0. Returns Timeout when the ping gets no reply.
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

        // The block is composed again after the flag change, because b was composed before the
        // flag was cleared.
        if (MBP_STRUCTS.rmu1Status.radioType == 0)
        {
            // Radio type 0: clear system flag 0x08 before writing
            MBP_STRUCTS.rmu1Status.paramData.systemFlags &=~8;
            b = MBP_STRUCTS.rmu1Status.paramData.compose();
        }
        return WriteEeprom(0x00, 884, b, RMU1Device);
    }

    /**
     * Composes the XL block, checks that the RMU1 answers command 1 and that the cached XL version
     * is 0, then writes 3118 bytes from address 0x1000.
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


        return WriteEeprom(0x1000, 3118, b, RMU1Device);
    }

    /**
     * Writes in chunks of at most 2040 bytes with command 3; each chunk needs reply 0x83 and a
     * nonzero ack before the address advances. Failures accumulate, and five end with Timeout.
     * Example: 3118 bytes go as 2040 bytes at 0x1000 and 1078 at 0x17F8.
     */
    private MbpError WriteEeprom(int address, int size, ByteBuffer data, MbpDevice dev)
    {
        int maxTries = 5;
        int tries = 0;
        int index = 0;

        int maxWriteContentSize = 2040;

        while(size>0 && tries <maxTries)
        {
            // Programmer writes are rounded up to a multiple of 4: 137 becomes 136 + 4 = 140. It
            // runs on each pass, but after the first rounding the size stays a multiple of 4.
            if((dev == PGMDevice) && (size & 3)>0)
            {
                size = ((size & 0x7ffffffc)+4);
            }

            int bytesToSend = maxWriteContentSize;
            if (bytesToSend>size)
            {
                bytesToSend = size;
            }

            // Slice of the current chunk, starting index bytes into the composed data.
            ByteBuffer chunk = MBP_STRUCTS.subByteBufferOf(data ,index, bytesToSend);

            if(!mBTService.isConnected())
            {
                return MbpError.Disconnected;
            }

            MbpError res= SendWriteEEPROM( address, chunk, dev);

            // As in the flash writers, a failed send still waits for the reply while tries is
            // below 4.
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
     * Reads the 137-byte programmer block from address 0, verifies its FCS16, parses it from
     * position 0 and accepts it only when its version equals the cached one. The cached structure
     * is replaced only after every check passes.
     */
    private MbpError PgmReadParamData()
    {
        MbpError rc = ReadEeprom(0x00, 137, PGMDevice);
        if (rc!=MbpError.Success)
        {
            return rc;
        }
        if(!FCS16.fcs16_Verify(PGMDevice.dataBuffer))
        {
            Log.d(TAG, "CRC error in parameter data");

            return MbpError.CrcError;
        }

        // Reset position in temp buffer

        PGMDevice.dataBuffer.position(0);

        // Parsed from the start of dataBuffer; the position was reset on the line above because
        // ReadEeprom leaves it at the end.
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
     * Writes the main parameters, then for generation 4 or later the XL parameters, each with one
     * retry; a second failure reports an error and stops before the MBP_WRITE_PARAMS broadcast.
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
     * Reads, in order: parameters (one retry), battery 14, faults 15, radio 34, RTC 22, GPS 13,
     * manufacturing data and XL parameters (one retry), stopping at the first RMU1 failure. For a
     * detected INT1 it then requests ping, battery, faults, RTC and manufacturing data, where only
     * a battery failure stops the task. Ends with MBP_READ_PARAMS.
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
                    // The only INT1 request whose failure ends the task; the others only report an
                    // error and continue.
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
     * Reads the 884-byte block from address 0, verifies its FCS16, parses it from position 0 and
     * requires version 0. It is stored as paramData and as a separate copy in originalParamData;
     * then optional location and channel-7 adjustments are applied to paramData only.
     */
    private MbpError ReadParamData()
    {
        MbpError rc = ReadEeprom(0x00, 884, RMU1Device);
        if (rc!=MbpError.Success)
        {
            return rc;
        }
        // Check CRC
        if(!FCS16.fcs16_Verify(RMU1Device.dataBuffer))
        {
            Log.d(TAG, "CRC error in parameter data");

            return MbpError.CrcError;
        }

        // Reset position in temp buffer

        RMU1Device.dataBuffer.position(0);

        // Parsed after the CRC check, from the start of dataBuffer.
        MBP_STRUCTS.T_PARAM_PARAMETERS paramData = new MBP_STRUCTS.T_PARAM_PARAMETERS(RMU1Device.dataBuffer);

        if(paramData.paramVersion !=  0)
        {
            Log.d(TAG, "Parameter version mismatch, 0 != " + paramData.paramVersion);
            return MbpError.ParameterVersion;
        }

        // All checks passed, so copy received params to global
        MBP_STRUCTS.rmu1Status.paramData = paramData;
        MBP_STRUCTS.rmu1Status.originalParamData = new MBP_STRUCTS.T_PARAM_PARAMETERS(paramData);

        // Applies the current GPS position to the RF settings only when auto-location is on, the
        // location page has not been visited and a fix exists.
        if(!MBP_STRUCTS.rmu1Status.visitedLocationPage && MBP_STRUCTS.rmu1Status.autoSetLocation && MBP_STRUCTS.rmu1Status.hasGpsPosition())
        {
            MBP_STRUCTS.rmu1Status.UpdateRfWithLocation(MBP_STRUCTS.rmu1Status.currentLocation.getLatitude(),MBP_STRUCTS.rmu1Status.currentLocation.getLongitude());
        }

        if (!MBP_STRUCTS.rmu1Status.isSubRmuSelected())
        {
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

    private MbpError ReadParamXlData()
    {
        // ParamXL data needs firmware above 115 and generation 4 or later
        if((MBP_STRUCTS.rmu1Status.appVersion > 115) && (MBP_STRUCTS.rmu1Status.generation()>=4))
        {


            // 3118 bytes from 0x1000 for units new enough to have XL data.
            MbpError rc = ReadEeprom(0x1000, 3118, RMU1Device);
            if (rc!=MbpError.Success)
            {
                return rc;
            }
            // Reset position in temp buffer

            RMU1Device.dataBuffer.position(0);

            // Trial copy of the XL paremeters
            MBP_STRUCTS.T_PARAM_XLPARAMETERS paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(RMU1Device.dataBuffer);

            // Unlike ReadParamData, the version is compared with the cached XL version, and before
            // the CRC is checked.
            if(MBP_STRUCTS.rmu1Status.paramXlData.paramVersion != paramXlData.paramVersion)
            {
                Log.d(TAG, "Parameter version mismatch, " + MBP_STRUCTS.rmu1Status.paramXlData.paramVersion + " != " + paramXlData.paramVersion);
                return MbpError.ParameterVersion;
            }
            // Check CRC
            if(!FCS16.fcs16_Verify(RMU1Device.dataBuffer))
            {
                Log.d(TAG, "CRC error in parameter data");

                return MbpError.CrcError;
            }


            // Both the working copy and the original are fresh copies, so edits to paramXlData do
            // not change originalParamXlData.
            MBP_STRUCTS.rmu1Status.paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(paramXlData);
            MBP_STRUCTS.rmu1Status.originalParamXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS(paramXlData);

            return MbpError.Success;
        }
        else
        {
            // Too old for XL data: default structures are installed and Success is still returned,
            // so callers go on.
            Log.d(TAG, "RMU1 too old to have paramXL data");
            MBP_STRUCTS.rmu1Status.paramXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS();
            MBP_STRUCTS.rmu1Status.originalParamXlData = new MBP_STRUCTS.T_PARAM_XLPARAMETERS();
        }
        return MbpError.Success;
    }

    /**
     * Pings, requires app version 105 or later, then sends the code with command 0x24 up to three
     * times; reply 0xA4 with a nonzero ack counts as accepted. On acceptance it queues
     * StartWriteParamData, which runs after this task, including the manufacturing data reread at
     * the end.
     */
    void SendActivationCode(final OkayScreen okayScreen, final byte[] code) {
        TimerTask o = new TimerTask() {
            @Override
            public void run() {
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

                int retryCount = 0;
                // A failed send and a missing or rejected reply both use up one of the three
                // tries, with different messages on the last one.
                while (retryCount < MESSAGE_RETRY_COUNT) {
                    if (SendGenericBuffer((byte) 0x24, ByteBuffer.wrap(code), RMU1Device) != MbpError.Success) {
                        if (++retryCount == MESSAGE_RETRY_COUNT) {
                            okayScreen.start("Error", "Error sending activation code to RMU1.");
                            return;
                        }
                        continue;
                    }
                    if (MessageWait((byte) 0xA4, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device) == MbpError.Success
                            && RMU1Device.ack != 0) {
                        okayScreen.start("Success!", "Activation code accepted");
                        Log.d(TAG, "Activation Code sent successfully");
                        StartWriteParamData();
                        break;
                    }
                    if (++retryCount == MESSAGE_RETRY_COUNT) {
                        okayScreen.start("Error", "RMU1 rejected activation code. Please try again.");
                        return;
                    }
                }

                if (ReadMfgData() != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Mfg Data from the RMU1");
                }
            }
        };
        mMbpQueue.schedule(o, 0);
    }

    /**
     * Sends the current UTC time as whole seconds since the epoch, truncated to int, with command
     * 0x15, and waits for reply 0x95 without using the result.
     */
    void SendSetRtc() {
        TimerTask o = new TimerTask() {
            @Override
            public void run() {
                ByteBuffer TxBuff = ByteBuffer.allocate(4);
                TxBuff.order(ByteOrder.LITTLE_ENDIAN);
                long utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                TxBuff.putInt((int) utcTime);
                ResetLastRxValid(RMU1Device);
                if (Encapsulate((byte) 0x15, TxBuff, RMU1Device) != MbpError.Success) {
                    return;
                }
                MessageWait((byte) 0x95, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
            }
        };
        mMbpQueue.schedule(o, 0);
    }

    /**
     * Reads 639 bytes of manufacturing data from address 2048, verifies its FCS16 and requires
     * version 0 before replacing the cached data.
     */
    private MbpError ReadMfgData() {
        MbpError ret = MbpError.Success;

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


    /**
     * Same read for the INT1, except that a CRC failure is only logged and parsing goes on.
     */
    private MbpError ReadSubRmuMfgData() {
        MbpError ret = MbpError.Success;

        ret = ReadEeprom(2048, 639, INT1Device);
        if (ret != MbpError.Success) {
            return ret;
        }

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

    /**
     * Reads 8 bytes at 4064 with no CRC check, parses them into capParam and broadcasts
     * ACTION_MBP_NEW_VALUES.
     */
    MbpError ReadCapDetect()
    {
        Log.d(TAG, "ReadCapDetect() START");
        MbpError ret = ReadEeprom(4064, 8, RMU1Device);
        if (ret != MbpError.Success)
            return ret;

        ((Buffer) RMU1Device.dataBuffer).position(0);
        MBP_STRUCTS.rmu1Status.capParam.parse(RMU1Device.dataBuffer);

        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NEW_VALUES");
        Log.d(TAG, "ReadCapDetect() END");
        return MbpError.Success;
    }

    /**
     * Writes the composed 8-byte capParam block back to 4064.
     */
    MbpError WriteCapDetect()
    {
        Log.d(TAG, "WriteCapDetect() START");
        MbpError ret = WriteEeprom(4064, 8, MBP_STRUCTS.rmu1Status.capParam.compose(), RMU1Device);
        if (ret != MbpError.Success)
            return ret;

        Log.d(TAG, "WriteCapDetect() END");
        return MbpError.Success;
    }

    /**
     * Command 33 with one level byte, then waits up to 5 s for reply -95 (0xA1), whose light
     * values DispatchPacket stores.
     */
    MbpError GetLightLevels(final byte displayLevel) {
        ByteBuffer payload = ByteBuffer.allocate(1);
        payload.put(displayLevel);
        ResetLastRxValid(RMU1Device);
        MbpError ret = Encapsulate((byte) 33, payload, RMU1Device);
        if (ret != MbpError.Success) {
            return ret;
        }
        return MessageWait((byte) -95, (int) MESSAGE_WAIT_TIMEOUT, RMU1Device);
    }

    /**
     * Command 20 with one state byte; reply -108 is 0x94.
     */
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

    /**
     * Command 38 with one state byte; reply -90 is 0xA6.
     */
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
     * Pings first, reporting no answer as Disconnected, then sets GPS power and radio power to the
     * same state, stopping at the first failure.
     */
    MbpError EnableRadio(boolean enable) {
        byte state;
        if(SendWaitGeneric((byte) 0)) return MbpError.Disconnected;
        state = (enable==true) ? (byte)1:(byte)0;
        MbpError ret = SendWaitSetGPSPwr(state);
        if(ret != MbpError.Success) return ret;

        return SendWaitSetRadioPwr(state);
    }

    /**
     * Mode numbers above 4 are refused without sending; otherwise command 13 needs reply -115
     * (0x8D) within 5 s. Returns true on failure.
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
	
	/**
	 * Sends a bond state to the INT1 on the calling thread with command 48, blocking for up to
	 * three 5 s waits. Programmer app versions below 103 get a message and no command.
	 */
	void SetBondState(boolean state) {
        ByteBuffer params;

		// Programmer firmware that does not support it gets the message and no command.
		if (MBP_STRUCTS.rmu1Status.pgmAppVersion < 103) { // PGM firmware before v1.03 does not support this
			MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Firmware Not Current",
					"RMU Programmer version is not current, this function "
							+ "is not supported.", false );
			return;
		}

        // one state byte followed by the interruption cycle and schedule parameters
        params = ByteBuffer.allocate(21);

        // The state byte is inverted: true sends 0 and false sends 1; the composed cycle and
        // schedule parameters follow it in the 21-byte payload.
        params.put(state ? (byte)0 : (byte)1);
        params.put(MBP_STRUCTS.rmu1Status.paramData.interruptionCycleParams.compose());


        params.put(MBP_STRUCTS.rmu1Status.paramData.interruptionScheduleParams.compose());

        if (SendWaitGenericBuffer((byte) 48, params, INT1Device))
            MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Error setting Bond State");
	}

    /**
     * Pings, asks for new readings (command 30), then polls the readings (command 31) every 2 s
     * until the busy flag clears or the deadline passes. The deadline is 35 s, plus the warm-up
     * seconds and 35 with a sub-RMU or 15 without when system flag 8192 is set. Example: a 20 s
     * warm-up with a sub-RMU gives 35 + 20 + 35 = 90 s.
     */
    void UpdateReadings() {
        BusyScreen.update("Updating Readings", 60);

        TimerTask o = new TimerTask() {
            @Override
            public void run() {

                if (SendWaitGeneric((byte) 0)) {
                    BusyScreen.stop();
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to ping the RMU1");
                    return;
                }

                if (SendWaitGeneric((byte) 30))
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");

                // 4 to 20mA warm-up time
                int maxWaitTime_seconds = 35;
                // The warm-up byte is masked to 0..255 so values above 127 are not negative.
                boolean isWarmup4to20 = MBP_STRUCTS.IsFlagSet(MBP_STRUCTS.rmu1Status.paramData.systemFlags, 8192);
                if (isWarmup4to20)
                    maxWaitTime_seconds += MBP_STRUCTS.rmu1Status.isSubRmuDetected() ?
                            (MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF) + 35 : (MBP_STRUCTS.rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF) + 15;

                BusyScreen.update("Updating Readings", maxWaitTime_seconds + 15);

                Calendar endTime = Calendar.getInstance();
                endTime.add(Calendar.SECOND, maxWaitTime_seconds);

                while (true) {
                    if (SendWaitGeneric((byte) 31)) {
                        BusyScreen.stop();
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to request new readings");
                        return;
                    } else {
                        SystemClock.sleep(2000);
                        // Each poll's -97 reply refreshes slotReadingsBusy through DispatchPacket
                        // before this check.
                        if (MBP_STRUCTS.rmu1Status.slotReadingsBusy != 0 && Calendar.getInstance().before(endTime))
                            continue;
                        // The deadline error is reported, but the readings broadcast below is
                        // still sent with whatever values arrived.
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

    /**
     * Refreshes status: RMU1 ping, GPS 13, radio 34, battery 14 and RTC 22 each stop the task on
     * failure, while the INT1 ping, battery and RTC requests only report. An INT1 manufacturing
     * data failure stops the task before the readings broadcast.
     */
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


    /**
     * Resets the local fault history first, then asks the RMU1 to clear faults (command 29) and
     * rereads them (command 15); failures are reported, and the broadcast is sent either way.
     */
    void ClearFaults() {
        Log.i(TAG, "ClearFaults Start");

        TimerTask o = new TimerTask() {
            @Override
            public void run() {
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

    /**
     * Same as ClearFaults for INT1 slot 0.
     */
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

    /**
     * Main task that contacts programmer and then the RMU
     */
    void InitialReadTask() {
        // Skipped while a firmware write runs; the loading screens call this again after clearing
        // updatingFw.
        if (updatingFw) {
            Log.w(TAG, "Updating Firmware, skipping InitialReadTask");
            return;
        }
        Log.i(TAG, "InitialReadTask");
        // Delayed one second on the shared queue, behind any task already queued.
        mMbpQueue.schedule(getInitialReadTask(), 1000); // Start after one second
    }

    /**
     * Builds the full connect sequence: contact the programmer, set its mode, update it when its
     * firmware is out of date, find the RMU1 and whether it is in its bootloader, then read
     * parameters, manufacturing and cap data, light levels, battery, faults, RTC, radio and GPS
     * status, and finally wait for fresh readings. A missing INT1 answer is reported without
     * stopping, while most RMU1 failures stop with an error.
     */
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
                // The first ping waits up to 60 s; if no reply arrives, three further 5 s pings
                // decide.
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
                    // Type 1 programmers are set to mode 4 and their power output switched on;
                    // type 2 programmers are set to mode 3.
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
                // An outdated type-1 programmer is updated in place of the rest of the read.
                if (Rmu123pgmNeedsUpdate()) {
                    Rmu123pgmUpdateFirmware();
                    return;
                }
                BusyScreen.update("Contacting the RMU1", 60); // 60 seconds for contacting RMU1
                RMU1Device.inBootMode = true;  // Set inBootMode, and then check if we are in it
                if (SendGeneric((byte) 0, RMU1Device) != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to connect with the RMU1");
                    return;
                }
                // A -128 reply within 250 ms to the ping sent with the boot protocol type ends the
                // read with ACTION_MBP_IN_BOOT_MODE.
                if (MessageWait((byte) -128, 250, RMU1Device) == MbpError.Success) {
                    if (MessageWait((byte) -128, 250, RMU1Device) == MbpError.Success) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_IN_BOOT_MODE");
                        return;
                    }
                }
                RMU1Device.inBootMode = false; // RMU1 is not in boot mode
                // Up to 61 app pings, each a 500 ms wait plus a 1 s sleep. A reply is accepted
                // only when no INT1 is detected or it reports a nonzero app version, so the loop
                // also waits for the sub-RMU status to fill in.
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
                    if (i == 60) {
                        // No RMU1 detected
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_NO_RMU1");
                        return;
                    }
                }
                if(BTService.programmerType == 1) {
                    // A type-1 programmer connected to a sub unit has its power output switched
                    // off.
                    if (MBP_STRUCTS.rmu1Status.isRmu1Sub() && SendEnablePowerOut((byte) 0)) {
                        MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_ERROR", "Unable to configure the RMU1/2/3PGM.");
                        return;
                    }
                }

                // Update the programmer firmware if its version is too old
                if((MBP_STRUCTS.rmu1Status.pgmAppVersion < 103 && BTService.programmerType == 0) ||
                        ((MBP_STRUCTS.rmu1Status.pgmAppVersion < 110 && BTService.programmerType == 1))) {
                    // Programmer firmware below 103 for type 0 or below 110 for type 1 is updated
                    // first, and the read ends here.
                    if (BTService.programmerType == 0) {
                        mBTService.mMbp.Rmu1PgmUpdateFirmware();
                    } else {
                        mBTService.mMbp.Rmu123pgmUpdateFirmware();
                    }
                    return;
                }

                // Command 12 to the programmer fills pgmAppValid, version and checksum from the
                // -116 reply.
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
                // XL data gets one retry, the same as in StartReadParamData.
                error = ReadParamXlData();
                if (error != MbpError.Success) {
                    error = ReadParamXlData();
                    if (error != MbpError.Success) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get INT1 Config Data");
                        BusyScreen.stop();
                        return;
                    }
                }
                INT1Device.inBootMode = false; // Assume not in boot mode
                if (MBP_STRUCTS.rmu1Status.subRmuDetected[0]) {
                    if (SendWaitGeneric((byte) 0, INT1Device)) {
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get INT1 information");
                    }
                }
                // Get Mfg Data
                error = ReadMfgData();
                // A manufacturing data failure stops the busy screen, but the read goes on.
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
                if (error != MbpError.Success) {
                    MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Light Levels from the RMU1");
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

                // LE910 info is requested under the same version and radio-type conditions that
                // DispatchPacket's -88 case uses for parsing.
                if (MBP_STRUCTS.rmu1Status.appVersion >= 113 && MBP_STRUCTS.rmu1Status.radioType == 2) {
                    Log.i(TAG, "LE910 Info");
                    if(SendGetLE910NVMInfo(true)) { // Send get LE910 info waiting for response
                        MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to get Radio Info from the RMU1");
                        return;
                    }
                }

                // Estimate length of time, that the new header goes out until new readings come in
                int ResponseTime = 35; // Base response time is 35 seconds
                // The base is 35 s; with warm-up flag 8192, the warm-up seconds plus 35 with a
                // sub-RMU or 15 without replace it. Example: 10 s of warm-up without a sub-RMU
                // gives 25 s.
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

                // Polls readings every 2 s until the busy flag is clear or the deadline is
                // reached.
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
                // A missed deadline is reported, but MBP_INITIAL_READ is still broadcast.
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
        // Cancels the queue and drops its waiting tasks, then creates a new daemon timer.
        // Timer.cancel lets a task that is already running finish, and the separate loading-screen
        // timers are not affected.
        Log.d(TAG, "reset");
        mMbpQueue.cancel();
        mMbpQueue.purge();
        mMbpQueue = new Timer(true);
    }
}
