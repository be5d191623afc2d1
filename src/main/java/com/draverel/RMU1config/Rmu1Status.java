/*
 * Holds the app's in-memory picture of a connected RMU-1 and up to seven sub-units, filled from
 * device replies, and converts the editable parameter blocks to and from a saved config file.
 * composeConfigData writes a 12-byte little-endian prefix followed by the composed parameter and
 * XL parameter blocks. loadConfigData reads the same layout back, checking the prefix, the size
 * and each block's FCS16 CRC before replacing paramData and paramXlData. Per-sub-unit state lives
 * in seven-element arrays indexed by selectedRmu minus one, where selectedRmu 0 means the main
 * unit. clearData resets the device-derived state to its defaults.
 */
package com.draverel.RMU1config;

import android.location.Location;
import android.util.Log;

import com.draverel.RMU1config.MBP_STRUCTS.T_FAULT_HISTORY;
import com.draverel.RMU1config.MBP_STRUCTS.T_GPSDATA_DEF;
import com.draverel.RMU1config.MBP_STRUCTS.T_PARAM_CAPDETECT;
import com.draverel.RMU1config.MBP_STRUCTS.T_PARAM_MFGDATA;
import com.draverel.RMU1config.MBP_STRUCTS.T_PARAM_PARAMETERS;
import com.draverel.RMU1config.MBP_STRUCTS.T_PARAM_XLPARAMETERS;
import com.draverel.RMU1config.MBP_STRUCTS.T_PGMPARAM_PARAMETERS;
import com.draverel.RMU1config.MBP_STRUCTS.T_RADIO_INFO;
import com.draverel.RMU1config.MBP_STRUCTS.T_STX_RADIOINFO;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;

import static com.draverel.RMU1config.MBP_STRUCTS.IsChannelAArea;
import static com.draverel.RMU1config.MBP_STRUCTS.IsFlagSet;
import static com.draverel.RMU1config.MBP_STRUCTS.IsInRadioAstronomyArea;
import static com.draverel.RMU1config.MBP_STRUCTS.approx;
import static com.draverel.RMU1config.MBP_STRUCTS.subByteBufferOf;

class Rmu1Status
{
	private static final String TAG = Rmu1Status.class.getSimpleName();
	Object sync = new Object();

	boolean superUserMode = false;

	// The following sub-structures are built up from the replies to commands we send down to the RMU-1
	int pgmAppVersion = 0;
	int pgmBootVersion = 0;
	int pgmSerialVersion = 0;
	byte pgmParamVersion = 0;
	byte pgmAppValid = 0;
	int pgmAppChecksum = 0;
	/**
	 * Packed byte: bit 0x20 marks a sub-unit and the low five bits hold the generation, as read by
	 * isRmu1Sub and generation.
	 */
	byte hwVersion = 0;
	boolean le910AppValid = false;
	int le910AppVersion = 0;
	int le910Checksum = 0;
	int le910Length = 0;
	int bootVersion = 0;
	byte paramVersion = 0;
	byte optionTypes = 0;
	byte appValid = 0;
	int appChecksum = 0;
	int appVersion = 0;
	int serialNumber = 0;
	int runTimeSeconds = 0;
	Date buildTime = new Date();
	T_GPSDATA_DEF gpsInfo = new T_GPSDATA_DEF();
	float batteryVolts = 0.0F;
	float batteryTemperature = 0.0F;
	/**
	 * Seven entries, one per sub-unit; the slot for the selected sub-unit is selectedRmu - 1.
	 */
	float[] subRmuBatteryVolts = new float[7];
	float[] subRmuBatteryTemp = new float[7];
	int faults = 0;
	T_FAULT_HISTORY faultHistory = new T_FAULT_HISTORY();
	int rtcTime = 0;
	int storageUsedBytes = 0;
	int storageTotalBytes = 0;
	byte storageClearBusy = 0;
	byte storageClearPercent = 0;
	byte storageClearFailure = 0;
	int rawMeasurement = 0;
	float scaledMeasurement = 0.0F;
	short[] inputPorts = new short[6];
	byte currentRelayInput = 0;
	byte couponRelayOpen = 0;
	byte inputRange = 0;
	float[] slotReadings = new float[6];
	byte[] slotDisabled = new byte[6];
	byte[] slotOverPos = new byte[6];
	byte[] slotOverNeg = new byte[6];
	byte[] slotLimitEnabled = new byte[6];
	byte[] slotLimitViolation = new byte[6];
	/**
	 * Rows are the seven sub-units, and columns are the six slots matching slotReadings.
	 */
	float[][] subRmuSlotReadings = new float[7][6];
	byte[][] subRmuSlotDisabled = new byte[7][6];
	byte[][] subRmuSlotOverPos = new byte[7][6];
	byte[][] subRmuSlotOverNeg = new byte[7][6];
	byte[][] subRmuSlotLimitEnabled = new byte[7][6];
	byte[][] subRmuSlotLimitViolation = new byte[7][6];
	/**
	 * Starts at -1 rather than 0, and clearData restores -1; radioType follows the same rule.
	 */
	byte cellModel = -1;
	byte slotReadingsBusy = 0;
	short proximityLevel = 0;
	short ambientLevel = 0;
	short ambientIrLevel = 0;
	byte radioType = -1;
	T_STX_RADIOINFO stxRadioInfo = new T_STX_RADIOINFO();
	T_RADIO_INFO iridiumRadioInfo = new T_RADIO_INFO();

	T_PGMPARAM_PARAMETERS pgmParamData = new T_PGMPARAM_PARAMETERS();
	T_PARAM_PARAMETERS paramData = new T_PARAM_PARAMETERS();
	T_PARAM_PARAMETERS originalParamData = null;
	T_PARAM_MFGDATA mfgData = new T_PARAM_MFGDATA();
	T_PARAM_MFGDATA subRmuMfgData = new T_PARAM_MFGDATA();
	T_PARAM_CAPDETECT capParam = new T_PARAM_CAPDETECT();
	T_PARAM_XLPARAMETERS paramXlData = new T_PARAM_XLPARAMETERS();
	T_PARAM_XLPARAMETERS originalParamXlData = null;

	Location currentLocation = null;
	/**
	 * Starts at Float.MAX_VALUE so any real accuracy is smaller; hasGpsPosition needs it below
	 * 65.0 together with a non-null currentLocation.
	 */
	float bestAccuracy = Float.MAX_VALUE;

	// Flags to reflect whether we expect that new firmware may be available.
	boolean promptRmu1FwUpdates = true;
	boolean promptInt1FwUpdates = true;
	boolean promptRmu1PgmFwUpdates = true;
	boolean promptRmu123PgmFwUpdates = true;
	boolean autoSetLocation = true;
	boolean visitedLocationPage = false;

	/**
	 * Holds a view id of a unit button rather than an index, and clearData does not reset it.
	 */
	int couponSizeUnitsIndex = R.id.sqMetersButton;

	// Sub RMU status
	boolean[] subRmuDetected = new boolean[7];
	byte[] subRmuTypes = new byte[7];
	byte[] subRmuParamVersion = new byte[7];
	byte[] subRmuBoardType = new byte[7];
	byte[] subRmuAppValid = new byte[7];
	int[] subRmuAppVersion = new int[7];
	int[] subRmuBootVersion = new int[7];
	int[] subRmuAppChecksum = new int[7];
	int[] subRmuSerialNumber = new int[7];
	int[] subRmuStorageUsedBytes = new int[7];
	int[] subRmuStorageTotalBytes = new int[7];
	int[] subRmuRtcTime = new int[7];
	int[] subRmuRunTimeSeconds = new int[7];
	byte[] subRmuOptionTypes = new byte[7];
	boolean[] subRmuRelayClosed = new boolean[7];
	boolean[] subRmuCapInstalled = new boolean[7];
	boolean[] subRmuIsInterrupting = new boolean[7];
	int[] subRmuFaults = new int[7];
	T_FAULT_HISTORY[] subRmuFaultHistory = new T_FAULT_HISTORY[]{new T_FAULT_HISTORY(),
			new T_FAULT_HISTORY(), new T_FAULT_HISTORY(), new T_FAULT_HISTORY(),
			new T_FAULT_HISTORY(), new T_FAULT_HISTORY(), new T_FAULT_HISTORY()};
	boolean showSubRmus = false;
	/**
	 * 0 selects the main unit; 1 to 7 select a sub-unit, whose array slot is selectedRmu - 1.
	 */
	int selectedRmu = 0;

	Rmu1Status() { }

	public boolean isRmu1Sub()
	{
		// Example: hwVersion 0x23 has bit 0x20 set, so this returns true, and generation returns
		// 0x23 & 0x1f = 3.
		return (this.hwVersion & 0x20) == 0x20;
	}

	public byte generation() {
        return (byte) (this.hwVersion & 0x1f);
    }

	/**
	 * Replaces arrays and structures with new instances instead of filling the old ones, so any
	 * reference taken earlier keeps the old values. superUserMode, the prompt flags,
	 * autoSetLocation, couponSizeUnitsIndex, showSubRmus, the location fields and both radio info
	 * structures are left as they are.
	 */
	void clearData()
	{
		// Firmware data
		pgmAppVersion = 0;
		pgmBootVersion = 0;
		pgmSerialVersion = 0;
		pgmParamVersion = 0;
		pgmAppValid = 0;
		pgmAppChecksum = 0;
		hwVersion = 0;
		cellModel = -1;
		le910AppValid = false;
		le910AppVersion = 0;
		le910Checksum = 0;
		le910Length = 0;
		bootVersion = 0;
		paramVersion = 0;
		optionTypes = 0;
		appValid = 0;
		appChecksum = 0;
		appVersion = 0;
		serialNumber = 0;
		runTimeSeconds = 0;
		buildTime = new Date();
		gpsInfo = new T_GPSDATA_DEF();
		batteryVolts = 0.0F;
		batteryTemperature = 0.0F;
		subRmuBatteryVolts = new float[7];
		subRmuBatteryTemp = new float[7];
		faults = 0;
		faultHistory = new T_FAULT_HISTORY();
		rtcTime = 0;
		storageUsedBytes = 0;
		storageTotalBytes = 0;
		storageClearBusy = 0;
		storageClearPercent = 0;
		storageClearFailure = 0;
		rawMeasurement = 0;
		scaledMeasurement = 0.0F;
		inputPorts = new short[6];
		currentRelayInput = 0;
		couponRelayOpen = 0;
		inputRange = 0;
		slotReadingsBusy = 0;
		slotReadings = new float[6];
		slotDisabled = new byte[6];
		slotOverPos = new byte[6];
		slotOverNeg = new byte[6];
		slotLimitEnabled = new byte[6];
		slotLimitViolation = new byte[6];
		subRmuSlotReadings = new float[7][6];
		subRmuSlotDisabled = new byte[7][6];
		subRmuSlotOverPos = new byte[7][6];
		subRmuSlotOverNeg = new byte[7][6];
		subRmuSlotLimitEnabled = new byte[7][6];
		subRmuSlotLimitViolation = new byte[7][6];
		proximityLevel = 0;
		ambientLevel = 0;
		ambientIrLevel = 0;
		selectedRmu = 0;

		// Config params
		pgmParamData = new T_PGMPARAM_PARAMETERS();
		paramData = new T_PARAM_PARAMETERS();
		originalParamData = null;
		paramXlData = new T_PARAM_XLPARAMETERS();
		originalParamXlData = null;
		mfgData = new T_PARAM_MFGDATA();
		capParam = new T_PARAM_CAPDETECT();

		// Sub RMU status
		subRmuDetected = new boolean[7];
		subRmuTypes = new byte[7];
		subRmuAppVersion = new int[7];
		subRmuSerialNumber = new int[7];
		subRmuParamVersion = new byte[7];
		subRmuBoardType = new byte[7];
		subRmuAppValid = new byte[7];
		subRmuBootVersion = new int[7];
		subRmuAppChecksum = new int[7];
		subRmuStorageUsedBytes = new int[7];
		subRmuStorageTotalBytes = new int[7];
		subRmuRtcTime = new int[7];
		subRmuRunTimeSeconds = new int[7];
		subRmuOptionTypes = new byte[7];
		subRmuRelayClosed = new boolean[7];
		subRmuCapInstalled = new boolean[7];
		subRmuIsInterrupting = new boolean[7];
		subRmuFaults = new int[7];
		subRmuFaultHistory = new T_FAULT_HISTORY[7];
		// A new object array holds nulls, so each entry is filled again to match the field's
		// initial state.
		for (int i = 0; i < 7; i++)
			subRmuFaultHistory[i] = new T_FAULT_HISTORY();
		subRmuBatteryVolts = new float[7];
		subRmuBatteryTemp = new float[7];
		subRmuMfgData = new T_PARAM_MFGDATA();

		radioType = -1;
		visitedLocationPage = false;

		// Also clears the shared firmware-update flag in Mbp.
		Mbp.updatingFw = false;
	}

	int getBit(byte b, int position) {
		// Example: b = 0x05 and position 2 give (5 >> 2) & 1 = 1.
		return (b >> position) & 1;
	}

	byte[] composeConfigData() {
		// 4014 bytes = 12-byte prefix (three ints) + 884-byte parameter block + 3118-byte XL
		// block, the same sizes loadConfigData accepts; put throws BufferOverflowException if the
		// composed blocks are longer than the space left.
		ByteBuffer bb = ByteBuffer.allocate(4014);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// prefix
		bb.putInt(Configurations.MAGIC_KEY_FOR_FILES);
		bb.putInt(Configurations.VERSION_KEY_FOR_FILES);
		bb.putInt(serialNumber);

		// data
		bb.put(paramData.compose());
		bb.put(paramXlData.compose());

		// array() returns the whole backing array, so any bytes not written stay zero.
		return bb.array();
	}

	enum LoadConfigDataErrors {
		Success,
		ParsingError,
		NoParamXlData,
		InvalidRmuConfig
	}

	/**
	 * A magic or version mismatch returns ParsingError and leaves both fields untouched. A bad
	 * size, a parameter CRC failure or any RuntimeException, such as an underflow on short input,
	 * resets both to defaults. An XL CRC failure resets only paramXlData.
	 */
	LoadConfigDataErrors loadConfigData(byte[] contents, boolean isConnected)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(contents);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			int magic, version, serial;

			// check prefix (consume)
			magic = bb.asIntBuffer().get();
			bb.position(bb.position() + Integer.BYTES);

			version = bb.asIntBuffer().get();
			bb.position(bb.position() + Integer.BYTES);

			serial = bb.asIntBuffer().get();
			bb.position(bb.position() + Integer.BYTES);
			Log.d(TAG, "Serial of config data = " + serial);

			if (magic != Configurations.MAGIC_KEY_FOR_FILES)
			{
				Log.i(TAG, "Magic key mismatch! " + magic + " != expected 843859061");
				return LoadConfigDataErrors.ParsingError;
			}

			// Equal or older file versions are accepted; only a newer version is refused.
			if (version > Configurations.VERSION_KEY_FOR_FILES)
			{
				Log.i(TAG, "Version mismatch! " + version + " > expected 0");
				return LoadConfigDataErrors.ParsingError;
			}

			// After the 12-byte prefix, 884 bytes means a parameter-only file and 4002 (884 +
			// 3118) means a file with the XL block; any other size is rejected.
			int remaining = bb.capacity() - bb.position();

			// Parameters followed by XL parameters
			boolean hasXlSetup = (remaining == 4002);

			if (remaining != 884 && !hasXlSetup)
			{
				paramData = new T_PARAM_PARAMETERS();
				paramXlData = new T_PARAM_XLPARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			ByteBuffer pc = subByteBufferOf(bb, bb.position(), 884);
			bb.position(bb.position() + 884);

			ByteBuffer px;

			if (hasXlSetup)
			{
				px = subByteBufferOf(bb, bb.position(), 3118);
				bb.position(bb.position() + 3118);
			}
			else
			{
				px = null;
			}

			// check CRC
			pc.position(pc.capacity());
			if (!FCS16.fcs16_Verify(pc))
			{
				Log.d(TAG, "CRC error in parameter data");
				paramData = new T_PARAM_PARAMETERS();
				paramXlData = new T_PARAM_XLPARAMETERS();
				return LoadConfigDataErrors.ParsingError;
			}

			// parse parameters
			pc.position(0);

			paramData = new T_PARAM_PARAMETERS(pc);

			// A Lite unit can't use a channel below 7: switch it to channel 7 and reject the config.
			if (isConnected && paramData.getChannel() < 7 && isLiteUnit())
			{
				paramData.setChannel(7);
				// Returns before the XL block is read, so paramXlData keeps its previous contents
				// while paramData holds the loaded values with channel 7.
				return LoadConfigDataErrors.InvalidRmuConfig;
			}

			if (px != null)
			{
				// parse XL parameters
				px.position(px.capacity());
				if (!FCS16.fcs16_Verify(px))
				{
					Log.d(TAG, "CRC error in param XL data");
					paramXlData = new T_PARAM_XLPARAMETERS();
					return LoadConfigDataErrors.ParsingError;
				}

				px.position(0);

				paramXlData = new T_PARAM_XLPARAMETERS(px);
			}
			else
			{
				// A parameter-only file still loads paramData, but it reports NoParamXlData after
				// resetting the XL block to defaults.
				paramXlData = new T_PARAM_XLPARAMETERS();
				return LoadConfigDataErrors.NoParamXlData;
			}

			return LoadConfigDataErrors.Success;
		}
		catch (RuntimeException rte)
		{
			rte.printStackTrace();
			paramData = new T_PARAM_PARAMETERS();
			paramXlData = new T_PARAM_XLPARAMETERS();
			return LoadConfigDataErrors.ParsingError;
		}
	}

	boolean hasGpsPosition() {
        return currentLocation != null && bestAccuracy < 65.0;
    }

	void UpdateRfWithLocation(double latitude, double longitude)
	{
		Log.i(TAG, String.format(Locale.ENGLISH, "New location, lat=%f, long=%f", latitude, longitude));
		Log.i(TAG, String.format(Locale.ENGLISH, "Old location, lat=%f, long=%f", paramData.latitude, paramData.longitude));

		// When approx matches both coordinates, neither the stored position nor the RF channel
		// changes.
		if (approx(latitude, paramData.latitude) && approx(longitude, paramData.longitude))
		{
			Log.d(TAG, "Close enough, leaving the old location alone");
		}
		else // if they differ, check and set the RF channel as well
		{
			// Coordinates are narrowed to float for storage in the parameter block.
			paramData.latitude = (float) latitude;
			paramData.longitude = (float) longitude;

			// Channel 0 is chosen only inside a channel-A area that is outside any radio astronomy
			// area; every other case gets channel 2. For example, a point that is in both a
			// channel-A area and a radio astronomy area gets 2.
			if (IsChannelAArea(latitude, longitude))
			{
				if (IsInRadioAstronomyArea(latitude, longitude))
				{
					stxRadioInfo.configInfo.rfChannel = 2;
					Log.d(TAG, "Rf channel = 2");
				}
				else
				{
					stxRadioInfo.configInfo.rfChannel = 0;
					Log.d(TAG, "Rf channel = 0");
				}
			}
			else
			{
				stxRadioInfo.configInfo.rfChannel = 2;
				Log.d(TAG, "Rf channel = 2");
			}
		}
	}

	boolean isLiteUnit() {
		// Tests flag 2 of optionTypes with IsFlagSet; loadConfigData uses the result to enforce
		// the minimum channel.
		return IsFlagSet(optionTypes, 2);
	}

	boolean isSubRmuSelected() {
    	return selectedRmu != 0;
	}

	boolean isSubRmuDetected() {
		// True when at least one of the seven detection flags is set.
		int count = 0;
		for (boolean detected : subRmuDetected)
			count += detected ? 1 : 0;
    	return count > 0;
	}

}
