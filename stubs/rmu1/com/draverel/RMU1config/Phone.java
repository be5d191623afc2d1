// Stands in for the phone and its user: it grants the app's permissions, switches Bluetooth on, gives a GPS fix,
// powers the stand-in programmer and RMU1, launches the app from its launcher entry, then reads and taps the screen.
package com.draverel.RMU1config;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class Phone
{
	public final Rmu1Settings unit;
	public Rmu1StandIn standIn;
	public ActivityController<? extends Activity> app;
	private final Application application = RuntimeEnvironment.getApplication();
	private BTService service;

	public Phone(Rmu1Settings unit)
	{
		this.unit = unit;
	}

	/** Starts the app as the phone's launcher does, with Bluetooth on, a GPS fix and the unit powered and in range */
	@SuppressWarnings("unchecked")
	public NavMenu start() throws Exception
	{
		// A new process: the app's static state starts afresh (Robolectric keeps classes loaded between tests)
		MBP_STRUCTS.rmu1Status = new Rmu1Status();
		Mbp.updatingFw = false;
		BTService.programmerType = 0;
		BTService.BT_MTU = 20;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(application.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		standIn = new Rmu1StandIn(unit);
		service = Robolectric.buildService(BTService.class).create().get();
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BTService.class), service.onBind(null));
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		app = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		idle();
		gpsFix(unit.latitude, unit.longitude);
		return (NavMenu) app.get();
	}

	/** The phone's GPS reports where it is */
	public void gpsFix(double latitude, double longitude) throws InterruptedException
	{
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
	}

	/** Taps Connect, picks the unit from the list and waits until the initial read has filled the screen */
	public void connect() throws InterruptedException
	{
		// The busy screen can time out before the read ends (SystemClock.sleep in the app's threads runs the looper's
		// clock on), so the read's own end is awaited too
		boolean[] read = {false};
		BroadcastReceiver end = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				read[0] |= "com.draverel.mbp.MBP_INITIAL_READ".equals(intent.getStringExtra("com.draverel.EXTRA_MESSAGE"));
			}
		};
		application.registerReceiver(end, new IntentFilter("com.draverel.mbp.ACTION_MBP_NEW_VALUES"));
		click("Connect");
		waitFor(unit.name);
		click(unit.name);
		waitUntil(() -> read[0] && !busy() && shows("Disconnect"), 120);
		application.unregisterReceiver(end);
	}

	/** Runs the main looper for a while as the phone would, while the app's timer threads work */
	public static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Thread.sleep(100);
	}

	/** Opens the navigation drawer and picks an item, then waits until its screen is shown */
	public void open(int menuItemId) throws InterruptedException
	{
		NavMenu menu = (NavMenu) app.get();
		((DrawerLayout) menu.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		idle();
		((NavigationView) menu.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(menuItemId, 0);
		waitUntil(() ->
		{
			Fragment shown = menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			return shown != null && shown == menu.activeFragment && shown.isResumed();
		}, 10);
		idle();
	}

	public void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException
	{
		for (int i = 0; i < seconds * 4 && !condition.getAsBoolean(); i++)
			idle();
		if (!condition.getAsBoolean())
			throw new AssertionError("Timed out; the screen shows " + new ArrayList<>(shownTexts()));
	}

	public void waitFor(String text) throws InterruptedException
	{
		waitUntil(() -> shows(text), 60);
	}

	public boolean busy()
	{
		return ((NavMenu) app.get()).getSupportFragmentManager().findFragmentByTag("kBusyScreenTag") != null;
	}

	public boolean shows(String text)
	{
		return find(text) != null;
	}

	/** Taps the shown control, dialog button or list row whose text is given, topmost dialog first */
	public void click(String text) throws InterruptedException
	{
		View view = find(text);
		if (view == null)
			throw new AssertionError("No \"" + text + "\" on the screen; it shows " + shownTexts());
		if (view.getParent() instanceof AdapterView)
		{
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		}
		else
			view.performClick();
		idle();
	}

	/** Every text shown, in the dialogs on top and on the screen below them */
	public List<String> shownTexts()
	{
		List<String> texts = new ArrayList<>();
		for (View root : roots())
			collect(root, texts, null);
		return texts;
	}

	private View find(String text)
	{
		for (View root : roots())
		{
			View view = find(root, text);
			if (view != null)
				return view;
		}
		return null;
	}

	/** The first view shown under the root whose text is given */
	public static View find(View root, String text)
	{
		List<View> found = new ArrayList<>();
		collect(root, new ArrayList<>(), v -> text.equals(((TextView) v).getText().toString()) && found.add(v));
		return found.isEmpty() ? null : found.get(0);
	}

	private List<View> roots()
	{
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				roots.add(dialogs.get(i).getWindow().getDecorView());
		roots.add(app.get().getWindow().getDecorView());
		return roots;
	}

	private static void collect(View view, List<String> texts, java.util.function.Predicate<View> match)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
			if (match != null)
				match.test(view);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts, match);
	}

	/** Switches the unit off and ends the app's link, so that no task of this run outlives it (as a new process would not) */
	public void stop()
	{
		standIn.stop();
		service.manualDisconnect(true);
		try
		{
			idle();	// the tasks left fail at once and end
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
