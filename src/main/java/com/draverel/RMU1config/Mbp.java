package com.draverel.RMU1config;

import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

final class Mbp {

	/**
	 * rawValue holds each error's fixed numeric code, separate from the enum's ordinal.
	 */
	enum MbpError
	{
	    Success		(0),
	    Timeout		(1),
	    Disconnected(2),
	    CrcError	(3),
	    SizeMismatch(4),
	    Eeprom		(5),
	    ParameterVersion(6);
	    
	    public int rawValue;
		
	    private MbpError(int value)
	    {
	    	rawValue = value;
	    }
	  
	}
	
	private static final String TAG = Mbp.class.getSimpleName();
	private final BTService mBTService;	
	
	private enum RxStates
	{
		FlagSearch (0),
		GetData (1),
		GetEscData (2);
		
		public int rawValue;
		
	    private RxStates(int value)
	    {
	    	rawValue = value;
	    }
	}


	class MbpDevice
	{
		byte ack = 0;		// Ack byte for the incoming MBP message
		/**
		 * 0xFF is the starting value before any message has been received.
		 */
		byte lastRxMsgCode = ((byte)0xFF);
		boolean msgReceived = false;
		boolean inBootMode = false;
	    private byte bootProtocol = 0;			// MBP protocol version for the device in boot mode
	    private byte appProtocol = 1;			// MBP protocol version for the device in application mode
		String name;
		byte address;
		
		

		MbpDevice (String deviceName, int deviceAddr)
		{
			name = deviceName;
			address = (byte) deviceAddr;
			dataBuffer.position(0);
			dataBuffer.mark();
			dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		/**
		 * Field initializers run before the constructor body, so dataBuffer already exists when
		 * the constructor sets its position, mark and byte order.
		 */
		private final ByteBuffer dataBuffer   =		ByteBuffer.allocate(4096);		// Input data buffer
		
		/**
		 * The protocol version depends on inBootMode, so it must be set correctly before a message
		 * is built for this device.
		 */
		byte getProtocol ()
		{
			if (inBootMode)
				return bootProtocol;
			else
				return appProtocol;
		}
	}

	
	// Message receive state variables
	private RxStates rxState = RxStates.FlagSearch;
	private short rxBufferCrc = FCS16.FCS16_INIT;
	private final T_MBP_PACKET rxBuffer = new T_MBP_PACKET(4101);	// Input data buffer
	private final T_MBP_PACKET txBuffer = new T_MBP_PACKET(4108);	// Output data buffer
	private ByteBuffer rmu1G1FwBuffer;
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
	 * The second argument is the device's bus address, stored as a single byte.
	 */
	MbpDevice RMU1Device = new MbpDevice ("RMU1", 0x10);
	MbpDevice PGMDevice = new MbpDevice ("PGM", 0x03);
	MbpDevice INT1Device = new MbpDevice("INT1", 0x11);
	MbpDevice allDevices[] = {
		RMU1Device,
		PGMDevice,
		INT1Device
	};
	
	/**
	 * A daemon timer gives one background thread, so scheduled MBP tasks run one after another and
	 * never block the caller or keep the process alive.
	 */
	private Timer mMbpQueue = new Timer(true);		// Background queue for the MBP tasks
	private boolean pairingCodeChanged = false;
	static boolean updatingFw = false;

	Mbp (BTService ctx)
	{
		mBTService = ctx;
	}
	
	static IntentFilter MakeMbpUpdateIntentFilter ()
	{
		final IntentFilter filter = new IntentFilter();
		
		for (String aMbpActionString : MBP_STRUCTS.MbpActionStrings)
			filter.addAction(aMbpActionString);

		return filter;
	}

	/**
	 * Generations 2 and 3 share the G2 image and 0x24 uses the sub-G4 image. Any other generation
	 * reports 0. loadFwHeader must have run first, or the header fields are null.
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

	int INT1_FIRMWARE_CURRENT()
	{
		return int1FwHeader.version;
	}

	int LE910_FIRMWARE_CURRENT() { return le910FwHeader.version; }
	
	int RMU1PGM_FIRMWARE_CURRENT() {return rmu1PgmFwHeader.version; }
	
	int RMU123PGM_FIRMWARE_CURRENT() {return rmu123PgmFwHeader.version; }
	
	/**
	 * Each image is loaded together with its header. The *_FIRMWARE_CURRENT and *NeedsUpdate
	 * methods read these headers, so call this first.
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
	 * An update is also needed when the radio's app is invalid, or when its version or checksum
	 * differs from the bundled image, not only when it is older.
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
	
	void Le910UpdateFirmware (final boolean forced)
	{
		// A forced update skips the need check but still runs every image check below.
		if (!forced && !Le910NeedsUpdate())
			return;
		
		TimerTask task = new TimerTask() {
			public void run() {
				int fwSize = le910FwBuffer.limit();
				
				// Do a bit of error checking
				if (fwSize < 512)	// check we have at least one page worth of FW
				{
					Log.e(TAG, "Bad firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad firmware image!");
					return;
				}
				if (MBP_STRUCTS.unsigned(le910FwHeader.signature) != MBP_STRUCTS.unsigned(825836876))	// check signature
				{
					Log.e(TAG, "Bad signature in firmware image!");
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Bad signature in firmware image!");
					return;
				}
				
				{	// check firmware header checksum
					int checksum = 0, i;
					le910FwBuffer.position(0);
					// The header checksum is the byte sum of the first 508 bytes of the 512-byte
					// header. Each byte is masked to 0..255 so it is added unsigned.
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
					long calcdFwChecksum = 0;
					long checkLength = le910FwHeader.length;
					// For example, a length of 10 becomes (10|3)+1 = 12, so the word loop reads
					// whole 4-byte words.
					if ((checkLength & ~3L) != 0)	// round size up to next long int
					{
						checkLength = (checkLength | 3L) + 1;
					}
					
					for (int position = 512; position < 512 + checkLength; position+= 4)
					{
						// Addition binds tighter than &, so the running sum of unsigned words is
						// kept modulo 2^32.
						calcdFwChecksum = calcdFwChecksum + (long)(le910FwBuffer.getInt(position) & 0x00FFFFFFFFL) & 0x0FFFFFFFFL;  // we're only comparing the low 4 bytes
					}
		
					if (MBP_STRUCTS.unsigned(le910FwHeader.checksum) != calcdFwChecksum)
					{
						Log.e(TAG, "Checksum error in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image!");
						return;
					}
				}
		
				// For example, version 123 is shown as "1.23".
				String versionStr = String.format(Locale.ENGLISH, "%d.%02d", le910FwHeader.version/100, le910FwHeader.version%100);
				String msgText = "Sending RMU1 Radio Firmware File v";
				msgText += versionStr;
				Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, le910FwHeader.checksum));
				BusyScreen.update(msgText, 60, 0);
		
				// Erase the flash for the new firmware
				int retries = 5;
				// Up to 5 erase attempts are made. Each one waits up to 20000 ms for a reply with
				// code 0x87 from the RMU1.
				while (retries > 0)
				{
					retries--;
					SendEraseDataFlash (0x00F8_0000, (int) fwSize, 2, RMU1Device);					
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
				// The static updatingFw flag is raised for the whole dataflash write and lowered
				// as soon as it returns, whatever the result.
				Mbp.updatingFw = true;
				Calendar startTime = Calendar.getInstance();
				MbpError sendResult = WriteDataFlash(0x00F8_0000, (int)fwSize, le910FwBuffer, msgText, RMU1Device);
				Mbp.updatingFw = false;
				if (sendResult != MbpError.Success)
				{
					Calendar endTime = Calendar.getInstance();
					// Elapsed seconds are shown as hh:mm:ss. For example, 3725 s is shown as
					// 01:02:05.
					long elapsedTime = (endTime.getTimeInMillis() - startTime.getTimeInMillis()) / 1000;
					String txt = String.format(Locale.ENGLISH, "FW Write dataflash failed after %02d:%02d:%02d", elapsedTime/3600, (elapsedTime/60) % 60, elapsedTime%60); 

					Log.e(TAG, txt);
					MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "FW Write flash failed");
					return;
				}
				else
				{
					MBP_STRUCTS.SendBroadcast(mBTService.getApplicationContext(), "com.draverel.mbp.ACTION_MBP_FW_WRITE");
					// A true result is treated as failure of the NVM info request. le910AppValid
					// is checked afterwards either way.
					if (SendGetLE910NVMInfo(false))
					{
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "The RMU1 antenna firmware update failed. Please try again.");
					}
					// le910AppValid is read after the info request, so it reflects the state after
					// the write.
					if (MBP_STRUCTS.rmu1Status.le910AppValid)		// If there was a valid checksum then we're good to go. 
						BusyScreen.stop();
					else
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Unable to update RMU1 Radio Firmware");
					return;
				}				
			}
		};
		// A delay of 0 queues the task to run as soon as earlier tasks on the timer thread have
		// finished.
		mMbpQueue.schedule(task, 0);
	}	

	
	boolean Rmu1NeedsUpdate()
	{
		// Unlisted hardware versions, 0 and 5 never report an update. Case 36 is the same value as
		// generation 0x24.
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

	
	boolean Int1NeedsUpdate()
	{
		// Only the first sub-RMU slot is checked.
		return (MBP_STRUCTS.rmu1Status.subRmuDetected[0] && (int1FwHeader.version > MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]));
	}

	boolean Rmu1PgmNeedsUpdate()
	{
		// This is the only NeedsUpdate method that tolerates loadFwHeader not having run.
		if (rmu1PgmFwHeader == null)
			return false;
		// An update is offered only when programmerType is 0 and the bundled version is newer.
		if (BTService.programmerType == 0 && rmu1PgmFwHeader.version > MBP_STRUCTS.rmu1Status.pgmAppVersion)
			return true;
		else
			return false;
	}
	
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
					long calcdFwChecksum = 0;
					// Here the loop runs up to header.length with no rounding, so the body is
					// summed in 4-byte words from offset 512.
					for (int position = 512; position < 512 + rmu1PgmFwHeader.length; position+= 4)
					{
						calcdFwChecksum = calcdFwChecksum + (long)(rmu1PgmFwBuffer.getInt(position) & 0x00FFFFFFFFL) & 0x0FFFFFFFFL;
					}
		
					if (MBP_STRUCTS.unsigned(rmu1PgmFwHeader.checksum) != calcdFwChecksum)
					{
						Log.e(TAG, "Checksum error in firmware image!");
						MBP_STRUCTS.SendError(mBTService.getApplicationContext(), "Checksum error in firmware image");
						return;
					}
				}
		
				// For example, version 104 is formatted as 1.04 with a float and two decimals.
				String versionStr = String.format(Locale.ENGLISH, "%.02f", rmu1PgmFwHeader.version/100.0f);
				Log.i(TAG, String.format(Locale.ENGLISH, "New firmware version= %s, checksum= 0x%08X", versionStr, rmu1PgmFwHeader.checksum));
				
				BusyScreen.update("Sending RMU1PGM Firmware File v" + versionStr, 90, 0);
		
				// Erase the flash for the new firmware
				{
					int retries = 5;
					while (retries > 0)
					{
						retries--;
						// The wait for reply code 0x84 happens only if the erase request was sent
						// successfully. Either failure uses up one retry.
						MbpError retVal = SendEraseFlash(0x0803_8000, (int)fwSize, PGMDevice);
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
				
				// updatingFw is set before the write. In this method it is cleared only on the
				// failure paths.
				updatingFw = true;
				Calendar startTime = Calendar.getInstance();
				MbpError sendResult = WriteFlash(0x0803_8000, (int)fwSize, rmu1PgmFwBuffer, true, PGMDevice);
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
					// A true result means the reboot command (code 10) failed.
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
	
}
