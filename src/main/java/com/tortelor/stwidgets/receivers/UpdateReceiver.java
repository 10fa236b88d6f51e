/*
 * Runs one-time upgrade work whenever this receiver gets a broadcast. It first starts the
 * foreground service if enabled, then migrates the legacy subscriptions cache into the database,
 * looks up and stores a location when none is selected, and posts a notice for a pending OAuth
 * reset. The fields context and settings are shared by every step and must be set, through the
 * context constructor or onReceive, before any public method runs. The endpoint lookup finishes
 * asynchronously in a callback that selects the location, assigns it to unlocated subscriptions
 * and copies cached JSON files under a per-location name.
 */
package com.tortelor.stwidgets.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.HiddenDialogActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.tasks.GetEndpointTask;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.SwapSubscriptionsTask;
import com.tortelor.stwidgets.services.ForegroundService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;

import timber.log.Timber;

/**
 * Runs data migration and setup checks after the app has been updated.
 */
public class UpdateReceiver extends BroadcastReceiver {

  /**
   * Null until set by the context constructor or by onReceive; every method dereferences it.
   */
  Context context = null;
  AppSettings settings;

  /**
   * Lets code run runUpdateChecks directly, outside a broadcast.
   */
  public UpdateReceiver(Context context) {
    this.context = context;
    this.settings = AppSettings.getInstance(this.context);
  }

  /**
   * The system creates broadcast receivers through a no-arg constructor; onReceive then fills in
   * context and settings.
   */
  public UpdateReceiver() {
    //Empty Constructor
  }

  /**
   * Expects a String result. A result containing "Error :" posts notification 468, and tapping it
   * broadcasts to this receiver again, rerunning the update checks. Any other result clears that
   * notification. When the stored old and current registration ids are both non-empty and differ
   * ignoring case, it moves subscriptions from the old id to the new one. For example, "abc" and
   * "ABC" count as equal, so nothing is swapped.
   */
  public ResultListener registrationCallback = new ResultListener() {
    @Override
    public void onResult(Object returned) {
      if (((String) returned).contains("Error :")) {
        Intent registrationIntent = new Intent(context, UpdateReceiver.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for request 0, so the notification
        // carries a fresh one.
        PendingIntent registrationPending = PendingIntent.getBroadcast(context, 0, registrationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        UiHelper.showNotificationWithIntent(
          context,
          context.getString(R.string.update_push_registration),
          468, registrationPending
        );
      } else {
        UiHelper.cancelNotification(context, 468);

        String oldRegistrationId = GcmHelper.getOldRegistrationId(context);
        String registrationId = GcmHelper.getRegistrationId(context);
        if (!registrationId.isEmpty()
          && !oldRegistrationId.isEmpty()
          && !oldRegistrationId.toUpperCase().contentEquals(registrationId.toUpperCase())) {
          SwapSubscriptionsTask swapSubscriptionsTask = new SwapSubscriptionsTask(context, oldRegistrationId, registrationId);
          swapSubscriptionsTask.execute();
        }
      }
    }
  };

  /**
   * Copies things.json, phrases.json and modes.json in app-private storage to per-location names;
   * for example, things.json with id 42 becomes things_42.json. A target that already exists is
   * never overwritten and a missing source is skipped. An IOException is printed and the loop
   * moves on to the next file.
   */
  private void copyLocalizedJson(String deviceId) {
    final String[] jsons = new String[]{"things.json", "phrases.json", "modes.json"};
    for (String json : jsons) {
      String targetJson = json.split(".json")[0] + "_" + deviceId + ".json";
      File targetFile = context.getFileStreamPath(targetJson);
      if (targetFile == null || !targetFile.exists()) {
        File sourceFile = context.getFileStreamPath(json);
        if (sourceFile != null && sourceFile.exists()) {
          FileChannel inChannel = null;
          try {
            FileInputStream in = new FileInputStream(sourceFile);
            FileOutputStream out = new FileOutputStream(targetFile);
            inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            // Copies the whole source channel, from position 0 up to its size, into the target
            // file.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            in.close();
            out.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Starts the endpoint lookup only when no entry is selected yet and an access token exists;
   * otherwise it does nothing.
   */
  public void ensureBaseUri() {
    final AppSettings appSettings = AppSettings.getInstance(context);
    ResultListener endpointCallback = new ResultListener() {
      @Override
      public void onResult(Object o) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        String appUri = prefs.getString("app_uri", null);
        // This runs only after no location was stored, and the endpoints call has already chosen the
        // first one, so a chosen location does not mean the steps below were done.
        if (appUri != null && !appUri.isEmpty()) {
          DeviceKey deviceKey = null;
          try {
            EntryRepository repo = new EntryRepository(context);
            // A malformed stored URI leaves deviceKey null, so nothing below runs.
            deviceKey = repo.findEntryByUri(new URI(appUri));
          } catch (URISyntaxException e) {
            e.printStackTrace();
          }
          // The location is selected first, then assigned to unlocated subscriptions, then used as
          // the suffix for the copied JSON files.
          if ((deviceKey != null) && (deviceKey.hasNetworkId())) {
            appSettings.setSelectedLocationId(deviceKey.networkId);
            new SubscriptionManager(context).assignLocationToUnlocated(deviceKey.networkId);
            copyLocalizedJson(deviceKey.networkId); // Make a localized JSON
          }
        }
      }
    };

    EntryRepository repo = new EntryRepository(context);
    if (!repo.hasSelectedEntry() && settings.hasAccessToken()) {
      Timber.tag("AppUpdate").log(Log.WARN, "BASE URI is not set. Attempting to set it.");
      GetEndpointTask getEndpointTask = new GetEndpointTask(context, endpointCallback);
      getEndpointTask.execute();
    }
  }

  /**
   * Runs the subscriptions.json to database migration at most once. The flag is written whether or
   * not a cache existed or the load succeeded, so a failed load is not retried.
   */
  public void migrateLegacyData() {
    SharedPreferences sharedPreferences =
      context.getSharedPreferences("STARTUP_FLAGS", Context.MODE_PRIVATE);
    if (!sharedPreferences.getBoolean("subscriptions_json_to_db_complete", false)) {
      // Check if there is a subscriptions.json cache.
      SubscriptionManager subscriptionManager = new SubscriptionManager(context);
      if (subscriptionManager.hasCache()) {
        // If that file exists, we want to parse it and convert it into new database.
        Timber.tag("AppUpdate").log(Log.DEBUG, "Migrating from subscriptions.json to database");
        boolean migrated = subscriptionManager.loadFromCache();
        Timber.tag("AppUpdate")
          .log(
            Log.DEBUG,
            "JSON to DB Subscriptions migration was " + (migrated ? "" : "**NOT** ") + "successful!");
        // The toast appears even when the load reported failure.
        Toast.makeText(context, "Database migration completed", Toast.LENGTH_LONG).show();
      }
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putBoolean("subscriptions_json_to_db_complete", true);
      // commit writes synchronously, so the flag is stored before the later checks run.
      editor.commit();
    }
  }

  /**
   * Marks the notice seen before anything else, so later runs skip it. Only when a reset is
   * pending does it post notification 1, and tapping it opens HiddenDialogActivity with dialog_id
   * 1.
   */
  public void showOAuthResetNotice() {
    if (!settings.oauthResetSeen) {
      Timber.tag("AppUpdate").log(Log.DEBUG, "User has not seen OAuth Reset information");
      settings.setOauthResetSeen(true);
      if (settings.oauthResetPending) {
        settings.setOauthResetPending(true);
        Intent intent = new Intent(context, HiddenDialogActivity.class);

        // Use the Intent Bundle to pass extra information.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same value serves as the dialog_id extra and as the notification id.
        int dialogId = 1;
        intent.putExtra("dialog_id", dialogId);

        // FLAG_UPDATE_CURRENT keeps any existing pending intent for request 0 but replaces its
        // extras with these.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        UiHelper.showNotificationWithIntent(context, "User action required", dialogId, pending);
      }
    }
  }

  /**
   * Runs the three checks in a fixed order. Each is guarded by its own flag or condition, so a
   * repeat call redoes only the steps whose conditions still hold.
   */
  public void runUpdateChecks() {
    migrateLegacyData();
    ensureBaseUri();
    showOAuthResetNotice();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Replaces whatever context the constructor set with the broadcast's context before any step
    // reads it.
    this.context = context;
    this.settings = AppSettings.getInstance(this.context);
    Timber.tag("AppUpdate").log(Log.DEBUG, "SharpTools Updated. Running checks.");
    ForegroundService.ForegroundServiceStarter.startIfEnabled(context, "AppUpdate");
    runUpdateChecks();
  }
}
