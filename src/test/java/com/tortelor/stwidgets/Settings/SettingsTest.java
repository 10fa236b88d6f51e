/*
 * Walks the Settings screens by tapping labels from the main screen and checks that each choice
 * reaches the code that reads it. The checks cover AppSettings, night mode, the foreground
 * service, widget refresh alarms, the authorize URL and the developer entry's package check. They
 * also cover the battery exemption request, file logs and mailed attachments. After each test,
 * night mode returns to following the system and every Timber tree and Logger handler is removed,
 * so logging set up in one test does not reach the next.
 */
package com.tortelor.stwidgets.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.PowerManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.WidgetUpdateReceiver;
import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.ThingWidget;
import com.tortelor.stwidgets.logging.FileLogTree;
import com.tortelor.stwidgets.model.TimedEntry;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.services.ForegroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.log.Logger;
import stubs.HubStandIn;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private AppDriver driver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        driver = new AppDriver();
    }

    @After
    public void dayModeAndNoFileLogs() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        Timber.uprootAll();
        Logger.clearHandlers();
    }

    /**
     * Taps each label in order, so a value can follow the preference that opens its list.
     */
    private void open(String... taps) {
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        for (String text : taps)
            driver.tap(text);
    }

    /**
     * The shown preference screen is the fragment in SettingsActivity's container; the cast fails
     * if another activity is in front.
     */
    private PreferenceFragmentCompat screen() {
        return (PreferenceFragmentCompat) ((SettingsActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void generalSettingsTakeEffectWhereTheAppReadsThem() {
        open("General", "Theme", "Blue", "Auto refresh interval", "Every 15 seconds",
                "Sort things", "By type, then name", "Dark mode", "Keep running in the background");

        AppSettings settings = AppSettings.getInstance(app);
        // Every 15 seconds is stored as 15000 milliseconds.
        assertEquals(15000, settings.getRefreshInterval());
        assertSame(ThingsHelper.byTypeThenLabel, settings.getComparator());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Keep running in the background starts ForegroundService.
        assertEquals(new ComponentName(app, ForegroundService.class), shadowOf(app).getNextStartedService().getComponent());
        // A fresh MainActivity picks up Blue, seen in its status bar color.
        Activity main = new AppDriver().launch(MainActivity.class, new Intent());
        assertEquals(app.getColor(R.color.theme_blue_primary_dark), main.getWindow().getStatusBarColor());
    }

    @Test
    public void aThemePickedInSettingsShowsOnTheMainScreenOnReturn() {
        open("General", "Theme", "Red");
        driver.back();
        // Two backs leave Theme and then Settings; the main activity reached this way must already
        // show red.
        driver.back();

        Activity main = driver.current();
        assertTrue(main instanceof MainActivity);
        assertEquals(app.getColor(R.color.theme_red_primary_dark), main.getWindow().getStatusBarColor());
    }

    @Test
    public void widgetBackgroundRefreshRunsAtTheChosenIntervalOnlyWhileOnAndWidgetsExist() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Background refresh is confirmed with OK, but with no widget bound no alarm is scheduled.
        open("Widgets", "Background refresh", "OK");
        assertNull(alarms.peekNextScheduledAlarm());

        // Binding widget id 1 to ThingWidget is what makes an alarm appear from here on.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, new ComponentName(app, ThingWidget.class));
        driver.tap("Background refresh interval");
        driver.tap("Every 2 hours");
        // Every 2 hours is 2 × 60 × 60 × 1000 = 7,200,000 ms between alarms.
        assertEquals(2 * 60 * 60 * 1000, alarms.peekNextScheduledAlarm().interval);
        // Turning refresh off cancels the alarm, and changing the interval while off schedules
        // nothing.
        driver.tap("Background refresh");
        assertNull(alarms.peekNextScheduledAlarm());
        driver.tap("Background refresh interval");
        driver.tap("Every 5 minutes");
        assertNull(alarms.peekNextScheduledAlarm());

        driver.tap("Background refresh");
        driver.tap("OK");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(5 * 60 * 1000, alarm.interval);
        // Back on with 5 minutes: 300,000 ms, with the alarm's PendingIntent aimed at
        // WidgetUpdateReceiver.
        assertEquals(new ComponentName(app, WidgetUpdateReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        driver.tap("About background refresh");
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        String page = shadowOf((WebView) custom.getChildAt(0)).getLastLoadedUrl();
        // Strips the asset URL prefix and opens the rest from assets, which throws if the page is
        // missing.
        app.getAssets().open(page.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void advancedClientCredentialsGoIntoTheSignInAndTvModeShowsOnlyWhereSupported() throws Exception {
        open("Advanced", "Client ID");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("my-client");
        // The typed id goes into the authorize URL as client_id and becomes the preference's
        // summary.
        driver.tap("OK");

        assertTrue(new SmartThingsClient(app).getAuthorizeUrl().contains("client_id=my-client"));
        assertEquals("my-client", screen().findPreference("client_id").getSummary());
        // launch_as_tv is absent until the leanback feature exists, and Advanced is opened again
        // so the screen is rebuilt with the feature.
        assertNull(screen().findPreference("launch_as_tv"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        open("Advanced");
        assertNotNull(screen().findPreference("launch_as_tv"));
    }

    @Test
    public void developerScreenShowsOnlyWithTheDebugPackageSignedAlikeAndResetsTrials() throws Exception {
        // A started trial and a stored access token give Reset trial and Copy access token
        // something to act on.
        AppSettings.getInstance(app).setTrialStarted(WidgetKind.WIDGETS);
        app.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit().putString("access_token", "token-1").commit();
        PackageInfo debug = new PackageInfo();
        debug.packageName = "com.tortelor.stwidgets.dbg";
        debug.signatures = new Signature[]{new Signature("0badc0de")};
        // With only the debug package carrying these signatures, the developer entry stays hidden.
        // Once the app's own package has the same signatures, it shows.
        shadowOf(app.getPackageManager()).installPackage(debug);
        open();
        assertNull(screen().findPreference("developer"));

        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        self.signatures = debug.signatures;
        shadowOf(app.getPackageManager()).installPackage(self);
        open("Developer", "Reset trial", "Copy access token");

        assertFalse(AppSettings.getInstance(app).isTrialStarted(WidgetKind.WIDGETS));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void batteryEntryAsksForTheExemptionAndGoesOnceGranted() {
        open("Ignore battery optimization");
        Intent request = driver.startedOutside.get(0);
        // The request names this package through a package: URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + app.getPackageName(), request.getDataString());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once exempt, delivering the result to the activity makes the screen drop the battery
        // entry.
        shadowOf(driver.current()).receiveResult(request, Activity.RESULT_OK, null);
        assertNull(screen().findPreference("battery"));
    }

    /** The attachments of the e-mail the app handed to the chooser last. */
    private List<Uri> attachments() {
        // The last chooser started holds the mail as EXTRA_INTENT, and the attachments are that
        // mail's EXTRA_STREAM URIs.
        Intent chooser = driver.startedOutside.get(driver.startedOutside.size() - 1);
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** Reads an attachment as the mail app would. */
    private String read(Uri uri) throws Exception {
        // Reads through the content resolver and decodes as UTF-8.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logsTurnedOnShowTheirEntriesAndCanBeSent() throws Exception {
        // Allow answers the storage permission prompt, after which logging to a file starts and
        // the Timber line below is written.
        open("Support", "Log to a file", "Allow");
        Timber.tag("Hall").w("light did not answer");

        driver.tap("View logs");
        ListView rows = driver.current().findViewById(R.id.list_logs);
        // The last row is the newest entry. Its label holds the level and its value ends with tag,
        // colon and message.
        TimedEntry last = (TimedEntry) rows.getItemAtPosition(rows.getCount() - 1);
        assertEquals("WARN", last.label);
        assertTrue(last.value, last.value.endsWith("Hall: light did not answer"));

        // Finishing the log viewer returns to the Support screen.
        driver.current().finish();
        driver.settle();
        driver.tap("Send logs");
        // The file line is tab-separated: level, tag, then message.
        assertTrue(read(attachments().get(0)).contains("\tWARN\tHall\tlight did not answer"));
    }

    @Test
    public void logsWaitForTheStoragePermissionAndStopWhenTurnedOff() {
        open("Support", "Log to a file");
        PreferenceFragmentCompat support = screen();
        SwitchPreferenceCompat logs = support.findPreference("logs_enabled");
        // Before Allow is tapped the switch stays off and View logs disabled.
        assertFalse(logs.isChecked());
        assertFalse(support.findPreference("view_logs").isEnabled());

        driver.tap("Allow");
        assertTrue(logs.isChecked());
        // Turning logging off disables Send logs and removes FileLogTree from Timber.
        driver.tap("Log to a file");

        assertFalse(logs.isChecked());
        assertFalse(support.findPreference("send_logs").isEnabled());
        assertTrue(Timber.forest().stream().noneMatch(tree -> tree instanceof FileLogTree));
    }

    @Test
    public void sendThingsAttachesTheThingsOfEveryLocation() throws Exception {
        // The hub is closed when the block ends, so the attachments must be written during the
        // Send things tap.
        try (HubStandIn hub = HubStandIn.start()) {
            AppDriver.useHub(hub);
            open("Authorize things", "Support", "Send things");
        }

        List<Uri> things = attachments();
        // One attachment per location, the home things first and the cabin things second.
        assertEquals(2, things.size());
        assertTrue(read(things.get(0)).contains("Hall Light"));
        assertTrue(read(things.get(1)).contains("Water Main"));
    }
}
