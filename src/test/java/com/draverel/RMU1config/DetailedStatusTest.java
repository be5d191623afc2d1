/*
 * Checks the Detailed Status screen against the unit values that Phone is built from. With an INT1
 * fitted and Show Sub-RMUs switched on, the test changes the battery voltage after connecting and
 * then opens the screen. It waits until that new voltage reaches the list, which shows the list
 * comes from a fresh read rather than the connect read. It then checks each expected heading and
 * "title: detail" row, and rows() flattens the ListFragment's adapter into those strings.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListAdapter;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Detailed Status: every section from the unit's values, refreshed by the read that opening the screen starts */
@RunWith(RobolectricTestRunner.class)
public class DetailedStatusTest
{
	/**
	 * Set by the test itself, so switchOff stops the same Phone the test started.
	 */
	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void everySectionShowsTheValuesOfTheReadTheScreenStarts() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		// An INT1 is fitted so that the INT1 sections exist, but they appear only once Show
		// Sub-RMUs is switched on below.
		unit.int1 = true;
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		phone.open(R.id.menu_application_settings);
		phone.click("Show Sub-RMUs (INT1)");

		unit.batteryVolts = 3.41f;	// since the read on connecting
		phone.open(R.id.menu_detailed_status);
		// Polls until the new voltage shows, with 30 as the limit, because the rows are filled
		// only after the read that opening the screen starts has answered.
		phone.waitUntil(() -> rows(menu).contains("Potential: 3.41 V"), 30);
		List<String> rows = rows(menu);
		// Rows are compared as whole strings, so the trailing space after the latitude and
		// longitude values must match exactly.
		for (String row : Arrays.asList("UNIT INFO", "Serial: 104233", "Unit Type: RMU1G G4", "App Firmware: 1.20", "Boot Firmware: 1.04",
				"GPS STATUS", "Power State: On", "Latitude: 29.76040 ", "Longitude: -95.36980 ", "Sats in Fix: 8",
				"COMMS STATUS", "Radio Type: Cellular", "Cell Registration: Registered (Home)",
				"BATTERY STATUS", "Temperature: 21.5 °C (70.7 °F)", "Low Limit: 3.30 V", "Dead Limit: 3.00 V",
				"REAL TIME CLOCK", "CALIBRATION", "Date: 1970-01-01 00:00:00 (UTC)",
				"INT1 INFO", "Serial: 0300125", "App Firmware: 1.01", "Boot Firmware: 1.00",
				"INT1 BATTERY STATUS", "INT1 REAL TIME CLOCK", "INT1 CALIBRATION",
				"FACTORY OPTIONS", "Max Sub RMU count: 7"))
			assertTrue(row + " in " + rows, rows.contains(row));
		// A "Potential: 3.41 V" row must appear below the INT1 BATTERY STATUS heading, so the new
		// voltage reaches the INT1 battery section and not only the RMU1's.
		assertTrue(rows.indexOf("INT1 BATTERY STATUS") < rows.lastIndexOf("Potential: 3.41 V"));
	}

	/** The rows the screen lists: headings, then "title: detail" */
	private static List<String> rows(NavMenu menu)
	{
		List<String> rows = new ArrayList<>();
		// Before the fragment has set its adapter this is null, and the loop then yields an empty
		// list that waitUntil simply retries.
		ListAdapter list = ((ListFragment) menu.activeFragment).getListAdapter();
		for (int i = 0; list != null && i < list.getCount(); i++)
		{
			Bundle row = (Bundle) list.getItem(i);
			String detail = row.getString(CustomListAdapter.BUNDLE_KEY_DETAIL);
			// Headings carry no detail and stay bare text; text "Serial" with detail "104233"
			// becomes "Serial: 104233".
			rows.add(row.getString(CustomListAdapter.BUNDLE_KEY_TEXT) + (detail == null ? "" : ": " + detail));
		}
		return rows;
	}
}
