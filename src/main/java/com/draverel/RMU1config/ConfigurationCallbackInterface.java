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
     * @param message Email message.
     * @param textFileUri Configuration file to email.
     * */
    void onSendEmail(ConfigurationCallbackErrors status, String message, Uri textFileUri);
    /** Callback from file loaders */
    void onFileLoaded(ConfigurationCallbackErrors status, String message, byte[] data);
    /** Callback from file savers */
    void onFileSaved(ConfigurationCallbackErrors status, String message);
}
