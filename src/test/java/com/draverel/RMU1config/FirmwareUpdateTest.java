/*
 * Runs the firmware updates offered after connecting, from the offer to the end, each test with
 * unit versions set below the bundled images. start must come first: it builds the Phone and
 * NavMenu that every helper uses, and registers a receiver that records busy-screen texts and
 * counts initial reads. Tests answer the offer dialogs with Yes or No and then wait for the read
 * count, for a version in MBP_STRUCTS.rmu1Status or for the busy screen to close. Results are
 * judged by the stored versions, the busy texts and whether Disconnect or an offer is on screen.
 */
package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The firmware updates NavMenu offers after the initial read, run from the offer to the end
 * against the stand-in: the programmer, RMU1, INT1 and LE910 radio images, a unit stuck in its
 * bootloader, a damaged image and the preferences that switch the offers off.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest
{
	/**
	 * Dialog texts the tests wait for; BOOT_OFFER is the question the bootOnly unit brings up.
	 */
	private static final String PGM_OFFER = "Update RMU1PGM Firmware", RMU1_OFFER = "Update RMU1 Firmware",
			INT1_OFFER = "Update INT1 Firmware", RADIO_OFFER = "Update RMU1 Radio Firmware", BOOT_OFFER = "No RMU1 Detected";
	private Phone phone;
	private NavMenu menu;
	/**
	 * Written by the receiver and read by the test's checks, so both fields use thread-safe types.
	 */
	private final List<String> busyTexts = new CopyOnWriteArrayList<>();
	/**
	 * Counts new-values broadcasts marked as the initial read, so a test expecting a read after an
	 * update waits for 2.
	 */
	private final AtomicInteger reads = new AtomicInteger();

	/** Starts the app with the unit in range and keeps the busy screen's texts and the initial reads done */
	private void start(Rmu1Settings unit) throws Exception
	{
		phone = new Phone(unit);
		menu = phone.start();
		// One receiver takes both actions, and an intent may carry either extra, so each is
		// checked on its own.
		IntentFilter filter = new IntentFilter("com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN");
		filter.addAction("com.draverel.mbp.ACTION_MBP_NEW_VALUES");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String text = intent.getStringExtra("com.draverel.mbp.ACTION_UPDATE_BUSY_SCREEN.EXTRA_MESSAGE");
				if (text != null)
					busyTexts.add(text);
				if ("com.draverel.mbp.MBP_INITIAL_READ".equals(intent.getStringExtra("com.draverel.EXTRA_MESSAGE")))
					reads.incrementAndGet();
			}
		}, filter);
	}

	/** Taps Connect, picks the unit and waits for the question */
	private void connectUntil(String question) throws InterruptedException
	{
		phone.click("Connect");
		// Waits until the unit's name is on screen before tapping it.
		phone.waitFor(phone.unit.name);
		phone.click(phone.unit.name);
		phone.waitFor(question);
	}

	/** Slides the navigation drawer open, taps the screen's entry and lets the drawer close, drawing frames meanwhile */
	private void drawer(String screen) throws InterruptedException
	{
		((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Frames are drawn first so the drawer is open before its menu items are used.
		frames();
		Menu items = ((NavigationView) menu.findViewById(R.id.nav_view)).getMenu();
		for (int i = 0; i < items.size(); i++)
			if (screen.equals(items.getItem(i).getTitle().toString()))
				items.performIdentifierAction(items.getItem(i).getItemId(), 0);
		frames();
	}

	/** Robolectric draws no frames of its own, and the drawer slides only as frames are drawn */
	private void frames() throws InterruptedException
	{
		// A 1x1 bitmap is enough, because only the drawing pass matters and not the pixels.
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Five drawn frames, each followed by idling the main looper, give the drawer's slide time
		// to finish.
		for (int i = 0; i < 5; i++)
		{
			menu.getWindow().getDecorView().draw(canvas);
			Phone.idle();
		}
	}

	/** Waits until the unit has been read so many times and the busy screen is gone */
	private void waitForRead(int count) throws InterruptedException
	{
		// Both conditions are needed because the read count can rise before the busy screen
		// closes; 120 is the limit.
		phone.waitUntil(() -> reads.get() >= count && !phone.busy(), 120);
	}

	private void assertNoOffer()
	{
		// Includes the RMU123PGM offer, which has no constant of its own.
		for (String offer : new String[] {PGM_OFFER, "Update RMU123PGM Firmware", RMU1_OFFER, INT1_OFFER, RADIO_OFFER})
			assertFalse(offer, phone.shows(offer));
	}

	@After
	public void stop()
	{
		// Phone stays null when a test fails before start.
		if (phone != null)
			phone.stop();
	}

	@Test
	public void rmu1PgmUpdateWritesTheBundledImageAndReadsAgain() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.name = "RMU1PGM";
		unit.pgmVersion = 103;
		start(unit);
		connectUntil(PGM_OFFER);
		phone.click("Yes");
		// Two reads: the one on connecting and the one after the update.
		waitForRead(2);
		assertEquals(104, MBP_STRUCTS.rmu1Status.pgmAppVersion);
		assertTrue(busyTexts.contains("Sending RMU1PGM Firmware File v1.04"));
		// Versions are shown as major.minor, so 104 becomes "v1.04" and never the raw number.
		assertFalse(busyTexts.toString().contains("v104"));
		assertTrue(phone.shows("Disconnect"));
		assertNoOffer();
	}

	@Test
	public void declinedProgrammerUpdateOffersTheRmu1OnlyAndDecliningThatEndsTheOffers() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.name = "RMU1PGM";
		unit.pgmVersion = 103;
		unit.appVersion = 119;	// below the G4 image, and an INT1 below its image
		unit.int1 = true;
		unit.int1Version = 100;
		start(unit);
		connectUntil(PGM_OFFER);
		phone.click("No");
		// The INT1 is below its image too, yet only the RMU1 offer follows here, and Show Sub-RMUs
		// is not switched on in this test.
		phone.waitFor(RMU1_OFFER);
		phone.click("No");
		phone.waitUntil(() -> !phone.busy(), 30);
		// Idling once more lets any dialog still posted appear before assertNoOffer checks.
		Phone.idle();
		assertNoOffer();
		assertEquals(103, MBP_STRUCTS.rmu1Status.pgmAppVersion);
		assertEquals(119, MBP_STRUCTS.rmu1Status.appVersion);
		assertTrue(phone.shows("Disconnect"));
	}

	@Test
	public void rmu123PgmUpdateStartsWithTheInitialRead() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.pgmVersion = 111;
		start(unit);
		phone.connect();
		// No question is answered: the update runs as part of the first connection, and the image
		// raises 111 to 112.
		waitForRead(1);
		assertEquals(112, MBP_STRUCTS.rmu1Status.pgmAppVersion);
		assertTrue(busyTexts.contains("Sending RMU123PGM Firmware File v1.12"));
		assertTrue(phone.shows("Disconnect"));
	}

	@Test
	public void rmu1UpdateBelowGeneration4WritesFlashAndReadsAgain() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.appVersion = 110;
		unit.hwVersion = 2;
		// With hardware version 2 and radio type 1 the unit is below generation 4, and this is the
		// path that writes flash and shows "RMU1 loading new Firmware...".
		unit.radioType = 1;
		start(unit);
		connectUntil(RMU1_OFFER);
		phone.click("Yes");
		waitForRead(2);
		// This hardware gets the v1.18 image, while generation-4 units elsewhere get v1.20.
		assertEquals(118, MBP_STRUCTS.rmu1Status.appVersion);
		assertTrue(busyTexts.contains("Sending RMU1 Firmware File v1.18"));
		assertTrue(busyTexts.contains("RMU1 loading new Firmware..."));
		assertTrue(phone.shows("Disconnect"));
		assertNoOffer();
	}

	@Test
	public void rmu1UpdateFromGeneration4WritesDataFlashThenTheLe910Radio() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.appVersion = 110;	// before 1.13 the app reads no LE910 state and takes a radio-type-2 unit for an LE910
		unit.cellModel = 0;
		unit.le910Version = 99;
		start(unit);
		connectUntil(RMU1_OFFER);
		phone.click("Yes");
		// The radio update comes last and ends with no new read, so the test waits for the LE910
		// version to reach 100 instead of counting reads.
		phone.waitUntil(() -> MBP_STRUCTS.rmu1Status.le910AppVersion == 100, 120);
		Phone.idle();
		assertEquals(120, MBP_STRUCTS.rmu1Status.appVersion);
		assertTrue(MBP_STRUCTS.rmu1Status.le910AppValid);
		assertTrue(busyTexts.contains("Sending RMU1 Radio Firmware File v1.00"));
		assertTrue(phone.shows("Disconnect"));
	}

	@Test
	public void int1UpdateWithSubRmusShown() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.int1 = true;
		unit.int1Version = 100;
		start(unit);
		drawer("Application Settings");
		phone.click("Show Sub-RMUs (INT1)");
		// The setting is held in MBP_STRUCTS before connecting, so the INT1 offer can come up on
		// connect.
		assertTrue(MBP_STRUCTS.rmu1Status.showSubRmus);
		drawer("Bluetooth Connection");
		connectUntil(INT1_OFFER);
		phone.click("Yes");
		waitForRead(2);
		// Index 0 holds the INT1's version.
		assertEquals(101, MBP_STRUCTS.rmu1Status.subRmuAppVersion[0]);
		assertTrue(busyTexts.contains("Sending INT1 Firmware File v1.01"));
		assertTrue(phone.shows("Disconnect"));
		assertNoOffer();
	}

	@Test
	public void le910UpdateWritesTheRadioImage() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.cellModel = 0;
		unit.le910Version = 99;
		start(unit);
		connectUntil(RADIO_OFFER);
		phone.click("Yes");
		// The radio update ends with no new read: its last reply, the radio's image info, marks its end
		phone.waitUntil(() -> MBP_STRUCTS.rmu1Status.le910AppVersion == 100, 60);
		Phone.idle();
		assertTrue(MBP_STRUCTS.rmu1Status.le910AppValid);
		assertTrue(busyTexts.contains("Sending RMU1 Radio Firmware File v1.00"));
		assertTrue(phone.shows("Disconnect"));
	}

	@Test
	public void unitInBootModeIsDisconnectedOnNoAndUpdatedOnYes() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.bootOnly = true;
		start(unit);
		connectUntil(BOOT_OFFER);
		phone.click("No");
		// Declining disconnects, so the test waits for the Connect button to come back.
		phone.waitUntil(() -> !phone.busy() && phone.shows("Connect"), 30);

		connectUntil(BOOT_OFFER);
		phone.click("Yes");
		waitForRead(1);
		// The image written from the bootloader is v1.20.
		assertEquals(120, MBP_STRUCTS.rmu1Status.appVersion);
		assertTrue(busyTexts.contains("Sending RMU1 Firmware File v1.20"));
		assertTrue(phone.shows("Disconnect"));
	}

	@Test
	public void damagedImageIsRefusedBeforeAnythingIsSent() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.name = "RMU1PGM";
		unit.pgmVersion = 103;
		start(unit);
		connectUntil(PGM_OFFER);
		// Read through reflection after the offer has shown, so the image is already loaded when
		// Yes triggers its check.
		Field image = Mbp.class.getDeclaredField("rmu1PgmFwBuffer");
		image.setAccessible(true);
		ByteBuffer bytes = (ByteBuffer) image.get(menu.mBTService.mMbp);
		// Flips bit 0 of byte 600 in place.
		bytes.put(600, (byte) (bytes.get(600) ^ 1));	// one bit of the body flipped
		phone.click("Yes");
		phone.waitFor("Checksum error in firmware image");
		// No busy text begins with "Sending", so the check runs before any transfer starts.
		assertFalse(busyTexts.toString().contains("Sending"));
	}

	@Test
	public void promptPreferencesSwitchTheOffersOff() throws Exception
	{
		Rmu1Settings unit = new Rmu1Settings();
		unit.name = "RMU1PGM";
		unit.pgmVersion = 103;
		unit.appVersion = 119;
		unit.int1 = true;
		unit.int1Version = 100;
		start(unit);
		drawer("Application Settings");
		// Each tap switches one offer preference off, as the later asserts require.
		phone.click("Offer RMU1PGM Firmware Updates");
		phone.click("Offer RMU123PGM Firmware Updates");
		phone.click("Offer RMU1 Firmware Updates");
		phone.click("Offer INT1 Firmware Updates");
		drawer("Bluetooth Connection");
		// connect is used instead of connectUntil because no question is expected.
		phone.connect();
		// After one read and an idle, any offer would already be on screen for assertNoOffer to
		// see.
		waitForRead(1);
		Phone.idle();
		assertNoOffer();
		// The programmer stays at 103, so nothing was written.
		assertEquals(103, MBP_STRUCTS.rmu1Status.pgmAppVersion);
	}
}
