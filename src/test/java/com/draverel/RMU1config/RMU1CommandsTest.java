package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** RMU1 Commands: the commands, the cap-detect calibration, the access codes */
@RunWith(RobolectricTestRunner.class)
public class RMU1CommandsTest
{
	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void commandsReachTheUnitAndTheSuperUserModeOutlastsARestart() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.clockOffset = -86400;	// a day behind
		phone = new Phone(unit);
		NavMenu menu = phone.start();
		phone.connect();
		// rtcTime is in seconds. A day behind means rtcTime - now + 86400 is near 0, within a
		// minute.
		assertTrue(Math.abs(MBP_STRUCTS.rmu1Status.rtcTime - now() + 86400) < 60);
		phone.open(R.id.menu_RMU1_commands);
		// Radio power is offered only in super-user mode, which is not yet entered.
		assertFalse(phone.shows("Enable Radio Power"));

		phone.click("Set RMU1 Clock");
		phone.click("Yes");
		phone.waitUntil(() -> Math.abs(MBP_STRUCTS.rmu1Status.rtcTime - now()) < 60, 20);
		phone.click("OK");
		phone.click("Test Transmission");
		phone.click("Yes");
		phone.waitUntil(() -> phone.standIn.testTransmissions == 1, 20);
		phone.click("OK");

		// Calibration: the light levels on Update, Auto 100 over the proximity, Okay writes the threshold
		phone.click("Cap Detect Calibration");
		assertEquals("0", text(R.id.proximityThreshold));
		unit.lightLevels[0] = 230;
		phone.click("Update Readings");
		assertEquals("230", text(R.id.proximityReading));
		phone.click("Auto Set Threshold");
		// Auto sets the reading plus 100: 230 + 100 = 330.
		assertEquals("330", text(R.id.proximityThreshold));
		phone.click("OK");
		// Opening the dialog again reads the unit, so 330 here proves the write.
		phone.click("Cap Detect Calibration");	// read again from the unit
		assertEquals("330", text(R.id.proximityThreshold));
		EditText threshold = ShadowDialog.getLatestDialog().findViewById(R.id.proximityThreshold);
		threshold.requestFocus();	// the user taps the field and types
		threshold.setText("500");
		phone.click("OK");
		phone.click("Cap Detect Calibration");
		assertEquals("500", text(R.id.proximityThreshold));
		phone.click("Cancel");

		// Access codes: a malformed one, a well-formed one the unit refuses, the super-user code
		enterAccessCode(phone, menu, "12345");
		// The malformed code is refused and the message is checked without any wait.
		assertTrue(phone.shows("RMU1 activation code incorrect!\n\nFormat should be VVVV-WW-XXXX-YYYYYYYY-ZZZZ"));
		phone.click("OK");
		enterAccessCode(phone, menu, "0102-03-0405-06070809-0A0B");
		// A well-formed code goes to the unit, so its refusal takes a wait.
		phone.waitFor("RMU1 rejected activation code. Please try again.");
		phone.click("OK");
		enterAccessCode(phone, menu, "2912770");
		assertTrue(phone.shows("Super User Mode Enabled\nRe-enter the magic code to change it."));
		phone.click("OK");
		phone.click("Enable Radio Power");
		phone.click("Yes");
		phone.waitFor("Radio power on request submitted to RMU1.");
		phone.click("OK");

		// Reboot: the unit reboots and is read again
		Object read = MBP_STRUCTS.rmu1Status.paramData;
		phone.click("Reboot RMU1");
		phone.click("Yes");
		phone.waitFor("Rebooting...");
		phone.waitUntil(() -> MBP_STRUCTS.rmu1Status.paramData != read && !phone.busy(), 60);
		assertNotSame(read, MBP_STRUCTS.rmu1Status.paramData);
		// No dialog is left waiting for OK once the reboot and the reload end.
		assertFalse(phone.shows("OK"));

		// The app's own disconnect here ends the link and opens no dialog
		phone.stop();
		assertFalse(menu.mBTService.isConnected());
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

		// A restart of the app keeps the mode
		phone.app.pause().stop().destroy();
		// Not connected: the radio power button here depends on the kept mode alone.
		phone.start();
		phone.open(R.id.menu_RMU1_commands);
		assertTrue(phone.shows("Enable Radio Power"));
	}

	@Test
	public void aFailedCommandEndsTheLinkWithItsError() throws Exception
	{
		phone = new Phone(new Rmu1Settings());
		NavMenu menu = phone.start();
		phone.connect();
		phone.open(R.id.menu_RMU1_commands);
		// Switched off after connecting, so the link exists when the command is sent and fails
		// only then.
		phone.standIn.stop();	// the unit is switched off
		phone.click("Test Transmission");
		phone.click("Yes");
		phone.click("OK");	// the success shown at once
		phone.waitFor("Unable to send command 0x20");
		assertFalse(menu.mBTService.isConnected());
		assertEquals(1, Collections.frequency(phone.shownTexts(), "Access Code"));	// the field's label, no dialog
		// The commands are disabled once the app sees the link gone.
		phone.waitUntil(() -> !Phone.find(menu.findViewById(android.R.id.content), "Test Transmission").isEnabled(), 10);	// the commands wait for a link
	}

	@Test
	public void aLightLevelFailureOnConnectingSaysSo() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		// Without a light sensor, the light-level read fails while connecting.
		unit.lightSensor = false;
		phone = new Phone(unit);
		phone.start();
		phone.click("Connect");
		phone.waitFor(unit.name);
		phone.click(unit.name);
		phone.waitFor("Unable to get Light Levels from the RMU1");
	}

	/** Taps the access code field and saves the code typed in the dialog it opens */
	private static void enterAccessCode(Phone phone, NavMenu menu, String code) throws InterruptedException
	{
		menu.findViewById(R.id.accessCode).requestFocus();
		Phone.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(0)).setText(code);
		phone.click("Save");
	}

	private static String text(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static long now()
	{
		return System.currentTimeMillis() / 1000;
	}
}
