package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Manuals: the RMU1 and SUB1 manuals open, loaded, and are copied to the phone's storage */
@RunWith(RobolectricTestRunner.class)
public class ManualsTest
{
	private Phone phone;

	@After
	public void switchOff()
	{
		phone.stop();
	}

	@Test
	public void eachManualOpensLoadedAndIsCopiedToStorage() throws Exception
	{
		phone = new Phone(new Rmu1Settings());
		NavMenu menu = phone.start();
		File folder = new File(Environment.getExternalStorageDirectory(), "Draverel Data");
		int loaded = 0;
		for (String[] manual : new String[][] {{"RMU1-MAN-001-121.pdf", "RMU1 Manual"}, {"SUB1-MAN-001-100.pdf", "SUB1 Manual"}})
		{
			File copy = new File(folder, manual[0]);
			// Deleted first, so the length check below proves this run made the copy.
			copy.delete();
			phone.open(manual[0].startsWith("RMU1") ? R.id.menu_manual : R.id.menu_sub_manual);
			// The log keeps the lines of earlier manuals, so each load must add a title line
			// beyond the count taken here.
			int before = loaded;
			// ManualViewer.loadComplete, which the viewer calls with the page count, logs the document
			phone.waitUntil(() -> ShadowLog.getLogsForTag("ManualViewer").stream().filter(l -> l.msg.startsWith("title = ")).count() > before, 10);
			loaded++;
			assertEquals(manual[1], menu.getSupportActionBar().getTitle());
			assertFalse(phone.shows("Error"));
			try (InputStream asset = menu.getAssets().open(manual[0]))
			{
				assertEquals(asset.readAllBytes().length, copy.length());
			}
		}

		// Turned, the phone makes the screen again: the same manual under its title
		phone.app.recreate();
		Phone.idle();
		// recreate() gives a new activity, so the old menu no longer holds the screen.
		menu = (NavMenu) phone.app.get();
		assertEquals("SUB1 Manual", menu.getSupportActionBar().getTitle());
		assertEquals("SUB1-MAN-001-100.pdf", ((ManualViewer) menu.getSupportFragmentManager().findFragmentByTag("ManualViewer")).manualName);
	}
}
