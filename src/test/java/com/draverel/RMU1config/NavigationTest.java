package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer opens every screen, the Configuration rows open its sub-screens, each with its title; Back and Up go back */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")	// a phone whose screen holds the Configuration list
public class NavigationTest
{
	private final Phone phone = new Phone(new Rmu1Settings());
	private NavMenu menu;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void everyScreenOpensWithItsTitleAndBackAndUpReturn() throws Exception
	{
		menu = phone.start();
		DrawerLayout drawer = menu.findViewById(R.id.drawer_layout);
		// Configuration comes last again, so it is reached from another screen and left open for
		// the rows below.
		for (String screen : new String[] {"Configuration", "Readings", "Interruption", "Detailed Status", "RMU1 Commands", "Faults",
				"RMU1 Manual", "SUB1 Manual", "Application Settings", "Bluetooth Connection", "Configuration"})
		{
			toolbarButton().performClick();
			waitUntil(() -> drawer.isDrawerOpen(GravityCompat.START));
			tapDrawerItem(screen);
			waitForTitle(screen);
			assertFalse(drawer.isDrawerOpen(GravityCompat.START));
		}
		// Each row opens its sub-screen; Up and Back (taken in turn) return to Configuration
		String[][] rows = {{"Measurements", "Measurements"}, {"Interruption Settings", "Interruption"}, {"Readings Interval", "Readings Interval"},
				{"Options", "Options"}, {"Location", "Location"}, {"Depolarization", "Depolarization"}, {"Save/Load Configuration", "Save/Load Configuration"}};
		for (int i = 0; i < rows.length; i++)
		{
			phone.click(rows[i][0]);
			waitForTitle(rows[i][1]);
			// Even rows return by Up and odd rows by Back: of the seven rows, four use Up and
			// three use Back.
			if (i % 2 == 0)
				toolbarButton().performClick();
			else
				menu.onBackPressed();
			waitForTitle("Configuration");
			// Each return must pop the sub-screen, not stack another Configuration.
			assertEquals(0, menu.getSupportFragmentManager().getBackStackEntryCount());
		}
		// Back closes the drawer, then returns to the connection screen, and only then leaves
		toolbarButton().performClick();
		waitUntil(() -> drawer.isDrawerOpen(GravityCompat.START));
		menu.onBackPressed();
		waitUntil(() -> !drawer.isDrawerOpen(GravityCompat.START));
		assertEquals("Configuration", title());
		menu.onBackPressed();
		waitForTitle("Bluetooth Connection");
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	private String title()
	{
		// String.valueOf turns a null title into "null", so the comparisons never throw.
		return String.valueOf(((Toolbar) menu.findViewById(R.id.toolbar)).getTitle());
	}

	private void waitForTitle(String title) throws InterruptedException
	{
		waitUntil(() -> title.equals(title()));
	}

	/** The phone draws its screen frame by frame (the drawer slides as it is drawn) until the condition holds */
	private void waitUntil(BooleanSupplier condition) throws InterruptedException
	{
		View screen = menu.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// i == 0 draws at least one frame even when the condition already holds. There are at most
		// 40 rounds of 200 ms of looper time.
		for (int i = 0; i == 0 || i < 40 && !condition.getAsBoolean(); i++)
		{
			screen.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		// The loop ends either way after 40 rounds, and this check tells a timeout from success.
		if (!condition.getAsBoolean())
			throw new AssertionError("Timed out on \"" + title() + "\"; the screen shows " + phone.shownTexts());
	}

	/** The toolbar's navigation button: the drawer toggle, or Up on a sub-screen */
	private ImageButton toolbarButton()
	{
		Toolbar toolbar = menu.findViewById(R.id.toolbar);
		// The first ImageButton child is taken as the navigation button.
		for (int i = 0; i < toolbar.getChildCount(); i++)
			if (toolbar.getChildAt(i) instanceof ImageButton)
				return (ImageButton) toolbar.getChildAt(i);
		throw new AssertionError("No navigation button in the toolbar");
	}

	/** Taps the drawer row whose text is given: the touch lands on the row that holds the text */
	private void tapDrawerItem(String text) throws InterruptedException
	{
		View view = Phone.find(menu.findViewById(R.id.nav_view), text);
		if (view == null)
			throw new AssertionError("No \"" + text + "\" in the drawer");
		// The tap goes to the nearest clickable ancestor, the row, as a real touch on the text
		// would.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		Phone.idle();
	}
}
