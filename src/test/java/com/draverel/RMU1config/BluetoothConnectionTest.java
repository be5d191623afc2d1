/*
 * Each test starts the NavMenu activity through Phone and drives the Bluetooth Connection screen
 * as a user would. The main test covers scan, device pick, initial read, Disconnect and a link
 * dropped by the unit. The others cover the edge cases: nothing in range, Stop during a scan, the
 * service destroyed mid-scan, Connect before the service binds, and the version label. JUnit
 * builds a new instance for every test, so each gets its own unit and Phone, and tests change unit
 * fields before phone.start.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Bluetooth Connection screen's jobs, run through NavMenu with the stand-in programmer and RMU1 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest
{
	private final Rmu1Settings unit = new Rmu1Settings();
	private final Phone phone = new Phone(unit);

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void connectShowsTheUnitThenDisconnectAndADroppedLink() throws Exception
	{
		unit.refusedWrites = 1;	// the first write fails and is sent again
		NavMenu menu = phone.start();
		phone.click("Connect");
		phone.waitFor("Scanning...");
		phone.waitFor("Select a device");
		phone.click(unit.name);
		// Right after the device is picked, the screen is busy with the connect and first read.
		assertTrue(phone.busy());
		BluetoothConnection screen = (BluetoothConnection) menu.getSupportFragmentManager().findFragmentByTag("BluetoothConnection");
		// The fragment is found by its tag; the wait ends only when its initialReadComplete flag
		// is set and the busy state has cleared, within the limit of 120.
		phone.waitUntil(() -> screen.initialReadComplete && !phone.busy(), 120);
		// Each expected text is also the assertion message, so a failure names the missing one.
		for (String shown : new String[] {"Disconnect", "Connected to " + unit.name, "1.20 G4", "104233", "RMU123PGM Firmware", "1.12", "RMU123PGM Serial", "020417"})
			assertTrue(shown, phone.shows(shown));
		// Connecting leaves the unit's address bonded on the default adapter.
		assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(unit.address).getBondState());
		// The read lands in the static MBP_STRUCTS.rmu1Status, which outlives the screen.
		assertEquals(unit.bootVersion, MBP_STRUCTS.rmu1Status.bootVersion);

		// Disconnect drops the link without the error; a link the programmer drops shows it
		phone.click("Disconnect");
		phone.waitUntil(() -> !phone.busy() && phone.shows("Connect"), 60);
		assertFalse(phone.shows("RMU1 Disconnected"));
		phone.connect();
		// Taking the unit out of range while connected drops the link from its side, which must
		// raise the dialog that Disconnect did not.
		unit.inRange = false;
		phone.waitFor("RMU1 Disconnected");
		phone.click("OK");
		assertTrue(phone.shows("Connect"));
	}

	@Test
	public void nothingInRangeEndsInNoDevicesFound() throws Exception
	{
		// With nothing to find, the scan has to end on its own and return the screen to Connect.
		unit.inRange = false;
		phone.start();
		phone.click("Connect");
		phone.waitFor("No devices found");
		phone.waitUntil(() -> !phone.busy() && phone.shows("Connect"), 10);
	}

	@Test
	public void connectAgainWhileScanningStopsTheScan() throws Exception
	{
		phone.start();
		phone.click("Connect");
		phone.waitFor("Stop");
		phone.click("Stop");
		// Stop acts at once: no looper run is needed before the screen is idle again.
		assertFalse(phone.busy());
		assertTrue(phone.shows("Connect"));
		// Running the looper 30 times lets any scan result or timer posted before Stop fire; the
		// device list must still not appear.
		for (int i = 0; i < 30; i++)
			Phone.idle();
		assertFalse(phone.shows("Select a device"));
		assertTrue(phone.shows("Connect"));
	}

	@Test
	public void theServiceEndsItsScanWhenDestroyed() throws Exception
	{
		NavMenu menu = phone.start();
		phone.click("Connect");
		phone.waitFor("Scanning...");
		// onDestroy is called straight on the bound service while it scans; the scanner's shadow
		// must then hold no callbacks, meaning the scan was stopped.
		menu.mBTService.onDestroy();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void connectBeforeTheServiceBindsDoesNothing() throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		// Binding to BTService is refused, so the screen never receives the service and Connect
		// must leave it idle.
		shadowOf(application).declareComponentUnbindable(new ComponentName(application, BTService.class));	// not bound yet
		phone.start();
		phone.click("Connect");
		assertFalse(phone.busy());
		assertTrue(phone.shows("Connect"));
	}

	@Test
	public void theVersionLabelTogglesToTheBuildNumber() throws Exception
	{
		phone.start();
		// The label alternates between version and build number, so two taps bring the version
		// back.
		phone.click("v1.1.2");
		phone.click("Build 10102014");
		assertTrue(phone.shows("v1.1.2"));
	}
}
