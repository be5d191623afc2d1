/*
 * Handles an opened or shared configuration file. onCreate checks whether the URI points into the
 * app's own data folder; if not, importData reads the whole file and hands its bytes and a
 * suggested name to Configurations.showSaveConfigDialog, with this activity as delegate. The
 * outcome then arrives in onFileSaved. Each path ends in startMainActivity, which shows a message
 * and returns to NavMenu once the user acknowledges it.
 */
package com.draverel.RMU1config;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImportDataActivity extends FragmentActivity implements ConfigurationCallbackInterface {
    private static final String TAG = ImportDataActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri importData = intent.getData();

        String message = "File already imported";

        if (importData != null) {
            String documentPath = Environment.getExternalStorageDirectory().toString();
            File documentDirectory = new File(documentPath, "/Draverel Data/RMU1 Config/");
            List<String> pathSegments = importData.getPathSegments();
            // A file counts as already imported when its path starts with the external storage
            // folder plus "/Draverel Data/RMU1 Config" and the two segments before the file name
            // match substring(1, 26), which is "Draverel Data/RMU1 Config", ignoring case. For
            // .../Draverel Data/RMU1 Config/site.cfg the segments at size-3 and size-2 join to
            // exactly that.
            if ((pathSegments.size() > 3) &&
                    importData.getPath().startsWith(documentDirectory.getPath()) &&
                    (pathSegments.get(pathSegments.size() - 3) + "/" +
                            pathSegments.get(pathSegments.size() - 2))
                            .equalsIgnoreCase("/Draverel Data/RMU1 Config/".substring(1, 26))) {
                Log.i(TAG, "File already imported");
            } else {
                try {
                    Log.i(TAG, "IMPORT DATA");
                    // false means the save dialog is showing and onFileSaved will report the
                    // result, so no message is shown now. true, or an exception, falls through to
                    // the failure message.
                    if (!importData(importData)) {
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
                message = "Unable to import configuration";
            }
        } else {
            message = "Unable to import configuration";
        }

        startMainActivity(message);
    }

    private boolean importData(Uri importData) {
        String scheme = importData.getScheme();
        String fileName = "";

        // The suggested name comes from the last path segment for file URIs and from the
        // display-name column for content URIs.
        if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            fileName = importData.getLastPathSegment();
            Log.i(TAG, "File Display Name: " + fileName);
        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            // retrieve the original file name
            Cursor cursor = getContentResolver().query(importData, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(nameIndex);
                    Log.i(TAG, "Content Display Name: " + fileName);
                }
            } catch (IllegalArgumentException e) {
                // A provider without a display-name column leaves the name empty, and the default
                // below is used.
                Log.w(TAG, "File name not found");
            }
            //release the cursor
            if (cursor != null)
                cursor.close();
        }

        if (fileName.isEmpty()) {
            // Fallback name, "rmu1_000000", used when no name could be found.
            fileName = "RMU1".toLowerCase() + "_000000";
        }

        // Begin import
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) &&
                !ContentResolver.SCHEME_FILE.equals(scheme)) {
            // Other schemes are refused before any stream is opened, and returning true leads to
            // the failure message.
            Log.e(TAG, "Unrecognized scheme " + scheme);
            return true;
        }
        InputStream inputStream;
        try {
            inputStream = getContentResolver().openInputStream(importData);
            if (inputStream == null) {
                Log.e(TAG, "input stream is null");
                return true;
            }

            // Reads the provided file into a buffer, to the end of the stream: available() is only
            // an estimate, and a streaming source may report none.
            final BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            final ByteArrayOutputStream contents = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; otherwise it returns
            // at least one byte into the non-empty chunk.
            for (int n; (n = bufferedInputStream.read(chunk)) > 0; )
                contents.write(chunk, 0, n);
            final byte[] inputBuffer = contents.toByteArray();
            Log.d(TAG, "Read " + inputBuffer.length + " bytes");
            inputStream.close();

            // Ask for a name for save (defaulting to the original file name)
            Configurations.delegate = this;
            // Configurations.delegate was just set to this activity, so the dialog's save result
            // reaches onFileSaved here.
            Configurations.showSaveConfigDialog(this, fileName, inputBuffer);
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    void startMainActivity(String message) {
        final Intent intent = new Intent(this, NavMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The dialog cannot be cancelled, so the user must press Okay. That restarts NavMenu with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
        new AlertDialog.Builder(this)
                .setTitle(message)
                .setPositiveButton("Okay", (dialog, which) -> {
                    startActivity(intent);
                    finish();
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onFileSaved(ConfigurationCallbackErrors status, String fileName) {
        String message;
        // Success and Cancelled get their own messages; any other status gets the failure message
        // with advice to save the file locally first.
        switch (status) {
            case Success:
                message = "File import success!";
                break;
            case Cancelled:
                message = "File import cancelled";
                break;
            default:
                message = "Unable to import configuration, try saving the file to your device first and opening it from there.";
                break;
        }
        startMainActivity(message);
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors status, String fileName, byte[] buffer) {

    }

    @Override
    public void onSendEmail(ConfigurationCallbackErrors status, String fileName, Uri fileUri) {

    }
}
