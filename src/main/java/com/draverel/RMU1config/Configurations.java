package com.draverel.RMU1config;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Static helpers for the save, load and email dialogs and for the .cfg files in the
 * external-storage config folder. The results are reported through the static delegate.
 */
public class Configurations {

    static final int MAGIC_KEY_FOR_FILES = 843859061;

    static final String CONFIG_FOLDER_NAME = "/Draverel Data/RMU1 Config/";

    static final int VERSION_KEY_FOR_FILES = 0;
    static final String PREFIX = "RMU1";

    /**
     * Must be set before any dialog is shown. Every callback here dereferences it without a null
     * check.
     */
    static ConfigurationCallbackInterface delegate;

    private final static String TAG = "Configurations";

    /**
     * Displays a dialog allowing the user to save the configuration to the external storage
     * @param activity Android Activity to display this dialog on
     * @param originalName String representing the original name of this configuration, either the one loaded or generated
     * @param configData byte[] representing the data of this configuration
     */
    static void showSaveConfigDialog(FragmentActivity activity, final String originalName, final byte[] configData){

        //Create the inflater and init the view
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View dialogView = inflater.inflate(R.layout.text_input_dialog, null);
        final EditText userInputEditText = dialogView.findViewById(R.id.editText);

        //Preset the edit text field with our suggested name, and place the cursor at the end
        userInputEditText.setText(((originalName.endsWith(".cfg")) ? (originalName.substring(0, originalName.length() - 4)) : (originalName)));
        userInputEditText.setSelection(userInputEditText.getText().length());

        //Set the description text for this dialog
        TextView dialogDescription = dialogView.findViewById(R.id.textView);
        dialogDescription.setText(R.string.configuration_name);

        //Init the dialog builder
        final AlertDialog alert = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).setTitle("Save configuration").setPositiveButton("Okay", null).setNegativeButton("Cancel", (dialog, whichButton) -> {
            //The user cancelled, report the save as cancelled
            delegate.onFileSaved(ConfigurationCallbackErrors.Cancelled, originalName);
            dialog.cancel();
        }).create();

        //Override the on show listener, so the dialog is not dismissed automatically when okay is pressed
        alert.setOnShowListener(dialog -> {

            Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(view -> {
                //Grab the current file name
                String fileName = userInputEditText.getText().toString();

                //If we have the .cfg suffix, remove it. We want to explicitly define it later
                if(fileName.endsWith(".cfg")){
                    fileName = fileName.substring(0, fileName.length() - 4);
                }

                //If the file name exists already, double check with the user that they want to overwrite the config
                if(Arrays.asList(configNames()).contains(fileName)){
                    final String finalFileName = fileName;
                    new AlertDialog.Builder(activity).setTitle("Overwrite configuration?").setMessage("Configuration " + userInputEditText.getText().toString() + " is already saved to this device. Would you like to overwrite it?").setCancelable(false).setPositiveButton("Okay",  (dialogOverwrite, which) -> {
                        // The save dialog closes only after the overwrite is confirmed. If the
                        // overwrite is cancelled, the user stays in the name dialog.
                        saveConfig(activity, finalFileName, configData, true);
                        dialog.dismiss();
                    }).setNegativeButton("Cancel", null).create().show();
                } else {
                    saveConfig(activity, fileName, configData, false);
                    dialog.dismiss();
                }
            });
        });
        //Display the dialog
        alert.show();
    }

    private static void showNoConfigFound(FragmentActivity activity){
        new AlertDialog.Builder(activity).setCancelable(false).setTitle("No configuration files found").setPositiveButton("Okay",  null).create().show();
    }

    static void showLoadConfigDialog(FragmentActivity activity){

        //If we do not have read permissions for the storage, ask the user for it
       if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

           if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               Log.e(TAG, "Need read storage permission");
               ((NavMenu) activity).okayScreen.start("Need STORAGE permission", "To read any config files, please allow the app STORAGE permissions to your device.");
           } else {
               ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
           }
       }

        String[] arrayOfNames = configNames();

        if(arrayOfNames.length == 0){
            showNoConfigFound(activity);
        } else {
            new AlertDialog.Builder(activity).setTitle("Load configuration").setCancelable(false).setItems(arrayOfNames, (dialog, which) -> {

                Log.d(TAG, "Selected " + arrayOfNames[which]);
                byte[] fileBytes = loadFile(activity, arrayOfNames[which]);
                delegate.onFileLoaded((fileBytes != null) ? (ConfigurationCallbackErrors.Success) : (ConfigurationCallbackErrors.ReadFailure), arrayOfNames[which], fileBytes);
            }).setNegativeButton("Cancel", (dialog, id) -> dialog.cancel()).create().show();
        }
    }

    static void showEmailConfigDialog(FragmentActivity activity){

        //Get the config names
        LinkedList<String> configNames = new LinkedList<>(Arrays.asList(configNames()));

        if(configNames.size() == 0){
            showNoConfigFound(activity);
        } else {
            new AlertDialog.Builder(activity).setTitle("Email configuration").setCancelable(false).setItems(configNames.toArray(new String[0]), (dialog, which) -> {

                Log.d(TAG, "Selected " + configNames.get(which));
                Uri uri = loadUri(configNames.get(which));
                delegate.onSendEmail((uri != null) ? (ConfigurationCallbackErrors.Success) : (ConfigurationCallbackErrors.ReadFailure), configNames.get(which), uri);
            }).setNegativeButton("Cancel", (dialog, id) -> dialog.cancel()).create().show();
        }
    }

    /**
     * Saves the configuration data to the file specifier
     * @param activity Android Activity to display this dialog on
     * @param name String representing the name of this configuration, either the one loaded or generated
     * @param configData byte[] representing the data of this configuration
     * @param overWrite boolean, when true, allows the overwriting of existing files
     */
    private static void saveConfig(FragmentActivity activity, String name, byte[] configData, boolean overWrite){

        //Copy config data into a byte buffer for fast handling
        ByteBuffer byteBuffer = ByteBuffer.wrap(configData);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        //If the user has not added the suffix, add it
        String storagePath = Environment.getExternalStorageDirectory().toString();
        File directory = new File(storagePath, CONFIG_FOLDER_NAME);

        if(!name.endsWith(".cfg")){
            name += ".cfg";
        }
        File file = new File(directory, name);

        //If we do not have write permissions for the storage, ask the user for it
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, "Need write storage permission");
                if (activity instanceof NavMenu)    // ImportDataActivity shows the save result alone
                    ((NavMenu) activity).okayScreen.start("Need STORAGE permission", "To write the config, please allow the app STORAGE permissions to your device.");
            } else {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
            // The save is abandoned, and the caller is told it failed.
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, name);
            return;
        }

        //We have write permissions, try to create the necessary folder
        if(!directory.mkdirs() && !directory.isDirectory()){
            Log.e(TAG, "Directory not made, failing!");
            if(new File(storagePath, "Config").isDirectory()){
                Log.e(TAG, "Config exists!");
            }
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, name);
            return;
        }

        //We have the directory created, lets check if we want to overwrite the file
        if(file.exists() && !overWrite){
            Log.e(TAG, "File already exists, and not overwriting!");
            return;
        }

        //We have the directory created, and either want to overwrite the file, or that file does not exist yet. Lets create it.
        if(!file.exists()) {
            try {
                if(!file.createNewFile()){
                    Log.e(TAG, "Unable to create the file");
                    delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, name);
                    return;
                }
                Log.i(TAG, "Created new file " + name);
            } catch (IOException e) {
                e.printStackTrace();
                delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, name);
                return;
            }
        }

        //We now have a file created, at this point, delete all data that was in the file.
        try {
            //Write the byte buffer to the file
            FileOutputStream fs = new FileOutputStream(file, false);
            fs.write(byteBuffer.array());
            fs.flush();
            fs.close();
            Log.i(TAG, "Configuration write success");
        } catch (IOException e) {
            e.printStackTrace();
            delegate.onFileSaved(ConfigurationCallbackErrors.WriteFailure, name);
            return;
        }
        delegate.onFileSaved(ConfigurationCallbackErrors.Success, name);
    }

    /**
     * Gets the name of all configs available
     * @return String[] of all config names
     */
    private static String[] configNames(){
        //Attempt to open the config folder
        String storagePath = Environment.getExternalStorageDirectory().toString();
        File directory = new File(storagePath, CONFIG_FOLDER_NAME);

        // Only readable files ending in .cfg are listed. listFiles returns null when the folder is
        // missing or unreadable, which gives an empty list.
        @Nullable File[] files = directory.listFiles(pathname -> pathname.canRead() && pathname.getName().endsWith(".cfg"));
        LinkedList<String> names = new LinkedList<>();

        if(files == null){
            return names.toArray(new String[0]);
        } else {
            for(File file : files){
                // Strips the 4-character ".cfg" suffix, which the filter guarantees is present.
                names.add(file.getName().substring(0, file.getName().length() - 4));
            }
            String[] arrayOfNames = names.toArray(new String[0]);
            // Sorts case-insensitively, so "b" comes before "C".
            Arrays.sort(arrayOfNames, (m1, m2) -> m1.toLowerCase().compareTo(m2.toLowerCase()));

            return arrayOfNames;
        }
    }

    /**
     * Loads a config Uri based on its file name
     * @param name String filename of the file you want to look for
     * @return Uri of the file, null on a failure to build it
     */
    private static @Nullable Uri loadUri(String name){

        String storagePath = Environment.getExternalStorageDirectory().toString();
        File directory = new File(storagePath, CONFIG_FOLDER_NAME);

        //If the user has not added the suffix, add it
        if(!name.endsWith(".cfg")){
            name += ".cfg";
        }

        try {
            return Uri.fromFile(new File(directory, name));
        } catch (NullPointerException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a config file based on its file name
     * @param activity Android Activity to display this dialog on
     * @param name String filename of the file you want to read
     * @return byte[] representing the data in stored in the file, returns null if there is no matching file, or a failure to read it
     */
    private static byte[] loadFile(FragmentActivity activity, String name){

        //If we do not have read permissions for the storage, ask the user for it
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(TAG, "Need read storage permission");
                ((NavMenu) activity).okayScreen.start("Need STORAGE permission", "To read the config, please allow the app STORAGE permissions to your device.");
            } else {
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
            }
            return null;
        }

        String storagePath = Environment.getExternalStorageDirectory().toString();
        File directory = new File(storagePath, CONFIG_FOLDER_NAME);
        //If the user has not added the suffix, add it
        if(!name.endsWith(".cfg")){
            name += ".cfg";
        }

        File file = new File(directory, name);

        // The buffer has a fixed 100 KiB capacity. A larger file makes put throw
        // BufferOverflowException, which the IOException catch does not handle.
        ByteBuffer byteBuffer = ByteBuffer.allocate(100 * 1024);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        try {
            //If this file exists, and we can read it, do so
            if(!file.canRead()){
                Log.e(TAG, "Unable to read file");
                return null;
            }

            FileInputStream stream = new FileInputStream (file);
            while (stream.available() > 0) {
                byte[] buffer = new byte[128];
                // read may return fewer bytes than 128, so only the bytes actually read are
                // copied. A read of -1 would make copyOf throw.
                byteBuffer.put(Arrays.copyOf(buffer, stream.read(buffer)));
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "File not found");
            return null;
        }

        //Return the read data
        return MBP_STRUCTS.subByteBufferOf(byteBuffer, 0, byteBuffer.position()).array();
    }
}
