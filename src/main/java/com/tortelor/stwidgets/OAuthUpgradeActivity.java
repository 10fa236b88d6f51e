/*
 * Backs up the user's subscriptions and things as JSON, sends the user through OAuthActivity, and
 * then re-subscribes each backed-up subscription against the new authorization. Control moves
 * through chained ResultListener callbacks. Backup fetches subscriptions, then things, then calls
 * launchOAuth. Once onResume finds an auth code, it runs an account refresh, a subscriptions
 * refresh, one subscribe task per subscription, and a final re-fetch that compares the old list
 * with the new one. The strings subscriptionsJson and thingsJson carry state across leaving the
 * activity: onPause writes them to the default SharedPreferences and onResume reads them back.
 * Subscriptions that did not come back are listed for retry, skip or finish.
 */
package com.tortelor.stwidgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetSubscriptionsTask;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.RefreshAccountTask;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.ThingSubscribeTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Screen driving the subscription migration; its public start* methods take a View, so they serve
 * as click handlers for the layout's buttons.
 */
public class OAuthUpgradeActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate; used wherever tasks, dialogs, adapters and preferences need a
     * Context.
     */
    Context context;

    TextView statusText;
    TextView ukNoteText;
    Button startButton;
    ProgressBar backupProgress;
    ProgressBar migrateProgress;
    Button nextButton;
    Button finishButton;
    ListView listView;
    LinearLayout mainLayout;
    RelativeLayout retryLayout;

    /**
     * First backup step: the result is taken as the subscription list and serialized at once, so
     * the backup exists as a string before anything else runs. It then chains into the things
     * fetch.
     */
    ResultListener backupSubscriptionsCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            subscriptions = (List<Subscription>) result;
            Timber.tag("OAuth Upgrade").d("COUNT of Subscriptions Received: " + subscriptions.size());

            subscriptionsJson = new Gson().toJson(subscriptions);

             statusText.setText("Backing up Things...");
             new GetThingsTask(context,backupThingsCallback).execute();
        }
    };

    /**
     * Second backup step: serializes the things, shows the next button and launches OAuth straight
     * away, without waiting for a tap.
     */
    ResultListener backupThingsCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            things = (List<Thing>) result;
            Timber.tag("OAuth Upgrade").d("COUNT of Things Received: " + things.size());

            thingsJson = new Gson().toJson(things);

            statusText.setText("Backup complete.");
            nextButton.setVisibility(View.VISIBLE);

            launchOAuth();
        }
    };

    /**
     * In-memory working lists; refreshCallback rebuilds them from the JSON strings before
     * migration starts.
     */
    List<Subscription> subscriptions;
    List<Thing> things;

    /**
     * Serialized backups; null means no backup is held. onPause persists them and onResume
     * replaces them with what preferences hold.
     */
    String subscriptionsJson;
    String thingsJson;

    /**
     * Marks settings as an OAuth upgrade with the normal OAuth flow off, then opens OAuthActivity.
     * The code comes back through AppSettings.authCode, which onResume picks up.
     */
    public void launchOAuth() {
        backupProgress.setVisibility(View.INVISIBLE);

        AppSettings appSettings = AppSettings.getInstance(context);
        appSettings.setOAuthUpgrade(true);
        appSettings.setOAuthFlowEnabled(false);

        Intent i = new Intent(context, OAuthActivity.class);
        i.putExtra("isOAuthUpgrade", true);
        startActivity(i);
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated views use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hold reference to context for easier access (less typing)
        context = this;

        AppSettings appSettings = AppSettings.getInstance(this);
        // Update theme if necessary
        new ThemeApplier(this).setThemeAndApply(appSettings.getTheme());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_upgrade);

        statusText = (TextView) findViewById(R.id.txt_status);
        ukNoteText = (TextView) findViewById(R.id.txt_oauth_uk_note);
        backupProgress = (ProgressBar) findViewById(R.id.progress_backup);
        migrateProgress = (ProgressBar) findViewById(R.id.progress_migrate);
        startButton = (Button) findViewById(R.id.btn_start);
        nextButton = (Button) findViewById(R.id.btn_next);
        finishButton = (Button) findViewById(R.id.btn_finish);
        listView = (ListView) findViewById(R.id.list_view);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        retryLayout = (RelativeLayout) findViewById(R.id.layout_retry);

        // The note text and visibility are only set here; otherwise the layout's own defaults
        // stay.
        if(appSettings.ukNoteRequired) {
            ukNoteText.setText(getText(R.string.oauth_migration_uk_note));
            ukNoteText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_official_oauth_upgrade, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // Help opens a bundled HTML page; every other item falls through to the default handling.
        if (id == R.id.help) {
            UiHelper.showWebPage(this, "file:///android_asset/html/help/official_oauth_upgrade.html");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Migration
    int migrationIndex = 0;
    /**
     * Local push registration id, fetched lazily by migrateSubscription when null or empty and
     * then reused for every subscription and for the missed-subscription comparison.
     */
    String registrationId = null;
    /**
     * The result is ignored, so a failed subscribe advances exactly like a successful one;
     * failures surface only in the final missed-subscription check.
     */
    ResultListener migrationCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            advanceMigration();
        }
    };

    /**
     * Runs after the account refresh and a subscriptions fetch. It restores the lists from the
     * JSON backups, which may have come from preferences after the activity was recreated, and
     * restarts the index at 0.
     */
    ResultListener refreshCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            Timber.tag("OAuth Upgrade").i("Migration: Starting Subscriptions Refresh Callback (after clearing subscriptions database)");

            // Re-inflate the things and subscriptions saved out in onPause
            statusText.setText("Migrating subscriptions...");

            if(thingsJson != null) {
                Timber.tag("OAuth Upgrade").i("Migration: Reinflating thingsJson");
                things = new Gson().fromJson(thingsJson, new TypeToken<ArrayList<Thing>>(){}.getType());
            } else {
                Timber.tag("OAuth Upgrade").w("Migration: thingsJson was NULL during reinflation (in preparation for subcsription migration)");
            }

            if(subscriptionsJson != null) {
                Timber.tag("OAuth Upgrade").i("Migration: Reinflating subscriptions");
                subscriptions = new Gson().fromJson(subscriptionsJson, new TypeToken<ArrayList<Subscription>>(){}.getType());
            } else {
                Timber.tag("OAuth Upgrade").w("Migration: subscriptionsJson was NULL during reinflation (in preparation for subcsription migration)");
                // An existing list is kept; only a null one becomes empty, so the size checks in
                // migrateSubscription and advanceMigration always have a list to read.
                if (subscriptions == null) subscriptions = new ArrayList<>();
            }

            // Begin subscription migration
            migrationIndex = 0;
            Timber.tag("OAuth Upgrade").i("Migration: Starting subscriptions migration with 0th item");
            migrateSubscription();
        }
    };

    /**
     * Handles the entry at migrationIndex. With an empty list, 0 >= 0 sends control to
     * advanceMigration, which bumps the index to 1 and goes straight to the delayed re-fetch.
     */
    private void migrateSubscription() {
        if(migrationIndex >= subscriptions.size()) {
            advanceMigration();
            return;
        }

        Timber.tag("OAuth Upgrade").i("Working on registration " + (migrationIndex + 1) + " of " + subscriptions.size());

        // Grab the reg ID the first time through
        if(registrationId == null || registrationId.equals("")) {
            // The id is read through the application context.
            registrationId = GcmHelper.getRegistrationId(getApplicationContext());
        }

        Subscription s = subscriptions.get(migrationIndex);

        // Only subscriptions registered to this device's id are resubscribed; those of other
        // registrations are skipped and are also excluded later from the missed check.
        if(s.registrationId.equals(registrationId)) {
            Timber.tag("OAuth Upgrade").i(" > Migrating " + s);
            ThingSubscribeTask t = new ThingSubscribeTask(
                    getApplicationContext(),
                    s.thingId,
                    s.attribute,
                    registrationId, // Updated!
                    s.typeFlag,
                    migrationCallback
            );
            // Each subscription gets a single attempt; whatever does not go through is offered
            // again through the retry list.
            t.setAutoRetry(false);
            t.execute();
        } else {
            Timber.tag("OAuth Upgrade").i(" > Skipping. Does not match local GCM Registration ID");
            advanceMigration();
        }
    }

    /***
     * Advances to the next migration attempt (subscription). If all subscriptions have been processed, the
     * subscriptions are fetched again after a short delay to determine which of them were missed.
     */
    private void advanceMigration() {
        // Subscribed entries continue from the task callback, while skipped entries call
        // migrateSubscription directly. Example with two entries: index 0 subscribes, its callback
        // makes the index 1 and migrates; that callback makes it 2, which is >= 2, so the re-fetch
        // is posted 1000 ms later.
        migrationIndex++;

        if(migrationIndex >= subscriptions.size()) {
            // Conclude Migration - Wait 1 seconds for final transactions to go through GCM and server
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Refresh the subscriptions again to determine which subscriptions made it over and which did not.
                    new GetSubscriptionsTask(getApplicationContext(), missedSubscriptionsCallback).execute();
                }
            }, 1000);
        } else {
            // Process migration of the next subscription (recurse)
            migrateSubscription();
        }
    }

    /**
     * Compares the pre-migration list with a fresh fetch. Example: three old entries, one under
     * another registration id, leaves two to check. If the new list matches one of them, one entry
     * is reported missed.
     */
    ResultListener missedSubscriptionsCallback = new ResultListener() {
        @Override
        public void onResult(Object result) {
            List<Subscription> newSubscriptions = (List<Subscription>) result;
            // Copy, so entries can be removed while the loop below iterates over the original
            // list.
            List<Subscription> missedSubscriptions = new ArrayList(subscriptions);

            Timber.tag("OAuth Upgrade").i("# New Subscriptions: " + newSubscriptions.size());
            Timber.tag("OAuth Upgrade").i("# Old Subscriptions: " + missedSubscriptions.size());

            // Remove subscriptions from the comparison list which don't belong to the current registration ID. They are naturally not in the new list.
            for(Subscription s : subscriptions) {
                // List.remove(Object) drops the first element equal to s under
                // Subscription.equals.
                if(!s.registrationId.equals(registrationId)) {
                    missedSubscriptions.remove(s);
                }
            }

            // Second copy: the loop below removes from missedSubscriptions, so it iterates over
            // this snapshot instead of the list being modified.
            List<Subscription> oldSubscriptions = new ArrayList(missedSubscriptions);

            Timber.tag("OAuth Upgrade").i("# Subscription to Check: " + oldSubscriptions.size());

            // Filter out all subscriptions which exist in both lists
            for(Subscription oldSub : oldSubscriptions) {
                for(Subscription newSub : newSubscriptions) {
                    // One new subscription accepted by matchesFilter(oldSub, false) is enough to
                    // count the old one as migrated.
                    if(newSub.matchesFilter(oldSub, false)) {
                        missedSubscriptions.remove(oldSub);
                        break;
                    }
                }
            }

            Timber.tag("OAuth Upgrade").i("# Missed Subscriptions: " + missedSubscriptions.size());

            // Any leftovers switch the screen to the retry layout; none means the finish button is
            // offered.
            if(missedSubscriptions.size() > 0) {
                SubscriptionAdapter adapter = new SubscriptionAdapter(context, android.R.layout.simple_list_item_1, missedSubscriptions, things);
                listView.setAdapter(adapter);
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

                // Pre-select all items for the Try Again selector
                for(int i = 0; i < missedSubscriptions.size(); i++) {
                    // Positions match list indexes because the adapter is backed by
                    // missedSubscriptions in that order.
                    listView.setItemChecked(i, true);
                }

                finishButton.setVisibility(View.INVISIBLE);

                /// Switch to Layout for Missed Subscriptions (retry or finish)
                mainLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);

                // Serialize existing missed objects for persistence if retry fails again
                thingsJson = new Gson().toJson(things);
                subscriptionsJson = new Gson().toJson(missedSubscriptions);
            } else {
                // Clean migration! Be proud. :)

                finishButton.setVisibility(View.VISIBLE);

                // Nullify the individual backup fields to avoid rehydrating these on onResume if the app crashes or pauses during this success screen
                thingsJson = null;
                // Cleared so onPause has no backup to restore on the next visit.
                subscriptionsJson = null;
            }

            // Runs on both branches, ending the migration progress display.
            migrateProgress.setVisibility(View.INVISIBLE);
            statusText.setText("");
        }
    };

    /**
     * An empty code starts nothing and leaves the next button and status unchanged. Otherwise the
     * account refresh runs, and its callback triggers the subscriptions fetch that leads into
     * refreshCallback.
     */
    private void exchangeAuthCode(String code) {
        ResultListener callback = new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The next step in the migration: Refresh subscriptions at new endpoint and set things / subscription values from backup
                Timber.tag("OAuth Upgrade").i("Migration: Starting callback from OAuth code to token swap. Refreshing subscriptions with new endpoint to clear out subscriptions database.");
                new GetSubscriptionsTask(getApplicationContext(), refreshCallback).execute();
            }
        };
        if(!code.contentEquals("")) {
            new RefreshAccountTask(getApplicationContext(), callback).execute(code);
            nextButton.setVisibility(View.GONE);
            statusText.setText("Completing authorization...");
        }
    }

    /**
     * Called back as user starts upgrade to Official SmartThings OAuth Support. This function kicks off a task
     * to backup the existing subscription states.
     *
     * @param view
     */
    public void startUpgrade(View view) {
        // When onResume has restored a subscription backup from preferences, the fetches are
        // skipped and the earlier backup is reused; thingsJson is not checked here.
        Timber.tag("OAuth Upgrade").d("Migration [Start] tapped.");

        startButton.setVisibility(View.GONE);
        backupProgress.setVisibility(View.VISIBLE);

        if(subscriptionsJson == null) {
            statusText.setText("Backing up Subscriptions...");
            new GetSubscriptionsTask(context, backupSubscriptionsCallback).execute();
        } else {
            launchOAuth();
        }
    }

    public void startNext(View view) {
    }

    /**
     * Retries only the rows still checked, by replacing the subscription backup with them and
     * running the OAuth step again.
     */
    public void startRetry(View view) {
        List<Subscription> selectedSubs = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        Subscription s;

        Timber.tag("OAuth Upgrade").d("Finding checked subscriptions to retry");

        int size = checked.size(); // number of name-value pairs in the array
        // The checked-position array can hold positions whose value is false after a row is
        // unchecked, so only true entries are collected.
        for (int i = 0; i < size; i++) {
            int key = checked.keyAt(i);
            boolean value = checked.valueAt(i);

            if (value) {
                s = (Subscription) listView.getItemAtPosition(key);
                selectedSubs.add(s);
                Timber.tag("OAuth Upgrade").d(i + ": " + s);
            }
        }

        // Things are the same.
        thingsJson = new Gson().toJson(things);

        // Rejigger subscriptions to be those which haven't been retried yet
        subscriptionsJson = new Gson().toJson(selectedSubs);
        // The new JSON reaches preferences through onPause as this activity leaves, and comes back
        // through onResume and refreshCallback once the code is delivered.
        launchOAuth();
    }

    /**
     * Removes both persisted backups so a later visit starts with nothing to restore; commit
     * writes synchronously before the activity closes.
     */
    public void startFinish(View view) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("MIGRATION_MISSED_SUBSCRIPTIONS_JSON");
        editor.remove("MIGRATION_MISSED_THINGS_JSON");
        editor.commit();
        finish();
    }

    /**
     * Asks whether to keep or discard the missed subscriptions. Discard nulls both backups before
     * finishing. Keep leaves them in the fields, so onPause can persist them for a later attempt
     * from Settings.
     */
    public void startSkipAndFinish(View view) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Clear out the persistence
                        thingsJson = null;
                        subscriptionsJson = null;

                        Toast.makeText(OAuthUpgradeActivity.this, "Missed subscriptions have been discarded", Toast.LENGTH_LONG).show();

                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        Toast.makeText(OAuthUpgradeActivity.this, "Complete the migration from Settings.", Toast.LENGTH_LONG).show();

                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("At least one subscription was missed during the migration. Would you like to keep the subscriptions to try again later (from Settings) or discard the missed subscriptions?").setPositiveButton("Discard", onClickListener)
                .setNegativeButton("Keep", onClickListener).show();
    }

    /**
     * Shows each missed subscription as a checkable row labelled with its device name and
     * attribute.
     */
    private class SubscriptionAdapter extends ArrayAdapter<Subscription> {

        /**
         * Things used for name lookup; if none are supplied, the first getView loads them and
         * keeps them for later rows.
         */
        List<Thing> things = null;

        public SubscriptionAdapter(Context context, int resource, List<Subscription> objects, List<Thing> things) {
            super(context, resource, objects);
            this.things = things;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final View fConvertView;

            // Reuses a recycled row when one is given; otherwise it inflates the platform
            // multiple-choice row, whose checkbox state the ListView manages.
            if (convertView == null) {
                fConvertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_multiple_choice, null);
            } else {
                fConvertView = convertView;
            }

            Subscription item = getItem(position);

            if (item != null) {
                String deviceName = "Unknown";

                // Lazy load from ThingsHelper; getAllThings(true) is called at most once per
                // adapter, since the result is stored in the field.
                if (things == null) {
                    ThingsHelper thingsHelper = new ThingsHelper(getContext());
                    things = thingsHelper.getAllThings(true);
                }

                // The case-insensitive id "location" maps to the location string. Other ids take
                // the name of the first thing whose lowercased deviceId contains the lowercased
                // thingId; with no match the label stays "Unknown".
                if (!item.thingId.toLowerCase().contentEquals("location")) {
                    for (Thing thing : things) {
                        if (thing.deviceId.toLowerCase().contains(item.thingId.toLowerCase())) {
                            deviceName = thing.name;
                            break;
                        }
                    }
                } else {
                    deviceName = getContext().getString(R.string.location);
                }

                TextView tv = (TextView) fConvertView.findViewById(android.R.id.text1);

                if (tv != null) {
                    // Row text has the form "<device name> / <attribute>".
                    tv.setText(deviceName + " / " + item.attribute);
                }
            }

            return fConvertView;
        }
    }

    //region Persist/Rehydrate Migration State

    @Override
    protected void onPause() {
        // Saving happens only while globalOAuthEnabled is set; otherwise preferences keep whatever
        // they held before.
        super.onPause();

        Timber.tag("OAuth Upgrade").i("Migration: onPause");

        Timber.tag("OAuth Upgrade").i("OAUTH UPGRADE SAVING STATE");
        if(subscriptionsJson == null) {
            Timber.tag("OAuth Upgrade").w("Subscriptions JSON was NULL");
        }
        if(thingsJson == null) {
            Timber.tag("OAuth Upgrade").w("Things JSON was NULL");
        }

        // Save the backup out to the preferences
        if(AppSettings.getInstance(context).globalOAuthEnabled) {
            Timber.tag("OAuth Upgrade").i("Migration: Global OAuth is enabled (migration started). Persisting Subscriptions and Things JSON");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // A null string clears the key, so a missing backup also removes any older saved
            // value.
            editor.putString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", subscriptionsJson);
            editor.putString("MIGRATION_MISSED_THINGS_JSON", thingsJson);
            // commit writes synchronously, so the values are stored before onResume can read them
            // again.
            editor.commit();
        }
    }

    /**
     * Always returns to the main layout and reloads both backups from preferences, replacing
     * whatever the fields held, so preferences are the source of truth on every return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Timber.tag("OAuth Upgrade").i("OAUTH UPGRADE onResume");

        mainLayout.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        subscriptionsJson = sharedPreferences.getString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", null);
        thingsJson = sharedPreferences.getString("MIGRATION_MISSED_THINGS_JSON", null);

        if(subscriptionsJson == null) {
            Timber.tag("OAuth Upgrade").w("Subscriptions JSON was NULL");
        }
        if(thingsJson == null) {
            Timber.tag("OAuth Upgrade").w("Things JSON was NULL");
        }

        // Consume the authorization code delivered by the OAuth flow, if any
        String authCode = AppSettings.getInstance(this).authCode;
        // The code is cleared before use, so each delivered code triggers only one exchange even
        // if onResume runs again.
        AppSettings.getInstance(this).authCode = "";
        if(!authCode.contentEquals("")) {
            Timber.tag("OAuth Upgrade").i("Migration: Authorization Code received. Swapping for token and starting upgrade.");

            // Stays visible through the whole chain until missedSubscriptionsCallback hides it.
            migrateProgress.setVisibility(View.VISIBLE);
            exchangeAuthCode(authCode);
        } else {
            Timber.tag("OAuth Upgrade").i("Migration: No Auth Code. Potential migration deferral restart or backout.");

            // No code means a fresh visit or a return without authorizing, so the user can start
            // again; startUpgrade then reuses any restored backup.
            startButton.setVisibility(View.VISIBLE);
        }
    }

    //endregion

}
