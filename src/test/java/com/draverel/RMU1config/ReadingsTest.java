package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Readings: the six slots of the RMU1 and of the INT1 as the stand-in reports them */
@RunWith(RobolectricTestRunner.class)
public class ReadingsTest
{
	/**
	 * Full-alpha ARGB values, compared exactly with getCurrentTextColor().
	 */
	private static final int RED = 0xFFD32F2F, GREEN = 0xFF388E3C, YELLOW = 0xFFF9A825;

	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void slotsShowTheirValuesAgainstTheLimitsAndTheInt1sOnTheSpinner() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.int1 = true;
		unit.batteryVolts = 3.2f;	// under the 3.3 V low threshold
		unit.limits[0] = new float[] {-1.2f, -0.9f};	// -0.850 is over the high limit
		unit.limits[1] = new float[] {-1.2f, -0.9f};	// -1.120 is within
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		phone.open(R.id.menu_readings);

		// The texts must appear in this order, side by side, and " " is an empty limit cell.
		assertShown(phone, "Test Station", "Measurement", "Value", "Low", "High",
				"Structure Potential", "-0.850", "-1.200", "-0.900", "±2 V DC",
				"Structure AC Potential", "-1.120", "-1.200", "-0.900", "0-2 V AC",
				"Foreign Potential", "0.012", " ", " ", "±2 V DC",
				"Coupon Current", "0.000", " ", " ", "±100 mA DC",
				"Casing Potential", "0.000", " ", " ", "±2 V DC",
				"Reference Potential", "0.000", " ", " ", "±2 V DC",
				"Power In", "LOW");
		TextView slot1 = menu.findViewById(R.id.slot1Value);
		assertEquals(RED, slot1.getCurrentTextColor());
		assertEquals(GREEN, ((TextView) menu.findViewById(R.id.slot2Value)).getCurrentTextColor());
		// Slot 3 has no limits, so it is neither red nor green.
		assertTrue(((TextView) menu.findViewById(R.id.slot3Value)).getCurrentTextColor() != RED);
		assertTrue(((TextView) menu.findViewById(R.id.slot3Value)).getCurrentTextColor() != GREEN);
		assertEquals(YELLOW, ((TextView) menu.findViewById(R.id.powerInValue)).getCurrentTextColor());

		// Update takes new readings from the unit
		unit.readings[0] = -1.0f;
		phone.click("Update Readings");
		// -1.0f shows as "-1.000", and within -1.2 to -0.9 it turns green.
		phone.waitUntil(() -> slot1.getText().toString().equals("-1.000"), 60);
		assertEquals(GREEN, slot1.getCurrentTextColor());

		// With the sub-RMUs shown, the spinner picks the INT1. Its slot 3 disabled and slot 1 on the
		// middle range, as the configuration screens stage them, give its descriptions.
		phone.open(R.id.menu_application_settings);
		phone.click("Show Sub-RMUs (INT1)");
		phone.open(R.id.menu_readings);
		MBP_STRUCTS.rmu1Status.paramXlData.slot[0][2].configFlags = 0;
		MBP_STRUCTS.rmu1Status.paramXlData.analogType[0][MBP_STRUCTS.rmu1Status.paramXlData.getChannel()].setRange(0, (short) 1);
		((Spinner) menu.findViewById(R.id.showSubRmusSpinner)).setSelection(1);
		phone.waitFor("INT1 1");
		assertShown(phone, "Rectifier", "Measurement", "Value", "Low", "High",
				"Output Voltage", "-0.910", " ", " ", "±20 V DC",
				"Output Current", "0.004", " ", " ", "±150 mV DC",
				"AC Input Voltage", "0.150", " ", " ", "DISABLED");
	}

	private static void assertShown(Phone phone, String... texts)
	{
		List<String> shown = phone.shownTexts();
		// indexOfSubList needs the whole list as one contiguous run of the shown texts.
		assertTrue("The screen shows " + shown, Collections.indexOfSubList(shown, Arrays.asList(texts)) >= 0);
	}
}
