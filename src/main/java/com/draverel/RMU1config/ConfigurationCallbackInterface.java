package com.draverel.RMU1config;

import android.net.Uri;

/**
 * Callback interface for configuration file load, save and email operations.
 */
interface ConfigurationCallbackInterface
{
    /**
     * Callback from email task.
     * @param status ConfigurationCallbackErrors.Success if it succeeded otherwise the appropriate error for failure.
     * @param fileName Name of the configuration file.
     * @param textFileUri Configuration file to email.
     * */
    void onSendEmail(ConfigurationCallbackErrors status, String fileName, Uri textFileUri);
    /** Callback from file loaders */
    void onFileLoaded(ConfigurationCallbackErrors status, String fileName, byte[] data);
    /** Callback from file savers */
    void onFileSaved(ConfigurationCallbackErrors status, String fileName);
}
