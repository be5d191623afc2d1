package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Configuration: read, write and reset the RMU1's configuration, and the Measurements pages (type, unit, slots,
 * calculators, slot reading), run through NavMenu with the stand-in as a user taps and types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1400dp")	// a tablet whose screen holds the longest list and the whole slot page
public class ConfigurationTest
{
	/**
	 * Fresh parameters, compared with what Reset gives when not connected.
	 */
	private static final MBP_STRUCTS.T_PARAM_PARAMETERS DEFAULTS = new MBP_STRUCTS.T_PARAM_PARAMETERS();
	private final Set<String> seen = new HashSet<>();	// every text the screen showed since the last clear
	private Phone phone;
	private NavMenu menu;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void writeSendsTheEditsAndReadBringsBackWhatTheUnitHolds() throws Exception
	{
		start(new Rmu1Settings(), true);
		open("Application Settings");
		// Turning automatic location on makes the write ask about the location.
		menu.findViewById(R.id.autoSetLocationSwitch).performClick();
		open("Configuration");
		assertTrue(phone.shows("Configuration matches the RMU1"));

		// An edit turns its rows yellow and the configuration no longer matches
		tap("Measurements");
		tap("Structure Potential");
		// The high limit starts disabled and shows ∞, so it is enabled before the value is typed.
		menu.findViewById(R.id.slotHighDisableSwitch).performClick();
		type(R.id.slotHighLimit, "-0.5");
		back();
		assertTrue(yellow("Structure Potential"));
		assertFalse(yellow("Foreign Potential"));
		back();
		assertTrue(yellow("Measurements"));
		assertFalse(yellow("Options"));
		assertTrue(phone.shows("Configuration does not match the RMU1"));

		// Write asks once about the location, sends, the unit reboots and is read again
		tap("Write to RMU1");
		assertTrue(phone.shows("Location not updated"));
		// Cleared so that only texts shown during the write count.
		seen.clear();
		tap("Write Config");
		// Rebooting and Reading Config Data show only for a while. seen keeps them after they go.
		settle(() -> seen.contains("Rebooting...") && seen.contains("Reading Config Data") && !phone.busy()
				&& phone.shows("Configuration matches the RMU1"));
		assertFalse(yellow("Measurements"));

		// Defaults no longer match; a read brings back what the unit holds, on every page
		tap("Reset to Defaults");
		assertTrue(phone.shows("Configuration does not match the RMU1"));
		// The reset undoes the slot edit.
		assertEquals(0, MBP_STRUCTS.rmu1Status.paramData.slot[0].configFlags & 4);
		seen.clear();
		tap("Read from RMU1");
		settle(() -> seen.contains("Reading Config Data") && !phone.busy() && phone.shows("Configuration matches the RMU1"));
		tap("Measurements");
		assertTrue(phone.shows("Test Station"));
		tap("Structure Potential");
		assertEquals("-0.500", text(R.id.slotHighLimit));
		// The low limit was never enabled, so it shows -∞.
		assertEquals("-∞", text(R.id.slotLowLimit));
	}

	@Test
	public void aLiteUnitResetsToItsOwnDefaultsAndListsItsOwnTypes() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.options = 2;	// Lite
		unit.mfgOptions = 2 | 4;	// no cap reports; the report schedule locked to the manufacturer's (0, 6 hours)
		start(unit, false);

		// Not connected: every type is listed, and Reset gives the plain defaults
		open("Configuration");
		assertTrue(phone.shows("Bluetooth not connected"));
		tap("Measurements");
		tap("Test Station");
		assertTrue(phone.shows("Rectifier") && phone.shows("Potential Monitor"));
		tap("Rectifier");
		back();
		tap("Reset to Defaults");
		// Compared byte for byte through compose, so the Rectifier pick is undone too.
		assertEquals(DEFAULTS.compose(), MBP_STRUCTS.rmu1Status.paramData.compose());

		// A Lite unit lists only its own type; a tap sets it and it is marked as the current one
		open("Bluetooth Connection");
		connect();
		open("Configuration");
		tap("Measurements");
		tap("Test Station");
		assertFalse(phone.shows("Test Station") || phone.shows("Rectifier"));
		assertEquals(R.color.white, background("Potential Monitor"));
		// The first tap sets the type and leaves the list. The row then names it, so the next tap
		// reopens the list with it marked.
		tap("Potential Monitor");
		assertEquals(7, MBP_STRUCTS.rmu1Status.paramData.getChannel());
		tap("Potential Monitor");
		assertEquals(R.color.tableViewCellSelected, background("Potential Monitor"));
		back();
		back();

		// Reset keeps the Lite unit's type and applies the manufacturer's options
		tap("Reset to Defaults");
		assertEquals(7, MBP_STRUCTS.rmu1Status.paramData.getChannel());
		assertEquals(0, MBP_STRUCTS.rmu1Status.paramData.reportSchedule);
		// The manufacturer's no-cap-reports option keeps flag 1 off.
		assertEquals(0, MBP_STRUCTS.rmu1Status.paramData.systemFlags & 1);
	}

	@Test
	public void theUnitRowPicksTheInt1WhoseSlotsThePagesEdit() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.int1 = true;
		start(unit, true);
		// Kept to show that INT1 edits leave the RMU1's own slot alone and that RMU1 edits land in
		// it.
		MBP_STRUCTS.T_PARAM_SLOT_PARAMETERS main = MBP_STRUCTS.rmu1Status.paramData.slot[0];

		// Without sub-RMUs shown the unit row opens nothing
		open("Configuration");
		tap("Measurements");
		tap("RMU1");
		assertFalse(phone.shows("INT1 1"));
		open("Application Settings");
		menu.findViewById(R.id.showSubRmusSwitch).performClick();
		open("Configuration");
		tap("Measurements");
		tap("RMU1");
		tap("INT1 1");
		assertTrue(phone.shows("INT1 1") && phone.shows("Rectifier"));

		// The INT1's own types, its current one marked; a tap sets its channel code
		tap("Rectifier");
		assertTrue(phone.shows("Dual Rectifier") && phone.shows("Bond Station") && !phone.shows("Potential Monitor"));
		assertEquals(R.color.tableViewCellSelected, background("Rectifier"));
		tap("Test Station");
		// For the first INT1, Test Station is code 5.
		assertEquals(5, MBP_STRUCTS.rmu1Status.paramXlData.channelMapSelect[0]);

		// Its slot: limits, scale, offset, ignore during interruption and range land in paramXlData
		tap("Structure Potential");
		assertFalse(menu.findViewById(R.id.digitalInSwitch).isShown());
		menu.findViewById(R.id.slotLowDisableSwitch).performClick();
		type(R.id.slotLowLimit, "-1.2");
		menu.findViewById(R.id.slotHighDisableSwitch).performClick();
		type(R.id.slotHighLimit, "-0.7");
		type(R.id.scalingEditView, "2");
		type(R.id.offsetEditView, "0.1");
		menu.findViewById(R.id.ignoreDuringInterruptionSwitch).performClick();
		((Spinner) menu.findViewById(R.id.rangeSpinner)).setSelection(2);
		// The spinner's selection is delivered in a posted task, which this runs.
		settle(() -> true);
		MBP_STRUCTS.T_PARAM_SLOT_PARAMETERS xl = MBP_STRUCTS.rmu1Status.paramXlData.slot[0][0];
		assertEquals(1 | 2 | 4 | 16, xl.configFlags);
		assertEquals(-1.2f, xl.lowLimit, 1e-6);
		assertEquals(-0.7f, xl.highLimit, 1e-6);
		assertEquals(2f, xl.slotScaleFactor, 1e-6);
		assertEquals(0.1f, xl.slotOffsetFactor, 1e-6);
		// The range is kept per INT1 and per type code: first INT1, code 5, range 2.
		assertEquals(2, MBP_STRUCTS.rmu1Status.paramXlData.analogType[0][5].getRange(0));
		menu.findViewById(R.id.slotHighDisableSwitch).performClick();
		assertEquals("∞", text(R.id.slotHighLimit));
		// The RMU1's slot still equals the default.
		assertEquals(0, main.compareTo(DEFAULTS.slot[0]));

		// Back on the RMU1 the same slot edits paramData, digital input included
		back();
		tap("INT1 1");
		tap("RMU1");
		tap("Structure Potential");
		menu.findViewById(R.id.digitalInSwitch).performClick();
		menu.findViewById(R.id.enableMeasurementSwitch).performClick();
		assertEquals(8, main.configFlags);
		// With digital input on, scaling is locked.
		assertFalse(menu.findViewById(R.id.scalingEditView).isEnabled());
	}

	@Test
	public void calculatorsGiveScaleAndOffsetAndTheReadingIsColouredByTheLimits() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		start(unit, true);
		open("Configuration");
		tap("Measurements");

		// Shunt: amps per millivolt, the millivolts between 1 and 150
		setType("Test Station", "Rectifier");
		tap("Output Current");
		tap("Shunt Calculator");
		// The fields are full-scale amps, then millivolts. 200 mV is over the 150 limit.
		fill("100", "200");
		tap("Save");
		assertTrue(phone.shows("Invalid Parameter") && phone.shows("Full Scale milliVolts must by ≤ 150mV"));
		tap("Okay");
		fill("100", "50");
		tap("Save");
		// 100 A over 50 mV is 100 / 0.05 = 2000 A per volt.
		assertEquals("2000.000", text(R.id.scalingEditView));

		// 4-20 mA: the readings at 4 and 20 mA across the loop shunt
		back();
		setType("Rectifier", "Sensor Inputs");
		tap("Sensor 1");
		tap("4-20mA Calculator");
		// Readings 0 and 100 at 4 and 20 mA through 10 ohms span 0.04 V to 0.2 V. That gives 100 /
		// 0.16 = 625 per volt and an offset of 0 - 625 × 0.04 = -25.
		fill("0", "100", "10");
		tap("Save");
		assertEquals("625.000", text(R.id.scalingEditView));
		assertEquals("-25.000", text(R.id.offsetEditView));

		// Coupon: the area typed in the units picked, more than 0
		back();
		setType("Sensor Inputs", "Test Station");
		tap("Coupon Current");
		tap("Coupon Calculator");
		tap("cm²");
		typeIn(R.id.editText, "0");
		tap("Save");
		assertTrue(phone.shows("Invalid Parameter") && phone.shows("Area cannot be ≤ 0"));
		tap("Okay");
		typeIn(R.id.editText, "4");
		tap("Save");
		// 4 cm² is 0.0004 m², and the scale is 1 / 0.0004 = 2500.
		assertEquals(0.0004f, MBP_STRUCTS.rmu1Status.paramData.couponSize, 1e-9);
		assertEquals("2500.000", text(R.id.scalingEditView));

		// An AC coupon (as the unit's configuration marks it) with its external shunt, 0.01 to 10000 ohms
		back();
		setType("Test Station", "Coupon Test Station");
		// Marks slot 3 of type 5 as an AC coupon in the staged configuration, as a unit's
		// configuration would.
		MBP_STRUCTS.rmu1Status.paramData.analogType[5].slot[3] |= 0x200;
		tap("Coupon Current");
		tap("Coupon Calculator");
		typeIn(R.id.extCurrentShunt, "20000");
		tap("Save");
		assertTrue(phone.shows("Invalid Parameter") && phone.shows("Shunt cannot be > 10000"));
		tap("Okay");
		typeIn(R.id.extCurrentShunt, "0.005");
		tap("Save");
		// One error dialog, not a stack of them.
		assertEquals(1, Collections.frequency(phone.shownTexts(), "Shunt cannot be < 0.01"));
		tap("Okay");
		// The out-of-range shunt is pulled up to the 0.01 limit in the field.
		assertEquals("0.010", ((EditText) top().findViewById(R.id.extCurrentShunt)).getText().toString());
		tap("Save");
		assertEquals(0.01f, MBP_STRUCTS.rmu1Status.paramData.acCouponShuntResistance, 1e-9);
		assertEquals(DEFAULTS.couponSize, MBP_STRUCTS.rmu1Status.paramData.acCouponSize, 1e-9);
		// The scale is 1 / (area × shunt) with the default area. A tolerance of 0.01 allows for
		// the three decimals shown.
		assertEquals(1 / DEFAULTS.couponSize / 0.01f, Float.parseFloat(text(R.id.scalingEditView)), 0.01);

		// The refresh button takes a new reading, red below the low limit and green above it
		menu.findViewById(R.id.slotLowDisableSwitch).performClick();
		type(R.id.slotLowLimit, "1");
		// Reading index 3 is the Coupon Current slot.
		unit.readings[3] = 0.5f;
		refreshReading("0.500");
		// Red, because the reading is below the low limit of 1.
		assertEquals(0xFFD32F2F, ((TextView) menu.findViewById(R.id.slotReading)).getCurrentTextColor());
		unit.readings[3] = 1.5f;
		refreshReading("1.500");
		assertEquals(0xFF388E3C, ((TextView) menu.findViewById(R.id.slotReading)).getCurrentTextColor());
	}

	private void start(Rmu1Settings unit, boolean connect) throws Exception
	{
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);	// a touchscreen phone
		phone = new Phone(unit);
		menu = phone.start();
		if (connect)
			connect();
	}

	/** Connects as Phone.connect does, and waits for the whole initial read */
	private void connect() throws InterruptedException
	{
		tap("Connect");
		settle(() -> phone.shows(phone.unit.name));
		seen.clear();
		tap(phone.unit.name);
		settle(() -> seen.contains("Updating Readings") && !phone.busy() && phone.shows("Disconnect"));
	}

	/** Opens the drawer, taps one of its entries and lets it slide shut */
	private void open(String title) throws InterruptedException
	{
		DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		slide(drawer);
		tap(Phone.find(menu.findViewById(R.id.nav_view), title));
		slide(drawer);
		settle(() -> true);
	}

	/** Robolectric draws no frames: the drawer's slide is run here, frame by frame */
	private static void slide(DrawerLayout drawer) throws InterruptedException
	{
		for (int i = 0; i < 5; i++)
		{
			drawer.computeScroll();
			Phone.idle();
		}
	}

	/** Taps the text on the dialog on top, or else on the screen: the touch goes to the clickable view under it */
	private void tap(String text) throws InterruptedException
	{
		// A dialog sits above the screen, so its texts are searched first.
		View view = top() == null ? null : Phone.find(top().getWindow().getDecorView(), text);
		view = view != null ? view : Phone.find(menu.getWindow().getDecorView(), text);
		assertTrue("No \"" + text + "\" on the screen; it shows " + phone.shownTexts(), view != null);
		tap(view);
	}

	private void tap(View view) throws InterruptedException
	{
		// Climbs to a clickable view, but stops at a list row, which is clicked through the
		// AdapterView's performItemClick.
		while (!view.isClickable() && view.getParent() instanceof ViewGroup && !(view.getParent() instanceof AdapterView))
			view = (View) view.getParent();
		if (!view.isClickable() && view.getParent() instanceof AdapterView)
		{
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		}
		else
			view.performClick();
		settle(() -> true);
	}

	private void back() throws InterruptedException
	{
		menu.onBackPressed();
		settle(() -> true);
	}

	/** Picks another measurement type on the Measurements page */
	private void setType(String current, String type) throws InterruptedException
	{
		tap(current);
		tap(type);
	}

	/** Taps a field of the page, types into the app's text dialog and saves */
	private void type(int field, String text) throws InterruptedException
	{
		// Focus opens the app's text dialog, so the field must be focusable.
		assertTrue(menu.findViewById(field).requestFocus());
		settle(() -> true);
		fill(text);
		tap("Save");
		assertEquals("no dialog left open", null, top());
	}

	/** Types into the fields of the text dialog on top, in order */
	private static void fill(String... texts)
	{
		// The dialog's fields carry ids 0, 1, 2 in order.
		for (int i = 0; i < texts.length; i++)
			((EditText) top().findViewById(i)).setText(texts[i]);
	}

	/** Taps a field of the dialog on top and types into it */
	private static void typeIn(int field, String text)
	{
		EditText edit = top().findViewById(field);
		assertTrue(edit.requestFocus());
		edit.setText(text);
	}

	private static Dialog top()
	{
		Dialog top = null;
		// Dialogs come in show order. The last one still showing is on top, and the result is null
		// if none is.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				top = dialog;
		return top;
	}

	private void refreshReading(String reading) throws InterruptedException
	{
		seen.clear();
		menu.findViewById(R.id.slotReadingUpdateButton).performClick();
		settle(() -> seen.contains("Updating Readings") && reading.equals(text(R.id.slotReading)));
	}

	private String text(int id)
	{
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	/** The colour resource of the list row showing the text */
	private int background(String text)
	{
		// Maps the colour back to its resource id. An unknown colour is returned as it is.
		int colour = ((ColorDrawable) Phone.find(menu.findViewById(android.R.id.list), text).getBackground()).getColor();
		for (int id : new int[] {R.color.white, R.color.bgYellow, R.color.tableViewCellSelected})
			if (menu.getColor(id) == colour)
				return id;
		return colour;
	}

	private boolean yellow(String text)
	{
		return background(text) == R.color.bgYellow;
	}

	/**
	 * Runs the main looper task by task as the phone would, noting every text the screen shows on the way, until the
	 * condition holds (at least a moment, at most 60 seconds)
	 */
	private void settle(BooleanSupplier condition) throws InterruptedException
	{
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// i == 0 forces at least one pass even when the condition already holds. 600 passes of 100
		// ms of clock time make the 60 seconds.
		for (int i = 0; i == 0 || i < 600 && !condition.getAsBoolean(); i++)
		{
			// The fake clock is moved on so delayed tasks come due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			while (!main.isIdle())
			{
				main.runOneTask();
				// Texts are noted after every task, so short-lived ones are caught.
				seen.addAll(phone.shownTexts());
			}
			// Real time lets other threads post their work to the main looper.
			Thread.sleep(50);
		}
		assertTrue("Timed out; the screen shows " + phone.shownTexts(), condition.getAsBoolean());
	}
}
