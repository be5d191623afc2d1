package com.draverel.RMU1config;

/**
 * Enum for ConfigurationCallbackInterface
 */
enum ConfigurationCallbackErrors
{
    /** Succeeded */
    Success,
    /** File read failed */
    ReadFailure,
    /** File write failed */
    WriteFailure,
    /** User cancelled operation */
    Cancelled
}
