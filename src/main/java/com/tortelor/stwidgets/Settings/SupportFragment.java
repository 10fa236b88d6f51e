/*
 * Support settings screen with a logging switch that adds or removes a file-backed Timber tree,
 * plus entries to view or share logs, email device data files and send feedback. The switch takes
 * effect only while storage permission is held. Otherwise its change is refused, the permission is
 * requested with code 10, and onRequestPermissionsResult turns the switch on and plants the tree
 * once the user grants it. setLoggingEnabled keeps the switch, the two log entries and the Timber
 * forest in agreement. onCreatePreferences must inflate the XML before setupLoggingPreferences
 * looks up the keys.
 */
package com.tortelor.stwidgets.Settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.LogFileProvider;
import com.tortelor.stwidgets.Helpers.LogFileShareHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.ViewLogsActivity;
import com.tortelor.stwidgets.logging.FileLogTree;
import com.tortelor.stwidgets.logging.LogSettings;
import com.tortelor.stwidgets.model.DeviceKey;

import app.log.Logger;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends PreferenceFragmentCompat {

    /**
     * Returns true only when the permission is already held, so the switch change is accepted. In
     * every other case it returns false, the switch stays as it was, and the outcome is left to
     * onRequestPermissionsResult.
     */
    private boolean requestStoragePermission() {
        if (getActivity() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Timber.tag("Support").w("User has already seen request for file system permissions. Showing explanation and trying again.");
                UiHelper.showAlertWithListener(getActivity(), getString(R.string.explanation_permission_storage), new DialogInterface.OnClickListener() {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // further execution until the user has seen the message box and responded.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // Request code 10 must match the case handled in
                            // onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    10);
                        }
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                Timber.tag("Support").d("Requesting file system permissions.");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10);
            }
            return false;
        } else {
            Timber.tag("Support").i("Permission to write to file system has already been granted.");
            return true;
        }
    }

    /**
     * Repeated calls plant no second tree, because enabling plants a FileLogTree only when none is
     * found and disabling removes every FileLogTree found.
     */
    private void setLoggingEnabled(boolean isEnabled) {
        SwitchPreferenceCompat logsEnabledPref = (SwitchPreferenceCompat) findPreference("logs_enabled");
        logsEnabledPref.setChecked(isEnabled);

        Preference viewLogsPref = findPreference("view_logs");
        Preference sendLogsPref = findPreference("send_logs");

        viewLogsPref.setEnabled(isEnabled);
        sendLogsPref.setEnabled(isEnabled);

        List<Timber.Tree> currentTrees = Timber.forest();
        if (isEnabled) {
            boolean isTreePlanted = false;
            for (Timber.Tree tree : currentTrees) {
                if (tree instanceof FileLogTree) {
                    isTreePlanted = true;
                    Timber.i("The FileLoggingTree is already planted.");
                }
            }

            if (!isTreePlanted) {

                Timber.plant(new FileLogTree());
                Timber.d("Planted new FileLoggingTree");
            }
        } else {
            // Trees are collected first and removed afterwards, so the forest is not changed while
            // its list is being walked.
            List<Timber.Tree> uproot = new ArrayList<>();
            for (Timber.Tree tree : currentTrees) {
                if (tree instanceof FileLogTree) {
                    Timber.i("Flagging FileLoggingTree for removal");
                    uproot.add(tree);
                }
            }

            if (uproot.size() > 0) {

                Timber.d("Removing %d FileLoggingTree(s)", uproot.size());
                for (Timber.Tree tree : uproot) {
                    Timber.uproot(tree);
                }
                // Once the FileLogTree trees are removed, the handlers registered with Logger are
                // cleared too.
                Logger.clearHandlers();
            } else {
                Timber.i("The FileLoggingTree has already been uprooted.");
            }
        }
    }

    private void setupLoggingPreferences() {
        // hasPermission is only logged here; the switch state comes from
        // LogSettings.isLoggingEnabled alone.
        boolean hasPermission = LogSettings.hasStoragePermission(getContext());
        boolean isLoggingEnabled = LogSettings.isLoggingEnabled(getContext());
        Timber.i("Setting up logging preferences. Has permissions: %b, Is Logging Allowed AND Enabled: %b", hasPermission, isLoggingEnabled);
        setLoggingEnabled(isLoggingEnabled);

        findPreference("logs_enabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the preference store newValue after the forest and log
                // entries have already been updated to match it.
                if (LogSettings.hasStoragePermission(getContext())) {
                    // permission has been granted. Safe to enable logs
                    setLoggingEnabled((Boolean) newValue);
                    return true;
                }

                // No permission. Cause user to be prompted; change preference value is deferred upon granted permission (see below)
                return requestStoragePermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only code 10, the storage request from requestStoragePermission; other codes go
        // to the superclass.
        switch (requestCode) {
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    Timber.tag("Support").d("Permission to write to file system (for logs) has been granted.");
                    ((SwitchPreferenceCompat) findPreference("logs_enabled")).setChecked(true);
                    // The switch is set by hand because its refused change was never stored, and
                    // setLoggingEnabled then plants the tree. A denial leaves logging off without
                    // asking again.
                    setLoggingEnabled(true);
                } else {
                    // permission denied
                    Timber.tag("Support").w("Permission DENIED to write to file system for logs.");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_support);

        // Timber.tag applies only to the next log call on this thread, which is the Timber.i in
        // setupLoggingPreferences.
        Timber.tag("PrefSupport");
        setupLoggingPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // After the switch, the superclass result is returned for every key, including keys not
        // listed.
        switch (preference.getKey()) {
            case "view_logs": {
                Intent viewLogIntent = new Intent(getActivity(), ViewLogsActivity.class);
                startActivity(viewLogIntent);
                break;
            }
            case "send_logs": {
                (new LogFileShareHelper(getActivity())).shareLogs();
                break;
            }
            case "send_things": {
                ArrayList<Uri> attachments = new ArrayList<>();

                EntryRepository repo = new EntryRepository(getActivity());
                List<DeviceKey> deviceKeys = repo.loadEntries();
                for (DeviceKey key : deviceKeys) {
                    // Builds one content URI per stored device from the provider authority and its
                    // networkId, e.g. networkId abc gives .../files/things_abc.json. An empty
                    // repository sends the message with no attachments.
                    Uri attachment = Uri.parse("content://" + LogFileProvider.getAuthority(getActivity()) + "/files/things_" + key.networkId + ".json");
                    attachments.add(attachment);
                }

                UiHelper.sendFeedbackWithAttachments(getActivity(), getString(R.string.feedback_email_subject_things), attachments);
                break;
            }
            case "send_feedback":
                UiHelper.sendFeedback(getActivity());
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

}
