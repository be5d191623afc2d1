package com.draverel.RMU1config;

import java.util.UUID;

/**
 * The GATT services, characteristics and descriptors the app uses. The MBP frames go through
 * the SPP over BLE characteristic of the programmer.
 */
class BleDefinedUUIDs
{
	static class Service
	{
		static final UUID SPP_OVER_BLE = UUID.fromString("7fccf548-0001-475a-8c80-3b9867014412");
	}

	static class Characteristic
	{
		/**
		 * Same base as the service UUID, differing only in the second group (0002 against 0001).
		 */
		static final UUID SPP_OVER_BLE = UUID.fromString("7fccf548-0002-475a-8c80-3b9867014412");
		/**
		 * Standard 16-bit assigned numbers 0x2A24, 0x2A26 and 0x2A19 on the Bluetooth base UUID.
		 */
		static final UUID MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
		static final UUID FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
		static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * The standard descriptor 0x2902; writing it turns notifications or indications on for its
	 * characteristic.
	 */
	static class Descriptor
	{
		// Client characteristic configuration
		static final UUID CHAR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	}
}
