/*
 * Sets fault bits on both the RMU1 and the INT1, switches on Show Sub-RMUs and opens the Faults
 * screen. It checks how each unit's bits read as text. Clearing one unit's faults must change only
 * that unit's text.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Faults: the RMU1's and the INT1's fault bits as texts, cleared on the units */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest
{
	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void faultsShowAsTextsAndClearOnEachUnit() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.int1 = true;
		unit.faults = 0x21;	// battery low, GPS failure
		unit.int1Faults = 0x04;	// EEPROM error
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		phone.open(R.id.menu_application_settings);
		phone.click("Show Sub-RMUs (INT1)");
		phone.open(R.id.menu_faults);
		TextView rmu1 = menu.findViewById(R.id.currentFaultsValue), int1 = menu.findViewById(R.id.subRmuCurrentFaultsValue);
		// Each fault is one tab-led line ending in a newline; a unit with no faults shows "No
		// Faults" instead.
		assertEquals("\tBattery Low\n\tGPS Failure\n", rmu1.getText().toString());
		assertEquals("\tEEPROM Error\n", int1.getText().toString());

		phone.click("Clear RMU1 Faults");
		// Answers the confirmation; the text changes only after the unit has answered, hence the
		// wait.
		phone.click("Yes");
		phone.waitUntil(() -> rmu1.getText().toString().equals("No Faults"), 30);
		// The INT1 text is untouched, so clearing acts on the chosen unit only.
		assertEquals("\tEEPROM Error\n", int1.getText().toString());
		phone.click("Clear INT1 Faults");
		phone.click("Yes");
		phone.waitUntil(() -> int1.getText().toString().equals("No Faults"), 30);
		assertEquals("No Faults", rmu1.getText().toString());
	}
}
