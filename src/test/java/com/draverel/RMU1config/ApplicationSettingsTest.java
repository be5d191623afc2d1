/*
 * Drives the whole app through Phone against an Rmu1Settings unit that has an INT1 fitted. It
 * checks the Application Settings switches at their defaults and the effect of each, flips every
 * switch, and restarts the activity. After the restart, each switch must come back as set, and the
 * location switch must change what is staged. The staged configuration lives in the static
 * MBP_STRUCTS.rmu1Status, so it is read directly instead of through the screen.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Application Settings: each switch is kept across a restart of the app and takes effect */
@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest
{
	/**
	 * SWITCHES and IDS are parallel arrays: index i pairs the label clicked with the switch view
	 * read back, so both must keep the same order and length.
	 */
	private static final String[] SWITCHES = {"Show Sub-RMUs (INT1)", "Offer RMU1 Firmware Updates", "Offer INT1 Firmware Updates",
			"Offer RMU1PGM Firmware Updates", "Offer RMU123PGM Firmware Updates", "Set RMU1 Location from Phone GPS"};
	private static final int[] IDS = {R.id.showSubRmusSwitch, R.id.promptRmu1FwUpdatesSwitch, R.id.promptInt1FwUpdatesSwitch,
			R.id.promptRmu1PgmFwUpdatesSwitch, R.id.promptRmu123PgmFwUpdatesSwitch, R.id.autoSetLocationSwitch};

	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void switchesAreKeptAcrossARestartAndTakeEffect() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		// With an INT1 reported, the Faults page later has something to show once sub-RMUs are on,
		// instead of "No INT1 Detected".
		unit.int1 = true;
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		// By default the sub-RMU parts are hidden and the unit keeps its own location
		assertEquals("Configuration matches the RMU1", configurationStatus(phone));
		phone.open(R.id.menu_faults);
		assertEquals(View.GONE, menu.findViewById(R.id.subRmuFaultPanel).getVisibility());

		phone.open(R.id.menu_application_settings);
		// The state each switch must end in; every switch is asserted to start at the opposite, so
		// a single click per switch reaches it: the first and last turn on, the four firmware
		// offers turn off.
		boolean[] set = {true, false, false, false, false, true};
		for (int i = 0; i < SWITCHES.length; i++)
		{
			assertEquals(!set[i], ((CompoundButton) menu.findViewById(IDS[i])).isChecked());
			phone.click(SWITCHES[i]);
		}
		phone.open(R.id.menu_readings);
		// The Readings spinner appears before any restart, so the first switch takes effect at
		// once.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.showSubRmusSpinner).getVisibility());

		phone.stop();
		// Stopping Phone and then pausing, stopping and destroying the activity leaves only what
		// the app persisted; the next start builds a fresh menu, whose switches must be read
		// again.
		phone.app.pause().stop().destroy();
		menu = phone.start();
		phone.open(R.id.menu_application_settings);
		for (int i = 0; i < SWITCHES.length; i++)
			assertEquals(SWITCHES[i], set[i], ((CompoundButton) menu.findViewById(IDS[i])).isChecked());
		phone.open(R.id.menu_bluetooth_connection);
		// The link is made again after the restart so the location switch can act on the new read.
		phone.connect();
		// The phone's GPS position is staged as the unit's location
		assertEquals("Configuration does not match the RMU1", configurationStatus(phone));
		// Compared within 1e-4 degrees because the latitude passes through the staged float
		// parameters.
		assertEquals(unit.latitude, MBP_STRUCTS.rmu1Status.paramData.latitude, 1e-4);
		phone.open(R.id.menu_faults);
		assertTrue(phone.shows("INT1 Faults"));
		assertFalse(phone.shows("No INT1 Detected"));
	}

	/**
	 * Opens Configuration and names which status text shows; if neither does, it returns every
	 * shown text, so a failing assertEquals prints what the screen held.
	 */
	private static String configurationStatus(Phone phone) throws InterruptedException
	{
		phone.open(R.id.menu_configuration);
		return phone.shows("Configuration matches the RMU1") ? "Configuration matches the RMU1"
				: phone.shows("Configuration does not match the RMU1") ? "Configuration does not match the RMU1" : String.valueOf(phone.shownTexts());
	}
}
