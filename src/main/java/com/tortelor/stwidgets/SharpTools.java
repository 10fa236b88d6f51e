/*
 * Application entry point that plants logging, stores the application context in a static field
 * and applies a saved dark-mode preference at startup. Static helpers build paths under external
 * storage and detect television devices; getAppContext and isTelevisionMode rely on initApp having
 * run first.
 */
package com.tortelor.stwidgets;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.tortelor.stwidgets.Helpers.AuthPrefsLoader;
import com.tortelor.stwidgets.logging.ConsoleLogTree;
import com.tortelor.stwidgets.logging.FileLogTree;
import com.tortelor.stwidgets.logging.LogSettings;

import java.io.File;

import timber.log.Timber;

public class SharpTools extends Application {
    /**
     * Null until initApp runs; isTelevisionMode reads it directly.
     */
    private static Context appContext;

    public static Context getAppContext() {
        if (appContext == null)
            Timber.tag("Application").log(Log.DEBUG, "NEED TO REFRESH context and preferences...");
        return appContext;
    }

    // Define our local environment path
    public static String getSharpToolsDir() {
        // Gives the external storage root followed by "/SharpTools".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "SharpTools";
    }

    public static String getLogsDir() {
        return getSharpToolsDir() + File.separatorChar + "logs";
    }

    public static boolean isAmazonFireTv() {
        // Fire TV devices are recognised by a model string beginning with "AFT".
        boolean isAmazonFireStick = Build.MODEL.startsWith("AFT"); // Check the model string
        if (isAmazonFireStick)
            Timber.tag("Application").log(Log.INFO, "DEVICE MODEL: AMAZON FIRE TV");

        return isAmazonFireStick;
    }

    public static boolean isTelevisionMode() {
        // Counts as TV either when the UI mode is television or when the model check matches.
        boolean isTelevision = ((UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        return isTelevision || isAmazonFireTv();
    }

    public void initApp() {
        appContext = getApplicationContext();

        // The instance is not kept; only its construction runs.
        new AuthPrefsLoader();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Enable Logging
        Timber.plant(new ConsoleLogTree());
        // Console logging is always planted, while file logging depends on the stored setting.
        if (LogSettings.isLoggingEnabled(this))
            Timber.plant(new FileLogTree());
        else
            Timber.i("Logging to file is currently disabled");

        // Must run before the preferences lookup below, which uses appContext.
        initApp();

        // Set the theme
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Only switches night mode on; when the preference is false the default is left untouched.
        if (sharedPreferences.getBoolean("dark_mode_enabled", false))
        {
            Timber.tag("Application").log(Log.DEBUG, "Enabling Dark Theme in onCreate Application");
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
    }


}
