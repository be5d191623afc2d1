package com.draverel.RMU1config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With the stand-in in range and BTService started as NavMenu starts it, the app scans, connects
 * and runs Mbp.InitialReadTask; rmu1Status then holds the unit's serial number and firmware versions.
 */
@RunWith(RobolectricTestRunner.class)
public class InitialReadTest
{
	private String initialRead, error;

	@Test
	public void initialReadHoldsTheUnitsSerialNumberAndVersions() throws InterruptedException
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Rmu1Settings unit = new Rmu1Settings();
		Rmu1StandIn standIn = new Rmu1StandIn(unit);
		IntentFilter filter = new IntentFilter("com.draverel.mbp.ACTION_MBP_NEW_VALUES");
		filter.addAction("com.draverel.mbp.ACTION_MBP_ERROR");
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String message = intent.getStringExtra("com.draverel.EXTRA_MESSAGE");
				if (intent.getAction().endsWith("ERROR"))
					error = message;
				else if ("com.draverel.mbp.MBP_INITIAL_READ".equals(message))
					initialRead = message;
			}
		}, filter);

		// The system starts the BTService NavMenu asks for; the user taps connect and picks the unit
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		BTService bt = Robolectric.buildService(BTService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BTService.class), bt.onBind(null));
		NavMenu menu = Robolectric.buildActivity(NavMenu.class).setup().get();
		idle();
		menu.findViewById(R.id.connectBtn).performClick();
		DialogFragment list = null;
		for (int i = 0; i < 40 && list == null; i++)
		{
			idle();
			list = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("ShowDevices");
		}
		assertNotNull(list);
		shadowOf((AlertDialog) list.getDialog()).clickOnItem(0);
		for (int i = 0; i < 200 && initialRead == null && error == null; i++)
			idle();
		standIn.stop();

		assertNull(error);
		assertNotNull(initialRead);
		assertEquals(unit.serialNumber, MBP_STRUCTS.rmu1Status.serialNumber);
		assertEquals(unit.appVersion, MBP_STRUCTS.rmu1Status.appVersion);
		assertEquals(unit.bootVersion, MBP_STRUCTS.rmu1Status.bootVersion);
		assertEquals(unit.pgmVersion, MBP_STRUCTS.rmu1Status.pgmAppVersion);
	}

	/** Runs the main looper for a while as the phone would, while the app's timer threads work */
	private static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Thread.sleep(200);
	}
}
