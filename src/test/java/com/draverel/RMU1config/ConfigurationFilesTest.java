package com.draverel.RMU1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Configuration > Save/Load Configuration with the unit connected: save the staged configuration to a file, load a
 * file into it, e-mail a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")	// a tall screen shows every row of the Configuration list
public class ConfigurationFilesTest
{
	private final Rmu1Settings unit = new Rmu1Settings();
	private final Phone phone = new Phone(unit);
	private NavMenu menu;
	private File folder;

	@After
	public void stop()
	{
		phone.stop();
	}

	/** Connects, opens Configuration from the drawer and taps its Save/Load row */
	private void openSaveLoad() throws Exception
	{
		menu = phone.start();
		// The folder the app saves configuration files in.
		folder = new File(Environment.getExternalStorageDirectory(), "Draverel Data/RMU1 Config");
		phone.connect();
		((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		Phone.idle();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_configuration, 0);
		phone.waitFor("Save/Load Configuration");
		phone.click("Save/Load Configuration");
		phone.waitFor("Save Configuration");
	}

	/** A file from another unit, measuring on the given channel */
	private byte[] fileOfChannel(int channel)
	{
		Rmu1Status other = new Rmu1Status();
		other.paramData.setChannel(channel);
		return other.composeConfigData();
	}

	private void see(String title, String message) throws InterruptedException
	{
		phone.waitFor(title);
		assertTrue(phone.shownTexts().toString(), phone.shows(message));
		phone.click("OK");
	}

	@Test
	public void savesLoadsAndEmailsConfigurationFiles() throws Exception
	{
		openSaveLoad();

		// Save: the name suggested is the unit's; the file holds the staged configuration, even when the user has
		// cleared the app's folder from the phone
		File data = folder.getParentFile();
		// The folder must exist here, since listFiles gives null for a missing one. Its files go
		// first because File.delete removes only an empty folder.
		for (File manual : data.listFiles())
			manual.delete();
		assertTrue(data.delete());
		phone.click("Save Configuration");
		// The suggested name carries the unit's serial 104233, without the extension.
		assertTrue(phone.shows("Save configuration") && phone.shows("rmu1_104233"));
		phone.click("Okay");
		see("File save success", "Saved the RMU1 config file rmu1_104233.cfg");
		File saved = new File(folder, "rmu1_104233.cfg");
		// Compared with what the staged configuration composes, byte for byte.
		assertArrayEquals(MBP_STRUCTS.rmu1Status.composeConfigData(), Files.readAllBytes(saved.toPath()));

		// Load: a colleague's file replaces the staged configuration; a damaged one gives the defaults
		Files.write(new File(folder, "Site B.cfg").toPath(), fileOfChannel(3));
		byte[] damaged = fileOfChannel(3);
		// Flipping one bit at offset 20 is enough for the app to reject the file, as the later
		// load shows.
		damaged[20] ^= 1;
		Files.write(new File(folder, "damaged.cfg").toPath(), damaged);
		phone.click("Load Configuration");
		List<String> shown = phone.shownTexts();
		// Names are shown without the extension in case-insensitive order. Plain String order
		// would put "Site B" first.
		assertEquals(List.of("Load configuration", "damaged", "rmu1_104233", "Site B"), shown.subList(0, 4));
		phone.click("Site B");
		see("File load success", "Loaded the RMU1 config file, do not forget to write it to the device!");
		assertEquals(3, MBP_STRUCTS.rmu1Status.paramData.getChannel());

		// Save over the existing name: asked first, then the file holds the loaded configuration
		phone.click("Save Configuration");
		phone.click("Okay");
		phone.waitFor("Overwrite configuration?");
		phone.click("Okay");
		see("File save success", "Saved the RMU1 config file rmu1_104233.cfg");
		// The saved file differs from another unit's file only in its serial, so that field is
		// zeroed before comparing.
		assertArrayEquals(fileOfChannel(3), withSerialOf(Files.readAllBytes(saved.toPath()), 0));

		phone.click("Load Configuration");
		phone.click("damaged");
		see("File parsing error", "Unable to parse the configuration file, are you sure its for the RMU1?");
		// After the failed parse the staged configuration is the defaults, apart from the serial.
		assertArrayEquals(new Rmu1Status().composeConfigData(), withSerialOf(MBP_STRUCTS.rmu1Status.composeConfigData(), 0));

		// E-mail: with no mail app the user is told; with one, it is started with the subject and the file
		phone.click("Email Configuration");
		phone.click("rmu1_104233");
		see("Info", "Unable to send email, no email account found.");
		// A made-up mail app registered for mailto SENDTO, so the app finds somewhere to send.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(menu.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		mailto.addDataScheme("mailto");
		shadowOf(menu.getPackageManager()).addIntentFilterForActivity(mail, mailto);
		phone.click("Email Configuration");
		phone.click("rmu1_104233");
		Intent sent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("RMU1 Configuration rmu1_104233.cfg", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(saved), sent.getParcelableExtra(Intent.EXTRA_STREAM));

		// Without storage permission the phone asks for it, and the save ends in the error
		shadowOf(menu.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		phone.click("Save Configuration");
		phone.click("Okay");
		phone.waitFor("Overwrite configuration?");
		phone.click("Okay");
		see("File save error", "Unable to save the file, please ensure this app has write permissions.");
	}

	@Test
	public void aLiteUnitNamesItsFileAndKeepsItsChannels() throws Exception
	{
		// Options 2 make a Lite unit, and its file name gains "-Lite".
		unit.options = 2;
		openSaveLoad();
		phone.click("Save Configuration");
		assertTrue(phone.shows("rmu1-Lite_104233"));
		phone.click("Okay");
		see("File save success", "Saved the RMU1 config file rmu1-Lite_104233.cfg");

		Files.write(new File(folder, "Site B.cfg").toPath(), fileOfChannel(3));
		phone.click("Load Configuration");
		phone.click("Site B");
		// Channel 3 is not valid on the Lite unit, so the load switches it to 7 and warns.
		see("File load warning", "Loaded measurement type is invalid for the connected RMU1. \n\nThe configuration has been loaded, but the measurement type has been changed to "
				+ MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(7) + ".");
		assertEquals(7, MBP_STRUCTS.rmu1Status.paramData.getChannel());
	}

	/** The file with its serial number field set to another */
	private static byte[] withSerialOf(byte[] file, int serial)
	{
		// The serial is a little-endian int at byte 8. The wrapped buffer writes into the array,
		// so the file changes in place.
		java.nio.ByteBuffer.wrap(file).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(8, serial);
		return file;
	}
}
