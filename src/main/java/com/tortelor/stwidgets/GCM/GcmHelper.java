package com.tortelor.stwidgets.GCM;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.tortelor.stwidgets.MainActivity;

import timber.log.Timber;

public class GcmHelper {

	/**
	 * Check that the google play services are available, showing
	 * a recovery dialog when the error can be resolved by the user.
	 * 
	 * @param activity the activity used for the dialog
	 * @return true if the play services are available
	 */
	public static boolean checkPlayServices(Activity activity) {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(activity);
		// Any nonzero result counts as unavailable, and both branches return false.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				Timber.tag("GCMHelper").w(googleAPI.getErrorString(result));
				googleAPI.getErrorDialog(activity, result, 9000).show();
			} else {
				Timber.tag("GCMHelper").e( "Could not recover from Google Play Service failure.");
				// When the failure cannot be resolved, the calling activity is closed.
				activity.finish();
			}
			return false;
		}
		return true;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The preferences file is named after MainActivity, so renaming that class would lose the
	 * stored ids and version.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(MainActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

    /**
     * Retrieve the previously stored registration id.
     * @param context a context
     * @return the old registration id, or an empty string if there is none
     */
	public static String getOldRegistrationId(Context context){
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id_old", "");
		if (registrationId.isEmpty()) {
			Timber.tag("GCMHelper").i("Registration not found.");
			return "";
		}
        return registrationId;
	}

    /**
     * Retrieve the stored registration id without checking the app version.
     * @param context a context
     * @return the registration id, or an empty string if there is none
     */
	public static String getRegistrationId(Context context) {
		// Passing true skips the app version check, so an id stored by an older app version is
		// still returned.
		return getValidRegistrationId(context, true);
	}

    /**
     * Retrieve the registration id if it is valid.
     * Unless ignoreAppVersion is set, it is only valid
     * if it was stored by the current app version.
     * @param context a context
     * @return the registration id
     */
	public static String getValidRegistrationId(Context context, boolean ignoreAppVersion) {
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Timber.tag("GCMHelper").i("Registration not found.");
			return "";
		}
		// If the app was updated the stored registration id is not returned
		if ( !ignoreAppVersion && !isAppVersionCurrent(context)) {
			Timber.tag("GCMHelper").i("App version changed.");
			return "";
		}
		return registrationId;
	}

    /**
     * Check if info stored in the app is for a different version
     * @param context a context
     * @return false if for another version of the app
     */
    public static boolean isAppVersionCurrent(Context context) {
        SharedPreferences prefs = getPreferences(context);

        // MIN_VALUE stands for "never stored", so before the first store this returns false for
        // any real versionCode.
        int prefsVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);

        int currentVersion = getAppVersion(context);
        return prefsVersion == currentVersion;
    }

    /**
     * Stores the registration id in the application's
     * {@link SharedPreferences}.
     * 
     * @param context
     *            application's context.
     * @param regId
     *            registration id
     */
	public static void storeRegistrationId(Context context, String regId) {
		SharedPreferences prefs = getPreferences(context);
        // The current id is read before editing so it can be kept as registration_id_old. When no
        // id was stored, the previous old id is left as it was.
        String oldId = prefs.getString("registration_id", "");
		int appVersion = getAppVersion(context);
		Timber.tag("GCMHelper").i("Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();
        // record the old one
        if(!oldId.contentEquals("")) {
            editor.putString("registration_id_old", oldId);
        }
		editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
		// commit writes synchronously, so code that runs after this call reads the new id and
		// version.
		editor.commit();
	}

}
