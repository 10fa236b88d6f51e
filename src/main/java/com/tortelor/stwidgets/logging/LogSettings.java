package com.tortelor.stwidgets.logging;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * Whether entries go to the log file, and where that file is.
 */
public class LogSettings {
    private static final String LOG_FILE_NAME = "stwidgets.log";

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * File logging needs both the storage permission and the Support screen's "logs_enabled"
     * switch.
     */
    public static boolean isLoggingEnabled(Context context) {
        return hasStoragePermission(context)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logs_enabled", false);
    }

    public static File getLogFile(File dir) {
        return new File(dir, LOG_FILE_NAME);
    }
}
