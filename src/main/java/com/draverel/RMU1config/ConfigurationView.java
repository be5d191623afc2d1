/*
 * Provides the configuration screen whose three buttons hand saving, loading and emailing of the
 * unit's configuration to the Configurations dialogs. Before opening any dialog, a button
 * registers this view as Configurations.delegate, so the dialogs report back through onFileSaved,
 * onFileLoaded or onSendEmail. Each of those callbacks turns the result code into an okayScreen
 * message; loading also applies the file bytes to rmu1Status. The buttons only act while
 * mBTService is set.
 */
package com.draverel.RMU1config;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import java.util.Locale;

public class ConfigurationView extends ViewContainer implements ConfigurationCallbackInterface {

    private final static String TAG = "ConfigurationView";

    @Override
    public final String getTAG() {
        return ConfigurationView.TAG;
    }

    //Button initialisation
    AppCompatButton saveConfig;
    AppCompatButton loadConfig;
    AppCompatButton emailConfig;

    public ConfigurationView() {
        Log.d(TAG,  "New Readings Interval View");
    }

    static public ConfigurationView newInstance() {
        return new ConfigurationView();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        //Inflate the appropriate layout file
        mRootView = inflater.inflate(R.layout.configuration_view, container, false);
        saveConfig = mRootView.findViewById(R.id.saveConfigurationToFile);
        loadConfig = mRootView.findViewById(R.id.loadConfigurationFromFile);
        emailConfig = mRootView.findViewById(R.id.emailConfiguration);

        addClickListeners(mRootView, R.id.configuration_view);
        return mRootView;
    }

    @Override
    public void onClick(View v) {

        //If the Bluetooth service is not available, then we do not want to allow this button to do anything
        if(mBTService == null){
            return;
        }

        switch (v.getId()){

            case R.id.loadConfigurationFromFile:
                // The delegate is a single static field read inside the dialog callbacks, so it
                // must be set before the dialog opens; whichever view set it last receives the
                // result.
                Configurations.delegate = this;
                Configurations.showLoadConfigDialog(getActivity());
                break;

            case R.id.emailConfiguration:
                Configurations.delegate = this;
                Configurations.showEmailConfigDialog(getActivity());
                break;

            case R.id.saveConfigurationToFile:
                Configurations.delegate = this;
                // Suggested name: the lowercased prefix, "-Lite" for lite units, then the serial
                // zero-padded to six digits; for example, a lite unit with serial 42 gives
                // "rmu1-Lite_000042", and serials over six digits print in full.
                String nameSuggest = String.format(Locale.ENGLISH, Configurations.PREFIX.toLowerCase() + (rmu1Status.isLiteUnit() ? "-Lite" : "") + "_%06d",  rmu1Status.serialNumber);
                // The config bytes are composed once, when the button is pressed, and handed to
                // the dialog for writing.
                Configurations.showSaveConfigDialog(getActivity(), nameSuggest, rmu1Status.composeConfigData());
                break;
        }
        // The title is refreshed after every click that gets past the service check, even for an
        // id no case matches.
        updateUI();
    }

    @Override
    public void updateUI(){
        setTitle(R.string.title_configuration_save_load);
    }

    @Override
    public void onFileSaved(ConfigurationCallbackErrors errorCode, String filename) {
        if(errorCode == ConfigurationCallbackErrors.Success){
            okayScreen.start("File save success", "Saved the " + Configurations.PREFIX + " config file " + filename);
        } else {
            // A user cancel only logs; no message is shown.
            if(errorCode == ConfigurationCallbackErrors.Cancelled){
                Log.e(TAG, "File save cancelled");
            } else {
                // Every non-success, non-cancel code lands here, including a save abandoned for
                // missing permission or a failed folder creation.
                okayScreen.start("File save error", "Unable to save the file, please ensure this app has write permissions.");
            }
        }
    }

    @Override
    public void onFileLoaded(ConfigurationCallbackErrors errorCode, String filename, @Nullable byte[] fileBytes) {
        // Null bytes count as a failure even if the code reports success, so loadConfigData never
        // receives null.
        if(errorCode != ConfigurationCallbackErrors.Success || fileBytes == null){
            okayScreen.start("File load error", "Unable to read the configuration file.");
        } else {
            // With no service the load is treated as disconnected.
            boolean connected = ((mBTService != null) ? mBTService.isConnected() : false);
            // Any result not matched below shows no message.
            Rmu1Status.LoadConfigDataErrors loadErr = rmu1Status.loadConfigData(fileBytes, connected);
            if (loadErr == Rmu1Status.LoadConfigDataErrors.ParsingError) {
                okayScreen.start("File parsing error", "Unable to parse the configuration file, are you sure its for the " + Configurations.PREFIX + "?");
            } else if (loadErr == Rmu1Status.LoadConfigDataErrors.InvalidRmuConfig) {
                // The channel is read after loading, so the message names the measurement type
                // that loadConfigData substituted.
                okayScreen.start("File load warning", "Loaded measurement type is invalid for the connected " + Configurations.PREFIX + ". \n\nThe configuration has been loaded, but the measurement type has been changed to " + MBP_STRUCTS.MEASUREMENT_DESCRIPTION_TITLE(rmu1Status.paramData.getChannel()) + ".");
            } else if (loadErr == Rmu1Status.LoadConfigDataErrors.Success) {
                okayScreen.start("File load success", "Loaded the " + Configurations.PREFIX + " config file, do not forget to write it to the device!");
            } else if (loadErr == Rmu1Status.LoadConfigDataErrors.NoParamXlData) {
                okayScreen.start("Old configuration file", "The file loaded, but the sub RMU information has been set to defaults as it was an old configuration file.");
            }
        }
    }

    @Override
    public void onSendEmail(ConfigurationCallbackErrors errorCode, String filename, Uri uri) {
        // A null uri is treated as a failure even with a success code.
        if(errorCode != ConfigurationCallbackErrors.Success || uri == null){
            okayScreen.start("File load error", "Unable to read the configuration file.");
        } else {
            //Try to send this as an email using the native Android system
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // ACTION_SENDTO with a bare "mailto:" scheme limits resolution to email apps; the
            // config file goes in as an attachment stream.
            emailIntent.setData(Uri.parse("mailto:"));
            // The ".cfg" is added because the names listed by Configurations have that suffix
            // stripped.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Configurations.PREFIX + " Configuration " + filename + ".cfg");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // If the view is no longer attached to an activity, nothing happens and no message is
            // shown.
            if(getActivity() != null){
                if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    // The handler can still vanish between resolving and starting, so the launch
                    // is guarded as well.
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException ex){
                        okayScreen.start("Info", "Unable to send email, no email application found.");
                    }
                } else {
                    okayScreen.start("Info", "Unable to send email, no email account found.");
                }
            }
        }
    }
}
