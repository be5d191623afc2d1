// Stands in for the start-up state of the BLE programmer and the RMU1 (and INT1) behind it
package com.draverel.RMU1config;

/**
 * What the stand-in starts with. The defaults are a current unit: an RMU123PGM with a G4 RMU1 on
 * a cellular radio and no INT1. inRange and powered are also read while it runs.
 */
public class Rmu1Settings
{
	public String name = "RMU123PGM";	// advertised name: its PROGRAMMERTYPE_NAMES prefix gives the programmer type
	public String address = "00:80:25:4D:31:01";
	public boolean inRange = true;	// the programmer is switched on and advertising
	public boolean powered = true;	// the RMU1 (and INT1) behind it answer
	public int refusedWrites = 0;	// writes the programmer refuses with a GATT failure before it takes them again
	public boolean bootOnly = false;	// the RMU1 has no valid application and answers only its bootloader protocol
	public int mfgOptions = 0;	// the manufacturer's option flags: 4 locks the report schedule, 8 data logger, 128 digital input, 256 AC peak
	public int pgmVersion = 112, pgmBootVersion = 101, pgmSerial = 20417;
	public int appVersion = 120, bootVersion = 104, serialNumber = 104233, buildTime = 1700000000;
	public int hwVersion = 4, radioType = 2, cellModel = 1;	// G4, cellular, not an LE910 modem
	public int options = 0;	// the RMU1's option types: 2 is a Lite unit
	public int le910Version = 100, le910Checksum = 0x50308B60;	// the LE910 modem's firmware, when cellModel is 0
	public boolean int1 = false;
	public int int1Version = 101, int1BootVersion = 100, int1Serial = 300125;
	public float[] readings = {-0.850f, -1.120f, 0.012f, 0.000f, 0.000f, 0.000f};
	public float batteryVolts = 3.62f, batteryTemperature = 21.5f;
	public float[][] limits = new float[6][];	// {low, high} of each slot whose limits are on
	public float[] int1Readings = {-0.910f, 0.004f, 0.150f, 0.000f, 0.000f, 0.000f};	// the INT1 is sub-RMU 1
	public int faults = 0, int1Faults = 0;
	public int clockOffset = 0;	// seconds the RMU1's clock is ahead of the phone's
	public short[] lightLevels = {180, 420, 95};	// proximity, ambient, ambient IR
	public boolean lightSensor = true;	// false: the RMU1 leaves light level requests unanswered
	public double latitude = 29.7604, longitude = -95.3698;
}
