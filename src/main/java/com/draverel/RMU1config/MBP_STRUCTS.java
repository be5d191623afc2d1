package com.draverel.RMU1config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Wire layouts of the MBP structs and EEPROM blocks, with the lookup tables and helpers the app
 * shares.
 */
final class MBP_STRUCTS
{
	/**
	 * Reads (out false) or writes (out true) the fields of a struct one after the other,
	 * little-endian, at the buffer's position. A struct visits its fields once in io(), so its
	 * parse and compose are exact inverses.
	 */
	static final class StructIo
	{
		private final ByteBuffer b;
		private final boolean out;

		StructIo(ByteBuffer b, boolean out)
		{
			// ByteBuffer.order changes the caller's buffer, so a buffer passed to parse stays
			// little endian afterwards.
			this.b = b.order(ByteOrder.LITTLE_ENDIAN);
			this.out = out;
		}

		/**
		 * When writing, v goes out and comes back unchanged; when reading, v is ignored and the
		 * read value is returned. So "x = f.u8(x)" serves both directions.
		 */
		byte u8(byte v) { if (out) b.put(v); else v = b.get(); return v; }
		short u16(short v) { if (out) b.putShort(v); else v = b.getShort(); return v; }
		int u32(int v) { if (out) b.putInt(v); else v = b.getInt(); return v; }
		float f32(float v) { if (out) b.putFloat(v); else v = b.getFloat(); return v; }
		/**
		 * Moves exactly v.length bytes; reading fills the given array in place rather than
		 * replacing it.
		 */
		void bytes(byte[] v) { if (out) b.put(v); else b.get(v); }
		void ints(int[] v) { for (int i = 0; i < v.length; i++) v[i] = u32(v[i]); }
	}

	/** A struct of size() bytes, laid out in the order io() visits its fields. */
	abstract static class T_RECORD
	{
		/**
		 * Must equal the bytes io() visits. A smaller value overflows the buffer in compose(); a
		 * larger one leaves trailing zeros and puts a block's crc in the wrong place.
		 */
		abstract int size();
		abstract void io(StructIo f);

		/** The struct's bytes, position 0, limit size() */
		ByteBuffer compose()
		{
			ByteBuffer b = ByteBuffer.allocate(size());
			io(new StructIo(b, true));
			// Rewinds without flip, so the limit stays at the capacity, size().
			b.position(0);
			return b;
		}

		/** Reads the struct at b's position and leaves b after it */
		void parse(ByteBuffer b)
		{
			io(new StructIo(b, false));
		}

		/** 0 when the contents are the same, 1 when they differ or other is null */
		int compareTo(T_RECORD other)
		{
			// ByteBuffer.equals compares the bytes from position to limit, here the whole struct.
			// Because compose() recomputes a block's crc, two blocks that differ only in a stored
			// crc compare equal. Never returns -1.
			return other != null && compose().equals(other.compose()) ? 0 : 1;
		}
	}

	/** An EEPROM block: a record whose last field, crc, is the FCS16 of the bytes before it. */
	abstract static class T_BLOCK extends T_RECORD
	{
		short crc;

		@Override
		ByteBuffer compose()
		{
			ByteBuffer b = super.compose();
			// Overwrites the crc that io() just wrote with one computed from the current fields,
			// and stores it in this.crc too, so compose() changes the object.
			b.position(size() - 2);
			crc = FCS16.fcs16_Add(b);
			b.putShort(crc);
			b.position(0);
			return b;
		}
	}

	/** Header of a firmware image: the first 512 bytes, headerChecksum = byte sum of bytes 0..507 */
	static class T_FIRMWARE_HEADER
	{
		int signature, version, length, checksum, headerChecksum;

		/** Absolute reads, so the image's position is left alone */
		T_FIRMWARE_HEADER(ByteBuffer image)
		{
			// The duplicate shares the bytes but has its own order and position. All reads are
			// absolute, so the image needs at least 512 bytes; headerChecksum is the last 4 of
			// them.
			ByteBuffer b = image.duplicate().order(ByteOrder.LITTLE_ENDIAN);
			signature = b.getInt(0);
			version = b.getInt(4);
			length = b.getInt(8);
			checksum = b.getInt(12);
			headerChecksum = b.getInt(508);
		}
	}

	/** One measurement slot (17 bytes) */
	static class T_PARAM_SLOT_PARAMETERS extends T_RECORD
	{
		byte configFlags = 1;	// 1 enabled, 2 low limit on, 4 high limit on, 8 digital input, 16 ignored while interrupting
		float lowLimit, highLimit;
		float slotScaleFactor = 1.0f, slotOffsetFactor;

		/**
		 * 1 flag byte + 4 floats of 4 bytes = 17.
		 */
		int size() { return 17; }

		void io(StructIo f)
		{
			configFlags = f.u8(configFlags);
			lowLimit = f.f32(lowLimit);
			highLimit = f.f32(highLimit);
			slotScaleFactor = f.f32(slotScaleFactor);
			slotOffsetFactor = f.f32(slotOffsetFactor);
		}
	}

	/** Analog set-up of the six slots of one channel (12 bytes): bits 0-1 range, 0x200 AC coupon */
	static class T_ANALOG_TYPE extends T_RECORD
	{
		short[] slot = new short[6];

		short getRange(int s) { return (short) (slot[s] & 3); }
		/**
		 * & binds before |, so this is (slot & ~3) | (range & 3). Example: 0x0201 with range 2
		 * gives 0x0202, and the AC coupon bit is kept.
		 */
		void setRange(int s, short range) { slot[s] = (short) (slot[s] & ~3 | range & 3); }
		int size() { return 12; }

		void io(StructIo f)
		{
			for (int i = 0; i < slot.length; i++)
				slot[i] = f.u16(slot[i]);
		}
	}

	/** Interruption relay parameters (8 bytes): the app only keeps and compares them */
	static class T_INTERRUPTION_RELAY_PARAMS extends T_RECORD
	{
		byte[] data = new byte[8];

		int size() { return 8; }
		void io(StructIo f) { f.bytes(data); }
	}

	/** Interruption cycle (11 bytes) */
	static class T_INTERRUPTION_CYCLE_PARAMS extends T_RECORD
	{
		int cycleTime = 4000;	// ms
		int offTime = 1000;	// ms
		short utcOffset = 0;
		byte onFirst = 1;

		/**
		 * 4 + 4 + 2 + 1 = 11.
		 */
		int size() { return 11; }

		void io(StructIo f)
		{
			cycleTime = f.u32(cycleTime);
			offTime = f.u32(offTime);
			utcOffset = f.u16(utcOffset);
			onFirst = f.u8(onFirst);
		}
	}

	/** Interruption schedule (9 bytes) */
	static class T_INTERRUPTION_SCHEDULE_PARAMS extends T_RECORD
	{
		int startTime = 0;	// epoch seconds, 0 until the user sets one
		int duration = 3600;	// seconds
		byte dailyRepeatDays = 0;

		/**
		 * 4 + 4 + 1 = 9.
		 */
		int size() { return 9; }

		void io(StructIo f)
		{
			startTime = f.u32(startTime);
			duration = f.u32(duration);
			dailyRepeatDays = f.u8(dailyRepeatDays);
		}
	}

	/** RMU1 parameters, EEPROM 0x0000, 884 bytes. The defaults are the app's factory settings. */
	static class T_PARAM_PARAMETERS extends T_BLOCK
	{
		byte paramVersion = 0;
		int systemFlags = 1;	// cap reports on
		byte slotMapSelect = 0;	// measurement type (channel) 0..7
		T_PARAM_SLOT_PARAMETERS[] slot = new T_PARAM_SLOT_PARAMETERS[6];
		T_ANALOG_TYPE[] analogType = new T_ANALOG_TYPE[8];	// by channel
		float latitude, longitude;
		float couponSize = 0.0001f, acCouponSize = 0.0001f;	// m2
		float acCouponShuntResistance = 1.0f;	// ohm
		byte interruptionMethod = 0;
		T_INTERRUPTION_RELAY_PARAMS interruptionRelayParams = new T_INTERRUPTION_RELAY_PARAMS();
		T_INTERRUPTION_CYCLE_PARAMS interruptionCycleParams = new T_INTERRUPTION_CYCLE_PARAMS();
		T_INTERRUPTION_SCHEDULE_PARAMS interruptionScheduleParams = new T_INTERRUPTION_SCHEDULE_PARAMS();
		byte reportSchedule = 1;	// daily
		int stxNoRetriesTimeThresholdSeconds = 21600;
		byte warmUp4To20mALoopSeconds = 0;
		short instantOffOffset = 0;
		int depolInterval = 720, depolDuration = 24, depolInitialDelay = 24;	// in report intervals
		int[] reportExceptionTimeSec = {3600, 3600, 3600, 3600, 3600, 3600, 3600, 3600};	// by channel
		short batteryLowThreshold = 3300, batteryDeadThreshold = 3000;	// mV
		byte[] spare = new byte[573];

		T_PARAM_PARAMETERS()
		{
			for (int i = 0; i < slot.length; i++)
				slot[i] = new T_PARAM_SLOT_PARAMETERS();
			for (int i = 0; i < analogType.length; i++)
				analogType[i] = new T_ANALOG_TYPE();
		}

		/**
		 * this() runs first because io() walks the slot and analogType objects, which must exist
		 * before parse.
		 */
		T_PARAM_PARAMETERS(ByteBuffer b) { this(); parse(b); }
		/**
		 * A deep copy made through the bytes; it also recomputes other's crc.
		 */
		T_PARAM_PARAMETERS(T_PARAM_PARAMETERS other) { this(other.compose()); }

		int getChannel() { return slotMapSelect; }
		void setChannel(int channel) { slotMapSelect = (byte) channel; }
		/**
		 * 6 + 102 slots + 96 analog + 20 floats + 1 + 8 + 11 + 9 + 1 + 4 + 1 + 2 + 12 + 32 + 4 +
		 * 573 spare + 2 crc = 884.
		 */
		int size() { return 884; }

		/**
		 * The field order is the EEPROM layout. A field added or resized must shrink spare by the
		 * same bytes to keep 884.
		 */
		void io(StructIo f)
		{
			paramVersion = f.u8(paramVersion);
			systemFlags = f.u32(systemFlags);
			slotMapSelect = f.u8(slotMapSelect);
			for (T_PARAM_SLOT_PARAMETERS s : slot)
				s.io(f);
			for (T_ANALOG_TYPE a : analogType)
				a.io(f);
			latitude = f.f32(latitude);
			longitude = f.f32(longitude);
			couponSize = f.f32(couponSize);
			acCouponSize = f.f32(acCouponSize);
			acCouponShuntResistance = f.f32(acCouponShuntResistance);
			interruptionMethod = f.u8(interruptionMethod);
			interruptionRelayParams.io(f);
			interruptionCycleParams.io(f);
			interruptionScheduleParams.io(f);
			reportSchedule = f.u8(reportSchedule);
			stxNoRetriesTimeThresholdSeconds = f.u32(stxNoRetriesTimeThresholdSeconds);
			warmUp4To20mALoopSeconds = f.u8(warmUp4To20mALoopSeconds);
			instantOffOffset = f.u16(instantOffOffset);
			depolInterval = f.u32(depolInterval);
			depolDuration = f.u32(depolDuration);
			depolInitialDelay = f.u32(depolInitialDelay);
			f.ints(reportExceptionTimeSec);
			batteryLowThreshold = f.u16(batteryLowThreshold);
			batteryDeadThreshold = f.u16(batteryDeadThreshold);
			f.bytes(spare);
			crc = f.u16(crc);
		}
	}

	/** Sub-RMU (INT1) parameters, RMU1 EEPROM 0x1000, 3118 bytes; row i is sub-RMU i+1 */
	static class T_PARAM_XLPARAMETERS extends T_BLOCK
	{
		byte paramVersion = 0;
		T_PARAM_SLOT_PARAMETERS[][] slot = new T_PARAM_SLOT_PARAMETERS[7][6];
		byte[] channelMapSelect = {3, 3, 3, 3, 3, 3, 3};	// sub-RMU channel codes start at 3
		byte[] interruptionMethod = new byte[7];
		T_ANALOG_TYPE[][] analogType = new T_ANALOG_TYPE[8][8];	// [sub-RMU][channel]
		byte[] spare = new byte[1619];

		T_PARAM_XLPARAMETERS()
		{
			for (T_PARAM_SLOT_PARAMETERS[] row : slot)
				for (int i = 0; i < row.length; i++)
					row[i] = new T_PARAM_SLOT_PARAMETERS();
			for (T_ANALOG_TYPE[] row : analogType)
				for (int i = 0; i < row.length; i++)
					row[i] = new T_ANALOG_TYPE();
		}

		T_PARAM_XLPARAMETERS(ByteBuffer b) { this(); parse(b); }
		T_PARAM_XLPARAMETERS(T_PARAM_XLPARAMETERS other) { this(other.compose()); }

		/** The channel code of the (one supported) first sub-RMU */
		int getChannel() { return channelMapSelect[0]; }
		/**
		 * 1 + 714 slots (7 * 6 * 17) + 7 + 7 + 768 analog (8 * 8 * 12) + 1619 spare + 2 crc =
		 * 3118.
		 */
		int size() { return 3118; }

		void io(StructIo f)
		{
			paramVersion = f.u8(paramVersion);
			for (T_PARAM_SLOT_PARAMETERS[] row : slot)
				for (T_PARAM_SLOT_PARAMETERS s : row)
					s.io(f);
			f.bytes(channelMapSelect);
			f.bytes(interruptionMethod);
			for (T_ANALOG_TYPE[] row : analogType)
				for (T_ANALOG_TYPE a : row)
					a.io(f);
			f.bytes(spare);
			crc = f.u16(crc);
		}
	}

	/** Programmer parameters, PGM EEPROM 0x0000, 137 bytes */
	static class T_PGMPARAM_PARAMETERS extends T_BLOCK
	{
		byte paramVersion = 0;
		int bluetoothPairingCode = 0;
		byte[] spare = new byte[130];

		T_PGMPARAM_PARAMETERS() { }
		/**
		 * It has no nested records, so nothing needs creating before parse.
		 */
		T_PGMPARAM_PARAMETERS(ByteBuffer b) { parse(b); }

		int size() { return 137; }

		void io(StructIo f)
		{
			paramVersion = f.u8(paramVersion);
			bluetoothPairingCode = f.u32(bluetoothPairingCode);
			f.bytes(spare);
			crc = f.u16(crc);
		}
	}

	/** Manufacturing data, RMU1 and INT1 EEPROM 0x0800, 639 bytes */
	static class T_PARAM_MFGDATA extends T_BLOCK
	{
		byte paramVersion = 0;
		int optionFlags = 0;
		byte reportSchedule = 0;	// the locked schedule when optionFlags bit 4 is set
		int calDate = 0;	// epoch seconds
		short calTemperature = 0;	// 1/100 degC
		byte[] spare = new byte[625];

		T_PARAM_MFGDATA() { }
		T_PARAM_MFGDATA(ByteBuffer b) { parse(b); }

		/**
		 * 1 + 4 + 1 + 4 + 2 + 625 spare + 2 crc = 639.
		 */
		int size() { return 639; }

		void io(StructIo f)
		{
			paramVersion = f.u8(paramVersion);
			optionFlags = f.u32(optionFlags);
			reportSchedule = f.u8(reportSchedule);
			calDate = f.u32(calDate);
			calTemperature = f.u16(calTemperature);
			f.bytes(spare);
			crc = f.u16(crc);
		}
	}

	/** Cap detect parameters, RMU1 EEPROM 0x0FE0, 8 bytes, no CRC */
	static class T_PARAM_CAPDETECT extends T_RECORD
	{
		byte capLedDriveLevel = 0;	// bit 7 sensor, bit 6 sensitivity, bits 5-4 ADC gain, bits 3-0 drive level + 1
		short capDetectThreshold = 0;
		byte[] spare = new byte[5];

		int size() { return 8; }

		void io(StructIo f)
		{
			capLedDriveLevel = f.u8(capLedDriveLevel);
			capDetectThreshold = f.u16(capDetectThreshold);
			f.bytes(spare);
		}
	}

	/** GPS info, reply 0x8D after the ack (52 bytes) */
	static class T_GPSDATA_DEF extends T_RECORD
	{
		byte powerState;
		int latitude, longitude;	// degrees * 10^7
		int altitude;	// cm
		byte solValid, hdopValid;
		short utcYear;
		byte utcMonth, utcDay, utcHours, utcMinutes, utcSeconds;
		int timeMarkSeconds;
		byte satsInFix, satsTracked;
		byte[] svid = new byte[12], snr = new byte[12];

		/**
		 * 28 fixed bytes + 12 svid + 12 snr = 52.
		 */
		int size() { return 52; }

		void io(StructIo f)
		{
			powerState = f.u8(powerState);
			latitude = f.u32(latitude);
			longitude = f.u32(longitude);
			altitude = f.u32(altitude);
			solValid = f.u8(solValid);
			hdopValid = f.u8(hdopValid);
			utcYear = f.u16(utcYear);
			utcMonth = f.u8(utcMonth);
			utcDay = f.u8(utcDay);
			utcHours = f.u8(utcHours);
			utcMinutes = f.u8(utcMinutes);
			utcSeconds = f.u8(utcSeconds);
			timeMarkSeconds = f.u32(timeMarkSeconds);
			satsInFix = f.u8(satsInFix);
			satsTracked = f.u8(satsTracked);
			f.bytes(svid);
			f.bytes(snr);
		}
	}

	/** Fault history, what reply 0x8F carries after the fault bits; the app only keeps it */
	static class T_FAULT_HISTORY
	{
		byte[] history = new byte[0];

		void parse(ByteBuffer p)
		{
			// Takes everything from the position to the limit and leaves p empty; an empty p gives
			// an empty history.
			history = new byte[p.remaining()];
			p.get(history);
		}
	}

	/** Iridium (radio type 1) and cellular (2) radio info, reply 0xA2 after ack and type (200 bytes) */
	static class T_RADIO_INFO extends T_RECORD
	{
		byte radioPowered, rssi, lastRSSI, registration;
		byte[] imei = new byte[16], revision = new byte[16], sim = new byte[24];	// text, NUL padded
		byte[] imsi = new byte[16], cellinfo = new byte[32];
		int accumulatedOnTimeMilliseconds, radioInitFailureCount, txExchangeFailures, txMessagesSubmitted,
				txMessagesFailed, txMessageTries, rxMessagesReceived;
		int[] txResultCodeCount = new int[16];

		/**
		 * 4 status bytes + 104 text bytes + 7 counters * 4 + 16 counts * 4 = 200.
		 */
		int size() { return 200; }

		void io(StructIo f)
		{
			radioPowered = f.u8(radioPowered);
			rssi = f.u8(rssi);
			lastRSSI = f.u8(lastRSSI);
			registration = f.u8(registration);
			f.bytes(imei);
			f.bytes(revision);
			f.bytes(sim);
			f.bytes(imsi);
			f.bytes(cellinfo);
			accumulatedOnTimeMilliseconds = f.u32(accumulatedOnTimeMilliseconds);
			radioInitFailureCount = f.u32(radioInitFailureCount);
			txExchangeFailures = f.u32(txExchangeFailures);
			txMessagesSubmitted = f.u32(txMessagesSubmitted);
			txMessagesFailed = f.u32(txMessagesFailed);
			txMessageTries = f.u32(txMessageTries);
			rxMessagesReceived = f.u32(rxMessagesReceived);
			f.ints(txResultCodeCount);
		}
	}

	/** Globalstar STX radio configuration (10 bytes) */
	static class T_STX_CONFIGINFO extends T_RECORD
	{
		int unitID;
		byte rfChannel, tries;
		short minInterval, maxInterval;

		int size() { return 10; }

		void io(StructIo f)
		{
			unitID = f.u32(unitID);
			rfChannel = f.u8(rfChannel);
			tries = f.u8(tries);
			minInterval = f.u16(minInterval);
			maxInterval = f.u16(maxInterval);
		}
	}

	/** Globalstar STX (radio type 0) radio info, reply 0xA2 after ack and type (30 bytes) */
	static class T_STX_RADIOINFO extends T_RECORD
	{
		T_STX_CONFIGINFO configInfo = new T_STX_CONFIGINFO();
		int burstsRemaining, initFailures, transmissionAttempts, transmissionFailures, commsFailures;

		/**
		 * 10 config bytes + 5 counters * 4 = 30.
		 */
		int size() { return 30; }

		void io(StructIo f)
		{
			configInfo.io(f);
			burstsRemaining = f.u32(burstsRemaining);
			initFailures = f.u32(initFailures);
			transmissionAttempts = f.u32(transmissionAttempts);
			transmissionFailures = f.u32(transmissionFailures);
			commsFailures = f.u32(commsFailures);
		}
	}

	private static final String TAG = "MBP_STRUCTS";

	/**
	 * Programmer names, indexed by BTService.programmerType. A programmer is recognised by its BLE
	 * name starting with one of them, so no entry may be a prefix of a later one.
	 */
	static final String[] PROGRAMMERTYPE_NAMES = {"RMU1PGM", "RMU123PGM", "RMU2PGM"};

	// Every action the MBP receivers listen for (Mbp.MakeMbpUpdateIntentFilter)
	static final String[] MbpActionStrings = {
			"com.draverel.mbp.ACTION_MBP_NEW_VALUES",
			"com.draverel.mbp.ACTION_MBP_ERROR",
			"com.draverel.mbp.ACTION_MBP_FW_WRITE",
			"com.draverel.mbp.ACTION_MBP_SAVE",
			"com.draverel.mbp.ACTION_MBP_NO_RMU1",
			"com.draverel.mbp.ACTION_MBP_IN_BOOT_MODE"};

	/**
	 * Must stay equal to its entry in MbpActionStrings, or the receivers never see errors.
	 */
	private static final String ACTION_MBP_ERROR = "com.draverel.mbp.ACTION_MBP_ERROR";
	private static final String EXTRA_MESSAGE = "com.draverel.EXTRA_MESSAGE";
	private static final String EXTRA_TITLE = "com.draverel.EXTRA_TITLE";

	// Text of each fault bit, indexed by bit number
	static final String[] FAULT_STRINGS = {
			"Battery Low", "Battery Dead", "EEPROM Error", "Parameter CRC Error",
			"Real Time Clock Error", "GPS Failure", "Radio Failure", "Transmission Failure",
			"ADC Failure", "Measurement Over Range", "Watchdog Reset", "Brown-out Reset",
			"Flash Error", "INT1 Communication Failure", "Interruption Sync Failure", "Temperature Out of Range",
			"Cap Detector Failure", "Light Sensor Failure", "SIM Failure", "Network Registration Failure",
			"Antenna Fault", "4-20mA Loop Fault", "Data Logger Full", "Firmware Checksum Error",
			"Fault 24", "Fault 25", "Fault 26", "Fault 27",
			"Fault 28", "Fault 29", "Fault 30", "Fault 31"};

	// Cellular registration states 0..5, as the modem reports them
	static final String[] SMS_REGISTRATION_STRINGS = {"Not Registered", "Registered (Home)", "Searching",
			"Registration Denied", "Unknown", "Registered (Roaming)"};

	/*
	 * Measurement types (channels 0..7) of the RMU1. Each of the 6 slots of a type has a kind,
	 * one letter of KINDS: V DC potential, A AC potential, S current through a shunt, C coupon
	 * current, L 4-20mA loop. The kind gives the unit, the ranges and the calculator of the slot.
	 */
	private static final String[] TYPE_TITLES = {"Test Station", "Rectifier", "Bond Station", "Dual Rectifier",
			"Sensor Inputs", "Coupon Test Station", "AC Mitigation", "Potential Monitor"};
	/**
	 * One letter of KINDS per slot. Example: channel 1 is "VSAVAV", and its slot 1 is 'S', kind 2.
	 * That gives unit "DC A", range "±150 mV DC" and calculator 2 (shunt).
	 */
	private static final String[] TYPE_SLOT_KINDS = {"VAVCVV", "VSAVAV", "VVSCAA", "VSVSAV",
			"LLLLVA", "VVACAV", "AVCSVA", "VACVVV"};
	private static final String[][] TYPE_SLOT_NAMES = {
			{"Structure Potential", "Structure AC Potential", "Foreign Potential", "Coupon Current", "Casing Potential", "Reference Potential"},
			{"Output Voltage", "Output Current", "AC Input Voltage", "Structure Potential", "Structure AC Potential", "Structure Potential 2"},
			{"Structure Potential", "Foreign Potential", "Bond Current", "Coupon Current", "Structure AC Potential", "Foreign AC Potential"},
			{"Rectifier 1 Voltage", "Rectifier 1 Current", "Rectifier 2 Voltage", "Rectifier 2 Current", "AC Input Voltage", "Structure Potential"},
			{"Sensor 1", "Sensor 2", "Sensor 3", "Sensor 4", "Structure Potential", "Structure AC Potential"},
			{"Structure Potential", "Coupon Potential", "Structure AC Potential", "Coupon Current", "Coupon AC Potential", "Reference Potential"},
			{"Structure AC Potential", "Structure Potential", "AC Coupon Current", "Mitigation Current", "Coupon Potential", "Coupon AC Potential"},
			// slots 5 and 6 measure the input of slot 1 and share its scale and offset
			{"Structure Potential", "Structure AC Potential", "Coupon Current", "Foreign Potential", "Instant Off Potential", "Minimum Potential"}};
	/**
	 * A letter's index here also indexes KIND_UNITS, KIND_RANGES and KIND_CALCULATORS, so all four
	 * must keep the same order.
	 */
	private static final String KINDS = "VASCL";
	private static final String[] KIND_UNITS = {"DC V", "AC V", "DC A", "A/m²", "Units"};
	private static final String[][] KIND_RANGES = {{"±2 V DC", "±20 V DC", "±100 V DC"}, {"0-2 V AC", "0-20 V AC", "0-100 V AC"},
			{"±150 mV DC"}, {"±100 mA DC"}, {"4-20 mA"}};
	// 0 no calculator, 1 coupon, 2 shunt, 3 4-20mA
	private static final int[] KIND_CALCULATORS = {0, 0, 2, 1, 3};
	// INT1 channel codes start at 3: codes 3..6 use these RMU1 types, the others are unused
	private static final int[] INT1_TYPES = {-1, -1, -1, 1, 3, 0, 2, -1};

	// Wiring diagrams: asset <name>.png, and sub-<name>.png for a sub unit
	static final String[] MEASUREMENT_DESCRIPTION_IMAGES = {"rmu1_type0", "rmu1_type1", "rmu1_type2", "rmu1_type3",
			"rmu1_type4", "rmu1_type5", "rmu1_type6", "rmu1_type7"};
	/**
	 * Empty for codes with no INT1 type, in step with INT1_TYPES.
	 */
	static final String[] INT1_MEASUREMENT_DESCRIPTION_IMAGES = {"", "", "", "int1_type3", "int1_type4",
			"int1_type5", "int1_type6", ""};

	// Zero shows as "0.000" and every output parses back with Float.parseFloat
	static final DecimalFormat decimalFormat = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
	// Shared: callers set the time zone before each use
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	// Bounding boxes {south, north, west, east} of the radio quiet zones around radio telescopes
	private static final double[][] RADIO_ASTRONOMY_AREAS = {
			{37.5, 39.25, -80.5, -78.5},	// National Radio Quiet Zone, Green Bank
			{33.5, 34.6, -108.2, -107.0}};	// Very Large Array, New Mexico

	private static int kind(int channel, int slot)
	{
		// -1 for a channel or slot out of range, and for a letter missing from KINDS.
		return channel >= 0 && channel < 8 && slot >= 0 && slot < 6 ? KINDS.indexOf(TYPE_SLOT_KINDS[channel].charAt(slot)) : -1;
	}

	private static int int1Type(int channel)
	{
		return channel >= 0 && channel < 8 ? INT1_TYPES[channel] : -1;
	}

	// "" for a channel that is not a measurement type
	static String MEASUREMENT_DESCRIPTION_TITLE(int channel)
	{
		return channel >= 0 && channel < 8 ? TYPE_TITLES[channel] : "";
	}

	static String MEASUREMENT_DESCRIPTION(int channel, int slot)
	{
		return kind(channel, slot) < 0 ? "" : TYPE_SLOT_NAMES[channel][slot];
	}

	static String MEASUREMENT_DESCRIPTION_UNIT(int channel, int slot)
	{
		int k = kind(channel, slot);
		return k < 0 ? "" : KIND_UNITS[k];
	}

	// range: 0 low, 1 medium, 2 high; only 0 for a single range slot
	static String MEASUREMENT_DESCRIPTION_RANGE(int channel, int slot, int range)
	{
		int k = kind(channel, slot);
		// range is not checked. Past the kind's list it throws ArrayIndexOutOfBoundsException, so
		// a single range slot takes only 0.
		return k < 0 ? "" : KIND_RANGES[k][range];
	}

	static boolean MEASUREMENT_DESCRIPTION_MULTIRANGE(int channel, int slot)
	{
		int k = kind(channel, slot);
		return k >= 0 && KIND_RANGES[k].length > 1;
	}

	static int CALCULATOR_TYPE(int channel, int slot)
	{
		int k = kind(channel, slot);
		// 0 also for an unknown channel or slot, the same as "no calculator".
		return k < 0 ? 0 : KIND_CALCULATORS[k];
	}

	// Slot names when every slot reads a 4-20mA loop (systemFlags 8192)
	static String FOURTOTWENTY_MEASUREMENT_DESCRIPTION(int slot)
	{
		return "4-20mA Input " + (slot + 1);
	}

	static String INT1_MEASUREMENT_DESCRIPTION_TITLE(int channel)
	{
		// Unused codes map to -1, so the RMU1 helpers return "" or false. Example: code 4 maps to
		// type 3, "Dual Rectifier".
		return MEASUREMENT_DESCRIPTION_TITLE(int1Type(channel));
	}

	static String INT1_MEASUREMENT_DESCRIPTION(int channel, int slot)
	{
		return MEASUREMENT_DESCRIPTION(int1Type(channel), slot);
	}

	static String INT1_MEASUREMENT_DESCRIPTION_UNIT(int channel, int slot)
	{
		return MEASUREMENT_DESCRIPTION_UNIT(int1Type(channel), slot);
	}

	static String INT1_MEASUREMENT_DESCRIPTION_RANGE(int channel, int slot, int range)
	{
		return MEASUREMENT_DESCRIPTION_RANGE(int1Type(channel), slot, range);
	}

	static boolean INT1_MEASUREMENT_DESCRIPTION_MULTIRANGE(int channel, int slot)
	{
		return MEASUREMENT_DESCRIPTION_MULTIRANGE(int1Type(channel), slot);
	}

	private static void send(Context context, Intent intent)
	{
		// A null context, such as that of a detached fragment, drops the broadcast silently.
		if (context != null)
		{
			context.sendBroadcast(intent);
		}
	}

	static void SendBroadcast(Context context, String action)
	{
		send(context, new Intent(action));
	}

	static void SendBroadcast(Context context, String action, String message)
	{
		send(context, new Intent(action).putExtra(EXTRA_MESSAGE, message));
	}

	static void SendBroadcast(Context context, String action, Mbp.MbpError error)
	{
		// The error goes under the key "error", not EXTRA_MESSAGE.
		send(context, new Intent(action).putExtra("error", error.rawValue));
	}

	static void SendBroadcast(Context context, String action, String key, int value)
	{
		send(context, new Intent(action).putExtra(key, value));
	}

	// Shown by NavMenu under the title R.string.ERROR_MSG
	static void SendError(Context context, String message)
	{
		Log.e(TAG, message);
		SendBroadcast(context, ACTION_MBP_ERROR, message);
	}

	static void SendError(Context context, String title, String message)
	{
		Log.e(TAG, title + ": " + message);
		send(context, new Intent(ACTION_MBP_ERROR).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_TITLE, title));
	}

	/**
	 * fatal tells whether the caller gives up after this error. NavMenu shows every error and
	 * drops the link either way, so the error is sent the same.
	 */
	static void SendError(Context context, String title, String message, boolean fatal)
	{
		SendError(context, title, message);
	}

	static long unsigned(int value)
	{
		// Example: -1 gives 4294967295.
		return value & 0xFFFFFFFFL;
	}

	static short unsigned(byte value)
	{
		// Example: (byte) 0xC8, held as -56, gives 200.
		return (short) (value & 0xFF);
	}

	static int unsigned(short value)
	{
		return value & 0xFFFF;
	}

	static boolean IsFlagSet(int flags, int mask)
	{
		return (flags & mask) != 0;
	}

	static int MngFlag(int flags, int mask, boolean set)
	{
		// Returns the new flags, which the caller must store.
		return set ? flags | mask : flags & ~mask;
	}

	// Little endian, like every other field of the protocol
	static byte[] intToBytes(int value)
	{
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/**
	 * A new little endian buffer of count bytes copied from src at start, zero past the end of src.
	 * src is read with absolute gets and keeps its position.
	 */
	static ByteBuffer subByteBufferOf(ByteBuffer src, int start, int count)
	{
		ByteBuffer b = ByteBuffer.allocate(count);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// Copying stops at src's limit, and the rest stays zero. Example: limit 10, start 8, count
		// 4 copies bytes 8 and 9, then two zeros. Absolute puts leave b at position 0, ready to
		// read.
		for (int i = 0; i < count && start + i < src.limit(); i++)
		{
			b.put(i, src.get(start + i));
		}
		return b;
	}

	static String toHexString(ByteBuffer b)
	{
		StringBuilder s = new StringBuilder();
		// Reads from index 0 to the limit, whatever the position is.
		for (int i = 0; i < b.limit(); i++)
		{
			s.append(String.format("%02X ", b.get(i)));
		}
		return s.toString().trim();
	}

	static String toDecString(byte[] a)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : a)
		{
			// Unsigned, so -1 prints as 255.
			s.append(b & 0xFF).append(' ');
		}
		return s.toString().trim();
	}

	// ASCII text up to the first NUL
	static String toString(byte[] a)
	{
		int n = 0;
		while (n < a.length && a[n] != 0)
		{
			n++;
		}
		// With no NUL the whole array is used.
		return new String(a, 0, n, StandardCharsets.US_ASCII);
	}

	static String toString(int value)
	{
		return Integer.toString(value);
	}

	// Within about a metre
	static boolean approx(double a, double b)
	{
		return Math.abs(a - b) < 1e-5;
	}

	// The Americas, where the Globalstar STX channel A is used
	static boolean IsChannelAArea(double latitude, double longitude)
	{
		// Open bounds: a point exactly on an edge is outside.
		return latitude > -56 && latitude < 72 && longitude > -170 && longitude < -34;
	}

	static boolean IsInRadioAstronomyArea(double latitude, double longitude)
	{
		for (double[] a : RADIO_ASTRONOMY_AREAS)
		{
			// Closed bounds: the edges count as inside.
			if (latitude >= a[0] && latitude <= a[1] && longitude >= a[2] && longitude <= a[3])
			{
				return true;
			}
		}
		return false;
	}

	static String temperatureString(float celsius)
	{
		// Locale.ENGLISH keeps '.' as the decimal point. Example: 25 gives "25.0 °C (77.0 °F)".
		return String.format(Locale.ENGLISH, "%.1f °C (%.1f °F)", celsius, celsius * 9 / 5 + 32);
	}

	static void hideKeyboardFrom(Context context, View view)
	{
		// Nothing to do without a context or a view.
		if (context == null || view == null)
		{
			return;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	// Created last, once the tables above exist; never replaced (fragments keep this reference)
	static Rmu1Status rmu1Status = new Rmu1Status();

}
