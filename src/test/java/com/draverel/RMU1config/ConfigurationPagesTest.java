/*
 * Each test opens one Configuration sub-page the way a user does: it connects, opens Configuration
 * from the drawer and taps the page's row. Edits go through real touch events and the app's text
 * dialog, and the test then checks the value stored in the static MBP_STRUCTS.rmu1Status. It also
 * checks that a changed page's row turns bgYellow. Helpers share the phone and menu fields that
 * open() sets. Native graphics let the wiring pictures be compared pixel by pixel, and let drawing
 * frames move the drawer.
 */
package com.draverel.RMU1config;

import static com.draverel.RMU1config.MBP_STRUCTS.IsFlagSet;
import static com.draverel.RMU1config.MBP_STRUCTS.rmu1Status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Configuration sub-pages, reached as a user reaches them: connected to the stand-in, drawer, Configuration,
 * the page's row. Every value edited lands in rmu1Status.paramData, which is what "Write to RMU1" sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")	// a tablet: the whole Configuration list is on the screen
@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real pixels, to tell the wiring pictures apart
public class ConfigurationPagesTest
{
	private Phone phone;
	private NavMenu menu;

	@After
	public void stop()
	{
		if (phone != null)
			phone.stop();
	}

	@Test
	public void interruptionMethodAndWiringDiagram() throws Exception
	{
		open(new Rmu1Settings(), "Measurements");
		phone.click("Interruption Method");
		phone.click("Cycle Timer");
		// Cycle Timer is stored as interruption method 1.
		assertEquals(1, rmu1Status.paramData.interruptionMethod);
		assertEquals(color(R.color.bgYellow), rowColor("Interruption Method"));
		phone.click("Interruption Method");
		// Reopening the chooser marks the current choice with the selected-cell colour.
		assertEquals(color(R.color.tableViewCellSelected), rowColor("Cycle Timer"));
		back();

		phone.click("Wiring Diagram");
		assertPicture("rmu1_type0.png");
	}

	@Test
	public void wiringDiagramOfASubUnitIsItsSubPictureForTheType() throws Exception
	{
		Rmu1Settings sub = new Rmu1Settings();
		// The test treats a unit with this hwVersion as a sub-unit, so the Coupon Test Station
		// diagram must be the sub-rmu1_type5 asset.
		sub.hwVersion = 0x24;
		open(sub, "Measurements");
		phone.click("Test Station");
		phone.click("Coupon Test Station");
		phone.click("Wiring Diagram");
		assertPicture("sub-rmu1_type5.png");
	}

	@Test
	public void interruptionSettingsAndDepolarization() throws Exception
	{
		open(new Rmu1Settings(), "Interruption Settings");
		type(R.id.cycleTimeEditText, "100");	// at least 200, the off time pulled below it
		assertEquals(200, rmu1Status.paramData.interruptionCycleParams.cycleTime);
		assertEquals(100, rmu1Status.paramData.interruptionCycleParams.offTime);
		type(R.id.offTimeEditText, "70000");	// at most 59900, the cycle pushed above it
		assertEquals(59900, rmu1Status.paramData.interruptionCycleParams.offTime);
		assertEquals(60000, rmu1Status.paramData.interruptionCycleParams.cycleTime);
		type(R.id.durationEditText, "90");
		// Duration is typed in minutes and stored in seconds: 90 becomes 5400.
		assertEquals(90 * 60, rmu1Status.paramData.interruptionScheduleParams.duration);
		type(R.id.dailyRepeatEditText, "300");
		// Daily repeat is held in a byte: 300 is capped at 255 and read back unsigned with & 0xFF.
		assertEquals(255, rmu1Status.paramData.interruptionScheduleParams.dailyRepeatDays & 0xFF);
		type(R.id.utcOffsetEditText, "-4000");
		// -4000 is below the lowest offset accepted, so -3000 is stored and shown.
		assertEquals(-3000, rmu1Status.paramData.interruptionCycleParams.utcOffset);
		tap(menu.findViewById(R.id.onFirstSwitch));
		// The switch starts on, so one tap stores onFirst as 0.
		assertEquals(0, rmu1Status.paramData.interruptionCycleParams.onFirst);

		tap(menu.findViewById(R.id.startDateEditText));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2027, Calendar.JANUARY, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's callback write the date before the time field is tapped.
		Phone.idle();
		tap(menu.findViewById(R.id.startTimeEditText));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(13, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Calendar start = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the expected value uses the default time
		// zone, like the pickers; startTime holds whole seconds, hence the division by 1000.
		start.clear();
		start.set(2027, Calendar.JANUARY, 15, 13, 45);
		assertEquals(start.getTimeInMillis() / 1000, rmu1Status.paramData.interruptionScheduleParams.startTime);

		assertTexts(new int[]{R.id.cycleTimeEditText, R.id.offTimeEditText, R.id.durationEditText, R.id.dailyRepeatEditText,
				R.id.utcOffsetEditText, R.id.startDateEditText}, "60000", "59900", "90", "255", "-3000", "2027-1-15");
		// Only the start is compared, so whatever the time format adds after "13:45" is allowed.
		assertTrue(text(R.id.startTimeEditText).startsWith("13:45"));
		assertFalse(((Checkable) menu.findViewById(R.id.onFirstSwitch)).isChecked());
		back();
		assertEquals(color(R.color.bgYellow), rowColor("Interruption Settings"));

		phone.click("Depolarization");
		assertTexts(new int[]{R.id.initialDelay, R.id.interval, R.id.duration}, "1", "30", "1");	// 24, 720, 24 hourly reports
		tap(menu.findViewById(R.id.interval));	// the days are locked while depolarization is off
		assertNoDialog();
		tap(menu.findViewById(R.id.enableDepolarization));
		// Enabling depolarization sets flag 4 in systemFlags and unlocks the day fields.
		assertTrue(IsFlagSet(rmu1Status.paramData.systemFlags, 4));
		type(R.id.initialDelay, "3");
		type(R.id.interval, "-40");
		type(R.id.duration, "50000");
		// The typed -40 is shown as 40 and 50000 as 32646.
		assertTexts(new int[]{R.id.initialDelay, R.id.interval, R.id.duration}, "3", "40", "32646");
		assertEquals(24, rmu1Status.paramData.depolInitialDelay);	// stored only on leaving
		back();
		// On leaving, the days are stored as hours: 3 days gives 72.
		assertEquals(3 * 24, rmu1Status.paramData.depolInitialDelay);
		assertEquals(40 * 24, rmu1Status.paramData.depolInterval);
		assertEquals(32646 * 24, rmu1Status.paramData.depolDuration);
		assertEquals(color(R.color.bgYellow), rowColor("Depolarization"));
	}

	@Test
	public void readingsIntervalAndOptions() throws Exception
	{
		open(new Rmu1Settings(), "Readings Interval");
		View reliability = menu.findViewById(R.id.enhReliabilitySwitch);
		assertFalse(reliability.isEnabled());	// daily
		tap(find("Every 6 hours"));
		// Every 6 hours is schedule 0, and it enables the reliability switch.
		assertEquals(0, rmu1Status.paramData.reportSchedule);
		tap(reliability);
		// The reliability switch stores a threshold of 3540 seconds.
		assertEquals(3540, rmu1Status.paramData.stxNoRetriesTimeThresholdSeconds);
		tap(find("Every 2 days"));
		assertEquals(2, rmu1Status.paramData.reportSchedule);
		// Every 2 days (schedule 2) disables the switch, so the tap that follows leaves 3540 as it
		// was.
		assertFalse(reliability.isEnabled());
		tap(reliability);
		assertEquals(3540, rmu1Status.paramData.stxNoRetriesTimeThresholdSeconds);
		tap(find("Every hour"));
		assertEquals(7, rmu1Status.paramData.reportSchedule);
		// Going hourly (schedule 7) enables the switch again, still checked.
		assertTrue(reliability.isEnabled() && ((Checkable) reliability).isChecked());
		assertFalse(phone.shows("Contact your representative to change the readings interval."));
		back();
		assertEquals(color(R.color.bgYellow), rowColor("Readings Interval"));

		phone.click("Options");
		assertTrue(phone.shows("Contact your representative to enable more options."));
		for (int id : new int[]{R.id.enableDataloggerDetectorSwitch, R.id.enableDigitalInputReportSwitch, R.id.enableACPeakDetectorSwitch})
			tap(menu.findViewById(id));	// the unit's options do not offer these
		tap(menu.findViewById(R.id.enableCapReportSwitch));
		tap(menu.findViewById(R.id.disableCapDetectorSwitch));
		tap(menu.findViewById(R.id.disableGpsSwitch));
		// After the three accepted taps, systemFlags holds exactly 16 | 8 = 24; the three refused
		// switches added nothing.
		assertEquals(16 | 8, rmu1Status.paramData.systemFlags);
		tap(menu.findViewById(R.id.loopWarmUpEditText));	// only with 4-20mA
		assertNoDialog();
		tap(menu.findViewById(R.id.enable4to20mASwitch));
		type(R.id.loopWarmUpEditText, "300");
		type(R.id.instantDiscOffset, "-1500");
		// The 4-20mA switch adds 8192 to the flags.
		assertEquals(16 | 8 | 8192, rmu1Status.paramData.systemFlags);
		assertEquals(255, rmu1Status.paramData.warmUp4To20mALoopSeconds & 0xFF);
		// Warm-up is held in a byte, so 300 becomes 255, and the typed -1500 ends as 1000.
		assertEquals(1000, rmu1Status.paramData.instantOffOffset);
		assertTexts(new int[]{R.id.loopWarmUpEditText, R.id.instantDiscOffset}, "255", "1000");
		assertTrue(((Checkable) menu.findViewById(R.id.enable4to20mASwitch)).isChecked());
		back();
		assertEquals(color(R.color.bgYellow), rowColor("Options"));
	}

	@Test
	public void lockedScheduleAndTheOptionsTheUnitOffers() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		// With these manufacturer options the schedule is locked (the hint shows) and the three
		// extra options become available.
		unit.mfgOptions = 4 | 8 | 128 | 256;
		open(unit, "Readings Interval");
		assertTrue(phone.shows("Contact your representative to change the readings interval."));
		tap(find("Every hour"));
		// While locked, tapping "Every hour" stores schedule 1 rather than the 7 it stores when
		// unlocked.
		assertEquals(1, rmu1Status.paramData.reportSchedule);
		back();

		phone.click("Options");
		assertFalse(phone.shows("Contact your representative to enable more options."));
		tap(menu.findViewById(R.id.enableDataloggerDetectorSwitch));
		tap(menu.findViewById(R.id.enableDigitalInputReportSwitch));
		tap(menu.findViewById(R.id.enableACPeakDetectorSwitch));
		// The three switches give 1 | 2 | 64 | 1024 = 1091.
		assertEquals(1 | 2 | 64 | 1024, rmu1Status.paramData.systemFlags);
	}

	@Test
	public void locationTypedPannedAndLockedToThePhone() throws Exception
	{
		open(new Rmu1Settings(), "Location");
		type(R.id.latEditView, "95");	// out of range: ignored
		type(R.id.latEditView, "48.85");
		// -180 is rejected like 95, so the earlier value stays until 2.35 is typed.
		type(R.id.longEditView, "-180");
		type(R.id.longEditView, "2.35");
		// The fields show six decimals.
		assertTexts(new int[]{R.id.latEditView, R.id.longEditView}, "48.850000", "2.350000");
		assertEquals(0, rmu1Status.paramData.latitude, 0);	// stored only on leaving
		back();
		assertEquals(48.85, rmu1Status.paramData.latitude, 1e-5);
		assertEquals(2.35, rmu1Status.paramData.longitude, 1e-5);
		assertEquals(2, rmu1Status.stxRadioInfo.configInfo.rfChannel);	// outside the Americas
		assertEquals(color(R.color.bgYellow), rowColor("Location"));

		phone.click("Location");
		// The map is a child fragment of the page in content_frame, found by its holder id.
		SupportMapFragment map = (SupportMapFragment) menu.getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.getChildFragmentManager().findFragmentById(R.id.map_holder);
		map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(31.0, -98.0), 12)));	// the user pans
		// Idling lets the camera move reach the page, which copies the centre into the fields.
		Phone.idle();
		assertTexts(new int[]{R.id.latEditView, R.id.longEditView}, "31.000000", "-98.000000");
		back();
		assertEquals(31.0, rmu1Status.paramData.latitude, 1e-5);
		assertEquals(-98.0, rmu1Status.paramData.longitude, 1e-5);
		assertEquals(0, rmu1Status.stxRadioInfo.configInfo.rfChannel);	// channel A

		phone.click("Location");
		// Locking to the phone fills both fields from the phone's position as it arrives, so the
		// wait allows up to 2, and it disables them.
		tap(menu.findViewById(R.id.lockSwitch));
		phone.waitUntil(() -> text(R.id.latEditView).equals("29.760400"), 2);
		assertEquals("-95.369800", text(R.id.longEditView));
		assertFalse(menu.findViewById(R.id.latEditView).isEnabled());
		back();
		assertEquals(29.7604, rmu1Status.paramData.latitude, 1e-4);
		assertEquals(-95.3698, rmu1Status.paramData.longitude, 1e-4);
	}

	/** Connects to the unit, taps Configuration in the drawer, then the page's row */
	private void open(Rmu1Settings unit, String row) throws Exception
	{
		phone = new Phone(unit);
		menu = phone.start();
		phone.connect();
		((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// The drawer must finish opening before its items can be found.
		frames();
		ArrayList<View> item = new ArrayList<>();
		// findViewsWithText matches any text containing "Configuration", ignoring case; the first
		// match's parent is the clickable menu row.
		menu.findViewById(R.id.nav_view).findViewsWithText(item, "Configuration", View.FIND_VIEWS_WITH_TEXT);
		((View) item.get(0).getParent()).performClick();
		frames();
		phone.click(row);
	}

	/** The drawer slides only as frames are drawn */
	private void frames() throws InterruptedException
	{
		View screen = menu.getWindow().getDecorView();
		// A canvas of the screen's size; drawing the decor view five times, with the looper idled
		// between, advances the drawer's slide.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 5; i++)
		{
			Phone.idle();
			screen.draw(canvas);
		}
	}

	/** A finger taps the view: an edit field takes the focus, which opens the app's text dialog */
	private static void tap(View v) throws InterruptedException
	{
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share the down time t and land 50 ms apart at the view's centre, a short tap
		// that gives an edit field the focus.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		Phone.idle();
	}

	/** Taps the field, types into the text dialog and saves */
	private void type(int field, String typed) throws InterruptedException
	{
		tap(menu.findViewById(field));
		((EditText) ShadowDialog.getLatestDialog().findViewById(0)).setText(typed);
		phone.click("Save");
		assertNoDialog();	// and no other field's text dialog opens
	}

	private void assertNoDialog()
	{
		Dialog shown = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, so only one still showing fails, and the
		// message lists what the screen shows.
		assertFalse("A dialog shows " + phone.shownTexts(), shown != null && shown.isShowing());
	}

	private void back() throws InterruptedException
	{
		// Several pages store their fields only when left, which this triggers.
		menu.onBackPressed();
		Phone.idle();
	}

	private String text(int id)
	{
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	private void assertTexts(int[] ids, String... expected)
	{
		for (int i = 0; i < ids.length; i++)
			assertEquals(expected[i], text(ids[i]));
	}

	private View find(String shown)
	{
		ArrayList<View> found = new ArrayList<>();
		// The search stays inside content_frame so drawer texts cannot match; it is a
		// case-insensitive substring search, so the loop keeps only an exact match, since
		// "Options" would also match a sentence containing "options".
		menu.findViewById(R.id.content_frame).findViewsWithText(found, shown, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (((TextView) v).getText().toString().equals(shown))
				return v;
		throw new AssertionError("No \"" + shown + "\" on the screen");
	}

	private int color(int id)
	{
		return ContextCompat.getColor(menu, id);
	}

	/** The background of the list row showing the text */
	private int rowColor(String shown)
	{
		View row = find(shown);
		// Climbs from the text up to the direct child of the ListView, the row that carries the
		// background colour.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	/** The picture shown is the asset, scaled to the screen, and zooms from 0.25 to 3.5 times */
	private void assertPicture(String asset) throws Exception
	{
		ImageViewTouch image = menu.findViewById(R.id.image);
		// The picture loads asynchronously, so this waits up to 5 for a drawable.
		phone.waitUntil(() -> image.getDrawable() != null, 5);
		Bitmap shown = ((FastBitmapDrawable) image.getDrawable()).getBitmap();
		Bitmap expected = BitmapFactory.decodeStream(menu.getAssets().open(asset));
		// The asset is scaled to the shown size without filtering, then compared pixel for pixel.
		assertTrue(asset, Bitmap.createScaledBitmap(expected, shown.getWidth(), shown.getHeight(), false).sameAs(shown));
		assertEquals(0.25f, image.getMinScale(), 1e-3);
		assertEquals(3.5f, image.getMaxScale(), 1e-3);
	}
}
