package com.draverel.RMU1config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A .cfg file opened from another app (a file manager, a mail app) comes into ImportDataActivity through the
 * manifest's VIEW filter and is stored beside the saved configurations.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportDataTest
{
	/**
	 * The folder that both the Download file and the saved configurations live under.
	 */
	private final File storage = Environment.getExternalStorageDirectory();

	/** Another app views the file: the system resolves the intent and starts the activity it resolves to */
	private ImportDataActivity view(Uri file) throws InterruptedException
	{
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(file, "application/octet-stream");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Exactly one activity resolves, so the manifest's filter matches this type for both file
		// and content URIs.
		assertEquals(1, found.size());
		intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// Clears earlier dialogs, so getLatestDialog returns only this activity's dialog.
		ShadowDialog.reset();
		ImportDataActivity activity = Robolectric.buildActivity(ImportDataActivity.class, intent).setup().get();
		// Lets the activity show its dialog before the test reads it.
		Phone.idle();
		return activity;
	}

	private static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title()
	{
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	private static void tap(int button) throws InterruptedException
	{
		dialog().getButton(button).performClick();
		Phone.idle();
	}

	/** The mail app's attachments, which it names */
	public static class Mail extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			// Every URI gets this name, so the suggested name comes from the provider, not from
			// the URI's last segment.
			cursor.addRow(new Object[] {"unit7.cfg"});
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "application/octet-stream"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void importsACfgFileOpenedFromAnotherApp() throws Exception
	{
		// The app has storage permission but has not made its folders yet
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		File download = new File(storage, "Download/Site B.cfg");
		// Download must not exist yet, so the import has to create its own folder.
		assertTrue(download.getParentFile().mkdirs());
		byte[] config = new Rmu1Status().composeConfigData();
		Files.write(download.toPath(), config);

		ImportDataActivity activity = view(Uri.fromFile(download));
		assertEquals("Save configuration", title());
		// The suggested name is the file name without ".cfg".
		assertEquals("Site B", ((TextView) dialog().findViewById(R.id.editText)).getText().toString());
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals("File import success!", title());
		File stored = new File(storage, "Draverel Data/RMU1 Config/Site B.cfg");
		// The stored file must hold exactly the bytes read in.
		assertArrayEquals(config, Files.readAllBytes(stored.toPath()));
		tap(AlertDialog.BUTTON_POSITIVE);
		// Confirming success opens NavMenu and closes the import.
		assertEquals(NavMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The stored file opened again is not imported twice
		view(Uri.fromFile(stored));
		// Opening a file that is already in the configurations folder is refused.
		assertEquals("File already imported", title());

		// A mail app's attachment comes as content, named by the mail app and streamed with no bytes said to be
		// available ahead; one that cannot be read is refused
		Robolectric.setupContentProvider(Mail.class, "com.example.mail");
		Uri attachment = Uri.parse("content://com.example.mail/attachments/2.cfg");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(attachment, new ByteArrayInputStream(config)
		{
			@Override
			public synchronized int available()
			{
				// With available() at 0, the import must read to the end rather than size its
				// buffer by available().
				return 0;
			}
		});
		view(attachment);
		// The name comes from the provider's display name, not the URI's "2".
		assertEquals("unit7", ((TextView) dialog().findViewById(R.id.editText)).getText().toString());
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals("File import success!", title());
		assertArrayEquals(config, Files.readAllBytes(new File(stored.getParentFile(), "unit7.cfg").toPath()));

		view(Uri.fromFile(new File(storage, "Download/deleted.cfg")));
		// A file that does not exist cannot be read and is refused.
		assertEquals("Unable to import configuration", title());
	}
}
